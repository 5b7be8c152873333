/*
 * Holds one case-history section: a name, content text, highlight and pulled flags, and three
 * lists of button, text and attachment items. It offers only the implicit constructor and plain
 * accessors, so both flags start false and the other fields start null. Lists are stored and
 * returned by reference.
 */
package com.weltabex.doctorapp.entity;

import java.util.List;

public class CaseHistorySummary {
    private String                 content;
    private boolean                 highlight;
    /**
     * Read through is_pulled() and written through setIs_pulled; it is false until set.
     */
    private boolean                 is_pulled;
    private String                 name;
    /**
     * Each list may be null when unset; callers should check for null before iterating.
     */
    private List<ButtonItems>      button_items;
    private List<TextItems>        text_items;
    private List<AttachmentItems>  attachment_items;

    public List<AttachmentItems> getAttachment_items() {
        return attachment_items;
    }

    public List<ButtonItems> getButton_items() {
        return button_items;
    }

    public String getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public List<TextItems> getText_items() {
        return text_items;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public boolean is_pulled() {
        return is_pulled;
    }

    public void setAttachment_items(List<AttachmentItems> attachment_items) {
        this.attachment_items = attachment_items;
    }

    public void setButton_items(List<ButtonItems> button_items) {
        this.button_items = button_items;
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

    public void setText_items(List<TextItems> text_items) {
        this.text_items = text_items;
    }
}
