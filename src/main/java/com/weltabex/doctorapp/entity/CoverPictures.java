/*
 * Holds four picture strings, three URLs and a path, each with a getter and a setter and no
 * checks. Each is null until set.
 */
package com.weltabex.doctorapp.entity;

public class CoverPictures {

    /**
     * Each URL field is set on its own, so filling one leaves the other two and picture_path as
     * they were.
     */
    private String picture_185_url;

    private String picture_350_url;

    private String picture_750_url;

    private String picture_path;


    public String getPicture_185_url() {
        return picture_185_url;
    }

    public String getPicture_350_url() {
        return picture_350_url;
    }

    public String getPicture_750_url() {
        return picture_750_url;
    }

    public String getPicture_path() {
        return picture_path;
    }

    public void setPicture_185_url(String picture_185_url) {
        this.picture_185_url = picture_185_url;
    }

    public void setPicture_350_url(String picture_350_url) {
        this.picture_350_url = picture_350_url;
    }

    public void setPicture_750_url(String picture_750_url) {
        this.picture_750_url = picture_750_url;
    }

    public void setPicture_path(String picture_path) {
        this.picture_path = picture_path;
    }
}
