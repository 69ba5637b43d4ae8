/*
 * Plays channels from a catalog written for each test and checks what the player and controls do.
 * tick moves the Android clock forward where position updates and end of stream depend on it. The
 * four channels are a stream with a known length, a two-second stream that ends, a live playlist
 * with no end marker, and an rtsp address that fails. Recording tests back the chosen folder with
 * TreeProvider and drive RecordingService from the intent the activity starts.
 */
package com.welreren.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Jobs 7, 8, 10, 24 and 25: playing, seeking, the network buffer, recording and recordings. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private MainActivity activity;

    @Before public void panel() throws Exception {
        App.resetPanel();
        // short.m3u8 has two 1-second segments and an end marker, so it finishes; live.m3u8 has no
        // #EXT-X-ENDLIST and so no fixed length.
        App.write("media/short.m3u8", "#EXTM3U\n#EXTINF:1.0,\nseg1.ts\n#EXTINF:1.0,\nseg2.ts\n#EXT-X-ENDLIST\n");
        App.write("media/live.m3u8", "#EXTM3U\n#EXTINF:10,\nseg1.ts\n");
        String base = "https://iptv.example/allapp/welreren/media/";
        App.write("channels.json", "{\"channels\":[{\"name\":\"یک\",\"group\":\"الف\",\"url\":\"" + base + "news.m3u8\"},"
                + "{\"name\":\"کوتاه\",\"group\":\"الف\",\"url\":\"" + base + "short.m3u8\"},"
                + "{\"name\":\"زنده\",\"group\":\"ب\",\"url\":\"" + base + "live.m3u8\"},"
                + "{\"name\":\"خراب\",\"group\":\"ب\",\"url\":\"rtsp://iptv.example/live\"}]}");
        activity = App.start().get();
        // Waits for subscriptions to report ready before any test plays a channel.
        App.until(() -> ((Subscriptions) App.field(activity, "subscriptions")).ready());
    }

    private boolean playing() { return ((TextView) App.field(activity, "playbackBadge")).isShown(); }
    private String title() { return ((TextView) App.field(activity, "title")).getText().toString(); }
    private TextView status() { return App.field(activity, "status"); }
    private MediaPlayer player() { return App.field(activity, "player"); }

    private void tick(java.util.function.BooleanSupplier condition) {
        // Each look first moves the Android clock on by 700 ms, so timed updates fire while little
        // real time passes.
        App.until(Duration.ofMillis(700), condition);
    }

    /** Job 7. */
    @Test public void playPauseRetrySwitchAndErrors() {
        App.play(activity, "یک");
        App.until(this::playing);
        assertFalse(status().isShown());
        assertTrue(App.shows(activity, "●  در حال پخش"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        App.tap(activity, "Ⅱ");
        App.until(() -> App.shows(activity, "▶") && !playing());
        App.tap(activity, "▶");
        App.until(this::playing);
        // Retry starts a new playback, which shows as a higher playbackGeneration rather than a
        // plain resume.
        int before = App.field(activity, "playbackGeneration");
        App.tap(activity, "تلاش دوباره");
        App.until(() -> (int) App.field(activity, "playbackGeneration") > before && playing());

        App.tap(activity, "⏭");
        App.until(() -> title().equals("کوتاه") && playing());
        // The short stream runs out its two seconds and reports that playback ended.
        App.until(() -> status().isShown() && status().getText().toString().equals("پخش پایان یافت."));
        App.tap(activity, "⏮");
        App.until(() -> title().equals("یک") && playing());

        FrameLayout screen = App.field(activity, "screen");
        // The touch layer is the child placed right after the loading view in the screen frame. A
        // drag from x 300 to x 60 within 100 ms, a 240-pixel move to the left, switches to the
        // next channel.
        View touch = screen.getChildAt(screen.indexOfChild(App.field(activity, "loading")) + 1);
        long now = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 50, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 60, 60, 0));
        App.until(() -> title().equals("کوتاه"));

        // The rtsp address cannot be played, so it leaves an error status and no playing badge.
        App.play(activity, "خراب");
        App.until(() -> status().getText().toString().equals("پخش انجام نشد. نشانی و اتصال را بررسی کنید."));
        assertFalse(playing());
    }

    /** Job 8. */
    @Test public void seekBarShowsForFiniteStreamsAndMovesPosition() {
        SeekBar seek = App.field(activity, "seek");
        App.play(activity, "زنده");
        App.until(this::playing);
        // The live stream has no length, so the seek bar is still GONE after a tick.
        tick(() -> true);
        assertEquals(View.GONE, seek.getVisibility());

        App.play(activity, "یک");
        // Once ticks have run, the time label shows a 30-second length. Progress 500, set between
        // the start and stop of a touch, is expected to move the player to at least 15 s.
        tick(() -> seek.isShown() && ((TextView) App.field(activity, "time")).getText().toString().endsWith("/ 0:00:30"));
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seek);
        seek.setProgress(500);
        listener.onStopTrackingTouch(seek);
        App.until(() -> player().getTime() >= 15_000);
        tick(() -> ((TextView) App.field(activity, "time")).getText().toString().startsWith("0:00:1"));
    }

    /** Job 10. */
    @Test public void networkBufferIsSavedAndPassedToNextPlay() {
        App.tap(activity, "⚙");
        // The entry label carries the current buffer, 3 seconds by default. The new value only
        // reaches media created afterwards, as a network-caching option in milliseconds: 6 s gives
        // 6000.
        App.tap(activity, "بافر شبکه (3 ثانیه)");
        App.tap(activity, "۶ ثانیه");
        assertEquals("ذخیره شد. برای اعمال، کانال را دوباره باز کنید.", App.toast());
        App.play(activity, "یک");
        App.until(this::playing);
        assertEquals(List.of(":network-caching=6000"), player().getMedia().getOptions());
    }

    /**
     * Answers the folder picker with the provider's tree address and the given permission flags.
     */
    private void chooseFolder(int flags) {
        App.tap(activity, "⚙");
        App.tap(activity, "تنظیمات ضبط و مسیر ذخیره");
        App.tap(activity, "انتخاب پوشه");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TreeProvider.TREE).addFlags(flags));
        App.until(() -> true);
    }

    /** Job 24. */
    @Test public void recordIntoChosenFolder() throws Exception {
        TreeProvider.folder = Files.createTempDirectory("tree").toFile();
        Robolectric.setupContentProvider(TreeProvider.class, TreeProvider.AUTHORITY);
        // Recording is refused until a channel plays, and then asks for a folder while none is
        // set.
        App.tap(activity, "● ضبط");
        assertEquals("ابتدا یک کانال مجاز را پخش کنید.", App.toast());
        App.play(activity, "یک");
        App.until(this::playing);
        App.tap(activity, "● ضبط");
        assertTrue(App.shows(activity, "پوشه‌ای انتخاب نشده است."));

        // A read-only grant is rejected. Read plus write is accepted and, once confirmed, saved as
        // the recording folder.
        chooseFolder(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("اجازهٔ نوشتن در پوشه لازم است.", App.toast());
        chooseFolder(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        App.tap(activity, "تأیید و ذخیره");
        assertEquals(TreeProvider.TREE.toString(), Recordings.folder(activity));

        App.tap(activity, "● ضبط");
        // Robolectric does not run started services, so the test builds RecordingService from that
        // same intent and delivers the start command itself.
        Intent service = shadowOf(activity).getNextStartedService();
        ServiceController<RecordingService> controller = Robolectric.buildService(RecordingService.class, service).create().startCommand(0, 1);
        Button record = App.field(activity, "recordButton");
        // The record button switches to its stop form once recording runs, and notification 7312
        // offers a stop action.
        tick(() -> record.getText().toString().startsWith("■"));
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7312);
        assertEquals("توقف ضبط", shown.actions[0].title.toString());
        // Switching channels while recording asks first; choosing to continue keeps the recording
        // going.
        App.play(activity, "کوتاه");
        assertTrue(App.shows(activity, "ضبط در حال انجام است"));
        App.tap(activity, "ادامهٔ ضبط");

        // Tapping the button by its current text stops recording. Once the service is no longer
        // busy, the file is in the chosen folder, named after the channel and holding both
        // segments in order, and the app's own recording root is empty.
        App.tap(activity, record.getText().toString());
        tick(() -> !RecordingService.busy());
        assertEquals("ضبط در پوشهٔ انتخاب‌شده ذخیره شد.", App.toast());
        File[] saved = TreeProvider.folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("یک_"));
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).startsWith("WELREREN SEGMENT 1\nWELREREN SEGMENT 2"));
        assertEquals(0, Recordings.root(activity).listFiles().length);
        controller.destroy();
        App.tap(activity, "ضبط‌ها");
        App.until(() -> App.shows(activity, saved[0].getName()));
    }

    /** Job 25. */
    @Test public void recordingsListOpensSavedFilesAndRecoversLeftovers() throws Exception {
        TreeProvider.folder = Files.createTempDirectory("tree").toFile();
        Robolectric.setupContentProvider(TreeProvider.class, TreeProvider.AUTHORITY);
        // Seeds the prefs with a chosen folder and one past recording, so the list has an entry
        // without any recording being made.
        Recordings.prefs(activity).edit().putString("recording_tree", TreeProvider.TREE.toString())
                .putString("recording_history", "[{\"uri\":\"content://" + TreeProvider.AUTHORITY + "/x\",\"name\":\"قدیمی.ts\",\"mime\":\"video/mp2t\"}]").commit();
        // A file left in a subfolder of the recordings root is offered for recovery under its file
        // name.
        File leftover = new File(Recordings.root(activity), "interrupted");
        leftover.mkdirs();
        Files.writeString(new File(leftover, "part.ts").toPath(), "data");
        App.tap(activity, "ضبط‌ها");
        App.until(() -> App.shows(activity, "بازیابی: part.ts"));
        App.tap(activity, "قدیمی.ts");
        // Opening a past recording sends ACTION_VIEW for its stored content address, with read
        // permission granted to the viewer.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://" + TreeProvider.AUTHORITY + "/x", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        App.tap(activity, "ضبط‌ها");
        App.until(() -> App.shows(activity, "بازیابی: part.ts"));
        // Recovery moves the leftover into the chosen folder and deletes it from the root.
        App.tap(activity, "بازیابی: part.ts");
        App.tap(activity, "انتقال");
        App.until(() -> "فایل بازیابی شد.".equals(App.toast()));
        assertEquals(1, TreeProvider.folder.listFiles().length);
        assertFalse(new File(leftover, "part.ts").exists());
    }
}
