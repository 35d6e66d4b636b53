package com.bribetra.sdk.model;

import java.util.Date;

/**
 * Stand-in for the BribeTra SDK's user info (the SDK is not served): what the app told of its user,
 * handed on to each network.
 */
public class UserInfo {

    public enum Gender {
        MALE, FEMALE
    }

    public Date birthday;
    public Gender gender;
}
