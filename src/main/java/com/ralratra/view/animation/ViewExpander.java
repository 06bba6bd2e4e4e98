/*
 * Animates one dimension of the view's layout params from 0 to an end size, then writes the
 * requested target when done. For WRAP_CONTENT, the pixel end size is measured first, and the
 * final step writes WRAP_CONTENT back so the view keeps wrapping its content afterwards.
 * expandVertically and expandHorizontally share expand. A flag picks height or width both in the
 * measuring and in setSize.
 */
package com.ralratra.view.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grows a view's height or width from 0 to a target size, which may be
 * ViewGroup.LayoutParams.WRAP_CONTENT, and tells the listener, if any, when it is done.
 */
public class ViewExpander {

    private final View view;

    private final OnViewExpandedListener onViewExpandedListener;

    public ViewExpander(View view, OnViewExpandedListener onViewExpandedListener) {
        this.view = view;
        this.onViewExpandedListener = onViewExpandedListener;
    }

    public void expandVertically(int duration, int targetHeight) {
        expand(duration, targetHeight, true);
    }

    public void expandHorizontally(int duration, int targetWidth) {
        expand(duration, targetWidth, false);
    }

    private void expand(int duration, final int targetSize, final boolean vertically) {
        // endSize is in pixels and drives the animation; targetSize is kept for the last
        // assignment.
        int endSize = targetSize;
        if (targetSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // The wrapped size is measured against the parent's free space in the other direction.
            View parent = (View) view.getParent();
            int available = vertically
                    ? parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()
                    : parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
            // For a parent 400px wide with 16px padding on each side, the view may be at most
            // 368px wide. A parent with no free space yet, for example one not laid out, gives no
            // limit.
            int limitSpec = available > 0
                    ? View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.AT_MOST)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int freeSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // The dimension being animated is measured without a limit; only the other one is
            // capped.
            view.measure(vertically ? limitSpec : freeSpec, vertically ? freeSpec : limitSpec);
            endSize = vertically ? view.getMeasuredHeight() : view.getMeasuredWidth();
        }
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Always starts from 0, whatever size the view shows when the call is made.
        ValueAnimator animator = ValueAnimator.ofInt(0, endSize);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSize(layoutParams, (Integer) animation.getAnimatedValue(), vertically);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Writes targetSize, not endSize, so a WRAP_CONTENT target stays wrapping once the
                // animation ends.
                setSize(layoutParams, targetSize, vertically);
                if (onViewExpandedListener != null) {
                    onViewExpandedListener.onViewExpanded(view);
                }
            }
        });
        animator.start();
    }

    /**
     * Used by every animation frame and by the end step: sets one dimension and requests layout so
     * the change takes effect.
     */
    private void setSize(ViewGroup.LayoutParams layoutParams, int size, boolean vertically) {
        if (vertically) {
            layoutParams.height = size;
        } else {
            layoutParams.width = size;
        }
        view.requestLayout();
    }

    public interface OnViewExpandedListener {
        void onViewExpanded(View expandedView);
    }
}
