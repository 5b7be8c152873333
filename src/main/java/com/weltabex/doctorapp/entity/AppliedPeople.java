package com.weltabex.doctorapp.entity;

/**
 * One user who applied for an event.
 */
public class AppliedPeople {
    private String     avatar_url;
    private Consultant doctor_info;

    public String getAvatar_url() {
        return avatar_url;
    }

    public Consultant getDoctor_info() {
        return doctor_info;
    }
}
