/*
 * Runs a foreground service that records the stream of a LibVLC MediaPlayer into a fresh temporary
 * folder and then exports the files it produced. A static Session holds the player, its playback
 * executor and the recording flags. start() creates the session and launches the service,
 * onStartCommand creates the folder on Recordings.IO and calls record on the playback executor,
 * and player events posted to the main thread either confirm the start or call finish(). Stopping
 * runs requestStop, then record(null) or a player stop, then finish, which exports on IO and tears
 * the service down on the main thread; the exporting flag lets finish run at most once per
 * session.
 */
package com.welreren.iptv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.videolan.libvlc.MediaPlayer;

public final class RecordingService extends Service {
    private static final String CHANNEL = "welreren_recording", STOP = "com.welreren.iptv.STOP_RECORDING";
    private static final int ID = 7312;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set by start() and cleared only by finish's main-thread step; busy(), owns() and label()
     * read it from any thread.
     */
    private static volatile Session session;
    private static volatile boolean foreground = true;
    /**
     * The running service instance, set in onCreate and cleared in onDestroy, so the static finish
     * can stop it.
     */
    private static RecordingService live;
    /**
     * Null until onStartCommand sets up a session, which makes a repeated start command skip
     * creating a second folder, recording and watchdog.
     */
    private PowerManager.WakeLock wake;

    // Periodic watchdog: free space, start confirmation, stop timeout and maximum duration.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Session current = session;
            if (current == null) return;
            if (!current.exporting) {
                File dir = current.dir;
                // Recording stops below 128 MiB of free space, while starting needs 256 MiB, so a
                // new recording begins with at least 128 MiB of headroom.
                if (dir != null && !current.stopping && dir.getUsableSpace() < 128L * 1024L * 1024L) {
                    Recordings.toast(RecordingService.this, "ضبط به علت کمبود فضا متوقف شد.");
                    requestStop();
                }
                // requested is set when the Session is constructed, so the player has 15 s to
                // report RecordChanged with recording true.
                if (!current.acknowledged && !current.stopping &&
                        SystemClock.elapsedRealtime() - current.requested > 15_000L) {
                    Recordings.toast(RecordingService.this,
                            "شروع ضبط تأیید نشد؛ پخش برای پایان امن ضبط متوقف می‌شود.");
                    requestStop();
                }
                // At one tick every 2 s, ten ticks give a graceful stop about 20 s before the
                // player is forced closed; if the executor rejects the task, finish runs directly.
                if (current.stopping && ++current.stopTicks >= 10) {
                    // Force the player closed once, then keep the counter far from the threshold.
                    current.stopTicks = -1000;
                    try { current.playback.execute(() -> closePlayer(current)); }
                    catch (RuntimeException failure) { finish(current, null); }
                }
                // since is set when recording is confirmed; 6 h is 21,600,000 ms, the same timeout
                // the wake lock is acquired with.
                if (current.acknowledged &&
                        SystemClock.elapsedRealtime() - current.since >= 6L * 60L * 60L * 1000L) {
                    Recordings.toast(RecordingService.this, "ضبط پس از ۶ ساعت متوقف شد.");
                    requestStop();
                }
            }
            // The notification is refreshed even while exporting, so its text switches to the
            // saving label.
            getSystemService(NotificationManager.class).notify(ID, notification());
            // The watchdog reposts itself every 2 s until cleanup removes it, which also
            // refreshes the elapsed time in the notification.
            MAIN.postDelayed(this, 2_000);
        }
    };

    /**
     * The title is fixed at construction as the sanitised name plus a timestamp, and the export
     * folder is read once here, so later settings changes do not move an export already in
     * progress. stopTicks is touched only by the watchdog on the main thread.
     */
    static final class Session {
        final Context context;
        final MediaPlayer player;
        final ExecutorService playback;
        final String title, tree;
        final long requested = SystemClock.elapsedRealtime();
        volatile boolean acknowledged, stopping, exporting;
        volatile long since;
        volatile File dir;
        int stopTicks;

        Session(Context context, MediaPlayer player, ExecutorService playback, String title) {
            this.context = context.getApplicationContext();
            this.player = player;
            this.playback = playback;
            this.title = Recordings.safeName(title) + "_" + Recordings.stamp();
            tree = Recordings.folder(context);
        }
    }

    static boolean busy() { return session != null; }
    /**
     * Is false when there is no session or its folder has not been created yet.
     */
    static boolean owns(File directory) { Session s = session; return s != null && directory.equals(s.dir); }
    static void foreground(boolean value) { foreground = value; }

    /**
     * Checks run in order: exporting, stopping, unconfirmed, then elapsed time since confirmation;
     * for example 3725 s formats as 01:02:05.
     */
    static String label() {
        Session s = session;
        if (s == null) return "● ضبط";
        if (s.exporting) return "در حال ذخیره…";
        if (s.stopping) return "پایان ضبط…";
        if (!s.acknowledged) return "شروع ضبط…";
        long seconds = Math.max(0, (SystemClock.elapsedRealtime() - s.since) / 1000L);
        return String.format(Locale.ROOT, "■ %02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Does nothing while a session exists and refuses to start without a chosen folder. The
     * session is stored before the service starts because onStartCommand stops itself when it
     * finds none; if launching fails, it is cleared again.
     */
    static void start(Context context, MediaPlayer player, ExecutorService playback, String title) {
        if (session != null) return;
        if (Recordings.folder(context).isEmpty()) {
            Recordings.toast(context, "ابتدا پوشهٔ ذخیره را در تنظیمات ضبط انتخاب کنید.");
            return;
        }
        session = new Session(context, player, playback, title);
        try {
            Intent intent = new Intent(context, RecordingService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException failure) {
            session = null;
            Recordings.toast(context, "شروع سرویس ضبط ممکن نشد.");
        }
    }

    /**
     * Posting makes requestStop run on the main thread, where the session flags and finish are
     * handled.
     */
    static void stop(Context context) { MAIN.post(RecordingService::requestStop); }

    /**
     * Repeated calls are ignored once stopping or exporting. It asks the player to end recording;
     * if that returns false or throws, the player is stopped instead. Completion then arrives
     * through a RecordChanged event or closePlayer, and if the executor rejects the task, finish
     * runs at once.
     */
    private static void requestStop() {
        Session s = session;
        if (s == null || s.stopping || s.exporting) return;
        s.stopping = true;
        try {
            s.playback.execute(() -> {
                try { if (!s.player.record(null)) closePlayer(s); }
                catch (RuntimeException failure) { closePlayer(s); }
            });
        } catch (RuntimeException failure) { finish(s, null); }
    }

    /**
     * Lets other code that closes the player end the session on the main thread.
     */
    static void playerClosed() {
        Session s = session;
        if (s != null) MAIN.post(() -> finish(s, null));
    }

    /**
     * Errors from stop are ignored so finish is always posted.
     */
    private static void closePlayer(Session s) {
        try { s.player.stop(); } catch (RuntimeException ignored) { }
        MAIN.post(() -> finish(s, null));
    }

    /**
     * Event fields are read on the calling thread and handled on the main thread. Events are
     * ignored once exporting has begun. A confirmed recording starts the duration clock, an ended
     * recording or a player stop finishes the session, and end of stream or an error requests a
     * graceful stop.
     */
    static void event(MediaPlayer.Event event) {
        if (event.type == MediaPlayer.Event.RecordChanged) {
            boolean recording = event.getRecording();
            String saved = event.getRecordPath();
            MAIN.post(() -> {
                Session s = session;
                if (s == null || s.exporting) return;
                if (recording) { s.acknowledged = true; s.since = SystemClock.elapsedRealtime(); }
                else finish(s, saved);
            });
        } else if (event.type == MediaPlayer.Event.Stopped) {
            MAIN.post(() -> { Session s = session; if (s != null) finish(s, null); });
        } else if (event.type == MediaPlayer.Event.EndReached || event.type == MediaPlayer.Event.EncounteredError) {
            MAIN.post(RecordingService::requestStop);
        }
    }

    @Override public void onCreate() {
        super.onCreate(); live = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "ضبط کانال", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * The STOP action comes from the notification button. Otherwise startForeground is called
     * right away, as a service launched with startForegroundService must do.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            if (session == null) stopSelf(); else requestStop();
            return START_NOT_STICKY;
        }
        Session current = session;
        if (current == null) { stopSelf(); return START_NOT_STICKY; }
        startForeground(ID, notification());
        if (wake == null) {
            wake = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Welreren:Recording");
            // Not reference-counted, so a single release in cleanup frees the lock.
            wake.setReferenceCounted(false);
            // Partial lock so recording continues with the screen off, timed to the six-hour cap.
            wake.acquire(6L * 60L * 60L * 1000L);
            Recordings.IO.execute(() -> {
                try {
                    File root = Recordings.root(this);
                    if (root.getUsableSpace() < 256L * 1024L * 1024L) {
                        throw new IOException("فضای آزاد برای شروع ضبط کافی نیست.");
                    }
                    // A random UUID name keeps each session's folder separate.
                    File dir = new File(root, UUID.randomUUID().toString());
                    if (!dir.mkdirs()) throw new IOException("ساخت پوشهٔ موقت انجام نشد.");
                    // Set before recording starts so the watchdog's space check, owns() and finish
                    // all see the folder.
                    current.dir = dir;
                    current.playback.execute(() -> {
                        try {
                            // A stop or another finish may have happened while the folder was
                            // being made, so the session is checked again before recording.
                            if (current != session || current.stopping || current.exporting) {
                                MAIN.post(() -> finish(current, null));
                                return;
                            }
                            // Recording is only attempted while the player is playing; a false
                            // result means the engine refused it.
                            if (!current.player.isPlaying() || !current.player.record(dir.getAbsolutePath())) {
                                Recordings.toast(this, "این جریان یا موتور پخش اجازهٔ ضبط نداد.");
                                MAIN.post(() -> finish(current, null));
                            }
                        } catch (RuntimeException failure) {
                            Recordings.toast(this, "شروع ضبط انجام نشد.");
                            MAIN.post(() -> finish(current, null));
                        }
                    });
                } catch (Exception failure) {
                    String message = failure.getMessage() == null ?
                            "شروع ضبط انجام نشد." : failure.getMessage();
                    Recordings.toast(this, message);
                    MAIN.post(() -> finish(current, null));
                }
            });
            // Starts the watchdog, which reposts itself until cleanup.
            MAIN.post(tick);
        }
        return START_NOT_STICKY;
    }

    private Notification notification() {
        // Distinct request codes keep the open and stop PendingIntents from replacing each other.
        PendingIntent open = PendingIntent.getActivity(this, 7320,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the stop action delivers STOP to onStartCommand.
        PendingIntent stop = PendingIntent.getService(this, 7321,
                new Intent(this, RecordingService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        Session s = session;
        return builder.setSmallIcon(R.drawable.ic_stat_welreren)
                .setContentTitle(s == null ? "Welreren" : s.title)
                .setContentText("ضبط کانال · " + label())
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(android.R.drawable.ic_media_pause, "توقف ضبط", stop)
                .build();
    }

    // Exports every non-empty recorded file, removes the empty temp folder and tears the service down.
    private static void finish(Session expected, String path) {
        // Every caller runs on the main thread, so this check-then-set lets only the current
        // session finish, and only once.
        if (expected != session || expected.exporting) return;
        expected.exporting = true;
        Recordings.IO.execute(() -> {
            boolean saved = false;
            try {
                File dir = expected.dir;
                File[] files = dir == null ? null : dir.listFiles();
                if (files != null) for (File file : files) {
                    // Empty files are skipped, and each remaining file is exported under the same
                    // session title.
                    if (file.isFile() && file.length() != 0L) {
                        Recordings.export(expected.context, file, expected.title, expected.tree);
                        saved = true;
                    }
                }
                // The folder is deleted only if it ends up empty, so files that remain after
                // export, or after an export that threw, stay in place.
                if (dir != null) {
                    File[] remaining = dir.listFiles();
                    if (remaining != null && remaining.length == 0) dir.delete();
                }
                Recordings.toast(expected.context, saved ?
                        "ضبط در پوشهٔ انتخاب‌شده ذخیره شد." : "فایل ضبط قابل ذخیره‌ای تولید نشد.");
            } catch (Exception failure) {
                Recordings.toast(expected.context,
                        "ذخیره در پوشه انجام نشد؛ فایل موقت از بخش ضبط‌ها قابل بازیابی است.");
            }
            // The session is cleared only if no newer one has replaced it. The player is paused
            // when the app is not in the foreground.
            MAIN.post(() -> {
                if (session != expected) return;
                session = null;
                if (!foreground) {
                    try {
                        expected.playback.execute(() -> {
                            try { if (expected.player.isPlaying()) expected.player.pause(); }
                            catch (RuntimeException ignored) { }
                        });
                    } catch (RuntimeException ignored) { }
                }
                // Null when the service was already destroyed, in which case onDestroy has done
                // the teardown.
                RecordingService service = live;
                if (service != null) {
                    service.cleanup();
                    service.stopForeground(true);
                    service.stopSelf();
                }
            });
        });
    }

    /**
     * Clearing wake lets a later session's onStartCommand run its setup again.
     */
    private void cleanup() {
        MAIN.removeCallbacks(tick);
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
    }

    /**
     * Removing the app's task ends the recording gracefully.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { requestStop(); super.onTaskRemoved(rootIntent); }
    /**
     * live is cleared first, so when the finish posted here runs, it skips stopping this
     * already-destroyed service. If the executor rejects the task, finish runs directly.
     */
    @Override public void onDestroy() {
        if (live == this) live = null;
        Session s = session;
        if (s != null && !s.exporting) {
            try {
                s.playback.execute(() -> {
                    try { s.player.record(null); s.player.stop(); } catch (RuntimeException ignored) { }
                    MAIN.post(() -> finish(s, null));
                });
            } catch (RuntimeException finished) { finish(s, null); }
        }
        cleanup();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
