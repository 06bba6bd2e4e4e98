package com.ralratra.view.recyclerView;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * How far a list is scrolled: its first visible position and that item's top offset from the
 * list's top padding, as LinearLayoutManager.scrollToPositionWithOffset takes them.
 */
public class ScrollProgress implements Parcelable {

    public static final Creator<ScrollProgress> CREATOR = new Creator<ScrollProgress>() {
        @Override
        public ScrollProgress createFromParcel(Parcel source) {
            return new ScrollProgress(source.readInt(), source.readInt());
        }

        @Override
        public ScrollProgress[] newArray(int size) {
            return new ScrollProgress[size];
        }
    };

    private final int firstVisibleItemPosition;

    private final int firstVisibleItemTop;

    private ScrollProgress(int firstVisibleItemPosition, int firstVisibleItemTop) {
        this.firstVisibleItemPosition = firstVisibleItemPosition;
        this.firstVisibleItemTop = firstVisibleItemTop;
    }

    public int getFirstVisibleItemPosition() {
        return firstVisibleItemPosition;
    }

    public int getFirstVisibleItemTop() {
        return firstVisibleItemTop;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(firstVisibleItemPosition);
        dest.writeInt(firstVisibleItemTop);
    }

    public static class ScrollProgressCreator {

        public ScrollProgress create(RecyclerView recyclerView, LinearLayoutManager linearLayoutManager) {
            int position = linearLayoutManager.findFirstVisibleItemPosition();
            View firstVisibleItem = linearLayoutManager.findViewByPosition(position);
            // An empty list, or one not laid out yet, has no first item and keeps offset 0.
            int top = firstVisibleItem == null ? 0 : firstVisibleItem.getTop() - recyclerView.getPaddingTop();
            return new ScrollProgress(position, top);
        }
    }
}
