/*
 * Holds one group member: an id, a name, an avatar link, a title, a department, role text and a
 * flag marking the current user.
 */
package com.weltabex.doctorapp.entity;

public class GroupUsers {

    private String avatar_url;
    private String name;
    private String doctor_title;
    private String doctor_department;
    /**
     * The role is free text, and nothing here limits it to known values.
     */
    private String im_group_role;
    /**
     * Defaults to false, and nothing here makes sure only one member in a list has it set to true.
     */
    private boolean is_current_user;

    /**
     * The id is a String and is not checked for emptiness or uniqueness.
     */
    private String id;

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getDoctor_department() {
        return doctor_department;
    }

    public String getDoctor_title() {
        return doctor_title;
    }

    public String getId() {
        return id;
    }

    public String getIm_group_role() {
        return im_group_role;
    }

    public String getName() {
        return name;
    }

    public boolean is_current_user() {
        return is_current_user;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setDoctor_department(String doctor_department) {
        this.doctor_department = doctor_department;
    }

    public void setDoctor_title(String doctor_title) {
        this.doctor_title = doctor_title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIm_group_role(String im_group_role) {
        this.im_group_role = im_group_role;
    }

    public void setIs_current_user(boolean is_current_user) {
        this.is_current_user = is_current_user;
    }

    public void setName(String name) {
        this.name = name;
    }
}
