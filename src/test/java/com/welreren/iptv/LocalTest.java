/*
 * Exercises MainActivity through its visible controls. Each test starts from fresh panel data with
 * two extra channels added, taps buttons and dialog entries by their text, and checks private
 * fields read through App.field. Helpers chain the steps a user goes through: the menu and then a
 * picker for imports, the settings and then the password form for locks. Persistence is checked
 * with restart, which tears the activity down and builds a new one over the same stored state.
 */
package com.welreren.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Jobs 3–6, 9 and 12–17: imports, browsing, favourites, fullscreen, push, id, passwords, locks, kids. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class LocalTest {
    private static final String PASSWORD = "secret1";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() throws Exception {
        App.resetPanel();
        // Splices two channels in at the head of the example catalog's channels array, in two
        // groups that kids mode accepts. The replace only takes effect while the example file
        // contains that exact array opening.
        App.write("channels.json", App.read("channels.json").replace("\"channels\": [",
                "\"channels\": [{\"name\":\"عروسک\",\"group\":\"Kids\",\"url\":\"https://iptv.example/k.m3u8\"},"
                        + "{\"name\":\"قصه\",\"group\":\"كودك\",\"url\":\"https://iptv.example/q.m3u8\"},"));
        launch();
    }

    private void launch() {
        controller = App.start();
        activity = controller.get();
    }

    private void restart() {
        // Runs the whole teardown lifecycle before launch builds a new instance, which then waits
        // for its own first catalog load.
        controller.pause().stop().destroy();
        launch();
    }

    /**
     * Returns the repeat field because validation errors are set on it, and that is where callers
     * look for them.
     */
    private EditText setPassword(String first, String second) {
        App.type(activity, "رمز جدید", first);
        EditText repeat = App.type(activity, "تکرار رمز", second);
        App.tap(activity, "ذخیره");
        return repeat;
    }

    private void unlock(String password) {
        App.type(activity, "رمز", password);
        App.tap(activity, "باز کردن");
    }

    /**
     * Writes the body to a new temp file and opens the file entry from the menu. It checks that a
     * document picker was requested, then answers that request as if the user had picked the file.
     */
    private void importFile(String body) throws Exception {
        File file = File.createTempFile("list", ".m3u");
        Files.writeString(file.toPath(), body);
        App.tap(activity, "☰");
        App.tap(activity, "فایل");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void enterAddress(String address) {
        App.tap(activity, "☰");
        App.tap(activity, "نشانی");
        App.type(activity, "https://…", address);
        App.tap(activity, "تأیید");
    }

    private List<Playlists.Channel> channels() { return App.field(activity, "channels"); }

    /** Job 3. */
    @Test public void importPlaylistFile() throws Exception {
        // The quoted group-title holds a comma, so the group has to come from the quoted value.
        // Music takes its group from the #EXTGRP line that follows it. As the expected list shows,
        // relative.ts yields no channel, and the untitled address gets a default name numbered 3,
        // its place in the list.
        importFile("#EXTM3U\n#EXTINF:-1 group-title=\"A,B\",News\nhttp://x.example/news\n#EXTINF:-1,Music\n#EXTGRP:موسیقی\n"
                + "http://x.example/music\nrelative.ts\nhttp://x.example/untitled\n");
        App.until(() -> App.channels(activity).equals(List.of("News", "Music", "کانال 3")));
        assertEquals("A,B", channels().get(0).group());
        assertEquals("موسیقی", channels().get(1).group());

        // A media playlist (it has #EXT-X-TARGETDURATION) becomes one playable stream that points
        // back at the imported file, hence the file: address.
        importFile("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nhttps://iptv.example/allapp/welreren/media/seg1.ts\n");
        App.until(() -> App.channels(activity).equals(List.of("پخش HLS از فایل")));
        assertTrue(channels().get(0).url().startsWith("file:"));

        // An AES-128 keyed media playlist, an empty file and a file one byte over 5 MiB (5,242,881
        // bytes) each fail with a toast of their own.
        importFile("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\nhttps://iptv.example/seg.ts\n");
        App.until(() -> App.toast() != null && App.toast().startsWith("در فایل HLS محلی"));
        importFile("");
        App.until(() -> "هیچ نشانی پخش معتبری در فهرست پیدا نشد.".equals(App.toast()));
        importFile("#".repeat(5 * 1024 * 1024 + 1));
        App.until(() -> "حجم فایل بیشتر از حد مجاز است.".equals(App.toast()));
        // None of the failed imports replaces the last good list.
        assertEquals(List.of("پخش HLS از فایل"), App.channels(activity));
    }

    /** Job 4. */
    @Test public void importByAddress() throws Exception {
        // The entry is relative, so it resolves against the list's folder: .../lists/ plus
        // rel/one.m3u8.
        App.write("lists/a.m3u", "#EXTM3U\n#EXTINF:-1,نسبی\nrel/one.m3u8\n");
        enterAddress("https://iptv.example/allapp/welreren/lists/a.m3u");
        App.until(() -> App.channels(activity).equals(List.of("نسبی")));
        assertEquals("https://iptv.example/allapp/welreren/lists/rel/one.m3u8", channels().get(0).url());
        // An address that is itself a media playlist becomes a one-channel list with a generic
        // name, and so does an rtmp address.
        enterAddress("https://iptv.example/allapp/welreren/media/news.m3u8");
        App.until(() -> App.channels(activity).equals(List.of("پخش HLS")));
        enterAddress("rtmp://iptv.example/live");
        App.until(() -> App.channels(activity).equals(List.of("پخش اینترنتی")));

        // ftp is refused and the dialog stays open, so App.text finds the address field by its
        // exact text and the error is read from that field.
        enterAddress("ftp://iptv.example/list.m3u");
        EditText field = (EditText) App.text(activity, "ftp://iptv.example/list.m3u");
        assertEquals("نشانی معتبر وارد کنید.", field.getError().toString());
    }

    /** Job 5. */
    @Test public void browseBySearchCategoryAndGroup() {
        // A category tap narrows the list to one channel. visibleNumbers keeps that channel's
        // number, 4, instead of renumbering it by its filtered position.
        App.tap(activity, "ورزشی");
        assertEquals(List.of("ورزش سه"), App.channels(activity));
        assertEquals(List.of(4), App.field(activity, "visibleNumbers"));
        assertEquals("۱ کانال", ((TextView) App.field(activity, "channelCount")).getText().toString());
        App.tap(activity, "همه");
        App.tap(activity, "☰");
        // Search matches part of the name. A search with no match empties the list and fills
        // listEmpty instead.
        App.type(activity, "جست‌وجوی کانال", "کار");
        assertEquals(List.of("کارتون"), App.channels(activity));
        App.type(activity, "جست‌وجوی کانال", "zzz");
        assertEquals(List.of(), App.channels(activity));
        assertEquals("کانالی با این فیلتر پیدا نشد.", ((TextView) App.field(activity, "listEmpty")).getText().toString());
        // The search is cleared first so that the group filter is checked against the whole list.
        App.type(activity, "جست‌وجوی کانال", "");
        App.tap(activity, "گروه‌ها");
        App.tap(activity, "خبری");
        assertEquals(List.of("خبر یک"), App.channels(activity));
        App.tap(activity, "گروه‌ها");
        App.tap(activity, "علاقه‌مندی‌ها");
        assertEquals(List.of(), App.channels(activity));
    }

    /** Job 6. */
    @Test public void favouritesToggleAndSurviveRestart() {
        ArrayList<View> stars = new ArrayList<>();
        // The row star is found by its content description, which names the channel.
        activity.getWindow().getDecorView().findViewsWithText(stars, "افزودن به علاقه‌مندی‌ها: ورزش سه", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        stars.get(0).performClick();
        App.play(activity, "خبر یک");
        TextView favorite = App.field(activity, "favorite");
        favorite.performClick();
        assertEquals("★", favorite.getText().toString());
        App.tap(activity, "علاقه‌مندی‌ها");
        // The channel starred second is listed first, so the order does not follow the order of
        // starring. Unstarring from the player removes the channel from the open view at once.
        assertEquals(List.of("خبر یک", "ورزش سه"), App.channels(activity));
        favorite.performClick();
        assertEquals(List.of("ورزش سه"), App.channels(activity));
        // The remaining favourite survives a full restart, so favourites are stored rather than
        // kept only in memory.
        restart();
        App.tap(activity, "علاقه‌مندی‌ها");
        assertEquals(List.of("ورزش سه"), App.channels(activity));
    }

    /** Job 9. */
    @Test public void fullscreenHidesChromeAndLeaves() {
        View header = App.field(activity, "header"), controls = App.field(activity, "controls");
        // Landscape fullscreen hides the header and the controls and requests sensor-landscape
        // orientation.
        App.tap(activity, "⛶");
        App.tap(activity, "افقی");
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        ((View) App.field(activity, "screen")).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        App.tap(activity, "خروج از تمام‌صفحه");
        assertEquals(View.VISIBLE, header.getVisibility());
        // Leaving fullscreen restores the header and hands orientation back to the system.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        App.tap(activity, "⛶");
        App.tap(activity, "عمودی");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // Back also leaves portrait fullscreen.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    /** Job 12. */
    @Test public void announcementSettingsReportAndOpenPhoneSettings() {
        App.tap(activity, "⚙");
        App.tap(activity, "مدیریت اعلان‌ها");
        assertTrue(App.shows(activity, "نمایش اعلان‌ها فعال است.\nثبت گوشی برای دریافت اعلان تأیید شد."));
        // By the time the dialog is open, the app is subscribed to a shared announcements topic
        // and to a topic named after installationId.
        Set<String> topics = FirebaseMessaging.getInstance().topics();
        assertTrue(topics.contains("welreren_announcements"));
        assertTrue(topics.contains("welreren_device_" + App.field(activity, "installationId")));
        App.tap(activity, "تنظیمات گوشی");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.welreren.iptv", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** Job 13. */
    @Test public void pushMessageNotifiesAndOpensSupport() {
        // Notification permission is granted up front so that the service can post.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WelrerenMessagingService service = Robolectric.buildService(WelrerenMessagingService.class).create().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // A data-only message posts nothing, even when it carries the support flag.
        service.onMessageReceived(new RemoteMessage("d1", Map.of("welreren_support", "1"), null));
        assertEquals(0, shadowOf(manager).size());
        // Each notification is tagged with its message id behind a welreren: prefix and uses id 1,
        // which is how the two are looked up. Only the flagged message's tap intent carries the
        // support extra.
        service.onMessageReceived(new RemoteMessage("m0", Map.of(), new RemoteMessage.Notification("خبر", "اطلاعیه")));
        service.onMessageReceived(new RemoteMessage("m1", Map.of("welreren_support", "1"), new RemoteMessage.Notification("سلام", "متن پیام")));
        assertFalse(shadowOf(shadowOf(manager).getNotification("welreren:m0", 1).contentIntent).getSavedIntent().hasExtra("welreren_support"));
        Notification shown = shadowOf(manager).getNotification("welreren:m1", 1);
        assertEquals("سلام", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_welreren, shown.getSmallIcon().getResId());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The tap intent targets MainActivity; delivering it as a new intent opens the view that
        // shows the installation code.
        controller.newIntent(open);
        App.until(() -> App.shows(activity, "کد این نصب: "));
    }

    /** Job 14. */
    @Test public void installationIdShowsAndStays() {
        String id = App.field(activity, "installationId");
        // The id is 32 lowercase hex characters. The dialog text starts with its first ten
        // characters and a line break, and a restart reads the same stored id back.
        assertTrue(id.matches("[a-f0-9]{32}"));
        App.tap(activity, "⚙");
        App.tap(activity, "شناسهٔ نصب");
        assertTrue(App.shows(activity, id.substring(0, 10) + "\n"));
        restart();
        assertEquals(id, App.field(activity, "installationId"));
    }

    /** Job 15. */
    @Test public void passwordRulesAndLaunchLock() {
        App.tap(activity, "⚙");
        App.tap(activity, "رمز و قفل‌ها");
        // Mismatched repeats are refused. The error is then cleared so that the three-character
        // pair abc has to set a fresh error of its own.
        EditText repeat = setPassword("abcdef", "abcdeg");
        assertEquals("رمز ۶ تا ۶۴ کاراکتر و تکرارش یکسان باشد.", repeat.getError().toString());
        repeat.setError(null);
        assertNotNull(setPassword("abc", "abc").getError());
        setPassword(PASSWORD, PASSWORD);
        App.until(() -> App.shows(activity, "غیرفعال کردن قفل ورود"));

        // On the next launch the lock dialog shows over a root kept INVISIBLE, so nothing behind
        // it can be seen until the password is accepted.
        restart();
        View root = App.field(activity, "root");
        assertTrue(App.shows(activity, "Welreren قفل است"));
        assertEquals(View.INVISIBLE, root.getVisibility());
        // A wrong password puts an error on the password field, which is found by the text typed
        // into it.
        unlock("wrong12");
        EditText field = (EditText) App.text(activity, "wrong12");
        App.until(() -> field.getError() != null);
        unlock(PASSWORD);
        App.until(() -> root.getVisibility() == View.VISIBLE);
        restart();
        // The lock dialog's close button finishes the activity instead of unlocking it.
        App.tap(activity, "بستن برنامه");
        assertTrue(activity.isFinishing());
    }

    /** Job 16. */
    @Test public void groupAndChannelLocksAskPasswordAndClear() {
        App.tap(activity, "⚙");
        App.tap(activity, "رمز و قفل‌ها");
        setPassword(PASSWORD, PASSWORD);
        App.until(() -> App.shows(activity, "قفل دسته‌ها"));
        // The group-lock picker asks for the app password before it opens.
        App.tap(activity, "قفل دسته‌ها");
        unlock(PASSWORD);
        App.until(() -> App.shows(activity, "ذخیره"));
        App.tap(activity, "ورزشی");
        App.tap(activity, "ذخیره");
        ArrayList<View> locked = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(locked, "قفل‌شده", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(2, locked.size()); // with the example's manager-locked paid channel
        // Playing a locked channel asks for the password first and starts playback only after it
        // is unlocked.
        App.play(activity, "ورزش سه");
        assertTrue(App.shows(activity, "باز کردن کانال"));
        unlock(PASSWORD);
        App.until(() -> ((TextView) App.field(activity, "playbackBadge")).isShown());

        App.tap(activity, "⚙");
        App.tap(activity, "رمز و قفل‌ها");
        App.tap(activity, "قفل کانال‌ها");
        unlock(PASSWORD);
        App.until(() -> App.shows(activity, "کارتون · کودکان"));
        App.tap(activity, "کارتون · کودکان");
        App.tap(activity, "ذخیره");
        // A channel lock picked by name and group is held in localStreams, apart from the group
        // locks in localGroups.
        assertEquals(1, ((Set<?>) App.field(activity, "localStreams")).size());
        App.tap(activity, "⚙");
        App.tap(activity, "رمز و قفل‌ها");
        // Clearing local locks needs the password. It empties both sets and drops the password, so
        // the settings offer to set one again.
        App.tap(activity, "حذف رمز و قفل‌های محلی");
        unlock(PASSWORD);
        App.until(() -> ((Set<?>) App.field(activity, "localGroups")).isEmpty() && ((Set<?>) App.field(activity, "localStreams")).isEmpty());
        App.tap(activity, "⚙");
        App.tap(activity, "رمز و قفل‌ها");
        assertTrue(App.shows(activity, "تنظیم رمز برنامه"));
    }

    /** Job 17. */
    @Test public void kidsModeShowsOnlyKidsServerChannels() {
        // Turning kids mode on asks for a new password in the same step.
        App.tap(activity, "حالت کودک");
        App.tap(activity, "فعال کردن");
        setPassword(PASSWORD, PASSWORD);
        // Only kids-group server channels remain: the two added in start and one from the example
        // data. Both import buttons are hidden, so no other list can be brought in.
        App.until(() -> App.channels(activity).equals(List.of("عروسک", "قصه", "کارتون")));
        assertEquals(View.GONE, ((View) App.field(activity, "importFileButton")).getVisibility());
        assertEquals(View.GONE, ((View) App.field(activity, "importUrlButton")).getVisibility());
        App.tap(activity, "⚙");
        App.tap(activity, "خروج از حالت کودک");
        // Leaving kids mode refuses a wrong password. With the right one it brings back all six
        // channels: the example's four and the two added in start.
        unlock("wrong12");
        App.until(() -> ((EditText) App.text(activity, "wrong12")).getError() != null);
        unlock(PASSWORD);
        App.until(() -> App.channels(activity).size() == 6);
    }
}
