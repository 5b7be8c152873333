package com.weltabex.doctorapp.entity;

/**
 * One hospital; name_pinyin is its index letter.
 */
public class Hospital {
    private String id;
    private String name;
    private String name_pinyin;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getName_pinyin() {
        return name_pinyin;
    }
}
