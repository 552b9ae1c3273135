/*
 * Adapts an arbitrary host object to IMediaPlayerExtensionMiscDelegateInternal by calling its
 * methods by name through ReflectMethod. The constructor binds three no-argument methods on the
 * wrapper at once. Each getter then checks isNull, returning false or null without invoking when
 * the check is true, and otherwise casts the invoke result.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

public final class MediaPlayerExtensionMiscDelegateBridge implements IMediaPlayerExtensionMiscDelegateInternal {
    private Object mWrapper;

    public MediaPlayerExtensionMiscDelegateBridge(Object wrapper) {
        mWrapper = wrapper;
        reflectInit();
    }

    @Override
    public boolean needToReportErrorInfo() {
        if (needToReportErrorInfoMethod.isNull()) {
            return false;
        }
        // The Boolean cast unboxes, so the wrapper method must return a non-null Boolean.
        return (Boolean)needToReportErrorInfoMethod.invoke();
    }

    @Override
    public String getFocusedViewURL() {
        if (getFocusedViewURLMethod.isNull()) {
            return null;
        }
        return (String) getFocusedViewURLMethod.invoke();
    }

    @Override
    public String getRuntimeVersion() {
        if (getRuntimeVersionMethod.isNull()) {
            return null;
        }
        return (String) getRuntimeVersionMethod.invoke();
    }

    private void reflectInit() {
        needToReportErrorInfoMethod.init(mWrapper, null, "needToReportErrorInfo");
        getFocusedViewURLMethod.init(mWrapper, null, "getFocusedViewURL");
        getRuntimeVersionMethod.init(mWrapper, null, "getRuntimeVersion");
    }

    private final ReflectMethod needToReportErrorInfoMethod = new ReflectMethod(null, "needToReportErrorInfo", new Class[0]);
    private final ReflectMethod getFocusedViewURLMethod = new ReflectMethod(null, "getFocusedViewURL", new Class[0]);
    private final ReflectMethod getRuntimeVersionMethod = new ReflectMethod(null, "getRuntimeVersion", new Class[0]);
}
