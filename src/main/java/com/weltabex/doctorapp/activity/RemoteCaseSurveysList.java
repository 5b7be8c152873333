/*
 * Holds one list of RemoteCaseSurvey objects behind a getter and setter; the list is stored and
 * returned as given and stays null until set.
 */
package com.weltabex.doctorapp.activity;

import com.weltabex.doctorapp.entity.RemoteCaseSurvey;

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
