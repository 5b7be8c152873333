/*
 * Carries app update information: the version text, an update note, an update link and the minimum
 * Android version required.
 */
package com.weltabex.doctorapp.entity;

public class Versions{
	private String update_note;
	/**
	 * Held as text like the app version, so any comparison against the device's version must parse
	 * it first, since comparing strings orders by character rather than by number.
	 */
	private String require_minimum_android_version;
	private String update_url;
	private String app_version;
	public String getApp_version() {
		return app_version;
	}
	public String getRequire_minimum_android_version() {
		return require_minimum_android_version;
	}
	public String getUpdate_note() {
		return update_note;
	}
	public String getUpdate_url() {
		return update_url;
	}
	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}
	public void setRequire_minimum_android_version(
			String require_minimum_android_version) {
		this.require_minimum_android_version = require_minimum_android_version;
	}
	public void setUpdate_note(String update_note) {
		this.update_note = update_note;
	}
	public void setUpdate_url(String update_url) {
		this.update_url = update_url;
	}

}
