/*
 * Read-only record of one exchange: the gift's name and points price, when it was exchanged, the
 * amount, its status and its cover pictures.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

/**
 * One gift exchange of the user.
 */
public class Exchange {
    private String              id;
    private String              gift_name;
    /**
     * Price, amount and time are strings, not numbers or dates, so callers parse them before doing
     * arithmetic or sorting.
     */
    private String              gift_price_in_points;
    private String              exchanged_at;
    private String              exchange_amount;
    private String              status;
    /**
     * Null, not an empty list, when unset.
     */
    private List<CoverPictures> cover_pictures;

    public String getId() {
        return id;
    }

    public String getGift_name() {
        return gift_name;
    }

    public String getGift_price_in_points() {
        return gift_price_in_points;
    }

    public String getExchanged_at() {
        return exchanged_at;
    }

    public String getExchange_amount() {
        return exchange_amount;
    }

    public String getStatus() {
        return status;
    }

    public List<CoverPictures> getCover_pictures() {
        return cover_pictures;
    }
}
