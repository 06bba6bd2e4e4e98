/*
 * Removes up to a fraction of a map's entries, in the map's key iteration order, and lets
 * subclasses skip keys through isItemTrimmingNeeded and react to each removal through
 * onItemTrimmed. Keys are collected first and removed in a second pass, so the map is not changed
 * while its key set is being iterated.
 */
package com.ralratra.helper.memory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapTrimmer<K, V> {
    private Map<K, V> items;

    public MapTrimmer(Map<K, V> items) {
        this.items = items;
    }

    public void trim(float trimLevel) {
        int itemsCount = items.size();
        // The cast truncates toward zero: 10 items at 0.25 gives 2, while 3 items at 0.25 gives 0,
        // so nothing is removed.
        int toBeTrimmedItemsCount = (int) (itemsCount * trimLevel);
        List<K> toBeTrimmedItemsIds = new ArrayList<K>();
        Iterator<K> iterator = items.keySet().iterator();

        while (iterator.hasNext()) {
            K itemId = iterator.next();

            if (toBeTrimmedItemsIds.size() >= toBeTrimmedItemsCount) {
                break;
            }

            if (isItemTrimmingNeeded(itemId)) {
                toBeTrimmedItemsIds.add(itemId);
            }
        }

        iterator = toBeTrimmedItemsIds.iterator();

        while (iterator.hasNext()) {
            K itemId = iterator.next();

            V item = items.remove(itemId);
            onItemTrimmed(itemId, item);
        }
    }

    public boolean isItemTrimmingNeeded(K itemId) {
        return true;
    }

    public void onItemTrimmed(K itemId, V item) {
    }
}
