/*
 * Holds the full record for one advanced study: the nineteen text fields of the list form plus a
 * summary, a content URL, an int price, an acceptance flag and two lists of EventPlans and
 * StudiesUser objects. The class only stores and returns values. It parses no text, copies no list
 * and keeps no rule between fields. Each getter and setter touches a single field, and there is no
 * toString, so printing an instance shows only the default object identity.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

public class AdvancedStudiesDetail {
    /**
     * As in the list form, counts, seats, day counts and timestamps are plain strings, and none of
     * them is derived from another.
     */
    private String id;
    private String title;
    private String category_name;
    private String status;
    private String status_name;
    private String users_limit;
    private String users_count;
    private String available_seats;
    private String hospital_name;
    private String hospital_logo;
    private String department;
    private String start_at;
    private String end_at;
    private String due_date;
    private String publish_at;
    private String total_days;
    private String remaining_days;
    private String created_at;
    private String updated_at;
    /**
     * Free text and a URL string, both stored exactly as set and never checked for format.
     */
    private String summary;
    private String content_url;
    /**
     * Unlike the string counts, price is an int, so it reads 0 both when never set and when set to
     * zero.
     */
    private int price;
    /**
     * Defaults to false; it is read through is_accepted() and written through setIs_accepted.
     */
    private boolean is_accepted;
    /**
     * The list reference is stored as given: getEvent_plans returns this same list, so changes
     * made through it show up in this object, and a null stays null.
     */
    private List<EventPlans> event_plans;
    /**
     * Kept by reference, like event_plans; the class does not relate its size to users_count or
     * users_limit.
     */
    private List<StudiesUser> users;

    /**
     * Leaves object fields null, price 0 and is_accepted false.
     */
    public AdvancedStudiesDetail() {
    }

    /**
     * Assigns all twenty-five arguments to their like-named fields. The first nineteen are all
     * Strings, so their order must match exactly, because a swap still compiles. The lists are
     * stored, not copied.
     */
    public AdvancedStudiesDetail(String id, String title, String category_name, String status, String status_name, String users_limit, String users_count, String available_seats, String hospital_name, String hospital_logo, String department, String start_at, String end_at, String due_date, String publish_at, String total_days, String remaining_days, String created_at, String updated_at, String summary, String content_url, int price, boolean is_accepted, List<EventPlans> event_plans, List<StudiesUser> users) {
        this.id = id;
        this.title = title;
        this.category_name = category_name;
        this.status = status;
        this.status_name = status_name;
        this.users_limit = users_limit;
        this.users_count = users_count;
        this.available_seats = available_seats;
        this.hospital_name = hospital_name;
        this.hospital_logo = hospital_logo;
        this.department = department;
        this.start_at = start_at;
        this.end_at = end_at;
        this.due_date = due_date;
        this.publish_at = publish_at;
        this.total_days = total_days;
        this.remaining_days = remaining_days;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.summary = summary;
        this.content_url = content_url;
        this.price = price;
        this.is_accepted = is_accepted;
        this.event_plans = event_plans;
        this.users = users;
    }

    public String getAvailable_seats() {
        return available_seats;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getContent_url() {
        return content_url;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getDepartment() {
        return department;
    }

    public String getDue_date() {
        return due_date;
    }

    public String getEnd_at() {
        return end_at;
    }

    /**
     * Returns the stored list itself, not a copy, so callers share it with this object.
     */
    public List<EventPlans> getEvent_plans() {
        return event_plans;
    }

    public String getHospital_logo() {
        return hospital_logo;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public String getId() {
        return id;
    }

    public int getPrice() {
        return price;
    }

    public String getPublish_at() {
        return publish_at;
    }

    public String getRemaining_days() {
        return remaining_days;
    }

    public String getStart_at() {
        return start_at;
    }

    public String getStatus() {
        return status;
    }

    public String getStatus_name() {
        return status_name;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public String getTotal_days() {
        return total_days;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    /**
     * Returns the same shared list reference that was set, or null if none was.
     */
    public List<StudiesUser> getUsers() {
        return users;
    }

    public String getUsers_count() {
        return users_count;
    }

    public String getUsers_limit() {
        return users_limit;
    }

    /**
     * Returns the stored acceptance flag, which is false unless it was set.
     */
    public boolean is_accepted() {
        return is_accepted;
    }

    public void setAvailable_seats(String available_seats) {
        this.available_seats = available_seats;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public void setContent_url(String content_url) {
        this.content_url = content_url;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public void setEnd_at(String end_at) {
        this.end_at = end_at;
    }

    /**
     * Replaces the reference only; the previous list is not cleared or merged.
     */
    public void setEvent_plans(List<EventPlans> event_plans) {
        this.event_plans = event_plans;
    }

    public void setHospital_logo(String hospital_logo) {
        this.hospital_logo = hospital_logo;
    }

    public void setHospital_name(String hospital_name) {
        this.hospital_name = hospital_name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIs_accepted(boolean is_accepted) {
        this.is_accepted = is_accepted;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPublish_at(String publish_at) {
        this.publish_at = publish_at;
    }

    public void setRemaining_days(String remaining_days) {
        this.remaining_days = remaining_days;
    }

    public void setStart_at(String start_at) {
        this.start_at = start_at;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatus_name(String status_name) {
        this.status_name = status_name;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotal_days(String total_days) {
        this.total_days = total_days;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setUsers(List<StudiesUser> users) {
        this.users = users;
    }

    public void setUsers_count(String users_count) {
        this.users_count = users_count;
    }

    public void setUsers_limit(String users_limit) {
        this.users_limit = users_limit;
    }
}
