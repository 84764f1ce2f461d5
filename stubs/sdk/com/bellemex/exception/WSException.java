/*
 * Stand-in for the Bellemex ad SDK: the base of the SDK's exceptions (the kept sources in
 * src/main/java/com/bellemex/exception extend it), tagged with an ExceptionTypes value.
 */
package com.bellemex.exception;

public class WSException extends Exception {

    private ExceptionTypes exceptionType = ExceptionTypes.SDK_ERROR;

    public WSException(String detailMessage) {
        super(detailMessage);
    }

    public ExceptionTypes getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(ExceptionTypes exceptionType) {
        this.exceptionType = exceptionType;
    }
}
