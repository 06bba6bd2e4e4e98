package com.ralratra.helper.group;

import com.ralratra.mixin.Closeable;

import java.util.ArrayList;
import java.util.List;

/**
 * Managees are handled in insertion order. Nothing removes them, and one added twice is handled
 * twice.
 */
abstract class GroupManager<T> implements Closeable {
    protected List<T> managees = new ArrayList<>();

    public void add(T managee) {
        managees.add(managee);
    }

    protected GroupManager() {}
}
