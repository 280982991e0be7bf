/*
 * Stand-in for the aacdecoder library's MultiPlayer (no registry serves the library), written from
 * SvcNotif's calls. It reads the stream and its ICY metadata for real; it decodes and plays no
 * audio (decoding and sound output are the library's and the device's). Callbacks run on the
 * worker's thread.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {

    private static final Pattern POLJE = Pattern.compile("(\\w+)='(.*?)';");
    /** A blocked read wakes up this often, so that stop() also ends a silent stream. */
    private static final int BUDJENJE_MS = 500;

    private final PlayerCallback callback;
    private final int audioBufferCapacityMs;
    private Thread worker;
    private volatile boolean stopped;

    /**
     * decodeBufferCapacityMs is ignored in this stub; the library sizes its decode buffer with it.
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
    }

    public synchronized void playAsync(final String url) {
        stopped = false;
        worker = new Thread(new Runnable() {
            public void run() {
                play(url);
            }
        });
        worker.start();
    }

    /** Ends a running worker and waits for it; with none running it does nothing. */
    public void stop() {
        Thread running;
        synchronized (this) {
            running = worker;
            worker = null;
            stopped = true;
        }
        if (running == null) return;
        try {
            running.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void play(String url) {
        try {
            URLConnection c = new URL(url).openConnection();
            c.setRequestProperty("Icy-MetaData", "1");
            c.setReadTimeout(BUDJENJE_MS);
            try (DataInputStream in = new DataInputStream(new FilterInputStream(c.getInputStream()) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    while (true) {
                        try {
                            return super.read(b, off, len);
                        } catch (SocketTimeoutException e) {
                            if (stopped) throw e;
                        }
                    }
                }
            })) {
                callback.playerStarted();
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    String key = h.getKey() == null ? "" : h.getKey().toLowerCase(Locale.ROOT);
                    if (key.startsWith("icy-")) callback.playerMetadata(key, h.getValue().get(0));
                }
                int metaint = c.getHeaderFieldInt("icy-metaint", 0);
                byte[] chunk = new byte[metaint > 0 ? metaint : 4096];
                byte[] metaLength = new byte[1];
                while (!stopped) {
                    in.readFully(chunk);
                    // Reports the buffer as always full, unlike the library, which reports how
                    // much decoded audio is buffered. No AudioTrack is made here, so
                    // playerAudioTrackCreated is never called.
                    callback.playerPCMFeedBuffer(true, audioBufferCapacityMs, audioBufferCapacityMs);
                    if (metaint > 0) {
                        in.readFully(metaLength);
                        byte[] meta = new byte[(metaLength[0] & 0xff) * 16];
                        in.readFully(meta);
                        Matcher m = POLJE.matcher(new String(meta, StandardCharsets.UTF_8));
                        while (m.find()) callback.playerMetadata(m.group(1), m.group(2));
                    }
                }
            }
        } catch (EOFException e) {
            // the stream ended
        } catch (Throwable t) {
            if (!stopped) callback.playerException(t);
        } finally {
            // perf is always 0 here; the library passes its measured decoding performance.
            callback.playerStopped(0);
        }
    }
}
