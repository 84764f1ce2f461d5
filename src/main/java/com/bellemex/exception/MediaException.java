/*
 * Both constructors tag the error as MEDIA_ERROR, using a fixed message when none is given.
 */
package com.bellemex.exception;

/**
 * This class defines the media exceptions.
 */
public class MediaException extends WSException {


    public MediaException() {
        super("Media error occured.");
        setExceptionType(ExceptionTypes.MEDIA_ERROR);
    }

    public MediaException(String detailMessage) {
        super(detailMessage);
        setExceptionType(ExceptionTypes.MEDIA_ERROR);
    }

}
