/*
 * Holds one named text entry with its content and two flags, highlight and is_pulled; both flags
 * are false until set, and the getters return the fields as stored.
 */
package com.weltabex.doctorapp.entity;

public class TextItems{
	private String name;
	private String content;
	private boolean highlight;
	private boolean is_pulled;
	public String getContent() {
		return content;
	}
	public String getName() {
		return name;
	}
	public boolean isHighlight() {
		return highlight;
	}
	public boolean is_pulled() {
		return is_pulled;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}
	public void setIs_pulled(boolean is_pulled) {
		this.is_pulled = is_pulled;
	}
	public void setName(String name) {
		this.name = name;
	}
	
}
