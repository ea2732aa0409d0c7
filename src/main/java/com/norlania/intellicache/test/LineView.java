/*
 * Draws the segments it was last given as one horizontal bar, blue for cached and red for
 * uncached, then drops them so each set is drawn once.
 */
package com.norlania.intellicache.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.norlania.intellicache.db.ISegment;
import com.norlania.intellicache.proxy.IVideoSegments;

public class LineView extends View {
    private IVideoSegments segments;

    public LineView(Context context) {
        super(context);
        // Lets onDraw run for this view.
        setWillNotDraw(false);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public LineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public void setSegments(IVideoSegments segments) {
        this.segments = segments;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (segments != null && !segments.isEmpty()) {
            long max = segments.get(segments.size() - 1).getEnd();
            // Scales bytes to pixels by the last segment's end. Example: a width of 1000 and an
            // end of 5000 give 0.2, so bytes 1000 to 2000 are drawn from x 200 to x 400.
            float ratio = (getWidth() * 1.0f / max);
            Paint p = new Paint();

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(15);

            for (int i = 0; i < segments.size(); i++) {
                ISegment segment = segments.get(i);
                float start = segment.getStart() * ratio;
                float end = segment.getEnd() * ratio;
                p.setColor(segment.isCached() ? Color.BLUE : Color.RED);
                canvas.drawLine(start, 5, end, 5, p);
            }
            // This also empties the list the caller passed in, and a later redraw without a new
            // setSegments call draws nothing.
            segments.clear();
            segments = null;
        }
    }
}
