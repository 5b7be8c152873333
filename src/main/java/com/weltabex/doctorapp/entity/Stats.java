/*
 * Holds case counts for the current month, for yesterday and overall, along with a list of
 * RemoteCase entries.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

public class Stats {

    /**
     * The month and yesterday counts are text and need parsing before arithmetic, while
     * total_count is an int that defaults to 0.
     */
    private String   create_current_month_count;

    private String   create_yesterday_count;

    private List<RemoteCase> remote_cases;

    /**
     * Set separately from remote_cases, so it need not equal the list size.
     */
    private int      total_count;

    public String getCreate_current_month_count() {
        return create_current_month_count;
    }

    public String getCreate_yesterday_count() {
        return create_yesterday_count;
    }

    public List<RemoteCase> getRemote_cases() {
        return remote_cases;
    }

    public int getTotal_count() {
        return total_count;
    }

    public void setCreate_current_month_count(String create_current_month_count) {
        this.create_current_month_count = create_current_month_count;
    }

    public void setCreate_yesterday_count(String create_yesterday_count) {
        this.create_yesterday_count = create_yesterday_count;
    }

    public void setRemote_cases(List<RemoteCase> remote_cases) {
        this.remote_cases = remote_cases;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }
}
