package com.ralratra.helper.group;

import com.ralratra.mixin.Closeable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Managees are handled in insertion order. Nothing removes them, and one added twice is handled
 * twice. Other threads may add managees while a pass runs; the pass goes over those it started with.
 */
abstract class GroupManager<T> implements Closeable {
    protected List<T> managees = new CopyOnWriteArrayList<>();

    public void add(T managee) {
        managees.add(managee);
    }

    protected GroupManager() {}
}
