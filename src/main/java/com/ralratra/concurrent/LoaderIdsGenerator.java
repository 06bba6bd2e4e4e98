package com.ralratra.concurrent;

import android.support.v4.app.LoaderManager;

/**
 * Gives loader ids that are free in one LoaderManager. They are negative, so they never clash with
 * fixed ids or ids taken from entities, and each is given once.
 */
public class LoaderIdsGenerator {
    private LoaderManager loaderManager;
    private int lastId = 0;

    public LoaderIdsGenerator(LoaderManager loaderManager) {
        this.loaderManager = loaderManager;
    }

    /**
     * Skips ids that already have a loader, such as those reattached after recreation.
     */
    public int generate() {
        do {
            lastId--;
        } while (loaderManager.getLoader(lastId) != null);

        return lastId;
    }
}
