/*
 * Holds one diagnosis entry: a consultant, a time, a status and three kinds of diagnosis text,
 * each with its own draft field. All values are plain Strings or a reference set through setters,
 * with no checks or logic.
 */
package com.weltabex.doctorapp.entity;

public class DiagnosisInfo {

    private Consultant consultant;

    /**
     * The time is held as text, so ordering or comparing entries needs parsing first.
     */
    private String     diagnosed_at;

    /**
     * Each diagnosis kind has a final field and a _draft field. Setting one never touches the
     * other, so saving a draft leaves the final text as it was.
     */
    private String     diagnosis;

    private String     diagnosis_draft;

    private String      impression_diagnosis;

    private String     impression_diagnosis_draft;

    private String     informal_diagnosis;

    private String     informal_diagnosis_draft;

    /**
     * status is free text, and nothing here limits it to a set of values or ties it to which
     * fields are filled.
     */
    private String     status;

    public Consultant getConsultant() {
        return consultant;
    }

    public String getDiagnosed_at() {
        return diagnosed_at;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public String getDiagnosis_draft() {
        return diagnosis_draft;
    }

    public String getImpression_diagnosis() {
        return impression_diagnosis;
    }

    public String getImpression_diagnosis_draft() {
        return impression_diagnosis_draft;
    }

    public String getInformal_diagnosis() {
        return informal_diagnosis;
    }

    public String getInformal_diagnosis_draft() {
        return informal_diagnosis_draft;
    }

    public String getStatus() {
        return status;
    }

    public void setConsultant(Consultant consultant) {
        this.consultant = consultant;
    }

    public void setDiagnosed_at(String diagnosed_at) {
        this.diagnosed_at = diagnosed_at;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public void setDiagnosis_draft(String diagnosis_draft) {
        this.diagnosis_draft = diagnosis_draft;
    }

    public void setImpression_diagnosis(String impression_diagnosis) {
        this.impression_diagnosis = impression_diagnosis;
    }

    public void setImpression_diagnosis_draft(String impression_diagnosis_draft) {
        this.impression_diagnosis_draft = impression_diagnosis_draft;
    }

    public void setInformal_diagnosis(String informal_diagnosis) {
        this.informal_diagnosis = informal_diagnosis;
    }

    public void setInformal_diagnosis_draft(String informal_diagnosis_draft) {
        this.informal_diagnosis_draft = informal_diagnosis_draft;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
