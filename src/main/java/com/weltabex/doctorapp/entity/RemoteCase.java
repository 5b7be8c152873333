/*
 * List-row form of a case, lighter than CaseDetail. It adds status_name, amended_at, a survey star
 * score and an unread count. It lacks CaseDetail's category_desc, specimen text, IM group,
 * purposes, can_touch, is_accept and document rank.
 */
package com.weltabex.doctorapp.entity;

/**
 * One remote case in a list.
 */
public class RemoteCase {
    /**
     * Every id, age and time here is text, so ordering by date or age needs parsing.
     */
    private String           id;
    private String           patient_name;
    private String           patient_gender;
    private String           patient_age;
    private String           status;
    private String           status_name;
    private String           primary_diagnosis;
    private String           purpose;
    private String           category;
    private String           created_at;
    private String           amended_at;
    private RemoteCaseSurvey remote_case_survey;
    private Consultant       applicant;
    /**
     * A float, so fractional scores such as 3.5 fit. It is 0 when unset.
     */
    private float            survey_star;
    /**
     * The key is unread_message, as in Group; the code reads it through getUrread_message().
     */
    private int              unread_message;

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

    public String getStatus() {
        return status;
    }

    public String getStatus_name() {
        return status_name;
    }

    public String getPrimary_diagnosis() {
        return primary_diagnosis;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getCategory() {
        return category;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getAmended_at() {
        return amended_at;
    }

    public RemoteCaseSurvey getRemote_case_survey() {
        return remote_case_survey;
    }

    public Consultant getApplicant() {
        return applicant;
    }

    public float getSurvey_star() {
        return survey_star;
    }

    public int getUrread_message() {
        return unread_message;
    }
}
