/*
 * Groups three lists of title strings: academic, normalized and other. Each getter returns the
 * stored list itself, so changes made to a returned list show up in this object, and a list never
 * set is null.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

public class Titles{
	private List<String> academic_title;
	private List<String> normalize_title;
	private List<String> other_title;

	public List<String> getAcademic_title() {
		return academic_title;
	}

	public List<String> getNormalize_title() {
		return normalize_title;
	}

	public List<String> getOther_title() {
		return other_title;
	}

	public void setAcademic_title(List<String> academic_title) {
		this.academic_title = academic_title;
	}

	public void setNormalize_title(List<String> normalize_title) {
		this.normalize_title = normalize_title;
	}

	public void setOther_title(List<String> other_title) {
		this.other_title = other_title;
	}
	
}
