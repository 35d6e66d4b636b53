package com.mitavex.freeiptv.helpers;

import android.view.KeyEvent;

/**
 * Turns a remote's or keyboard's key into the players' action: 0 volume up, 1 rewind, 2 fast forward,
 * 3 volume down, 4 centre, 5 play/pause, 6 next, 7 previous, 8 play, 9 pause, 10 back, 11 menu;
 * -1 for any other key.
 */
public class KeyActionMapper {

    public int getAction(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return 0;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return 1;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return 2;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 3;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return 4;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return 5;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return 6;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return 7;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return 8;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return 9;
            case KeyEvent.KEYCODE_BACK:
                return 10;
            case KeyEvent.KEYCODE_MENU:
                return 11;
            default:
                return -1;
        }
    }
}
