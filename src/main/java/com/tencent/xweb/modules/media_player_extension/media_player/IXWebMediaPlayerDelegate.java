/*
 * Defines the MediaPlayer-shaped contract that the media player extension drives. A data source is
 * set by path with headers, by URI or by file descriptor. prepareAsync, start, pause, seekTo and
 * release then control playback, and events come back through the standard MediaPlayer listener
 * types registered here.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.util.Map;

public interface IXWebMediaPlayerDelegate {
    void setSurface(Surface surface);
    boolean prepareAsync();
    boolean isPlaying();
    int getCurrentPosition();
    int getDuration();
    void release();
    void setVolume(double volume);
    void setPlaybackRate(double rate);
    void start();
    void pause();
    void seekTo(int msec) throws IllegalStateException;
    boolean setDataSource(String path, Map<String, String> headers);
    boolean setDataSource(Context context, Uri uri);
    boolean setDataSourceFromFd(int fd, long offset, long length, boolean isHLS);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
    void setOnErrorListener(MediaPlayer.OnErrorListener listener);
    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);
    boolean canSeekForward();
    boolean canSeekBackward();
}
