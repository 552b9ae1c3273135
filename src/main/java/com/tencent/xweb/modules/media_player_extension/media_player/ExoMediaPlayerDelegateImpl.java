/*
 * Adapts an ExoPlayer instance to the MediaPlayer-style IXWebMediaPlayerDelegate calls, creating
 * the player lazily on first use and registering itself as its event and video listener. Callers
 * set listeners and a data source, then call prepareAsync, start, pause and seekTo. ExoPlayer
 * state changes, size changes and errors come back through onPlaybackStateChanged,
 * onVideoSizeChanged and onPlayerError to the stored MediaPlayer listeners, each called with a
 * null MediaPlayer. HTTP headers accumulate in mHeadersMap across setDataSource calls, and a media
 * source factory is rebuilt only when they change. After release, the mPlayerIsReleased flag
 * silences every listener callback.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoListener;
import com.tencent.xweb.modules.media_player_extension.ExtensionLog;
import com.tencent.xweb.modules.media_player_extension.ExtensionReporter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExoMediaPlayerDelegateImpl implements IXWebMediaPlayerDelegate, Player.EventListener, VideoListener {
    private static final String TAG = "ExoMediaPlayerDelegateI";

    public static ExoMediaPlayerDelegateImpl Create(Context context, String ua) {
        return new ExoMediaPlayerDelegateImpl(context, ua);
    }

    /**
     * Keeps the application context rather than the given one, seeds the header map with the
     * User-Agent, and looks up the process name once for later error records.
     */
    private ExoMediaPlayerDelegateImpl(Context context, String ua) {
        ExtensionLog.d(TAG, "ExoMediaPlayerDelegateImpl created.");
        mContext = context.getApplicationContext();
        mHeadersMap = new HashMap<>();

        // fall back to a default UA when none is given.
        mHeadersMap.put(HEADERS_KEY_UA, TextUtils.isEmpty(ua)
                ? "ExoPlayer XWeb"
                : ua);
        mProcessName = detectCurrentProcessName();
    }

    /**
     * Creates the player on the first call and returns the same one afterwards. Player-touching
     * methods go through here, except canSeekForward and canSeekBackward, which read mPlayer
     * directly. The player is not recreated after release, so later calls reach the released
     * instance.
     */
    private ExoPlayer getLocalPlayer() {
        if (mPlayer == null) {
            mPlayer = new SimpleExoPlayer.Builder(mContext).build();
            mPlayer.addListener(this);
            // onVideoSizeChanged is wired up only when a video component exists.
            ExoPlayer.VideoComponent videoComponent = mPlayer.getVideoComponent();
            if (videoComponent != null) {
                videoComponent.addVideoListener(this);
            }
        }
        return mPlayer;
    }

    // build new media source if the http headers changed.
    private MediaSource buildMediaSource(MediaItem mediaItem, Map<String, String> requestHeaders) {
        // Strips the control-only keys such as x-is-hls so they are never sent as HTTP headers;
        // this mutates the map the caller passed in.
        for (String key : HEADERS_KEY_TO_REMOVE_FROM_REQUEST) {
            requestHeaders.remove(key);
        }

        // The request headers are laid over the current map, so keys are added or overwritten but
        // never dropped. Example: current {User-Agent: A} with request {Cookie: c} gives
        // {User-Agent: A, Cookie: c}, which differs, so a new factory is built. A later request
        // with only {Cookie: c} merges to the same map and reuses that factory.
        Map<String, String> headers = new HashMap<>(mHeadersMap);
        headers.putAll(requestHeaders);
        boolean needCreateNewMediaSourceFactory = !headers.equals(mHeadersMap);
        if (needCreateNewMediaSourceFactory) {
            mHeadersMap = headers;
        }

        // Reuse happens only when a factory already exists and the merged headers match, so the
        // first call always builds one.
        if (mMediaSourceFactory != null && !needCreateNewMediaSourceFactory) {
            return mMediaSourceFactory.createMediaSource(mediaItem);
        }

        // Default connect and read timeouts; true allows redirects that switch protocol, such as
        // http to https.
        DefaultHttpDataSourceFactory defaultHttpDataSourceFactory = new DefaultHttpDataSourceFactory(
                mHeadersMap.get(HEADERS_KEY_UA),
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                true
        );
        // The lambda reads the mHeadersMap field each time a data source is created rather than a
        // snapshot, so data sources opened later see whatever map the field holds at that moment.
        DataSource.Factory dataSourceFactory = () -> {
            HttpDataSource dataSource = defaultHttpDataSourceFactory.createDataSource();
            // Set the request headers
            for (String key : mHeadersMap.keySet()) {
                dataSource.setRequestProperty(key, mHeadersMap.get(key));
            }
            return dataSource;
        };
        // DefaultDataSourceFactory sends network URIs to the HTTP factory above and handles local
        // schemes itself.
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(mContext, dataSourceFactory);
        DefaultMediaSourceFactory defaultMediaSourceFactory = new DefaultMediaSourceFactory(defaultDataSourceFactory);

        ExtensionLog.i(TAG, "MediaSourceFactory (re)created with UA "
                + mHeadersMap.get(HEADERS_KEY_UA)
                + " referrer " + mHeadersMap.get(HEADERS_KEY_REFERRER)
                + " and cookies " + (mHeadersMap.get(HEADERS_KEY_COOKIES) != null ? "[hidden]" : "null"));

        // Counts every factory build; the second counter fires only when an existing factory is
        // replaced because the merged headers changed.
        ExtensionReporter.idkeyStat(IDK_KEY, IDK_ID_CREATE_MEDIA_SOURCE, 1L);
        if (mMediaSourceFactory != null) {
            ExtensionReporter.idkeyStat(IDK_KEY, IDK_ID_COOKIES_OR_UA_CHANGED, 1L);
        }

        // Kept so the next call with unchanged headers can reuse it.
        mMediaSourceFactory = defaultMediaSourceFactory;
        return defaultMediaSourceFactory.createMediaSource(mediaItem);
    }

    @Override
    public void setSurface(Surface surface) {
        // Without a video component the surface is not set, and the failure is only logged and
        // counted.
        ExoPlayer.VideoComponent videoComponent = getLocalPlayer().getVideoComponent();
        if (videoComponent != null) {
            videoComponent.setVideoSurface(surface);
        } else {
            ExtensionLog.e(TAG, "setSurface but do not have videoComponent.");

            ExtensionReporter.idkeyStat(IDK_KEY, IDK_ID_SET_SURFACE_FAILED, 1L);
        }
    }

    @Override
    public boolean prepareAsync() {
        ExtensionLog.d(TAG, "prepareAsync");
        // Returns true at once; readiness is signalled later through onPlaybackStateChanged when
        // the state reaches READY.
        getLocalPlayer().prepare();
        return true;
    }

    @Override
    public boolean isPlaying() {
        boolean result = isPlayingInternal();
        // Logs ExoPlayer's own isPlaying next to the returned value, because the two differ while
        // buffering.
        ExtensionLog.d(TAG, "isPlaying actual " + getLocalPlayer().isPlaying() + " return " + result + " player state " + getLocalPlayer().getPlaybackState());
        return result;
    }

    private boolean isPlayingInternal() {
        int state = getLocalPlayer().getPlaybackState();
        // Reports the play-when-ready intent in READY, BUFFERING and IDLE, so a player that is
        // buffering or not yet prepared but has been asked to play counts as playing; ENDED always
        // gives false.
        if (state == ExoPlayer.STATE_READY || state == ExoPlayer.STATE_BUFFERING || state == ExoPlayer.STATE_IDLE) {
            return getLocalPlayer().getPlayWhenReady();
        }
        return false;
    }

    @Override
    public int getCurrentPosition() {
        // report the position relative to the current period.
        long playerPosition = getLocalPlayer().getCurrentPosition();
        Timeline currentTimeline = getLocalPlayer().getCurrentTimeline();
        if (!currentTimeline.isEmpty()) {
            Timeline.Period timelinePeriod = new Timeline.Period();
            currentTimeline.getPeriod(getLocalPlayer().getCurrentPeriodIndex(), timelinePeriod);
            // Example: if the current period starts 5000 ms into its window and the player reports
            // 7000 ms, this returns 2000. With an empty timeline the raw position is returned.
            playerPosition -= timelinePeriod.getPositionInWindowMs();
        }
        return (int) playerPosition;
    }

    @Override
    public int getDuration() {
        // Live windows report -1 as the duration; otherwise ExoPlayer's millisecond duration is
        // narrowed to int.
        return getLocalPlayer().isCurrentWindowLive() ? -1 : (int)getLocalPlayer().getDuration();
    }

    @Override
    public void release() {
        ExtensionLog.d(TAG, "release actual " + getLocalPlayer().isPlaying() + " player state " + getLocalPlayer().getPlaybackState());
        // Set before releasing, so callbacks that arrive from here on reach no listener.
        mPlayerIsReleased = true;
        getLocalPlayer().release();
    }

    @Override
    public void setVolume(double volume) {
        ExoPlayer.AudioComponent audioComponent = getLocalPlayer().getAudioComponent();
        if (audioComponent != null) {
            // Volume is narrowed from double to float with no clamping here.
            audioComponent.setVolume((float) volume);
        } else {
            ExtensionLog.e(TAG, "setVolume but do not have audioComponent");

            ExtensionReporter.idkeyStat(IDK_KEY, IDK_ID_SET_VOLUME_FAILED, 1L);
        }
    }

    @Override
    public void setPlaybackRate(double rate) {
        ExtensionLog.d(TAG, "setPlaybackRate " + rate);
        // Only speed is given; the single-argument constructor leaves pitch at 1.
        PlaybackParameters playbackParameters = new PlaybackParameters((float) rate);
        getLocalPlayer().setPlaybackParameters(playbackParameters);
    }

    @Override
    public void start() {
        // Calling play() will automatically set playWhenReady to true.
        getLocalPlayer().play();
        ExtensionLog.d(TAG, "start actual " + getLocalPlayer().isPlaying() + " player state " + getLocalPlayer().getPlaybackState()
                + " buffer " + getLocalPlayer().getBufferedPercentage() + " / " + getLocalPlayer().getBufferedPosition());
    }

    @Override
    public void pause() {
        getLocalPlayer().pause();
        ExtensionLog.d(TAG, "pause actual " + getLocalPlayer().isPlaying() + " player state " + getLocalPlayer().getPlaybackState()
                + " buffer " + getLocalPlayer().getBufferedPercentage() + " / " + getLocalPlayer().getBufferedPosition());
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        ExtensionLog.d(TAG, "seekTo " + msec);
        // The int milliseconds widen to long, and the seek targets the current window.
        getLocalPlayer().seekTo(msec);
    }

    @Override
    public boolean setDataSource(String path, Map<String, String> headers) {
        // A null map becomes an empty one so the header lookups and the merge in buildMediaSource
        // can proceed.
        if (headers == null) {
            headers = new HashMap<>();
        }
        ExtensionLog.d(TAG, "setDataSource with " + path + " cookie " + (headers.get(HEADERS_KEY_COOKIES) != null ? "[hidden]" : "null") + " ua " + headers.get(HEADERS_KEY_UA) + " referrer " + headers.get(HEADERS_KEY_REFERRER) + " isHLS " + headers.get(HEADERS_KEY_IS_HLS));
        // HLS is flagged only when x-is-hls is exactly the string true.
        mLastURLIsHLS = "true".equals(headers.get(HEADERS_KEY_IS_HLS));
        mLastURL = path;
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(path);
        if (mLastURLIsHLS) {
            // The explicit M3U8 MIME type lets the media source factory choose HLS without relying
            // on the URL's extension.
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        MediaItem mediaItem = builder.build();
        // addMediaSource appends to the playlist rather than replacing it, so repeated calls queue
        // several sources.
        getLocalPlayer().addMediaSource(buildMediaSource(mediaItem, headers));

        ExtensionReporter.idkeyStat(IDK_KEY, IDK_ID_SET_DATA_SOURCE, 1L);
        if (mLastURLIsHLS) {
            ExtensionReporter.idkeyStat(IDK_KEY, IDK_ID_SET_DATA_SOURCE_IS_HLS, 1L);
        }

        return true;
    }

    @Override
    public boolean setDataSourceFromFd(int fd, long offset, long length, boolean isHLS) {
        // No media is added here and false is returned. The last URL and HLS flag are still
        // recorded, so the counters and any later error record reflect this call.
        ExtensionLog.e(TAG, "setDataSourceFromFd do not impl");
        mLastURLIsHLS = isHLS;
        mLastURL = "fd";

        ExtensionReporter.idkeyStat(IDK_KEY, IDK_ID_SET_DATA_SOURCE_FROM_FD, 1L);
        if (mLastURLIsHLS) {
            ExtensionReporter.idkeyStat(IDK_KEY, IDK_ID_SET_DATA_SOURCE_FROM_FD_IS_HLS, 1L);
        }
        return false;
    }

    @Override
    public boolean setDataSource(Context context, Uri uri) {
        ExtensionLog.d(TAG, "setDataSource with " +  uri);
        // This overload ignores the context and adds the item through the player's own source
        // factory, so the headers and User-Agent in mHeadersMap are not applied; mLastURLIsHLS
        // keeps its earlier value.
        mLastURL = uri.toString();

        MediaItem mediaItem = MediaItem.fromUri(uri);
        getLocalPlayer().addMediaItem(mediaItem);

        ExtensionReporter.idkeyStat(IDK_KEY, IDK_ID_SET_DATA_SOURCE_FROM_URI, 1L);

        return true;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPrepareListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public boolean canSeekForward() {
        // Both seek directions report the current window's isSeekable flag, and they read mPlayer
        // directly, so the player must already exist.
        Timeline currentTimeline = mPlayer.getCurrentTimeline();
        Timeline.Window window = new Timeline.Window();
        currentTimeline.getWindow(mPlayer.getCurrentWindowIndex(), window);
        return window.isSeekable;
    }

    @Override
    public boolean canSeekBackward() {
        Timeline currentTimeline = mPlayer.getCurrentTimeline();
        Timeline.Window window = new Timeline.Window();
        currentTimeline.getWindow(mPlayer.getCurrentWindowIndex(), window);
        return window.isSeekable;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        ExtensionLog.d(TAG, "onPlaybackStateChanged: " + playbackState);
        ExtensionLog.d(TAG, "current buffer " + getLocalPlayer().getBufferedPosition());

        // onPrepared fires each time the state reaches READY, including after a stretch of
        // buffering; other states are only logged.
        switch (playbackState) {
            case Player.STATE_READY:
                if (mOnPrepareListener != null && !mPlayerIsReleased) {
                    ExtensionLog.d(TAG, "onPrepared");
                    // The MediaPlayer argument is null because no MediaPlayer instance exists
                    // here.
                    mOnPrepareListener.onPrepared(null);
                }
                break;
            case Player.STATE_ENDED:
                if (mOnCompletionListener != null && !mPlayerIsReleased) {
                    ExtensionLog.d(TAG, "Player.STATE_ENDED");
                    mOnCompletionListener.onCompletion(null);
                }
                break;
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Read into a local once so the null check and the call use the same listener.
        MediaPlayer.OnVideoSizeChangedListener listener = mOnVideoSizeChangedListener;
        if (listener != null && !mPlayerIsReleased) {
            listener.onVideoSizeChanged(null, width, height);
        }
        if (mPlayerIsReleased) {
            ExtensionLog.e(TAG, "onVideoSizeChanged triggered after release.");
        }
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the fallback string is not expected
     * in practice.
     */
    private String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "invalid_origin";
        }
    }

    /**
     * Scans the running processes for the entry whose pid matches this process. Returns null when
     * the service is absent, no entry matches, or a SecurityException is thrown.
     */
    private String detectCurrentProcessName() {
        int pid = android.os.Process.myPid();
        try {
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                    if (process.pid == pid) {
                        return process.processName;
                    }
                }
            }
        } catch (SecurityException ignored) {
        }
        return null;
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (mOnErrorListener != null && !mPlayerIsReleased) {
            // TYPE_REMOTE is reported as MEDIA_ERROR_SERVER_DIED, every other type as
            // MEDIA_ERROR_UNKNOWN; extra is always 0.
            if (error.type != ExoPlaybackException.TYPE_REMOTE) {
                mOnErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } else {
                mOnErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            }
        }
        ExtensionLog.e(TAG, "onPlayerError " + error);
        error.printStackTrace();

        ExtensionReporter.idkeyStat(IDK_KEY, IDK_ID_PLAYER_ERROR, 1L);
        // Fields are joined with commas: runtime version, focused view URL, last URL, 1 or 0 for
        // HLS, error type and process name. The URLs are encoded so commas inside them cannot
        // split fields; for example, a,b becomes a%2Cb.
        if (MiscHandler.needToReportErrorInfo()) {
            ExtensionReporter.setKVLog(KV_ID_ERROR_INFO, MiscHandler.getRuntimeVersion()
                    + "," + urlEncode(MiscHandler.getFocusedViewURL())
                    + "," + urlEncode(mLastURL)
                    + "," + (mLastURLIsHLS ? "1" : "0")
                    + "," + error.type
                    + "," + mProcessName);
        }
    }

    private final Context mContext;
    private ExoPlayer mPlayer;
    private MediaSourceFactory mMediaSourceFactory;
    /**
     * Set once by release and never cleared; each listener callback checks it.
     */
    private boolean mPlayerIsReleased;
    /**
     * Accumulated request headers, seeded with User-Agent. The map is replaced when a merge
     * changes it, and the data source lambda reads it.
     */
    private Map<String, String> mHeadersMap;
    /**
     * Last data source, read only for the error record; descriptor sources store fd here.
     */
    private String mLastURL;
    private boolean mLastURLIsHLS;
    private final String mProcessName;

    /**
     * Listener slots set by the setOn*Listener methods; while a slot is null its event is dropped.
     */
    MediaPlayer.OnErrorListener mOnErrorListener;
    MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    MediaPlayer.OnPreparedListener mOnPrepareListener;
    MediaPlayer.OnCompletionListener mOnCompletionListener;

    private static final String HEADERS_KEY_COOKIES = "Cookie";
    private static final String HEADERS_KEY_REFERRER = "Referer";
    private static final String HEADERS_KEY_UA = "User-Agent";
    private static final String HEADERS_KEY_ALLOW_CROSS_DOMAIN_REDIRECT = "allow-cross-domain-redirect";
    private static final String HEADERS_KEY_HIDE_URL_FROM_LOG = "x-hide-urls-from-log";
    private static final String HEADERS_KEY_IS_HLS = "x-is-hls";
    /**
     * Control keys that steer this delegate and are removed before the headers are sent.
     */
    private static final List<String> HEADERS_KEY_TO_REMOVE_FROM_REQUEST = Arrays.asList(HEADERS_KEY_IS_HLS, HEADERS_KEY_ALLOW_CROSS_DOMAIN_REDIRECT, HEADERS_KEY_HIDE_URL_FROM_LOG);

    /**
     * Counter ids reported under IDK_KEY through ExtensionReporter.idkeyStat, each counting a
     * different event.
     */
    private static final long IDK_KEY = 938;
    private static final long IDK_ID_CREATE_MEDIA_SOURCE = 120;
    private static final long IDK_ID_COOKIES_OR_UA_CHANGED = 121;
    private static final long IDK_ID_SET_SURFACE_FAILED = 122;
    private static final long IDK_ID_SET_VOLUME_FAILED = 123;
    private static final long IDK_ID_SET_DATA_SOURCE_FROM_FD = 124;
    private static final long IDK_ID_SET_DATA_SOURCE_FROM_FD_IS_HLS = 125;
    private static final long IDK_ID_SET_DATA_SOURCE = 126;
    private static final long IDK_ID_SET_DATA_SOURCE_IS_HLS = 127;
    private static final long IDK_ID_SET_DATA_SOURCE_FROM_URI = 128;
    private static final long IDK_ID_PLAYER_ERROR = 129;

    /**
     * Log id for the comma-separated error record built in onPlayerError.
     */
    private static final int KV_ID_ERROR_INFO = 21654;
}
