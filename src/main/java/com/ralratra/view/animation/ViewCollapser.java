/*
 * Animates the view's layout height from its current pixel height down to 0, writing each frame
 * into the layout params and requesting layout. At the end it hides the view and restores the
 * height the params held before, such as WRAP_CONTENT, so a later VISIBLE shows the view at its
 * old size. Only then is the listener told.
 */
package com.ralratra.view.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shrinks a view's height to 0, then hides it (GONE) with its original layout height restored,
 * and tells the listener, if any.
 */
public class ViewCollapser {

    private final View view;

    private final OnViewCollapsedListener onViewCollapsedListener;

    public ViewCollapser(View view, OnViewCollapsedListener onViewCollapsedListener) {
        this.view = view;
        this.onViewCollapsedListener = onViewCollapsedListener;
    }

    public void collapseVertically(int duration) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // This is the params value, which may be a constant such as MATCH_PARENT rather than
        // pixels; it is kept for the restore.
        final int initialHeight = layoutParams.height;
        // Starts from the measured pixel height, since the params may hold a constant that cannot
        // be animated.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden before the height is restored, so the view takes no space even though its
                // params are full size again.
                view.setVisibility(View.GONE);
                layoutParams.height = initialHeight;
                view.requestLayout();
                if (onViewCollapsedListener != null) {
                    onViewCollapsedListener.onViewCollapsed(view);
                }
            }
        });
        animator.start();
    }

    public interface OnViewCollapsedListener {
        void onViewCollapsed(View collapsedView);
    }
}
