/*
 * Lazily created instance that forwards a configuration change to every registered
 * ComponentCallbacks in insertion order. It registers with CloseManager, whose pass drops the
 * static reference.
 */
package com.ralratra.helper.group;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

public class ConfigurationChangeManager extends GroupManager<ComponentCallbacks> {
    private static ConfigurationChangeManager instance;

    public static synchronized ConfigurationChangeManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationChangeManager();
        }

        return instance;
    }

    public void manage(Object... parameters) {
        // The first parameter must be a Configuration. An empty call throws
        // ArrayIndexOutOfBoundsException and another type throws ClassCastException, both before
        // any managee is called.
        Configuration configuration = (Configuration) parameters[0];

        for (ComponentCallbacks configurable : managees) {
            configurable.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void close() {
        instance = null;
    }

    private ConfigurationChangeManager() {
        CloseManager closeManager = CloseManager.getInstance();
        closeManager.add(this);
    }
}
