/*
 * Host queries for error reporting: whether to report, the focused page URL and the runtime
 * version.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

public interface IMediaPlayerExtensionMiscDelegateInternal {
    boolean needToReportErrorInfo();
    String getFocusedViewURL();
    String getRuntimeVersion();
}
