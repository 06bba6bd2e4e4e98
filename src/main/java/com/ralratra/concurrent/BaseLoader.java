package com.ralratra.concurrent;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads on start and keeps its result, so a loader reattached with initLoader re-delivers it
 * without loading again. It loads again only when it holds no result or its content changed.
 * Stopping cancels a running load, and resetting drops the result.
 */
public abstract class BaseLoader<T> extends AsyncTaskLoader<T> {
    private T result;
    // A flag rather than a null check, since a loader of Void always delivers null.
    private boolean hasResult;

    public BaseLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }

        result = data;
        hasResult = true;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (hasResult) {
            deliverResult(result);
        }

        if (takeContentChanged() || !hasResult) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();

        result = null;
        hasResult = false;
    }
}
