package com.weltabex.doctorapp.entity;

/**
 * One city; city_pinyin is its index letter.
 */
public class City {
    private String city;
    private String city_pinyin;

    public String getCity() {
        return city;
    }

    public String getCity_pinyin() {
        return city_pinyin;
    }
}
