package com.belbelix.vastparser;

/**
 * Thrown by the VAST model when an element it requires is missing.
 */
public class VastValidationException extends BelbelixVastValidationException {

    public VastValidationException(String message, ErrorCodes errorCode) {
        super(message, errorCode);
    }
}
