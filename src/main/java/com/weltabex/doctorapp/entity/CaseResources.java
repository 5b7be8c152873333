/*
 * Describes one case resource file: identifiers, category and content type, several document URLs
 * and paths, a cover file, ordering rank, upload result flag, and lists of sub-image and sub-video
 * documents with their counts. It holds data only. Each accessor reads or writes one field, and no
 * value is derived from another.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

public class CaseResources {
    private String category;
    private String collected_at;
    private String content_type;
    /**
     * Stored by reference; null unless set, including when built with the three-argument
     * constructor.
     */
    private CoverFile cover_file;
    private String created_at;
    /**
     * These two URLs and document_url are separate strings with no rule linking them; each must be
     * set on its own.
     */
    private String document_115_url;
    private String document_190_url;
    private String document_path;
    private String document_url;
    private String file_origin;
    private String file_ownership;
    private String          id;
    /**
     * Read through is_successed() and written through setIs_successed; it is false by default.
     */
    private boolean         is_successed;
    private String          name;
    private String          path;
    /**
     * An int that defaults to 0, so an unset rank and a rank of zero read the same.
     */
    private int             rank;
    /**
     * This image count is an int, while sub_video_total_count is a String, so the two counts need
     * different handling. Neither is computed from the size of its list.
     */
    private int             sub_image_documents_total_count;
    /**
     * The lists are kept by reference and returned as the same objects, so edits through the
     * getters change this instance.
     */
    private List<SubImagesDocuments> sub_images_documents;
    private List<SubVideoDocuments> sub_video_documents;
    private String sub_video_total_count;
    private String updated_at;

    /**
     * Leaves object fields null, both counts and rank at 0 where they are ints, and is_successed
     * false.
     */
    public CaseResources() {

    }

    /**
     * Sets only path, the success flag and rank; every other field keeps its default (null, 0 or
     * false), so code using such an instance must not expect an id, name or URLs.
     */
    public CaseResources(String path, boolean is_successed, int rank) {
        this.path = path;
        this.is_successed = is_successed;
        this.rank = rank;
    }

    public String getCategory() {
        return category;
    }

    public String getCollected_at() {
        return collected_at;
    }

    public String getContent_type() {
        return content_type;
    }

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

    public String getPath() {
        return path;
    }

    public int getRank() {
        return rank;
    }

    public int getSub_image_documents_total_count() {
        return sub_image_documents_total_count;
    }

    public List<SubImagesDocuments> getSub_images_documents() {
        return sub_images_documents;
    }

    public List<SubVideoDocuments> getSub_video_documents() {
        return sub_video_documents;
    }

    public String getSub_video_total_count() {
        return sub_video_total_count;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public boolean is_successed() {
        return is_successed;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCollected_at(String collected_at) {
        this.collected_at = collected_at;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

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

    public void setIs_successed(boolean is_successed) {
        this.is_successed = is_successed;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Takes an int, unlike setSub_video_total_count, which takes a String.
     */
    public void setSub_image_documents_total_count(int sub_image_documents_total_count) {
        this.sub_image_documents_total_count = sub_image_documents_total_count;
    }

    public void setSub_images_documents(List<SubImagesDocuments> sub_images_documents) {
        this.sub_images_documents = sub_images_documents;
    }

    public void setSub_video_documents(List<SubVideoDocuments> sub_video_documents) {
        this.sub_video_documents = sub_video_documents;
    }

    public void setSub_video_total_count(String sub_video_total_count) {
        this.sub_video_total_count = sub_video_total_count;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }
}
