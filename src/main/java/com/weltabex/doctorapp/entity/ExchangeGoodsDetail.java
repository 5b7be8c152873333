/*
 * Read-only detail of one exchange: the points price, the gift description, the amount and the
 * detail pictures. Unlike Exchange, it has no id and no status.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

/**
 * One gift exchange with the gift's description and pictures.
 */
public class ExchangeGoodsDetail {
    private String              gift_price_in_points;
    private String              gift_description;
    private String              exchange_amount;
    /**
     * Null rather than an empty list when unset, so check it before iterating.
     */
    private List<CoverPictures> detail_pictures;

    public String getGift_price_in_points() {
        return gift_price_in_points;
    }

    public String getGift_description() {
        return gift_description;
    }

    public String getExchange_amount() {
        return exchange_amount;
    }

    public List<CoverPictures> getDetail_pictures() {
        return detail_pictures;
    }
}
