/*
 * Stand-in for the Bellemex ad SDK: the kinds of error the SDK reports.
 */
package com.bellemex.exception;

public enum ExceptionTypes {
    SDK_ERROR,
    NETWORK_ERROR,
    MEDIA_ERROR,
    PERMISSIONS_ERROR,
    CONNECTION_LIMIT_ERROR
}
