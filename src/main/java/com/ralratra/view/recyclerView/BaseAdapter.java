package com.ralratra.view.recyclerView;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * An adapter over a list it does not copy. Insertions and removals go through the adapter, so the
 * RecyclerView is notified of each one.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<T> items;

    public BaseAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public void insertItem(T item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Removes the item equal to the given one (the same instance for types without equals).
     * There is deliberately no removal by position: removeItem(int) would capture the calls that
     * pass an Integer item as an int.
     */
    public void removeItem(T item) {
        int position = items.indexOf(item);
        items.remove(position);
        notifyItemRemoved(position);
    }
}
