/*
 * Pairs a text label with a highlight flag that defaults to false, and uses only the implicit
 * constructor.
 */
package com.weltabex.doctorapp.entity;

public class ButtonItems {
    private String  content;
    private boolean highlight;



    public String getContent() {
        return content;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }
}
