/*
 * Pairs a subject text with a selected flag, offering an empty and a two-argument constructor plus
 * accessors.
 */
package com.weltabex.doctorapp.entity;

public class ConsultationSubject {
    private boolean is_selected;
    private String content;

    public ConsultationSubject() {
    }

    /**
     * Arguments come in the order content then is_selected, the reverse of the field declarations.
     */
    public ConsultationSubject(String content, boolean is_selected) {
        this.content = content;
        this.is_selected = is_selected;
    }

    public String getContent() {
        return content;
    }

    public boolean is_selected() {
        return is_selected;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIs_selected(boolean is_selected) {
        this.is_selected = is_selected;
    }
}
