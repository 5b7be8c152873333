/*
 * Wraps a single list of RemoteCaseSurvey entries; the getter returns that list itself, which is
 * null until set.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

public class RemoteCaseSurveysList {

    private List<RemoteCaseSurvey> remote_case_surveys;

    public List<RemoteCaseSurvey> getRemote_case_surveys() {
        return remote_case_surveys;
    }

    public void setRemote_case_surveys(List<RemoteCaseSurvey> remote_case_surveys) {
        this.remote_case_surveys = remote_case_surveys;
    }
}
