/*
 * Wraps a list of BalanceDetailInfo entries under one result field.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

public class BalanceDetail {
    private List<BalanceDetailInfo> result;

    /**
     * The only constructor, so every instance needs a list argument, which may be null; the list
     * is kept by reference.
     */
    public BalanceDetail(List<BalanceDetailInfo> result) {
        this.result = result;
    }

    public List<BalanceDetailInfo> getResult() {
        return result;
    }

    public void setResult(List<BalanceDetailInfo> result) {
        this.result = result;
    }
}
