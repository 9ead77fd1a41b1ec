/*
 * Draws a bar from the left edge across progress times the view's width and the full height; the
 * value starts at 0, so nothing is drawn until setProgress is called.
 */
package ir.ralvitra.ontime.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The battery gauge: fills the given fraction (0 to 1) of its width, green, or red below a
 * quarter.
 */
public class DrawView extends View {

    private Paint paint = new Paint();
    private float progress;

    public DrawView(Context context) {
        super(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The value is not clamped; invalidate asks for a redraw with it.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, 0.2 paints red and 0.25 or more green; at a width of 400 and 0.5 the bar
        // ends at x 200.
        paint.setColor(progress < 0.25f ? Color.parseColor("#C62828") : Color.parseColor("#2E7D32"));
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
    }
}
