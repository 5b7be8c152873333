/*
 * Holds three balance figures as strings, each with its own getter and setter, and uses the
 * implicit no-arg constructor, so every figure starts null.
 */
package com.weltabex.doctorapp.entity;

public class Balance {
    private String disposable_balance;
    private String non_disposable_balance;
    /**
     * Stored independently: nothing checks or computes it as the sum of the disposable and
     * non-disposable balances.
     */
    private String total_balance;

    public String getDisposable_balance() {
        return disposable_balance;
    }

    public String getNon_disposable_balance() {
        return non_disposable_balance;
    }

    public String getTotal_balance() {
        return total_balance;
    }

    public void setDisposable_balance(String disposable_balance) {
        this.disposable_balance = disposable_balance;
    }

    public void setNon_disposable_balance(String non_disposable_balance) {
        this.non_disposable_balance = non_disposable_balance;
    }

    public void setTotal_balance(String total_balance) {
        this.total_balance = total_balance;
    }
}
