package com.ralratra.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ViewUtils {

    /**
     * Enables or disables the group and every view inside it, at any depth.
     */
    public static void enableViewGroup(ViewGroup viewGroup, boolean enabled) {
        viewGroup.setEnabled(enabled);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                enableViewGroup((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * The ancestor of the view whose parent is endParent, such as the list row holding a clicked
     * button. Null when endParent is not above the view's parent.
     */
    public static ViewParent getViewEndParent(View view, ViewParent endParent) {
        ViewParent current = view.getParent();

        while (current != null && current.getParent() != endParent) {
            current = current.getParent();
        }

        return current;
    }

    private ViewUtils() {}
}
