package com.ralrirex.normalLib;

import android.os.Handler;

/**
 * A callback and the handler its events are posted to.
 */
public class BLECallbackItem {
    public BLECallback centralCallbak;
    public Handler centralHandler;

    public BLECallbackItem(BLECallback callback, Handler handler) {
        centralCallbak = callback;
        centralHandler = handler;
    }
}
