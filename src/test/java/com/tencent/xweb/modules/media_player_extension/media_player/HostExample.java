/*
 * A manual runner rather than an assertion test. It installs the extension through the factory
 * with wrappers that print, plays the one item named by the media system property, and prints each
 * listener event. It stops at completion, at an error, or after 60 s. http(s) sources take headers
 * from optional properties; anything else is treated as a URI or a file path. Without the media
 * property the test fails and prints the usage text.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

import android.content.Context;
import android.net.Uri;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the web view host, which cannot be had here: installs the extension through its
 * factory (with the tests' misc wrapper) and plays one media, under Robolectric, which stands in
 * for the device. Run with
 * mvn -q test -Dtest=HostExample -Dmedia=URL_OR_PATH [-Dcookie=...] [-Dreferer=...] [-Dhls=true]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The methods are public because ReflectMethod finds them with getMethod, which sees only
     * public methods.
     */
    public static class LogWrapper {
        public void d(String tag, String msg) {
            System.out.println("log.d " + tag + ": " + msg);
        }

        public void i(String tag, String msg) {
            System.out.println("log.i " + tag + ": " + msg);
        }

        public void e(String tag, String msg) {
            System.out.println("log.e " + tag + ": " + msg);
        }
    }

    public static class ReportWrapper {
        public void idkeyStat(long key, long id, long value) {
            System.out.println("report.idkeyStat " + key + "/" + id + " " + value);
        }

        public void setKVLog(int id, String value) {
            System.out.println("report.setKVLog " + id + " " + value);
        }
    }

    /**
     * Volatile so the wait loop sees the value the listeners set.
     */
    private volatile boolean mDone;

    @Test
    public void play() throws InterruptedException {
        String media = System.getProperty("media");
        Assert.assertNotNull("run: mvn -q test -Dtest=HostExample -Dmedia=<http(s) URL, file path or"
                + " content/file URI> [-Dcookie=...] [-Dreferer=...] [-Dhls=true]", media);
        Context context = RuntimeEnvironment.getApplication();
        // A null user agent gives the player's default, per the factory's constructor.
        IXWebMediaPlayerDelegateFactory factory = new ExoMediaPlayerDelegateFactory(context, null);
        // Host.Misc turns error reporting on and answers with a fixed URL and version.
        factory.setMiscDelegate(new Host.Misc());
        factory.setLogDelegate(new LogWrapper());
        factory.setReportDelegate(new ReportWrapper());

        IXWebMediaPlayerDelegate player = factory.CreateMediaPlayerBridgeDelegate();
        // Listeners go on before the source and prepareAsync, so early events reach them.
        player.setOnPreparedListener(mp -> {
            System.out.println("prepared: duration " + player.getDuration() + " position "
                    + player.getCurrentPosition() + " playing " + player.isPlaying());
        });
        player.setOnCompletionListener(mp -> {
            System.out.println("completion");
            mDone = true;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            System.out.println("error " + what + " " + extra);
            mDone = true;
            // Errors also set mDone, so a failing source ends the wait at once instead of after 60
            // s.
            return true;
        });
        player.setOnVideoSizeChangedListener((mp, width, height) ->
                System.out.println("video size " + width + "x" + height));

        // Only http(s) sources take the header map. JobsTest shows that x-is-hls is used by the
        // player and not sent to the server.
        if (media.startsWith("http://") || media.startsWith("https://")) {
            Map<String, String> headers = new HashMap<>();
            putIfSet(headers, "Cookie", System.getProperty("cookie"));
            putIfSet(headers, "Referer", System.getProperty("referer"));
            putIfSet(headers, "x-is-hls", System.getProperty("hls"));
            player.setDataSource(media, headers);
        } else {
            // A colon means a scheme is present, such as content: or file:, so the string is
            // parsed. Otherwise it is a local path turned into a file URI.
            Uri uri = media.contains(":") ? Uri.parse(media) : Uri.fromFile(new File(media));
            player.setDataSource(context, uri);
        }
        player.prepareAsync();
        // start is called before the prepared event arrives; JobsTest does the same and still
        // reaches completion.
        player.start();

        // The result is ignored: on timeout the final state is still printed and the player
        // released.
        Host.runMainLooperUntil(() -> mDone, 60_000);
        System.out.println("end: duration " + player.getDuration() + " position "
                + player.getCurrentPosition() + " playing " + player.isPlaying());
        player.release();
    }

    private static void putIfSet(Map<String, String> headers, String key, String value) {
        if (value != null) {
            headers.put(key, value);
        }
    }
}
