/*
 * Both constructors tag the error as PERMISSIONS_ERROR; they differ only in the message, with a
 * fixed default used when none is given.
 */
package com.bellemex.exception;

/**
 * This class defines the insufficient permission exceptions.
 */
public class InsufficientPermissionException extends WSException {

    public InsufficientPermissionException() {
        super("Not enough permission is given to the application.");
        setExceptionType(ExceptionTypes.PERMISSIONS_ERROR);
    }

    public InsufficientPermissionException(String detailMessage) {
        super(detailMessage);
        setExceptionType(ExceptionTypes.PERMISSIONS_ERROR);
    }


}
