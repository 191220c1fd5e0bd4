/*
 * Keeps a map of cursor labels keyed by id and draws them as text over whatever lies beneath.
 * addCursor registers a name, updateCursor positions and colours it, and removeCursor drops it;
 * each call invalidates the view so onDraw repaints the placed labels.
 */
package com.welvavia.rtc.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Draws remote users' cursor labels over a course page. It takes no touches. Called on the UI
 * thread.
 */
public class PanoLabelView extends View {
    private static class Label {
        final String name;
        boolean placed;
        float x;
        float y;
        int color;

        Label(String name) {
            this.name = name;
        }
    }

    /**
     * Insertion order decides draw order, so a label added later is painted over earlier ones.
     */
    private final Map<String, Label> mLabels = new LinkedHashMap<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PanoLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    /**
     * Adds a label showing name; it is drawn once updateCursor places it.
     */
    public void addCursor(String id, String name) {
        // Re-adding an existing id replaces its label, which starts unplaced and stays hidden
        // until the next updateCursor.
        mLabels.put(id, new Label(name));
        invalidate();
    }

    public void removeCursor(String id) {
        mLabels.remove(id);
        invalidate();
    }

    /**
     * Moves a label to x, y (view pixels) in color (ARGB). type is not used for drawing.
     */
    public void updateCursor(String id, float x, float y, int color, int type) {
        Label label = mLabels.get(id);
        if (label == null) {
            // An update for an id never added, or already removed, is dropped.
            return;
        }
        label.placed = true;
        label.x = x;
        label.y = y;
        label.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Label label : mLabels.values()) {
            if (label.placed) {
                mPaint.setColor(label.color);
                // y is the text baseline, so the label sits above the point with descenders
                // hanging below it.
                canvas.drawText(label.name, label.x, label.y, mPaint);
            }
        }
    }
}
