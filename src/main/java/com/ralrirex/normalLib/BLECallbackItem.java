/*
 * Pairs a listener with the handler whose thread runs its events. Both fields are public and can
 * be swapped later.
 */
package com.ralrirex.normalLib;

import android.os.Handler;

/**
 * A callback and the handler its events are posted to.
 */
public class BLECallbackItem {
    public BLECallback centralCallback;
    public Handler centralHandler;

    public BLECallbackItem(BLECallback callback, Handler handler) {
        centralCallback = callback;
        centralHandler = handler;
    }
}
