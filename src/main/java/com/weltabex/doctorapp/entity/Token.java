package com.weltabex.doctorapp.entity;

/**
 * Sign-in, sign-up and refresh answer: the Authorization value and the signed-in user.
 */
public class Token {
    private String token;
    private User   user;

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }
}
