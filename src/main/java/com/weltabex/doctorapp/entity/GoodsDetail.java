/*
 * Read-only detail of one gift. Unlike Goods, it has a description, a status and detail_pictures
 * in place of cover_pictures, and it has no id.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

/**
 * One gift with its description and pictures.
 */
public class GoodsDetail {
    private String              name;
    private String              description;
    private String              status;
    private String              price_in_points;
    /**
     * Null, not empty, when unset, so check it before iterating.
     */
    private List<CoverPictures> detail_pictures;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getPrice_in_points() {
        return price_in_points;
    }

    public List<CoverPictures> getDetail_pictures() {
        return detail_pictures;
    }
}
