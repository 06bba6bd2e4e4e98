/*
 * Keeps one lazily created instance that runs a clearing pass over registered Clearable objects
 * and reports each non-empty result to the registered listeners. Creating the instance registers
 * it with CloseManager, whose pass calls close here. That only drops the static reference, so the
 * next getInstance call builds a fresh manager with no managees or listeners.
 */
package com.ralratra.helper.group;

import com.ralratra.mixin.Clearable;

import java.util.ArrayList;
import java.util.List;

public class ClearingManager extends GroupManager<Clearable> {
    private static ClearingManager instance;

    /**
     * A plain list, unlike managees: listeners are notified in registration order, one added twice
     * is notified twice, and remove drops only the first match.
     */
    private List<OnClearableClearedListener> onClearableClearedListeners =
            new ArrayList<>();

    public static synchronized ClearingManager getInstance() {
        if (instance == null) {
            instance = new ClearingManager();
        }

        return instance;
    }

    public void addOnClearableClearedListener(OnClearableClearedListener onClearableClearedListener) {
        onClearableClearedListeners.add(onClearableClearedListener);
    }

    public void removeOnClearableClearedListener(OnClearableClearedListener onClearableClearedListener) {
        onClearableClearedListeners.remove(onClearableClearedListener);
    }

    @SuppressWarnings("unchecked")
    public void manage(Object... parameters) {
        for (Clearable clearable : managees) {
            List clearedItems = clearable.clear();

            if (!clearedItems.isEmpty()) {
                for (OnClearableClearedListener onClearableClearedListener : onClearableClearedListeners) {
                    onClearableClearedListener.onClearableCleared(clearable, clearedItems);
                }
            }
        }
    }

    @Override
    public void close() {
        instance = null;
    }

    private ClearingManager() {
        CloseManager closeManager = CloseManager.getInstance();
        closeManager.add(this);
    }

    public interface OnClearableClearedListener {
        void onClearableCleared(Clearable clearable, List clearedItems);
    }
}
