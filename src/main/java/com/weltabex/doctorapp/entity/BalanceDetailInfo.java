/*
 * Holds one balance change entry as four strings: the amount changed, the resulting balance, a
 * category and a creation time. It has an empty and a full constructor, plain accessors and a
 * toString.
 */
package com.weltabex.doctorapp.entity;

public class BalanceDetailInfo {
    /**
     * The amounts are text, so arithmetic on them requires parsing by the caller; nothing here
     * checks that current_balance matches a previous balance plus change_amount.
     */
    private String change_amount;
    private String current_balance;
    private String category;
    private String created_at;

    public BalanceDetailInfo() {
    }

    /**
     * Parameter order matches the field order; all four are Strings, so a swap compiles without
     * error.
     */
    public BalanceDetailInfo(String change_amount, String current_balance, String category, String created_at) {
        this.change_amount = change_amount;
        this.current_balance = current_balance;
        this.category = category;
        this.created_at = created_at;
    }

    public String getCategory() {
        return category;
    }

    public String getChange_amount() {
        return change_amount;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getCurrent_balance() {
        return current_balance;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setChange_amount(String change_amount) {
        this.change_amount = change_amount;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setCurrent_balance(String current_balance) {
        this.current_balance = current_balance;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order with null shown as 'null', so amount "-5" with
        // nothing else set gives BalanceDetailInfo{change_amount='-5', current_balance='null',
        // category='null', created_at='null'}.
        return "BalanceDetailInfo{" +
                "change_amount='" + change_amount + '\'' +
                ", current_balance='" + current_balance + '\'' +
                ", category='" + category + '\'' +
                ", created_at='" + created_at + '\'' +
                '}';
    }
}
