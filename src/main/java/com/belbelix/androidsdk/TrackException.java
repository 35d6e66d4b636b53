/*
 * Wraps a failure together with its error URLs, merged with the given error code through
 * ErrorCodes.withErrorCode, and keeps both the code and the original exception.
 */
package com.belbelix.androidsdk;

import com.belbelix.vastparser.ErrorCodes;

import java.util.List;

public class TrackException extends Exception {

    public TrackException(Exception exception, List<String> errors, ErrorCodes errorCode) {
        super(exception.getMessage());
        cause = exception;
        this.errors = ErrorCodes.withErrorCode(errors, errorCode);
        this.errorCode = errorCode;
    }

    final Exception cause;
    final List<String> errors;
    final ErrorCodes errorCode;
}
