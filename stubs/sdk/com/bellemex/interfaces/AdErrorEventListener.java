/*
 * Stand-in for the Bellemex ad SDK: the listener for an ad space's errors.
 */
package com.bellemex.interfaces;

import com.bellemex.exception.ExceptionTypes;

public interface AdErrorEventListener {

    void onFailedWithError(Object sender, ExceptionTypes type, String message, Exception exception);
}
