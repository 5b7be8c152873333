// Replaces WaveProgressView: a round progress view filled with a wave up to current / max, with a
// text in the middle. The wave moves one step per setmWaveSpeed milliseconds, shown on each redraw.
package cn.fanrunqi.waveprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class WaveProgressView extends View {
    private int maxProgress = 100;
    private int current;
    private String text = "";
    private int waveSpeed = 100;
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public WaveProgressView(Context context) {
        this(context, null);
    }

    public WaveProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        wavePaint.setColor(Color.rgb(0x5b, 0xe4, 0xee));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(40);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.LTGRAY);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    /** The text's colour ("#rrggbb" or "#aarrggbb") and size in pixels. */
    public void setText(String color, int size) {
        textPaint.setColor(Color.parseColor(color));
        textPaint.setTextSize(size);
        invalidate();
    }

    public void setWaveColor(String color) {
        wavePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setmWaveSpeed(int speed) {
        waveSpeed = Math.max(1, speed);
    }

    /** The progress (of the max) and the text shown over it. */
    public void setCurrent(int current, String text) {
        this.current = Math.max(0, Math.min(maxProgress, current));
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float radius = Math.min(w, h) / 2f;
        float cx = w / 2f;
        float cy = h / 2f;
        canvas.save();
        path.reset();
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(path);

        // The water line rises from the bottom (0) to the top (max) of the circle.
        float level = cy + radius - 2 * radius * (maxProgress <= 0 ? 0 : (float) current / maxProgress);
        float amplitude = current == 0 || current == maxProgress ? 0 : radius / 10;
        // The phase is read from the clock only when the view draws, and nothing in this stub
        // schedules another draw, so the wave moves only when something else redraws the view; the
        // library's view keeps its wave animating by itself.
        float phase = (SystemClock.uptimeMillis() / waveSpeed) % 20 / 20f * (float) (2 * Math.PI);
        path.reset();
        path.moveTo(cx - radius, cy + radius);
        for (float x = cx - radius; x <= cx + radius; x += 4) {
            path.lineTo(x, level + amplitude * (float) Math.sin((x - cx + radius) / radius * Math.PI + phase));
        }
        path.lineTo(cx + radius, cy + radius);
        path.close();
        canvas.drawPath(path, wavePaint);
        canvas.restore();

        canvas.drawCircle(cx, cy, radius - 1, borderPaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2, textPaint);
    }
}
