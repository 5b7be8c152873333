package com.weltabex.doctorapp.entity;

/**
 * The token handed to the IM connect call.
 */
public class IMToken {
    private String token;

    public String getToken() {
        return token;
    }
}
