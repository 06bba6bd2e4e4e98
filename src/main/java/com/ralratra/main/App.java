/*
 * Application subclass that hands system memory-trim and configuration-change callbacks to
 * singleton managers. Each callback runs the framework's own handling through super first, then
 * passes the trim level or new configuration unchanged to its manager.
 */
package com.ralratra.main;

import android.app.Application;
import android.content.res.Configuration;

import com.ralratra.helper.group.ConfigurationChangeManager;
import com.ralratra.helper.group.MemoryTrimManager;

public class App extends Application {
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        MemoryTrimManager memoryTrimManager = MemoryTrimManager.getInstance();
        memoryTrimManager.manage(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ConfigurationChangeManager configurationChangeManager = ConfigurationChangeManager.getInstance();
        configurationChangeManager.manage(newConfig);
    }
}
