/*
 * Read-only list entry for a gift: its id, name, price and cover pictures. GoodsDetail carries the
 * description and the detail pictures instead.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

/**
 * One gift in the points shop.
 */
public class Goods {
    private String              id;
    private String              name;
    /**
     * The price in points is text and must be parsed before any arithmetic.
     */
    private String              price_in_points;
    private List<CoverPictures> cover_pictures;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice_in_points() {
        return price_in_points;
    }

    public List<CoverPictures> getCover_pictures() {
        return cover_pictures;
    }
}
