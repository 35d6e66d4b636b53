package com.belbelix.vastparser;

/**
 * A VAST document, or the media it points to, that the SDK can't use, with the VAST error code to
 * report.
 */
public class BelbelixVastValidationException extends Exception {

    public final ErrorCodes errorCode;

    public BelbelixVastValidationException(String message, ErrorCodes errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
