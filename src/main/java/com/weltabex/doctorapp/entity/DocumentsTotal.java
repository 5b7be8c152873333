/*
 * Holds nine separate document counts, one per kind, as int fields, each with a getter and a
 * setter.
 */
package com.weltabex.doctorapp.entity;

public class DocumentsTotal {

    /**
     * Each count is an int, so it starts at 0 and can't be null; a count that was never set reads
     * the same as an explicit zero.
     */
    private int               applicant_form;

    private int               case_history;

    private int               case_history_summary;

    private int               examination;

    private int               lab_test;

    private int               medical_advice;

    private int               physical_exam;

    private int               survey;

    private int               temperature_chart;

    /**
     * No total is kept, so a caller sums the nine getters. For example, lab_test 2 plus survey 3,
     * with the rest 0, gives 5.
     */
    public int getApplicant_form() {
        return applicant_form;
    }

    public int getCase_history() {
        return case_history;
    }

    public int getCase_history_summary() {
        return case_history_summary;
    }

    public int getExamination() {
        return examination;
    }

    public int getLab_test() {
        return lab_test;
    }

    public int getMedical_advice() {
        return medical_advice;
    }

    public int getPhysical_exam() {
        return physical_exam;
    }

    public int getSurvey() {
        return survey;
    }

    public int getTemperature_chart() {
        return temperature_chart;
    }

    /**
     * Setters accept any int, negative values included, with no range check.
     */
    public void setApplicant_form(int applicant_form) {
        this.applicant_form = applicant_form;
    }

    public void setCase_history(int case_history) {
        this.case_history = case_history;
    }

    public void setCase_history_summary(int case_history_summary) {
        this.case_history_summary = case_history_summary;
    }

    public void setExamination(int examination) {
        this.examination = examination;
    }

    public void setLab_test(int lab_test) {
        this.lab_test = lab_test;
    }

    public void setMedical_advice(int medical_advice) {
        this.medical_advice = medical_advice;
    }

    public void setPhysical_exam(int physical_exam) {
        this.physical_exam = physical_exam;
    }

    public void setSurvey(int survey) {
        this.survey = survey;
    }

    /**
     * Each setter overwrites its own count only and never adds to the previous value, so callers
     * pass the full new number.
     */
    public void setTemperature_chart(int temperature_chart) {
        this.temperature_chart = temperature_chart;
    }
}
