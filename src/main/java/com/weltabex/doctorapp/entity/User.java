/*
 * Read-only profile of a user: identity and contact fields, the roles list, the nested doctor
 * profile, and the state of each certification step. is_certification is one overall flag, while
 * id_card_status and doctor_certificate_status give each step its own status string.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

/**
 * The signed-in or looked-up user. doctor_info is null for a user without a doctor profile.
 */
public class User {
    private String       id;
    private String       name;
    private String       mobile;
    private String       gender;
    private String       avatar_url;
    /**
     * Null rather than an empty list when unset, so check it before searching for a role.
     */
    private List<String> roles;
    private Consultant   doctor_info;
    /**
     * False when unset, which reads the same as not certified.
     */
    private boolean      is_certification;
    private String       certification_status_desc;
    private String       id_card_status;
    private String       doctor_certificate_status;
    private String       signature_url;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getGender() {
        return gender;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public List<String> getRoles() {
        return roles;
    }

    public Consultant getDoctor_info() {
        return doctor_info;
    }

    /**
     * Named after the field, is_certification(), not isIs_certification().
     */
    public boolean is_certification() {
        return is_certification;
    }

    public String getCertification_status_desc() {
        return certification_status_desc;
    }

    public String getId_card_status() {
        return id_card_status;
    }

    public String getDoctor_certificate_status() {
        return doctor_certificate_status;
    }

    public String getSignature_url() {
        return signature_url;
    }
}
