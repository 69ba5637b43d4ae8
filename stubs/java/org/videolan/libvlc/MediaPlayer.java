/*
 * Stand-in for LibVLC's MediaPlayer (a media engine, which is not rebuilt here). It decodes and
 * draws nothing. It opens the media's address on its own thread (http, https, file), keeps the
 * clock of a finished HLS playlist, and records what the stream carries: an HLS playlist's
 * segments in order, or the raw body of any other stream. Events reach the listener from the
 * engine's thread, as the real engine's do.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 1, Playing = 2, Paused = 3, Stopped = 4, EndReached = 5,
                EncounteredError = 6, RecordChanged = 7;
        public final int type;
        private final float buffering;
        private final boolean recording;
        private final String recordPath;

        Event(int type, float buffering, boolean recording, String recordPath) {
            this.type = type;
            this.buffering = buffering;
            this.recording = recording;
            this.recordPath = recordPath;
        }

        public float getBuffering() { return buffering; }
        public boolean getRecording() { return recording; }
        public String getRecordPath() { return recordPath; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** The most the engine reads of an address to learn what it carries. */
    private static final int PROBE_BYTES = 4 * 1024 * 1024;

    private final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "vlc-engine");
        thread.setDaemon(true);
        return thread;
    });
    private final ExecutorService recorder = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "vlc-record");
        thread.setDaemon(true);
        return thread;
    });
    private volatile EventListener listener;
    private Media media;
    /** Bumped by every open and stop, so a late open or end of an older one does nothing. */
    private int session;
    private boolean opened, playing;
    private String playlist;
    private long length, elapsed, since;
    private ScheduledFuture<?> end;
    private volatile boolean recordStop;
    private File recordFile;
    private Future<?> recording;

    public MediaPlayer(LibVLC engine) {
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setEventListener(EventListener value) {
        listener = value;
    }

    public synchronized void setMedia(Media value) {
        media = value;
    }

    public synchronized Media getMedia() {
        return media;
    }

    public synchronized void play() {
        if (media == null) return;
        if (opened) {
            if (!playing) {
                playing = true;
                since = now();
                scheduleEnd();
                send(Event.Playing, 0);
            }
            return;
        }
        int opening = ++session;
        Uri address = media.getUri();
        send(Event.Buffering, 0);
        engine.execute(() -> {
            String text;
            try {
                text = probe(address.toString());
            } catch (IOException | RuntimeException failure) {
                synchronized (this) { if (opening == session) send(Event.EncounteredError, 0); }
                return;
            }
            synchronized (this) {
                if (opening != session) return;
                opened = true;
                playing = true;
                playlist = text.startsWith("#EXTM3U") ? text : null;
                length = playlist != null && playlist.contains("#EXT-X-ENDLIST") ? duration(playlist) : 0;
                elapsed = 0;
                since = now();
                scheduleEnd();
                send(Event.Buffering, 100);
                send(Event.Playing, 0);
            }
        });
    }

    public synchronized void pause() {
        if (!playing) return;
        elapsed = getTime();
        playing = false;
        cancelEnd();
        send(Event.Paused, 0);
    }

    public void stop() {
        Runnable finishRecording = null;
        synchronized (this) {
            boolean active = opened || playing;
            session++;
            if (recording != null) finishRecording = endRecording();
            opened = playing = false;
            length = elapsed = 0;
            cancelEnd();
            if (active) send(Event.Stopped, 0);
        }
        if (finishRecording != null) finishRecording.run();
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized long getLength() {
        return length;
    }

    public synchronized long getTime() {
        long time = elapsed + (playing ? now() - since : 0);
        return length > 0 ? Math.min(time, length) : time;
    }

    public synchronized float getPosition() {
        return length > 0 ? getTime() / (float) length : 0f;
    }

    public synchronized boolean isSeekable() {
        return length > 0;
    }

    public synchronized void setPosition(float position) {
        if (!isSeekable()) return;
        elapsed = Math.round(Math.max(0f, Math.min(1f, position)) * length);
        since = now();
        if (playing) scheduleEnd();
    }

    /**
     * With a folder, starts writing the playing stream into a new file there; with null, ends the
     * recording and reports the file. Returns false when there is nothing to start or end.
     */
    public boolean record(String directory) {
        Runnable finish;
        synchronized (this) {
            if (directory == null) {
                if (recording == null) return false;
                finish = endRecording();
            } else {
                if (!playing || recording != null || media == null) return false;
                File folder = new File(directory);
                if (!folder.isDirectory()) return false;
                recordFile = new File(folder, "record-" + System.currentTimeMillis() + ".ts");
                recordStop = false;
                String address = media.getUri().toString();
                String list = playlist;
                File target = recordFile;
                recording = recorder.submit(() -> write(address, list, target));
                send(Event.RecordChanged, 0, true, null);
                return true;
            }
        }
        finish.run();
        return true;
    }

    public void release() {
        stop();
        engine.shutdown();
        recorder.shutdown();
    }

    /** Called with the lock held; the returned step waits for the writer without it. */
    private Runnable endRecording() {
        Future<?> writer = recording;
        File target = recordFile;
        recording = null;
        recordFile = null;
        recordStop = true;
        return () -> {
            try { writer.get(10, TimeUnit.SECONDS); } catch (Exception ignored) { writer.cancel(true); }
            send(Event.RecordChanged, 0, false, target.getAbsolutePath());
        };
    }

    private void write(String address, String list, File target) {
        try (OutputStream output = new FileOutputStream(target)) {
            if (list == null) {
                try (InputStream input = open(address)) { copy(input, output); }
                return;
            }
            for (String line : list.split("\\r?\\n")) {
                String entry = line.trim();
                if (recordStop) return;
                if (entry.isEmpty() || entry.startsWith("#")) continue;
                try (InputStream input = open(URI.create(address).resolve(entry).toString())) { copy(input, output); }
            }
        } catch (IOException | RuntimeException failure) {
            // What was written so far stays in the file.
        }
    }

    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while (!recordStop && (count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    }

    private void scheduleEnd() {
        cancelEnd();
        if (length <= 0) return;
        int current = session;
        end = engine.schedule(() -> {
            synchronized (this) {
                if (current != session || !playing || getTime() < length) return;
                elapsed = length;
                playing = false;
                send(Event.EndReached, 0);
            }
        }, Math.max(0, length - getTime()), TimeUnit.MILLISECONDS);
    }

    private void cancelEnd() {
        if (end != null) end.cancel(false);
        end = null;
    }

    private void send(int type, float buffering) {
        send(type, buffering, false, null);
    }

    /** The listener is taken when the event happens, and called on the engine thread. */
    private void send(int type, float buffering, boolean recordingOn, String path) {
        EventListener target = listener;
        if (target == null) return;
        Event event = new Event(type, buffering, recordingOn, path);
        try { engine.execute(() -> target.onEvent(event)); } catch (RuntimeException released) { }
    }

    /** The engine keeps its own clock, as VLC does, apart from Android's. */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    /** The sum of the #EXTINF durations, in milliseconds. */
    private static long duration(String text) {
        double seconds = 0;
        for (String line : text.split("\\r?\\n")) {
            if (!line.startsWith("#EXTINF:")) continue;
            String value = line.substring(8).split(",", 2)[0].trim();
            try { seconds += Double.parseDouble(value); } catch (NumberFormatException ignored) { }
        }
        return Math.round(seconds * 1000);
    }

    private static String probe(String address) throws IOException {
        try (InputStream input = open(address)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while (output.size() < PROBE_BYTES && (count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8).replace("\uFEFF", "");
        }
    }

    private static InputStream open(String address) throws IOException {
        Uri uri = Uri.parse(address);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
        if (scheme.equals("file")) return new FileInputStream(uri.getPath());
        if (!scheme.equals("http") && !scheme.equals("https")) throw new IOException("Unsupported scheme " + scheme);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }
}
