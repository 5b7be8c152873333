/*
 * Holds one attachment's name, category and URL as text, with getters only and no setters.
 */
package com.weltabex.doctorapp.entity;

/**
 * One attachment of a case-history section.
 */
public class AttachmentItems {
    private String name;
    private String category;
    private String url;

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getUrl() {
        return url;
    }
}
