package com.weltabex.doctorapp.entity;

/**
 * One user who applied for an advanced study.
 */
public class StudiesUser {
    private String avatar_url;

    public String getAvatar_url() {
        return avatar_url;
    }
}
