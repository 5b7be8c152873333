/*
 * Groups three lists of CaseSurveysProject entries, each with its own getter and setter. There is
 * only the implicit constructor, so all three are null until set.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

public class CaseSurveys {
    /**
     * Each list is stored and returned by reference; the three are independent, and nothing
     * relates their sizes or contents.
     */
    private List<CaseSurveysProject> opinion_exec;
    private List<CaseSurveysProject> opinion_expression;
    private List<CaseSurveysProject> treatment_effect;


    public List<CaseSurveysProject> getOpinion_exec() {
        return opinion_exec;
    }

    public List<CaseSurveysProject> getOpinion_expression() {
        return opinion_expression;
    }

    public List<CaseSurveysProject> getTreatment_effect() {
        return treatment_effect;
    }

    public void setOpinion_exec(List<CaseSurveysProject> opinion_exec) {
        this.opinion_exec = opinion_exec;
    }

    public void setOpinion_expression(List<CaseSurveysProject> opinion_expression) {
        this.opinion_expression = opinion_expression;
    }

    public void setTreatment_effect(List<CaseSurveysProject> treatment_effect) {
        this.treatment_effect = treatment_effect;
    }
}
