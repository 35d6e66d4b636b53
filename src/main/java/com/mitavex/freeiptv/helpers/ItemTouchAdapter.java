package com.mitavex.freeiptv.helpers;

/**
 * A list adapter whose rows the user can drag to another place or swipe away.
 */
public interface ItemTouchAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemSwipe(int position);
}
