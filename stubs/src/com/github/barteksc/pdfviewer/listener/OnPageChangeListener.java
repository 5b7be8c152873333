// Replaces the barteksc PDF viewer's OnPageChangeListener: told the shown page (from 1) and the page count.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
