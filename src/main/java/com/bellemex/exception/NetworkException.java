/*
 * Every constructor tags the error as NETWORK_ERROR; only the form that takes a response code also
 * records it.
 */
package com.bellemex.exception;

/**
 * This class defines the network errors.
 */
public class NetworkException extends WSException {

    /**
     * Stays 0 unless the constructor taking a response code was used.
     */
    private int statusCode;

    public NetworkException() {
        super("No network connection found.");
        setExceptionType(ExceptionTypes.NETWORK_ERROR);
    }

    public NetworkException(String detailMessage) {
        super(detailMessage);
        setExceptionType(ExceptionTypes.NETWORK_ERROR);
    }

    public NetworkException(String detailMessage, int responseCode) {
        super(detailMessage);
        setExceptionType(ExceptionTypes.NETWORK_ERROR);
        this.statusCode = responseCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
