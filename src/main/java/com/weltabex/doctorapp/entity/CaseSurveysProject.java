package com.weltabex.doctorapp.entity;

/**
 * One option of a survey question: key is submitted, value is shown.
 */
public class CaseSurveysProject {
    private String  key;
    private String  value;
    private boolean is_selected;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean is_selected() {
        return is_selected;
    }

    public void setIs_selected(boolean is_selected) {
        this.is_selected = is_selected;
    }
}
