package com.weltabex.doctorapp.entity;

/**
 * Red-dot hints: the latest study marker and whether a survey is waiting.
 */
public class Tips {
    private String  study;
    private boolean survey;

    public String getStudy() {
        return study;
    }

    public boolean isSurvey() {
        return survey;
    }
}
