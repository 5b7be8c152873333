/*
 * Holds one purpose entry: a category, a description, a specimen title and text, a primary
 * diagnosis, a list of diagnosis entries and a pulled flag. All are set through setters with no
 * checks.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

/**
 * 专病、会员信息。
 */
public class PurposesInfo {

    private String             category;
    private String             description;
    private String             disease_desc_or_gross_specimen;
    private String             disease_specimen_title;
    /**
     * primary_diagnosis is a single string kept apart from diagnosis_info, and neither is derived
     * from the other.
     */
    private String             primary_diagnosis;
    /**
     * The list is stored and returned as the same object, so an add through the getter changes
     * this entry. It is null until set.
     */
    private List<DiagnosisInfo> diagnosis_info;
    /**
     * Defaults to false until setIs_pulled(true) is called.
     */
    private boolean            is_pulled;

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public List<DiagnosisInfo> getDiagnosis_info() {
        return diagnosis_info;
    }

    public String getDisease_desc_or_gross_specimen() {
        return disease_desc_or_gross_specimen;
    }

    public String getDisease_specimen_title() {
        return disease_specimen_title;
    }

    public String getPrimary_diagnosis() {
        return primary_diagnosis;
    }

    public boolean is_pulled() {
        return is_pulled;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiagnosis_info(List<DiagnosisInfo> diagnosis_info) {
        this.diagnosis_info = diagnosis_info;
    }

    public void setDisease_desc_or_gross_specimen(String disease_desc_or_gross_specimen) {
        this.disease_desc_or_gross_specimen = disease_desc_or_gross_specimen;
    }

    public void setDisease_specimen_title(String disease_specimen_title) {
        this.disease_specimen_title = disease_specimen_title;
    }

    public void setIs_pulled(boolean is_pulled) {
        this.is_pulled = is_pulled;
    }

    public void setPrimary_diagnosis(String primary_diagnosis) {
        this.primary_diagnosis = primary_diagnosis;
    }
}
