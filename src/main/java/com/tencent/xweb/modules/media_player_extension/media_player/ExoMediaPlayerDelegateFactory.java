/*
 * The host installs the extension through this factory. It passes in its misc, log and report
 * wrappers, which are kept in static holders, and then asks for players. Because the holders are
 * static, a later set call replaces them for all callers. The context and user agent are fixed at
 * construction and given to each new player.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

import android.content.Context;

import com.tencent.xweb.modules.media_player_extension.ExtensionLog;
import com.tencent.xweb.modules.media_player_extension.ExtensionReporter;

/**
 * What the web view host creates to install this extension: it hands in its wrappers and gets
 * ExoPlayer-backed players.
 */
public class ExoMediaPlayerDelegateFactory implements IXWebMediaPlayerDelegateFactory {
    private final Context mContext;
    private final String mUserAgent;

    /**
     * @param userAgent sent with each request; null or empty gives the player's default.
     */
    public ExoMediaPlayerDelegateFactory(Context context, String userAgent) {
        mContext = context;
        mUserAgent = userAgent;
    }

    @Override
    public void setMiscDelegate(Object wrapper) {
        // Only the misc wrapper is put inside a bridge object first. The log and report wrappers
        // are bound as they are.
        MiscHandler.setDelegate(new MediaPlayerExtensionMiscDelegateBridge(wrapper));
    }

    @Override
    public void setLogDelegate(Object wrapper) {
        ExtensionLog.setDelegate(wrapper);
    }

    @Override
    public void setReportDelegate(Object wrapper) {
        ExtensionReporter.setDelegate(wrapper);
    }

    @Override
    public IXWebMediaPlayerDelegate CreateMediaPlayerBridgeDelegate() {
        // Each call makes a new player and the factory keeps no reference to it, so releasing it
        // is up to the caller.
        return ExoMediaPlayerDelegateImpl.Create(mContext, mUserAgent);
    }
}
