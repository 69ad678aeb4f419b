/*
 * Binds the handler to the main looper in its constructor, whatever thread creates it, so every
 * subclass dispatches on the UI thread.
 */
package com.draletro;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler every screen subclasses and registers in comm. It runs on the main thread, so
 * messages posted from the network and timer threads reach the screens on the UI thread.
 */
public class HandleMsg extends Handler {
    public HandleMsg() {
        super(Looper.getMainLooper());
    }
}
