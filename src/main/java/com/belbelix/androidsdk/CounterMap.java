/*
 * Keeps an integer count per string key; increment starts an unseen key at zero, so the first
 * increment of any key returns 1.
 */
package com.belbelix.androidsdk;

import java.util.HashMap;

public class CounterMap {
    private HashMap<String, Integer> counts;

    public CounterMap() {
        counts = new HashMap<>();
    }

    public Integer increment(String key) {
        if (!counts.containsKey(key)) reset(key);

        counts.put(key, counts.get(key) + 1);

        return get(key);
    }

    public Integer get(String key) {
        return counts.get(key);
    }

    public void reset(String key) {
        counts.put(key, 0);
    }
}
