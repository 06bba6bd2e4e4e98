/*
 * Lazily created instance that passes a memory trim level to every registered ComponentCallbacks2
 * through onTrimMemory. Registering with CloseManager lets its pass reset the static reference.
 */
package com.ralratra.helper.group;

import android.content.ComponentCallbacks2;

public class MemoryTrimManager extends GroupManager<ComponentCallbacks2> {
    private static MemoryTrimManager instance;

    public static synchronized MemoryTrimManager getInstance() {
        if (instance == null) {
            instance = new MemoryTrimManager();
        }

        return instance;
    }

    public void manage(Object... parameters) {
        // Expects a boxed Integer first; a null throws NullPointerException on unboxing.
        int memoryTrimLevel = (int) parameters[0];

        for (ComponentCallbacks2 memoryTrimmable : managees) {
            memoryTrimmable.onTrimMemory(memoryTrimLevel);
        }
    }

    @Override
    public void close() {
        instance = null;
    }

    private MemoryTrimManager() {
        CloseManager closeManager = CloseManager.getInstance();
        closeManager.add(this);
    }
}
