package com.bellemex.exception;

/**
 * This Exception is thrown when no SID is found.
 *
 */
public class NoSIDFoundException extends WSException {

    /**
     * Shares SDK_ERROR with other SDK exceptions, so only the class tells them apart.
     */
    public NoSIDFoundException() {
        super("No SID found!");
        setExceptionType(ExceptionTypes.SDK_ERROR);
    }

    public NoSIDFoundException(String detailMessage) {
        super(detailMessage);
        setExceptionType(ExceptionTypes.SDK_ERROR);
    }

}
