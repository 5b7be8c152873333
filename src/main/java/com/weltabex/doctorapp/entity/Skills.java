package com.weltabex.doctorapp.entity;

/**
 * One skill tag built from the comma-joined skills text. status: 0 shown, 1 selectable, 2 selected.
 */
public class Skills {
    private String content;
    private int    status;

    public Skills(String content, int status) {
        this.content = content;
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
