package com.bellemex.exception;

/**
 * This class defines if an ad has not been received.
 */
public class NoAdException extends WSException {

    /**
     * Shares SDK_ERROR with other SDK exceptions, so only the class tells them apart.
     */
    public NoAdException() {
        super("No ad received");
        setExceptionType(ExceptionTypes.SDK_ERROR);
    }

    public NoAdException(String detailMessage) {
        super(detailMessage);
        setExceptionType(ExceptionTypes.SDK_ERROR);
    }

}
