/*
 * Gathers what a case-detail screen reads about one remote case: patient facts, category and
 * status, the diagnosis and purpose texts, and an IM group id. It also holds nested objects for
 * purposes, the survey and the applicant. Values are read through getters only, since there are no
 * setters.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

/**
 * One remote case as the detail screens read it.
 */
public class CaseDetail {
    private String             id;
    private String             patient_name;
    private String             patient_gender;
    /**
     * Age is held as text, like the id and created_at, so callers must parse it before comparing
     * numbers.
     */
    private String             patient_age;
    private String             category;
    private String             category_desc;
    private String             status;
    private String             primary_diagnosis;
    private String             purpose;
    private String             disease_desc_or_gross_specimen;
    private String             created_at;
    private String             im_group_id;
    /**
     * This list has no initializer, so it is null rather than empty when nothing fills it. Check
     * it before iterating.
     */
    private List<PurposesInfo> purposes_info;
    private RemoteCaseSurvey   remote_case_survey;
    private Consultant         applicant;
    /**
     * The booleans default to false and document_max_rank to 0 when unset, so a missing value
     * reads the same as an explicit false or zero.
     */
    private boolean            can_touch;
    private boolean            is_accept;
    private int                document_max_rank;

    public String getId() {
        return id;
    }

    public String getPatient_name() {
        return patient_name;
    }

    public String getPatient_gender() {
        return patient_gender;
    }

    public String getPatient_age() {
        return patient_age;
    }

    public String getCategory() {
        return category;
    }

    public String getCategory_desc() {
        return category_desc;
    }

    public String getStatus() {
        return status;
    }

    public String getPrimary_diagnosis() {
        return primary_diagnosis;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getDisease_desc_or_gross_specimen() {
        return disease_desc_or_gross_specimen;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getIm_group_id() {
        return im_group_id;
    }

    public List<PurposesInfo> getPurposes_info() {
        return purposes_info;
    }

    public RemoteCaseSurvey getRemote_case_survey() {
        return remote_case_survey;
    }

    public Consultant getApplicant() {
        return applicant;
    }

    public boolean isCan_touch() {
        return can_touch;
    }

    /**
     * The getter is named is_accept() after the field, not isIs_accept().
     */
    public boolean is_accept() {
        return is_accept;
    }

    public int getDocument_max_rank() {
        return document_max_rank;
    }
}
