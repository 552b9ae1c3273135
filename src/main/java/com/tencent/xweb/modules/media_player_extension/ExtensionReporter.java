/*
 * Forwards stat calls to a host wrapper bound by reflection, and drops them when no wrapper or
 * matching method is bound. The bindings are static and shared, and setDelegate replaces both at
 * once.
 */
package com.tencent.xweb.modules.media_player_extension;

import com.tencent.xweb.modules.media_player_extension.media_player.ReflectMethod;

/**
 * Sends stats to the host's report wrapper, through its methods of the same names and parameter
 * types. Without a wrapper nothing is sent.
 */
public final class ExtensionReporter {
    private static final ReflectMethod sIdkeyStat = new ReflectMethod(null, "idkeyStat", long.class, long.class, long.class);
    private static final ReflectMethod sSetKVLog = new ReflectMethod(null, "setKVLog", int.class, String.class);

    private ExtensionReporter() {
    }

    /**
     * Matching is exact: the wrapper needs public idkeyStat(long, long, long) and setKVLog(int,
     * String). A null wrapper turns reporting off.
     */
    public static void setDelegate(Object wrapper) {
        sIdkeyStat.init(wrapper, null, "idkeyStat", long.class, long.class, long.class);
        sSetKVLog.init(wrapper, null, "setKVLog", int.class, String.class);
    }

    public static void idkeyStat(long key, long id, long value) {
        if (!sIdkeyStat.isNull()) {
            // An exception from the wrapper surfaces here as a RuntimeException.
            sIdkeyStat.invoke(key, id, value);
        }
    }

    public static void setKVLog(int id, String value) {
        if (!sSetKVLog.isNull()) {
            sSetKVLog.invoke(id, value);
        }
    }
}
