/*
 * Holds a consultant's profile as text fields plus one certification flag, and is marked
 * Serializable so instances can pass through Java object serialization. There is only the implicit
 * constructor, and every field has one getter and one setter. Nothing formats or validates the
 * URLs, titles or biography text, and no field is derived from another.
 */
package com.weltabex.doctorapp.entity;

import java.io.Serializable;

/**
 * Every field is a String or a boolean, both serializable, so an instance serializes as a whole.
 * With no declared serialVersionUID, Java derives one from the class structure, so changing fields
 * or methods changes it and stops older serialized forms from reading back.
 */
public class Consultant implements Serializable {
    private String  academic_title;
    private String  avatar_url;
    /**
     * The biography parts are separate strings, each set and read on its own; nothing joins them
     * into intro or checks them against it.
     */
    private String  bio_achievement;
    private String  bio_experience;
    private String  bio_feature;
    private String  bio_philosophy;
    private String  bio_position;
    private String  created_at;
    private String  department;
    private String  hospital_name;
    private String  intro;
    private String  inviter_url;
    /**
     * Defaults to false; it is read through is_certification() and written through
     * setIs_certification.
     */
    private boolean is_certification;
    private String  name;
    private String  normalize_title;
    private String  other_title;
    /**
     * URL fields are stored as plain strings and never checked for format or reachability.
     */
    private String  signature_url;
    /**
     * A single string rather than a list; any splitting into separate skills is left to the
     * caller.
     */
    private String  skills;

    public String getAcademic_title() {
        return academic_title;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getBio_achievement() {
        return bio_achievement;
    }

    public String getBio_experience() {
        return bio_experience;
    }

    public String getBio_feature() {
        return bio_feature;
    }

    public String getBio_philosophy() {
        return bio_philosophy;
    }

    public String getBio_position() {
        return bio_position;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getDepartment() {
        return department;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public String getIntro() {
        return intro;
    }

    public String getInviter_url() {
        return inviter_url;
    }

    public String getName() {
        return name;
    }

    public String getNormalize_title() {
        return normalize_title;
    }

    public String getOther_title() {
        return other_title;
    }

    public String getSignature_url() {
        return signature_url;
    }

    public String getSkills() {
        return skills;
    }

    public boolean is_certification() {
        return is_certification;
    }

    public void setAcademic_title(String academic_title) {
        this.academic_title = academic_title;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setBio_achievement(String bio_achievement) {
        this.bio_achievement = bio_achievement;
    }

    public void setBio_experience(String bio_experience) {
        this.bio_experience = bio_experience;
    }

    public void setBio_feature(String bio_feature) {
        this.bio_feature = bio_feature;
    }

    public void setBio_philosophy(String bio_philosophy) {
        this.bio_philosophy = bio_philosophy;
    }

    public void setBio_position(String bio_position) {
        this.bio_position = bio_position;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setHospital_name(String hospital_name) {
        this.hospital_name = hospital_name;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setIs_certification(boolean is_certification) {
        this.is_certification = is_certification;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNormalize_title(String normalize_title) {
        this.normalize_title = normalize_title;
    }

    public void setOther_title(String other_title) {
        this.other_title = other_title;
    }

    public void setSignature_url(String signature_url) {
        this.signature_url = signature_url;
    }

    public void setSkills(String skills) {
        this.skills = skills;
    }
}
