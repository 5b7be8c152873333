/*
 * Three point totals, all held as strings, so summing or comparing them requires parsing first.
 */
package com.weltabex.doctorapp.entity;

/**
 * Points summary.
 */
public class Integration {
    private String total;
    private String consume_total;
    private String reward_total;

    public String getTotal() {
        return total;
    }

    public String getConsume_total() {
        return consume_total;
    }

    public String getReward_total() {
        return reward_total;
    }
}
