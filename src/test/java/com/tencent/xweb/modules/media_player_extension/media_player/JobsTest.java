/*
 * Runs the extension end to end as the host would. Each test gets a fresh factory, the Host
 * wrappers, a player and a loopback server that serves a.mp3. Listeners append short strings to
 * mEvents. Tests drive the player, pump the main looper with await until an expected event
 * appears, and compare mEvents, the recorded request headers and the report wrapper's stat strings
 * with exact lists. Some tests read the player's internals by reflection, or call its ExoPlayer
 * listener methods directly, to cover cases that cannot occur here.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;
import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Each job of the extension as the host runs it: through the factory, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Host.Misc mMisc = new Host.Misc();
    private final Host.Log mLog = new Host.Log();
    private final Host.Report mReport = new Host.Report();
    /**
     * A copy-on-write list, so listeners can append while await reads it.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private Host.Server mServer;
    private IXWebMediaPlayerDelegate mPlayer;

    @Before
    public void setUp() throws Exception {
        mServer = new Host.Server();
        mServer.mFiles.put("/a.mp3", Host.mp3());
        IXWebMediaPlayerDelegateFactory factory =
                new ExoMediaPlayerDelegateFactory(RuntimeEnvironment.getApplication(), "TestUA");
        factory.setMiscDelegate(mMisc);
        factory.setLogDelegate(mLog);
        factory.setReportDelegate(mReport);
        mPlayer = factory.CreateMediaPlayerBridgeDelegate();
        // The mp argument is appended as is. The tests expect it to be null, so events read like
        // "prepared null".
        mPlayer.setOnPreparedListener(mp -> mEvents.add("prepared " + mp));
        mPlayer.setOnCompletionListener(mp -> mEvents.add("completion " + mp));
        mPlayer.setOnErrorListener((mp, what, extra) -> mEvents.add("error " + mp + " " + what + " " + extra));
        mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> mEvents.add("size " + mp + " " + width + "x" + height));
    }

    @After
    public void tearDown() {
        mPlayer.release();
        mServer.stop();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 s of real time and shows the events seen so far, so a hang reports
        // what did arrive.
        assertTrue("timed out; events " + mEvents, Host.runMainLooperUntil(done, 30_000));
    }

    private void awaitEvent(String event) throws InterruptedException {
        await(() -> mEvents.contains(event));
    }

    /** The ExoPlayer that the delegate built. */
    private SimpleExoPlayer exoPlayer() throws ReflectiveOperationException {
        // Reads the private field mPlayer of the implementation; these tests depend on that field
        // name.
        Field field = ExoMediaPlayerDelegateImpl.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (SimpleExoPlayer) field.get(mPlayer);
    }

    @Test
    public void playsHttpWithTheHostsHeadersAndReportsToItsWrappers() throws Exception {
        assertTrue(mPlayer instanceof ExoMediaPlayerDelegateImpl);
        // x-is-hls is passed even as false, to show it is consumed and never reaches the server,
        // as checked below.
        assertTrue(mPlayer.setDataSource(mServer.url("/a.mp3"),
                new HashMap<>(Map.of("Cookie", "c=1", "Referer", "https://page/", "x-is-hls", "false"))));
        mPlayer.prepareAsync();
        mPlayer.start();
        // start comes before prepared; the wait lasts until the 1042 ms file completes.
        awaitEvent("completion null");

        // prepared must be the first event.
        assertEquals("prepared null", mEvents.get(0));
        Headers request = mServer.mRequests.get(0);
        // The factory's user agent goes out on the request, alongside the host's Cookie and
        // Referer.
        assertEquals("TestUA", request.getFirst("User-Agent"));
        assertEquals("c=1", request.getFirst("Cookie"));
        assertEquals("https://page/", request.getFirst("Referer"));
        assertNull(request.getFirst("x-is-hls"));
        // Exact stats for one http source: 938/120 then 938/126. Any extra stat fails this check.
        assertEquals(List.of("938/120 1", "938/126 1"), mReport.mStats);
        // Log lines reach the log wrapper, prefixed with their level.
        assertTrue(mLog.mLines.contains("d prepareAsync"));
        // The misc wrapper was installed through the factory's bridge.
        assertEquals("v1", MiscHandler.getRuntimeVersion());
    }

    @Test
    public void onlyChangedHeadersRebuildTheSourceFactory() {
        String url = mServer.url("/a.mp3");
        mPlayer.setDataSource(url, new HashMap<>(Map.of("Cookie", "c=1")));
        // The same Cookie plus x-is-hls adds only 938/126, so x-is-hls alone does not count as a
        // header change.
        mPlayer.setDataSource(url, new HashMap<>(Map.of("Cookie", "c=1", "x-is-hls", "false")));
        assertEquals(List.of("938/120 1", "938/126 1", "938/126 1"), mReport.mStats);
        // A changed Cookie adds 120 and 121 before 126, the pattern the test name treats as a
        // rebuild.
        mPlayer.setDataSource(url, new HashMap<>(Map.of("Cookie", "c=2")));
        assertEquals(List.of("938/120 1", "938/126 1", "938/126 1", "938/120 1", "938/121 1", "938/126 1"),
                mReport.mStats);
    }

    /** Prepares a playlist served at a URL that does not end in .m3u8. */
    private void prepareHls(boolean ended) {
        // Served at /list with no .m3u8 suffix, so only the x-is-hls flag can pick HLS.
        mServer.mFiles.put("/list", Host.playlist(ended));
        mServer.mFiles.put("/s0.mp3", Host.mp3());
        mServer.mFiles.put("/s1.mp3", Host.mp3());
        mPlayer.setDataSource(mServer.url("/list"), new HashMap<>(Map.of("x-is-hls", "true")));
        mPlayer.prepareAsync();
    }

    @Test
    public void hlsFlagPlaysAPlaylistWhoseUrlDoesNotShowIt() throws Exception {
        prepareHls(true);
        awaitEvent("prepared null");

        // Two 4 s segments give 8000 ms.
        assertEquals(8000, mPlayer.getDuration());
        // For HLS, 938/127 follows the usual 120 and 126.
        assertEquals(List.of("938/120 1", "938/126 1", "938/127 1"), mReport.mStats);
    }

    @Test
    public void livePlaylistHasNoDuration() throws Exception {
        prepareHls(false);
        // With no end tag the playlist is live, and getDuration answers -1.
        await(() -> mPlayer.getDuration() == -1);
    }

    @Test
    public void playsAFileUri() throws Exception {
        // Written into the app's cache directory so the file URI points at a real file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.mp3");
        Files.write(file.toPath(), Host.mp3());
        assertTrue(mPlayer.setDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)));
        mPlayer.prepareAsync();
        awaitEvent("prepared null");

        // The same 16680 bytes as over HTTP, so again 1042 ms. A file URI reports only 938/128.
        assertEquals(1042, mPlayer.getDuration());
        assertEquals(List.of("938/128 1"), mReport.mStats);
    }

    @Test
    public void fdSourceIsRefused() {
        // fd sources return false and add 938/124. Passing true as the last argument also adds
        // 938/125 after it.
        assertFalse(mPlayer.setDataSourceFromFd(3, 0, 100, false));
        assertEquals(List.of("938/124 1"), mReport.mStats);
        assertFalse(mPlayer.setDataSourceFromFd(3, 0, 100, true));
        assertEquals(List.of("938/124 1", "938/124 1", "938/125 1"), mReport.mStats);
    }

    @Test
    public void transportVolumeRateAndVideoOutputReachThePlayer() throws Exception {
        // A null header map is accepted.
        mPlayer.setDataSource(mServer.url("/a.mp3"), null);
        mPlayer.prepareAsync();
        awaitEvent("prepared null");
        // Prepared but not yet started, so not playing.
        assertFalse(mPlayer.isPlaying());
        mPlayer.start();
        assertTrue(mPlayer.isPlaying());
        mPlayer.pause();
        assertFalse(mPlayer.isPlaying());
        assertEquals(1042, mPlayer.getDuration());
        assertTrue(mPlayer.canSeekForward());
        assertTrue(mPlayer.canSeekBackward());
        mPlayer.seekTo(500);
        // While paused, getCurrentPosition shows the seek target at once.
        assertEquals(500, mPlayer.getCurrentPosition());

        SimpleExoPlayer exoPlayer = exoPlayer();
        // The doubles are compared with the floats ExoPlayer holds. 0.25 and 1.5 are exact in both
        // types, so the zero tolerance is sound.
        mPlayer.setVolume(0.25);
        assertEquals(0.25f, exoPlayer.getVolume(), 0f);
        mPlayer.setPlaybackRate(1.5);
        assertEquals(1.5f, exoPlayer.getPlaybackParameters().speed, 0f);

        exoPlayer.addVideoListener(new VideoListener() {
            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                // The width is recorded to confirm the ExoPlayer received the surface.
                mEvents.add("surface " + width);
            }
        });
        mPlayer.setSurface(new Surface(new SurfaceTexture(0)));
        // A bare Surface has no known size, which is reported as -1.
        assertTrue(mEvents.contains("surface -1"));
        // No video decoder here: the call ExoPlayer would make for a decoded frame.
        ((VideoListener) mPlayer).onVideoSizeChanged(320, 240, 0, 1f);
        // The delegate forwards the size to the host listener with mp null.
        assertTrue(mEvents.contains("size null 320x240"));
    }

    @Test
    public void surfaceSetBeforeAnyOtherCallIsAttached() throws Exception {
        Surface surface = new Surface(new SurfaceTexture(0));
        // Set before any data source or prepare call; the test checks that the ExoPlayer receives
        // it at once.
        mPlayer.setSurface(surface);
        // Reads SimpleExoPlayer's private videoOutput, so this depends on that library's field
        // name.
        Field output = SimpleExoPlayer.class.getDeclaredField("videoOutput");
        output.setAccessible(true);
        assertSame(surface, output.get(exoPlayer()));
    }

    @Test
    public void sourceErrorReachesTheListenerAndTheHostsErrorRecord() throws Exception {
        String url = mServer.url("/missing");
        mPlayer.setDataSource(url, null);
        mPlayer.prepareAsync();
        // The 404 from the server reaches the listener as what 1, extra 0.
        awaitEvent("error null 1 0");

        // Index 2 is the first stat after the source's two; 938/129 is added on error.
        assertEquals("938/129 1", mReport.mStats.get(2));
        // Record 21654 is comma-joined: runtime version, focused page URL, media URL, then 0, 0
        // and the package name. Both URLs are URL-encoded so their commas cannot split fields.
        assertEquals("21654 v1," + URLEncoder.encode("https://page/a,b", "UTF-8") + ","
                + URLEncoder.encode(url, "UTF-8") + ",0,0,"
                + RuntimeEnvironment.getApplication().getPackageName(), mReport.mStats.get(3));
    }

    @Test
    public void remoteErrorIsServerDiedAndTheHostMayRefuseTheRecord() {
        // Turns the host's needToReportErrorInfo off before the error.
        mMisc.mReport = false;
        ((Player.EventListener) mPlayer).onPlayerError(ExoPlaybackException.createForRemote("gone"));
        // A remote error maps to what 100, extra 0.
        assertEquals(List.of("error null 100 0"), mEvents);
        // Only 938/129 is recorded; the 21654 record is skipped because the host refused it.
        assertEquals(List.of("938/129 1"), mReport.mStats);
    }

    @Test
    public void noListenerIsCalledAfterRelease() throws Exception {
        mPlayer.setDataSource(mServer.url("/a.mp3"), null);
        mPlayer.prepareAsync();
        mPlayer.start();
        // Released while still preparing. The looper then runs 2 s of fake time so anything
        // already posted gets handled.
        mPlayer.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ExoMediaPlayerDelegateImpl released = (ExoMediaPlayerDelegateImpl) mPlayer;
        // After release, callbacks are invoked directly; none may reach the listeners.
        released.onPlaybackStateChanged(Player.STATE_READY);
        released.onPlaybackStateChanged(Player.STATE_ENDED);
        released.onVideoSizeChanged(320, 240, 0, 1f);
        released.onPlayerError(ExoPlaybackException.createForRemote("gone"));
        // Not even the error listener fires.
        assertEquals(List.of(), mEvents);
    }
}
