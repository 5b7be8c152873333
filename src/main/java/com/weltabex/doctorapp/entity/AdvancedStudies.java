/*
 * Holds one advanced-study entry as nineteen text fields, with a no-arg constructor, an all-fields
 * constructor, a getter and setter per field, and a toString. Nothing is parsed, validated or
 * computed: counts, seat numbers, day counts and timestamps all stay as the strings they were
 * given. Each accessor reads or writes exactly one field, so fields are independent and no call
 * order matters beyond setting a value before reading it.
 */
package com.weltabex.doctorapp.entity;

public class AdvancedStudies {
    /**
     * Every field, counts and dates included, is a String, so a users_count of "12" stays text;
     * callers must convert it themselves and handle null or non-numeric values.
     */
    private String id;
    private String title;
    private String category_name;
    private String status;
    private String status_name;
    private String users_limit;
    private String users_count;
    /**
     * Stored as given and never derived from users_limit and users_count: with a limit of "30" and
     * a count of "12" it holds whatever was set, not necessarily "18".
     */
    private String available_seats;
    private String hospital_name;
    private String hospital_logo;
    private String department;
    private String start_at;
    private String end_at;
    private String due_date;
    private String publish_at;
    /**
     * total_days and remaining_days are likewise stored as given and never recomputed from
     * start_at, end_at or due_date.
     */
    private String total_days;
    private String remaining_days;
    private String created_at;
    private String updated_at;

    /**
     * Leaves every field null, so each getter returns null rather than an empty string until its
     * setter runs.
     */
    public AdvancedStudies() {
    }

    /**
     * Copies the nineteen arguments one to one into the fields of the same name, in declaration
     * order. Because every parameter is a String, swapping two arguments still compiles, so call
     * sites must follow this exact order.
     */
    public AdvancedStudies(String id, String title, String category_name, String status, String status_name, String users_limit, String users_count, String available_seats, String hospital_name, String hospital_logo, String department, String start_at, String end_at, String due_date, String publish_at, String total_days, String remaining_days, String created_at, String updated_at) {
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
    }

    /**
     * Each getter returns its field exactly as stored, with no default, trimming or formatting
     * applied.
     */
    public String getAvailable_seats() {
        return available_seats;
    }

    public String getCategory_name() {
        return category_name;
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

    public String getHospital_logo() {
        return hospital_logo;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public String getId() {
        return id;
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

    public String getTitle() {
        return title;
    }

    public String getTotal_days() {
        return total_days;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getUsers_count() {
        return users_count;
    }

    public String getUsers_limit() {
        return users_limit;
    }

    /**
     * Each setter stores the passed value without checks, accepting null or empty text, and
     * replaces the previous value.
     */
    public void setAvailable_seats(String available_seats) {
        this.available_seats = available_seats;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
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

    public void setHospital_logo(String hospital_logo) {
        this.hospital_logo = hospital_logo;
    }

    public void setHospital_name(String hospital_name) {
        this.hospital_name = hospital_name;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotal_days(String total_days) {
        this.total_days = total_days;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setUsers_count(String users_count) {
        this.users_count = users_count;
    }

    public void setUsers_limit(String users_limit) {
        this.users_limit = users_limit;
    }

    @Override
    public String toString() {
        // Joins every field as name='value' in declaration order; a null field prints as the text
        // null inside the quotes, so id "7" and a null title give AdvancedStudies{id='7',
        // title='null', ...}.
        return "AdvancedStudies{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", category_name='" + category_name + '\'' +
                ", status='" + status + '\'' +
                ", status_name='" + status_name + '\'' +
                ", users_limit='" + users_limit + '\'' +
                ", users_count='" + users_count + '\'' +
                ", available_seats='" + available_seats + '\'' +
                ", hospital_name='" + hospital_name + '\'' +
                ", hospital_logo='" + hospital_logo + '\'' +
                ", department='" + department + '\'' +
                ", start_at='" + start_at + '\'' +
                ", end_at='" + end_at + '\'' +
                ", due_date='" + due_date + '\'' +
                ", publish_at='" + publish_at + '\'' +
                ", total_days='" + total_days + '\'' +
                ", remaining_days='" + remaining_days + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                '}';
    }
}
