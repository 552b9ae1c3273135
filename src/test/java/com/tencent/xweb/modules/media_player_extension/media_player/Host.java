/*
 * Supplies the host side for tests. Its wrapper classes have public methods whose names and
 * parameters match what ExtensionLog, ExtensionReporter and the misc bridge look up, and each
 * records calls into a thread-safe list. A loopback HTTP server serves generated media. Tests put
 * bytes under a path in Server.mFiles, point a player at url(path), then inspect mRequests and the
 * recorded lists. runMainLooperUntil pumps Robolectric's main looper so that callbacks posted
 * there actually run.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's side in tests: wrappers that record what reaches them, and a loopback HTTP server of
 * generated media that records each request's headers.
 */
final class Host {
    static class Misc {
        /**
         * Volatile so a test can switch reporting off. The tests then expect the error record to
         * be skipped.
         */
        volatile boolean mReport = true;

        public boolean needToReportErrorInfo() {
            return mReport;
        }

        public String getFocusedViewURL() {
            // The comma is there so tests can check that the error record URL-encodes it.
            return "https://page/a,b";
        }

        public String getRuntimeVersion() {
            return "v1";
        }
    }

    static class Log {
        /**
         * A copy-on-write list, so writes from any thread do not conflict with the test reading
         * it.
         */
        final List<String> mLines = new CopyOnWriteArrayList<>();

        public void d(String tag, String msg) {
            mLines.add("d " + msg);
        }

        public void i(String tag, String msg) {
            mLines.add("i " + msg);
        }

        public void e(String tag, String msg) {
            mLines.add("e " + msg);
        }
    }

    static class Report {
        final List<String> mStats = new CopyOnWriteArrayList<>();

        public void idkeyStat(long key, long id, long value) {
            // Stored as key/id value. For example, idkeyStat(938, 120, 1) gives "938/120 1", the
            // form JobsTest compares.
            mStats.add(key + "/" + id + " " + value);
        }

        public void setKVLog(int id, String value) {
            // Stored as id, a space, then the value, such as 21654 followed by the comma-joined
            // record.
            mStats.add(id + " " + value);
        }
    }

    static final class Server {
        final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
        final List<Headers> mRequests = new CopyOnWriteArrayList<>();
        private final HttpServer mServer;

        Server() throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back. Backlog 0 means the
            // system default.
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            mServer.createContext("/", exchange -> {
                // Recorded before the lookup, so requests for missing paths are captured too.
                mRequests.add(exchange.getRequestHeaders());
                byte[] body = mFiles.get(exchange.getRequestURI().getPath());
                if (body == null) {
                    // A length of -1 means no body. Paths not in mFiles get 404, which tests use
                    // to cause a source error.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    // The length is known up front, so the body is sent with a fixed
                    // Content-Length.
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            mServer.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
        }

        void stop() {
            // A delay of 0 stops the server at once, without waiting for exchanges in progress.
            mServer.stop(0);
        }
    }

    /** 40 silent MPEG-1 Layer III frames, 128 kbit/s at 44.1 kHz: 1042 ms. */
    static byte[] mp3() {
        // 40 × 417 = 16680 bytes. At the 128 kbit/s stated above that is 1042.5 ms, matching the
        // 1042 the tests expect. Only the first three bytes of each frame are set; the rest stay
        // zero.
        byte[] bytes = new byte[40 * 417];
        for (int i = 0; i < bytes.length; i += 417) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) 0x90;
        }
        return bytes;
    }

    /** An HLS media playlist of two 4 s segments, s0.mp3 and s1.mp3; live when not ended. */
    static byte[] playlist(boolean ended) {
        // Segment URIs are relative, so they resolve against the playlist URL's directory on the
        // same server. Without #EXT-X-ENDLIST the tests expect a duration of -1.
        return ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\ns0.mp3\n#EXTINF:4.0,\ns1.mp3\n"
                + (ended ? "#EXT-X-ENDLIST\n" : "")).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper on fake time, letting ExoPlayer's loader threads work, until done or
     * timeoutMs of real time have passed; returns whether done.
     */
    static boolean runMainLooperUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time while the looper runs on fake time. Each pass advances
        // the looper 10 ms and sleeps 2 ms of real time so work off the looper can progress.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        return true;
    }

    private Host() {
    }
}
