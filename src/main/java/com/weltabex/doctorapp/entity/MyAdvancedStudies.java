/*
 * Read-only record pairing the user's side of an application (status code with its display name,
 * time, department and price) with the AdvancedStudies object in event.
 */
package com.weltabex.doctorapp.entity;

/**
 * One advanced-study application of the user, with the study it is for.
 */
public class MyAdvancedStudies {
    private String          status;
    private String          status_name;
    private String          created_at;
    private String          department;
    /**
     * The price is text and must be parsed before it is used as a number.
     */
    private String          price;
    private AdvancedStudies event;

    public String getStatus() {
        return status;
    }

    public String getStatus_name() {
        return status_name;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getDepartment() {
        return department;
    }

    public String getPrice() {
        return price;
    }

    public AdvancedStudies getEvent() {
        return event;
    }
}
