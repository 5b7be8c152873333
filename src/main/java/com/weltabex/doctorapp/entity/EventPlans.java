/*
 * Holds one plan entry with an id, a name, a price, a user limit and count, a seat figure and a
 * selection flag. It is filled by the full constructor or by setters.
 */
package com.weltabex.doctorapp.entity;

public class EventPlans {

    private String id;
    private String name;
    private int price;
    /**
     * users_limit, users_count and available_seats are stored separately; available_seats is text
     * and is not worked out from the other two.
     */
    private int users_limit;
    private int users_count;
    private String available_seats;
    private boolean is_select;

    /**
     * Leaves the ints at 0, is_select false and the Strings null until setters run.
     */
    public EventPlans() {
    }

    /**
     * Price, limit and count are three int parameters in a row, so swapping two of them still
     * compiles. For example, 50, 10, 3 in those slots give price 50, users_limit 10 and
     * users_count 3.
     */
    public EventPlans(String id, String name, int price, int users_limit, int users_count, String available_seats, boolean is_select) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.users_limit = users_limit;
        this.users_count = users_count;
        this.available_seats = available_seats;
        this.is_select = is_select;
    }

    public String getAvailable_seats() {
        return available_seats;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public int getUsers_count() {
        return users_count;
    }

    public int getUsers_limit() {
        return users_limit;
    }

    public boolean is_select() {
        return is_select;
    }

    public void setAvailable_seats(String available_seats) {
        this.available_seats = available_seats;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIs_select(boolean is_select) {
        this.is_select = is_select;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setUsers_count(int users_count) {
        this.users_count = users_count;
    }

    public void setUsers_limit(int users_limit) {
        this.users_limit = users_limit;
    }
}
