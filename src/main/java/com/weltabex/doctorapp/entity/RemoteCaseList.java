/*
 * Pairs a list of RemoteCase entries with a count held as text. The count is set on its own, so it
 * need not match the list size.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

public class RemoteCaseList {

    private String             total_count;
    private List<RemoteCase> remote_cases;

    public List<RemoteCase> getRemote_cases() {
        return remote_cases;
    }

    public String getTotal_count() {
        return total_count;
    }

    public void setRemote_cases(List<RemoteCase> remote_cases) {
        this.remote_cases = remote_cases;
    }

    public void setTotal_count(String total_count) {
        this.total_count = total_count;
    }
}
