package com.weltabex.doctorapp.entity;

/**
 * One points entry; points is negative when spent.
 */
public class IntegrationDetail {
    private String category;
    private String created_at;
    private String points;

    public String getCategory() {
        return category;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getPoints() {
        return points;
    }
}
