package com.weltabex.doctorapp.entity;

/**
 * One progress entry of a case.
 */
public class ServiceLogs {
    private String content;
    private String created_at;

    public String getContent() {
        return content;
    }

    public String getCreated_at() {
        return created_at;
    }
}
