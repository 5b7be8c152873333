/*
 * Holds one document record as plain fields, each with a getter and a setter, and has no logic of
 * its own. It nests: cover_file points to another CoverFile, and two lists hold SubImagesDocuments
 * and SubVideoDocuments, so one object can head a tree of records. Every reference field is null
 * until a setter runs, and nothing is checked on the way in. Getters hand back the stored
 * reference itself.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

public class CoverFile {
    private String             category;
    private String             collected_at;
    /**
     * A CoverFile inside a CoverFile, so records chain to any depth. A recursive walk down this
     * chain stops only where the field is null.
     */
    private CoverFile          cover_file;
    private String             created_at;
    /**
     * document_115_url, document_190_url and document_url are three separate strings, so setting
     * one leaves the other two unchanged.
     */
    private String             document_115_url;
    private String             document_190_url;
    private String             document_path;
    private String             document_url;
    private String             file_origin;
    private String             file_ownership;
    private String             id;
    private String             name;
    private String             sub_category;
    /**
     * Both counts are held as text, so a caller must parse them before doing arithmetic. They are
     * set apart from the lists, so they need not equal the list sizes.
     */
    private String             sub_image_documents_total_count;
    /**
     * The lists passed to the setters are stored as given, so a later add or remove on the
     * caller's list shows through the getter.
     */
    private List<SubImagesDocuments> sub_images_documents;
    private List<SubVideoDocuments>  sub_video_documents;
    private String             sub_video_total_count;

    public String getCategory() {
        return category;
    }

    public String getCollected_at() {
        return collected_at;
    }

    /**
     * Returns the nested record, or null when none was set.
     */
    public CoverFile getCover_file() {
        return cover_file;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getDocument_115_url() {
        return document_115_url;
    }

    public String getDocument_190_url() {
        return document_190_url;
    }

    public String getDocument_path() {
        return document_path;
    }

    public String getDocument_url() {
        return document_url;
    }

    public String getFile_origin() {
        return file_origin;
    }

    public String getFile_ownership() {
        return file_ownership;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSub_category() {
        return sub_category;
    }

    public String getSub_image_documents_total_count() {
        return sub_image_documents_total_count;
    }

    /**
     * Returns the stored list itself, so a caller must handle both null and an empty list as
     * separate states.
     */
    public List<SubImagesDocuments> getSub_images_documents() {
        return sub_images_documents;
    }

    public List<SubVideoDocuments> getSub_video_documents() {
        return sub_video_documents;
    }

    public String getSub_video_total_count() {
        return sub_video_total_count;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCollected_at(String collected_at) {
        this.collected_at = collected_at;
    }

    /**
     * Keeps the reference as given, so two records can share one nested CoverFile and see each
     * other's edits to it.
     */
    public void setCover_file(CoverFile cover_file) {
        this.cover_file = cover_file;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setDocument_115_url(String document_115_url) {
        this.document_115_url = document_115_url;
    }

    public void setDocument_190_url(String document_190_url) {
        this.document_190_url = document_190_url;
    }

    public void setDocument_path(String document_path) {
        this.document_path = document_path;
    }

    public void setDocument_url(String document_url) {
        this.document_url = document_url;
    }

    public void setFile_origin(String file_origin) {
        this.file_origin = file_origin;
    }

    public void setFile_ownership(String file_ownership) {
        this.file_ownership = file_ownership;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSub_category(String sub_category) {
        this.sub_category = sub_category;
    }

    public void setSub_image_documents_total_count(String sub_image_documents_total_count) {
        this.sub_image_documents_total_count = sub_image_documents_total_count;
    }

    /**
     * Stores the reference without copying it or checking for null, so passing null clears the
     * list.
     */
    public void setSub_images_documents(List<SubImagesDocuments> sub_images_documents) {
        this.sub_images_documents = sub_images_documents;
    }

    public void setSub_video_documents(List<SubVideoDocuments> sub_video_documents) {
        this.sub_video_documents = sub_video_documents;
    }

    public void setSub_video_total_count(String sub_video_total_count) {
        this.sub_video_total_count = sub_video_total_count;
    }
}
