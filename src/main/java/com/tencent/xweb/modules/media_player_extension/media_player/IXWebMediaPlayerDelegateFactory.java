/*
 * Accepts the host's misc, log and report delegates as untyped objects, and creates player
 * delegates.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

public interface IXWebMediaPlayerDelegateFactory {
    void setMiscDelegate(Object wrapper);
    void setLogDelegate(Object wrapper);
    void setReportDelegate(Object wrapper);
    IXWebMediaPlayerDelegate CreateMediaPlayerBridgeDelegate();
}
