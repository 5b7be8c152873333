/*
 * The account and its account_name, both as text and read-only.
 */
package com.weltabex.doctorapp.entity;

/**
 * The withdrawal account on file.
 */
public class CashAccount {
    private String account;
    private String account_name;

    public String getAccount() {
        return account;
    }

    public String getAccount_name() {
        return account_name;
    }
}
