package com.weltabex.doctorapp.entity;

import java.io.Serializable;

/**
 * The doctor-certificate check: its status and the certificate image.
 */
public class ProfessionalCertification implements Serializable {
    private String status;
    private String status_desc;
    private String papers;

    public String getStatus() {
        return status;
    }

    public String getStatus_desc() {
        return status_desc;
    }

    public String getPapers() {
        return papers;
    }
}
