/*
 * Read-only values for one banner: a picture URL, an owner_type with its owner_id, and a separate
 * url. The owner id is held as text.
 */
package com.weltabex.doctorapp.entity;

/**
 * One banner of the points shop.
 */
public class Banner {
    private String picture_750_url;
    private String owner_type;
    private String owner_id;
    private String url;

    public String getPicture_750_url() {
        return picture_750_url;
    }

    public String getOwner_type() {
        return owner_type;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public String getUrl() {
        return url;
    }
}
