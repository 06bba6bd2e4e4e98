/*
 * Keeps two whole-number values inside a range read from resources and draws them as two thumbs on
 * a horizontal track. On a touch, it moves whichever thumb is nearer. onDraw and the touch
 * handling share valueToX and xToValue, so drawing and touch both use the same track, inset by
 * thumbRadius at each end. The thumb chosen on ACTION_DOWN is kept in minThumbPressed and reused
 * by every later ACTION_MOVE. drag keeps each thumb from passing the other, then redraws and tells
 * the listener, but only when a value really changes.
 */
package com.ralratra.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralratra.R;

/**
 * A bar with two thumbs that select a whole-number range inside the absolute range from
 * R.integer.user_min_age to R.integer.user_max_age. The selected minimum never exceeds the
 * selected maximum.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float thumbRadius;

    private final int selectedRangeColor;

    private final int absoluteMinValue;

    private final int absoluteMaxValue;

    private int selectedMinValue;

    private int selectedMaxValue;

    /**
     * Which thumb the current gesture drags; set on ACTION_DOWN and read by every drag until the
     * next ACTION_DOWN.
     */
    private boolean minThumbPressed;

    private OnRangeSeekBarChangeListener<T> onRangeSeekBarChangeListener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        // A 12dp radius in pixels; at density 2 this is 24px.
        thumbRadius = 12 * resources.getDisplayMetrics().density;
        selectedRangeColor = resources.getColor(R.color.aeroBlue);
        absoluteMinValue = resources.getInteger(R.integer.user_min_age);
        absoluteMaxValue = resources.getInteger(R.integer.user_max_age);
        // The whole absolute range starts out selected.
        selectedMinValue = absoluteMinValue;
        selectedMaxValue = absoluteMaxValue;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        onRangeSeekBarChangeListener = listener;
    }

    public T getAbsoluteMinValue() {
        return toT(absoluteMinValue);
    }

    public T getAbsoluteMaxValue() {
        return toT(absoluteMaxValue);
    }

    public T getSelectedMinValue() {
        return toT(selectedMinValue);
    }

    public T getSelectedMaxValue() {
        return toT(selectedMaxValue);
    }

    /**
     * Values are kept as int and boxed as Integer whatever T is.
     */
    @SuppressWarnings("unchecked")
    private T toT(int value) {
        // The bounds come from integer resources, so every value is a whole number.
        return (T) Integer.valueOf(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec. The wanted height is three thumb radii (72px for a 24px
        // radius), which resolveSize caps at an AT_MOST or EXACTLY height.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.round(3 * thumbRadius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);
        // The track stroke is a third of the radius, so each thumb circle is six times as wide as
        // the line.
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        // The grey track spans the full travel of the thumb centres, so a thumb at either end
        // still fits inside the view.
        canvas.drawLine(thumbRadius, centerY, getWidth() - thumbRadius, centerY, paint);
        paint.setColor(selectedRangeColor);
        // The selected segment is drawn in the accent colour over the grey track, and both circles
        // go on top of it.
        canvas.drawLine(minX, centerY, maxX, centerY, paint);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is dragged. Overlapping thumbs are split by the touch side, so
                // that the pair can always be pulled apart.
                float minX = valueToX(selectedMinValue);
                float maxX = valueToX(selectedMaxValue);
                // With both thumbs on one spot, a touch to their left takes the min thumb. Any
                // other touch takes the max thumb, unless max already sits at the absolute maximum
                // and cannot move right: for example, with both at the maximum, every touch takes
                // min, which can only go left.
                if (minX == maxX) {
                    minThumbPressed = x < minX || selectedMaxValue == absoluteMaxValue;
                } else {
                    // A touch exactly midway between the thumbs takes the max thumb.
                    minThumbPressed = Math.abs(x - minX) < Math.abs(x - maxX);
                }
                // Dragging on the down event makes a tap jump the chosen thumb to the touch point.
                drag(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                drag(x);
                return true;
            // Up, cancel and other actions go to ImageView; minThumbPressed keeps its value until
            // the next down.
            default:
                return super.onTouchEvent(event);
        }
    }

    private void drag(float x) {
        int value = xToValue(x);
        int newMinValue = selectedMinValue;
        int newMaxValue = selectedMaxValue;
        if (minThumbPressed) {
            // A drag past the max thumb leaves min equal to max rather than swapping the thumbs.
            newMinValue = Math.min(value, selectedMaxValue);
        } else {
            newMaxValue = Math.max(value, selectedMinValue);
        }
        // Moves within one integer step give the same values, so they neither redraw nor notify.
        if (newMinValue != selectedMinValue || newMaxValue != selectedMaxValue) {
            selectedMinValue = newMinValue;
            selectedMaxValue = newMaxValue;
            invalidate();
            if (onRangeSeekBarChangeListener != null) {
                onRangeSeekBarChangeListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(),
                        getSelectedMaxValue());
            }
        }
    }

    /**
     * Linear map from value to x. For a width of 500, a radius of 20 and a range of 18..68, value
     * 43 gives 20 + 460 * 25 / 50 = 250.
     */
    private float valueToX(int value) {
        return thumbRadius + (getWidth() - 2 * thumbRadius) * (value - absoluteMinValue)
                / (absoluteMaxValue - absoluteMinValue);
    }

    /**
     * Inverse of valueToX with rounding: x 250 gives 18 + round(0.5 * 50) = 43. A touch left of
     * the track, such as x 0, gives a negative fraction and is clamped to 18.
     */
    private int xToValue(float x) {
        float fraction = (x - thumbRadius) / (getWidth() - 2 * thumbRadius);
        int value = absoluteMinValue + Math.round(fraction * (absoluteMaxValue - absoluteMinValue));
        return Math.max(absoluteMinValue, Math.min(absoluteMaxValue, value));
    }

    /**
     * Called from drag after both values are stored and a redraw is requested, with the values
     * boxed by toT.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
