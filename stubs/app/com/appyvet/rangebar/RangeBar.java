// Stand-in for Material RangeBar (com.appyvet.rangebar), which can't be had here: no registry
// serves it. A bar with two pins over whole values from 0 to 200; a touch drags the nearer pin.
// The pin values are read back as strings.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {
    private static final int TICK_START = 0;
    private static final int TICK_END = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int leftValue = TICK_START;
    private int rightValue = TICK_END;
    private boolean draggingLeft;

    public RangeBar(Context context) {
        super(context);
    }

    /**
     * The attrs go only to View in this stub, so layout settings such as tick start and end are
     * ignored and the range stays 0 to 200, unlike the library's RangeBar, which reads them from
     * its styled attributes.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        leftValue = clamp(Math.round(leftPinValue));
        rightValue = Math.max(leftValue, clamp(Math.round(rightPinValue)));
        invalidate();
    }

    public String getLeftPinValue() {
        return String.valueOf(leftValue);
    }

    public String getRightPinValue() {
        return String.valueOf(rightValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float radius = getHeight() / 6f;
        paint.setColor(0xFF9E9E9E);
        paint.setStrokeWidth(radius / 3);
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(0xFF2E7D32);
        canvas.drawLine(toX(leftValue), y, toX(rightValue), y, paint);
        canvas.drawCircle(toX(leftValue), y, radius, paint);
        canvas.drawCircle(toX(rightValue), y, radius, paint);
        paint.setTextSize(radius * 1.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getLeftPinValue(), toX(leftValue), y - radius * 1.5f, paint);
        canvas.drawText(getRightPinValue(), toX(rightValue), y - radius * 1.5f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int value = toValue(event.getX());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
            draggingLeft = Math.abs(value - leftValue) < Math.abs(value - rightValue)
                    || (value == leftValue && value == rightValue && value > TICK_START);
        }
        if (draggingLeft)
            leftValue = Math.min(value, rightValue);
        else
            rightValue = Math.max(value, leftValue);
        invalidate();
        return true;
    }

    private float toX(int value) {
        float radius = getHeight() / 6f;
        return radius + (getWidth() - 2 * radius) * (value - TICK_START) / (TICK_END - TICK_START);
    }

    private int toValue(float x) {
        float radius = getHeight() / 6f;
        float width = Math.max(1, getWidth() - 2 * radius);
        return clamp(Math.round(TICK_START + (x - radius) / width * (TICK_END - TICK_START)));
    }

    private static int clamp(int value) {
        return Math.max(TICK_START, Math.min(TICK_END, value));
    }
}
