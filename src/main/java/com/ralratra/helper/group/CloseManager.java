/*
 * Lazily created instance whose pass calls close on every registered Closeable. It registers
 * itself first, so its own close, which resets the static reference, runs before those of the
 * others in the same pass.
 */
package com.ralratra.helper.group;

import com.ralratra.mixin.Closeable;

public class CloseManager extends GroupManager<Closeable> {
    private static CloseManager instance;

    public static synchronized CloseManager getInstance() {
        if (instance == null) {
            instance = new CloseManager();
        }

        return instance;
    }

    public void manage(Object... parameters) {
        for (Closeable closeable : managees) {
            closeable.close();
        }
    }

    @Override
    public void close() {
        instance = null;
    }

    private CloseManager() {
        add(this);
    }
}
