package com.belbelix.vastparser;

import java.util.ArrayList;
import java.util.List;

/**
 * The VAST error codes the SDK reports, with the code that replaces the [ERRORCODE] macro in an
 * error URL.
 */
public enum ErrorCodes {
    XML_PARSING(100),
    VAST_VALIDATION(101),
    VIDEO_DURATION(202),
    VIDEO_SIZE(203),
    WRAPPER_LIMIT(302),
    NO_ADS(303),
    NOT_FOUND_SUPPORTED_MEDIA_FILE(403),
    UNABLE_TO_FIND_COMPANION_AD_SUPPORTED_RESOURCE(604),
    UNDEFINED(900);

    private final int code;

    ErrorCodes(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns a new list of the URLs with their [ERRORCODE] macro filled in; null gives an empty
     * list.
     */
    public static List<String> withErrorCode(List<String> urls, ErrorCodes errorCode) {
        List<String> filled = new ArrayList<>();
        if (urls != null) {
            for (String url : urls) {
                filled.add(url.replace("[ERRORCODE]", String.valueOf(errorCode.getCode())));
            }
        }
        return filled;
    }
}
