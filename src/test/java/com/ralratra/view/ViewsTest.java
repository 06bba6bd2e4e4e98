/*
 * Exercises four custom views under Robolectric without a window. layOut measures and lays out a
 * view at a fixed width, drag feeds a press, move and release to onTouchEvent, and tapUp
 * dispatches a release whose raw and local x differ. Callbacks append strings to notifications,
 * and JUnit recreates that list empty for each test.
 */
package com.ralratra.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralratra.view.recyclerView.BaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> notifications = new ArrayList<>();

    @Test
    public void flowLayoutWrapsToNewRowWhenFull() {
        FlowLayout flowLayout = new FlowLayout(context, null);
        for (int i = 0; i < 3; i++) {
            View chip = new View(context);
            chip.setLayoutParams(new ViewGroup.MarginLayoutParams(40, 20));
            flowLayout.addView(chip);
        }
        // At width 100 the first two 40 px chips take x 0 to 40 and 40 to 80. The third would end
        // at 120, past 100, so it is expected at x 0 on a second row at y 20, which makes the
        // layout 20 + 20 = 40 tall.
        layOut(flowLayout, 100);

        assertEquals(40, flowLayout.getMeasuredHeight());
        assertEquals(40, flowLayout.getChildAt(1).getLeft());
        assertEquals(0, flowLayout.getChildAt(2).getLeft());
        assertEquals(20, flowLayout.getChildAt(2).getTop());
    }

    @Test
    public void rangeSeekBarThumbsNeverCross() {
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(context, null);
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                notifications.add(minValue + "-" + maxValue);
            }
        });
        layOut(bar, 1000);
        // The lower bound is read rather than hard-coded, so the assertions hold whatever the
        // bar's default range is.
        int absoluteMin = bar.getAbsoluteMinValue();

        drag(bar, 1000, 0); // the max thumb is stopped at the min thumb
        assertEquals(absoluteMin, (int) bar.getSelectedMaxValue());
        assertEquals(absoluteMin, (int) bar.getSelectedMinValue());

        drag(bar, 500, 500); // overlapping thumbs: a touch on the right takes the max thumb
        // The value that x 500 maps to is read back, not computed, and then serves as the point
        // where the min thumb must stop.
        int max = bar.getSelectedMaxValue();
        assertTrue(max > absoluteMin);

        drag(bar, 0, 1000); // the min thumb is stopped at the max thumb
        assertEquals(max, (int) bar.getSelectedMinValue());
        assertEquals(max, (int) bar.getSelectedMaxValue());
        assertEquals(max + "-" + max, notifications.get(notifications.size() - 1));
    }

    @Test
    public void baseAdapterNotifiesAndRemovesIntegerItemsByValue() {
        BaseAdapter<Integer, RecyclerView.ViewHolder> adapter =
                new BaseAdapter<Integer, RecyclerView.ViewHolder>(new ArrayList<>(Arrays.asList(5, 0, 7))) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
        };
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifications.add("inserted " + positionStart);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifications.add("removed " + positionStart);
            }
        });

        // Starting from [5, 0, 7], inserting 9 at position 3 appends it and notifies position 3.
        // removeItem(0) then removes the value 0, found at index 1, not the item at index 0. That
        // leaves [5, 7, 9], so getItem(1) is 7.
        adapter.insertItem(9, 3);
        adapter.removeItem(0);

        assertEquals(Arrays.asList("inserted 3", "removed 1"), notifications);
        assertEquals(3, adapter.getItemCount());
        assertEquals(7, (int) adapter.getItem(1));
    }

    @Test
    public void editPasswordTogglesOnlyOnItsIcon() {
        EditPassword editPassword = new EditPassword(context);
        // The view is 200 px wide, so x 195 lies 5 px inside its right edge and x 20 lies near its
        // left edge.
        editPassword.layout(50, 0, 250, 40); // in a parent 300 px from the screen's left edge
        tapUp(editPassword, 20, 350); // on the text
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, editPassword.getInputType());
        tapUp(editPassword, 195, 350); // on the icon
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, editPassword.getInputType());
    }

    private static void tapUp(View view, float x, float viewScreenLeft) {
        // Raw x is the view's screen left plus x, for example 350 + 195 = 545. offsetLocation then
        // shifts only the local coordinates back by 350, so getX gives 195 while getRawX stays
        // 545.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, viewScreenLeft + x, 10, 0);
        event.offsetLocation(-viewScreenLeft, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void layOut(View view, int width) {
        // Width is exact and height unspecified, so the view chooses its own height, which layout
        // then uses.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
    }

    private static void drag(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        // The down event goes at fromX and the move and up at toX, all with one timestamp and at y
        // 10. onTouchEvent is called directly, so dispatch and any intercepting parent are
        // skipped.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action,
                    action == MotionEvent.ACTION_DOWN ? fromX : toX, 10, 0);
            view.onTouchEvent(event);
            event.recycle();
        }
    }
}
