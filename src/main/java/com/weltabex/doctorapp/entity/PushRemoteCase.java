package com.weltabex.doctorapp.entity;

import java.io.Serializable;

/**
 * The case a push is about: category is the recipient's role, type the event.
 */
public class PushRemoteCase implements Serializable {
    private String id;
    private String category;
    private String type;

    public String getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }
}
