package com.weltabex.doctorapp.entity;

/**
 * The customer-service chat: its IM target id, name and avatar URL.
 */
public class ServiceChats {
    private String id;
    private String name;
    private String avatar;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
