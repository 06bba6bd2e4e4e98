/*
 * Wraps DrawerLayout so it inflates its own content layout and keeps a reference to the left
 * drawer list once inflation finishes. Its touch handling still passes every event to
 * DrawerLayout, but when the drawer is closed and hidden it declines a press that starts more than
 * 30 pixels from the left edge. Declining the press means the rest of that gesture is not
 * delivered here.
 */
package com.ralratra.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ListView;

import com.ralratra.R;

public class CustomDrawerLayout extends DrawerLayout {

    private ListView drawerList;

    public CustomDrawerLayout(Context context) {
        super(context);
        initialize(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        // Inflates the layout with this view as parent and attaches it, so the drawer list becomes
        // a child of this layout.
        LayoutInflater.from(context).inflate(R.layout.custom_drawer_layout_view, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Looked up after inflation so that it is found whether the list comes from the XML
        // children or from initialize.
        drawerList = (ListView) findViewById(R.id.left_drawer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The parent's handling always runs first, so drawer dragging still works; only the
        // returned value is overridden.
        super.onTouchEvent(motionEvent);
        final float DRAWER_OPENING_ZONE_PIXELS = 30.0f;
        // A press outside the edge zone of a closed drawer is not consumed
        return (isDrawerOpen(drawerList) || isDrawerVisible(drawerList) || !(motionEvent.getAction() == MotionEvent.ACTION_DOWN && motionEvent.getX() > DRAWER_OPENING_ZONE_PIXELS));
    }
}
