// Replaces the barteksc PDF viewer with a plain stand-in: it does not render pages. load() reads the
// file and counts its pages (its /Type /Page objects, else the largest /Count of its page tree),
// shows "page / count", and reports the page to the listener; with swipe enabled a horizontal swipe
// turns the page. Pages count from 1.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");

    private int page;
    private int pageCount;
    private boolean swipe;
    private float downX;
    private OnPageChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(48);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private int defaultPage = 1;
        private boolean enableSwipe;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /** The overview of the pages; this stand-in draws none either way. */
        public Configurator showMinimap(boolean show) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            enableSwipe = enable;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        public void load() {
            swipe = enableSwipe;
            listener = onPageChangeListener;
            try {
                pageCount = countPages(file);
            } catch (IOException e) {
                Log.e("PDFView", "cannot read " + file, e);
                pageCount = 0;
            }
            page = 0;
            showPage(defaultPage);
        }
    }

    /**
     * The page count comes from scanning the raw file text for page markers, with the largest
     * /Count as a fallback, where the library gets it from its PDF engine; pages kept in
     * compressed streams do not match, so the count here can differ or be 0.
     */
    private static int countPages(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        String text = new String(bytes, "ISO-8859-1");
        int pages = 0;
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            pages++;
        }
        if (pages == 0) {
            matcher = COUNT.matcher(text);
            while (matcher.find()) {
                pages = Math.max(pages, Integer.parseInt(matcher.group(1)));
            }
        }
        return pages;
    }

    private void showPage(int wanted) {
        int shown = Math.max(1, Math.min(pageCount, wanted));
        if (pageCount > 0 && shown != page) {
            page = shown;
            invalidate();
            if (listener != null) {
                listener.onPageChanged(page, pageCount);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipe) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            // One swipe turns one page, and only when the finger travels more than a fifth of the
            // view's width; the library's view scrolls and flings through its rendered pages
            // instead.
            if (Math.abs(dx) > getWidth() / 5f) {
                showPage(dx < 0 ? page + 1 : page - 1);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount > 0) {
            canvas.drawColor(Color.WHITE);
            canvas.drawText(page + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }
}
