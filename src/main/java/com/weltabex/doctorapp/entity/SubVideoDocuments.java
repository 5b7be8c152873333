/*
 * Holds one video document record: its identifiers, several URL and path strings, timestamps,
 * origin and ownership text, category labels, a cover file, and nested lists of image and video
 * documents with their totals. The type nests itself through sub_video_documents, so a record can
 * carry a tree of child videos of any depth. Every getter hands back the stored reference and
 * every setter stores the given value unchanged, with no checks.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

public class SubVideoDocuments {
	/**
	 * The snake_case names are the keys Gson matches by default, so renaming a field changes which
	 * JSON key fills it when a record is parsed that way.
	 */
	private String id;
	private String name;
	private String document_url;
	private String document_115_url;
	private String document_190_url;
	private String document_path;
	/**
	 * Timestamps and totals in this class are plain strings that nothing here parses, so a caller
	 * needing a date or number must convert it and handle null when the value was never set.
	 */
	private String collected_at;
	private String file_origin;
	private String file_ownership;
	private String created_at;
	private String category;
	private String sub_category;

	/**
	 * The list and its count are set independently and nothing keeps
	 * sub_image_documents_total_count equal to the list size, so a caller cannot assume they
	 * agree.
	 */
	private List<SubImagesDocuments> sub_images_documents;
	private String sub_image_documents_total_count;
	/**
	 * A child video can hold its own children, so code walking this tree has to recurse and stop
	 * on null or empty lists.
	 */
	private List<SubVideoDocuments> sub_video_documents;
	private String sub_video_total_count;
	private CoverFile cover_file;

	public String getCategory() {
		return category;
	}

	public String getCollected_at() {
		return collected_at;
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

	public String getSub_category() {
		return sub_category;
	}

	public String getSub_image_documents_total_count() {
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

	public void setCategory(String category) {
		this.category = category;
	}

	public void setCollected_at(String collected_at) {
		this.collected_at = collected_at;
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

	public void setName(String name) {
		this.name = name;
	}

	public void setSub_category(String sub_category) {
		this.sub_category = sub_category;
	}

	public void setSub_image_documents_total_count(
			String sub_image_documents_total_count) {
		this.sub_image_documents_total_count = sub_image_documents_total_count;
	}

	public void setSub_images_documents(
			List<SubImagesDocuments> sub_images_documents) {
		this.sub_images_documents = sub_images_documents;
	}

	public void setSub_video_documents(
			List<SubVideoDocuments> sub_video_documents) {
		this.sub_video_documents = sub_video_documents;
	}

	public void setSub_video_total_count(String sub_video_total_count) {
		this.sub_video_total_count = sub_video_total_count;
	}
}
