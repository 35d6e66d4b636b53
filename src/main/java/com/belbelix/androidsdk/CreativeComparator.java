/*
 * Orders media files for sorting: first by where their normalized type sits in a supplied
 * preference list, then by pixel area, then by bitrate, each ascending.
 */
package com.belbelix.androidsdk;

import android.text.TextUtils;

import com.belbelix.vastparser.model.MediaFile;

import java.util.Comparator;
import java.util.List;

class CreativeComparator implements Comparator {

    private final List<String> order;

    CreativeComparator(List<String> order) {
        this.order = order;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareCreatives((MediaFile) o1, (MediaFile) o2);
    }

    private static int parseIntOrZero(String raw) {
        int value = 0;
        try {
            value = Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            // Invalid formatted is stored as '0'
        }

        return value;
    }

    /**
     * A lower rank sorts first, and types that are empty or not in the list rank last. With equal
     * rank, a 640x360 file (area 230400) sorts before a 1280x720 one (921600). Width, height or
     * bitrate that cannot be parsed count as 0, so such files sort ahead of sized ones.
     */
    public int compareCreatives(MediaFile c1, MediaFile c2) {
        int r1 = rankOf(c1.getNormalizedType());
        int r2 = rankOf(c2.getNormalizedType());

        if (r1 < r2) {
            return -1;
        } else if (r1 > r2) {
            return 1;
        } else {
            int area1 = parseIntOrZero(c1.getWidth()) * parseIntOrZero(c1.getHeight());
            int area2 = parseIntOrZero(c2.getWidth()) * parseIntOrZero(c2.getHeight());

            if (area1 == area2) {
                int bitrate1 = parseIntOrZero(c1.getBitrate());
                int bitrate2 = parseIntOrZero(c2.getBitrate());

                return bitrate1 == bitrate2 ? 0 : bitrate1 - bitrate2;
            } else {
                return area1 - area2;
            }
        }
    }

    /**
     * Rank is the type's index in the list, so for an order of [a, b] type b ranks 1 and an
     * unknown type ranks Integer.MAX_VALUE.
     */
    int rankOf(String type) {
        int rank = Integer.MAX_VALUE;

        if (!TextUtils.isEmpty(type)) {
            int r = order.indexOf(type);
            if (r >= 0) {
                rank = r;
            }
        }

        return rank;
    }
}
