/*
 * Converts between lists and comma-joined strings with no quoting or escaping, so an item that
 * contains a comma does not survive a round trip.
 */
package com.ralratra.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    /**
     * Uses each item's toString and places commas only between items, so an empty list gives an
     * empty string and a null item throws.
     */
    public static String toCSV(List items) {
        StringBuilder result = new StringBuilder();

        int itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            result.append(items.get(i).toString());
            if (i < itemsCount - 1) {
                result.append(',');
            }
        }

        return result.toString();
    }

    /**
     * An empty string gives an empty list rather than one empty item; String.split drops trailing
     * empty fields, so "a,,b," yields a, an empty string, and b.
     */
    public static List<String> fromCSV(String stringInCSV) {
        List<String> result = new ArrayList<>();

        if (!stringInCSV.isEmpty()) {
            String[] items = stringInCSV.split(",");
            for (String item: items) {
                result.add(item);
            }
        }

        return result;
    }
}
