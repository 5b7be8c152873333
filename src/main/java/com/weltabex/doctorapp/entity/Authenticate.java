/*
 * Carries the check's status code with its display text, and the front and back image references.
 * Being Serializable, it can be put into an Intent extra.
 */
package com.weltabex.doctorapp.entity;

import java.io.Serializable;

/**
 * The identity-card check: its status and the two card images.
 */
public class Authenticate implements Serializable {
    private String status;
    private String status_desc;
    private String front;
    private String back;

    public String getStatus() {
        return status;
    }

    public String getStatus_desc() {
        return status_desc;
    }

    public String getFront() {
        return front;
    }

    public String getBack() {
        return back;
    }
}
