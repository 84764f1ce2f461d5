package com.bellemex.exception;

/**
 * This class defines if there is an overflow of a queue.
 */
public class QueueOverflowException extends WSException {


    /**
     * Shares SDK_ERROR with other SDK exceptions, so only the class identifies an overflow.
     */
    public QueueOverflowException() {
        super("Queue is full.");
        setExceptionType(ExceptionTypes.SDK_ERROR);
    }

    public QueueOverflowException(String detailMessage) {
        super(detailMessage);
        setExceptionType(ExceptionTypes.SDK_ERROR);
    }

}
