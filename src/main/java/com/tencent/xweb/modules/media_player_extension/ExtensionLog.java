/*
 * Routes log lines either to a host wrapper bound by reflection or to android.util.Log. The three
 * bindings are static and shared by every caller. Each level is chosen separately, so a wrapper
 * that lacks one method falls back for that level only.
 */
package com.tencent.xweb.modules.media_player_extension;

import android.util.Log;

import com.tencent.xweb.modules.media_player_extension.media_player.ReflectMethod;

/**
 * Sends log lines to the host's log wrapper, whose d, i and e methods take (String tag, String
 * msg). Without a wrapper, or without the method, the line goes to android.util.Log.
 */
public final class ExtensionLog {
    /**
     * Built with no instance, so isNull() holds and every level goes to android.util.Log until
     * setDelegate runs.
     */
    private static final ReflectMethod sD = new ReflectMethod(null, "d", String.class, String.class);
    private static final ReflectMethod sI = new ReflectMethod(null, "i", String.class, String.class);
    private static final ReflectMethod sE = new ReflectMethod(null, "e", String.class, String.class);

    private ExtensionLog() {
    }

    /**
     * Rebinds all three. A null wrapper empties each binding again, which returns logging to
     * android.util.Log.
     */
    public static void setDelegate(Object wrapper) {
        sD.init(wrapper, null, "d", String.class, String.class);
        sI.init(wrapper, null, "i", String.class, String.class);
        sE.init(wrapper, null, "e", String.class, String.class);
    }

    public static void d(String tag, String msg) {
        if (sD.isNull()) {
            Log.d(tag, msg);
        } else {
            // If the wrapper throws, ReflectMethod.invoke rethrows the cause as a
            // RuntimeException, and it reaches the caller of d.
            sD.invoke(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sI.isNull()) {
            Log.i(tag, msg);
        } else {
            sI.invoke(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sE.isNull()) {
            Log.e(tag, msg);
        } else {
            sE.invoke(tag, msg);
        }
    }
}
