package com.bellemex.exception;

/**
 * This class is fired when the SDK has crossed the limit of requests allowed for it.
 */
public class BandwidthExceedException extends WSException {


    /**
     * Both constructors tag CONNECTION_LIMIT_ERROR, so handlers can switch on type rather than
     * class.
     */
    public BandwidthExceedException() {
        super("Too many concurrent request to the server.");
        setExceptionType(ExceptionTypes.CONNECTION_LIMIT_ERROR);
    }

    public BandwidthExceedException(String detailMessage) {
        super(detailMessage);
        setExceptionType(ExceptionTypes.CONNECTION_LIMIT_ERROR);
    }

}
