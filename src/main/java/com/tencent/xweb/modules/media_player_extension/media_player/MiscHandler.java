/*
 * Holds one process-wide misc delegate in a static field and forwards queries to it, returning
 * false, InvalidURL or InvalidVersion when none is set. Each call first copies the field into a
 * local, so a concurrent setDelegate cannot null it between the check and the call.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

public class MiscHandler {
    public static void setDelegate(IMediaPlayerExtensionMiscDelegateInternal delegate) {
        sDelegate = delegate;
    }

    public static boolean needToReportErrorInfo() {
        IMediaPlayerExtensionMiscDelegateInternal delegate = sDelegate;
        return delegate != null && delegate.needToReportErrorInfo();
    }

    public static String getFocusedViewURL() {
        IMediaPlayerExtensionMiscDelegateInternal delegate = sDelegate;
        return delegate != null ? delegate.getFocusedViewURL() : "InvalidURL";
    }

    public static String getRuntimeVersion() {
        IMediaPlayerExtensionMiscDelegateInternal delegate = sDelegate;
        return delegate != null ? delegate.getRuntimeVersion() : "InvalidVersion";
    }

    private static IMediaPlayerExtensionMiscDelegateInternal sDelegate;
}
