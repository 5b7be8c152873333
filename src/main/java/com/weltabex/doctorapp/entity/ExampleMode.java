package com.weltabex.doctorapp.entity;

import java.util.List;

/**
 * Example texts offered while writing a case.
 */
public class ExampleMode {
    private List<String> templates;

    public List<String> getTemplates() {
        return templates;
    }
}
