/*
 * Holds one survey on a remote case: a star score with its description, several opinion texts, a
 * final diagnosis, a read flag, the patient name and two timestamps. It implements Serializable.
 * It can be built empty and filled by setters, or built at once with the twelve-argument
 * constructor.
 */
package com.weltabex.doctorapp.entity;

import java.io.Serializable;

public class RemoteCaseSurvey implements Serializable{

    private String  id;

    /**
     * star is an int with no range check, so any value, including 0 or a negative, is kept as
     * given. star_desc is stored separately and is not derived from it.
     */
    private int     star;

    private String  star_desc;

    private String  opinion_expression_desc;

    private String  treatment_effect_desc;

    private String  opinion_exec_desc;

    private String  final_diagnosis;

    /**
     * Defaults to false, and after construction only setRead changes it.
     */
    private boolean read;

    private String  other_opinion;

    private String  patient_name;

    /**
     * Both timestamps are text, and no setter refreshes updated_at, so a caller that changes
     * fields must set it itself when needed.
     */
    private String  created_at;

    private String  updated_at;

    /**
     * Leaves star at 0, read false and all Strings null.
     */
    public RemoteCaseSurvey() {
    }

    /**
     * Arguments land in the fields in declared order. The parameters include runs of five and four
     * adjacent Strings, so a swapped pair still compiles and stores text in the wrong field.
     */
    public RemoteCaseSurvey(String id, int star, String star_desc, String opinion_expression_desc, String treatment_effect_desc, String opinion_exec_desc, String final_diagnosis, boolean read, String other_opinion,String patient_name, String created_at, String updated_at) {
        this.id = id;
        this.star = star;
        this.star_desc = star_desc;
        this.opinion_expression_desc = opinion_expression_desc;
        this.treatment_effect_desc = treatment_effect_desc;
        this.opinion_exec_desc = opinion_exec_desc;
        this.final_diagnosis = final_diagnosis;
        this.read = read;
        this.other_opinion = other_opinion;
        this.patient_name = patient_name;
        this.created_at = created_at;
        this.updated_at = updated_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getFinal_diagnosis() {
        return final_diagnosis;
    }

    public String getId() {
        return id;
    }

    public String getOpinion_exec_desc() {
        return opinion_exec_desc;
    }

    public String getOpinion_expression_desc() {
        return opinion_expression_desc;
    }

    public String getOther_opinion() {
        return other_opinion;
    }

    public String getPatient_name() {
        return patient_name;
    }

    public int getStar() {
        return star;
    }

    public String getStar_desc() {
        return star_desc;
    }

    public String getTreatment_effect_desc() {
        return treatment_effect_desc;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public boolean isRead() {
        return read;
    }


    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setFinal_diagnosis(String final_diagnosis) {
        this.final_diagnosis = final_diagnosis;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOpinion_exec_desc(String opinion_exec_desc) {
        this.opinion_exec_desc = opinion_exec_desc;
    }

    public void setOpinion_expression_desc(String opinion_expression_desc) {
        this.opinion_expression_desc = opinion_expression_desc;
    }

    public void setOther_opinion(String other_opinion) {
        this.other_opinion = other_opinion;
    }

    public void setPatient_name(String patient_name) {
        this.patient_name = patient_name;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public void setStar_desc(String star_desc) {
        this.star_desc = star_desc;
    }

    public void setTreatment_effect_desc(String treatment_effect_desc) {
        this.treatment_effect_desc = treatment_effect_desc;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }
}
