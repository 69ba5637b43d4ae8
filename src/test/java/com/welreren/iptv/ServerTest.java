/*
 * End-to-end tests of the jobs MainActivity runs against the panel: loading the server channel
 * list, update checks, presence reports and the policy they return, manager messages and watermark
 * images, and paid-stream billing. Each test starts from App.resetPanel, writes the panel's answer
 * files with App.write, drives the activity through taps and waits with App.until for the UI to
 * react. A file that is rewritten or deleted mid-test changes the next answer, so the order of
 * writes and taps inside a test matters.
 */
package com.welreren.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs that the panel drives: server list, update check, presence and policy, message, billing. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * Relative address of the second default channel. It checks the resolved channel URL, and its
     * SHA-256 is the paid-stream entry written to policy.json in the billing test.
     */
    private static final String SPORT = "index.php?route=hls&id=ec450786e26a5154173545c402bcc03b20e2e0477d6086fa632a55c85bdcdd83";

    @Before public void panel() throws Exception { App.resetPanel(); }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, two digits per byte, so always 64 characters.
     * Tests use it for hashed group names, stream paths, message ids and file names.
     */
    static String sha(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))) hex.append(String.format("%02x", item));
        return hex.toString();
    }

    /** Moves the clock on by a presence interval (25 s after the last response) until done holds. */
    static void poll(BooleanSupplier done) {
        App.until(Duration.ofSeconds(26), done);
    }

    static void playing(MainActivity activity, String name) {
        App.play(activity, name);
        // A visible playback badge is how these tests tell that playback of the named channel
        // actually started.
        App.until(() -> ((TextView) App.field(activity, "playbackBadge")).isShown());
    }

    /** Job 2. */
    @Test public void serverListFillsListAndShowsErrors() throws Exception {
        MainActivity activity = App.start().get();
        // The default list has four channels in this order. The second, in the sports group,
        // carries the relative SPORT address.
        assertEquals(List.of("خبر یک", "ورزش سه", "کارتون", "فیلم ویژه"), App.channels(activity));
        assertTrue(App.shows(activity, "ورزشی"));
        List<Playlists.Channel> channels = App.field(activity, "channels");
        // The relative entry resolves against the server base, so the URL is the base followed by
        // the index.php route.
        assertEquals("https://iptv.example/allapp/welreren/" + SPORT, channels.get(1).url());

        // A truncated JSON body makes the reload started from the menu fail with the read-error
        // toast.
        App.write("channels.json", "{\"channels\": [");
        App.tap(activity, "☰");
        App.tap(activity, "سرور");
        App.until(() -> "خواندن فهرست ممکن نشد.".equals(App.toast()));
        Files.delete(App.DATA.resolve("channels.json"));
        // A valid one-channel body replaces the whole list rather than adding to it.
        App.write("channels.json", "{\"channels\":[{\"name\":\"تنها\",\"group\":\"\",\"url\":\"https://iptv.example/a.m3u8\"}]}");
        App.tap(activity, "سرور");
        App.until(() -> App.channels(activity).equals(List.of("تنها")));
        Files.delete(App.DATA.resolve("channels.json"));
        App.tap(activity, "سرور");
        // With the file gone the panel answers 404, and the toast shows that status code.
        App.until(() -> "پاسخ سرور: 404".equals(App.toast()));
        // A failed reload keeps the last good list instead of clearing it.
        assertEquals(List.of("تنها"), App.channels(activity));
    }

    /** Job 11. */
    @Test public void updateCheckOffersNewerApkAndReportsNoneOrFailure() throws Exception {
        String id = sha("apk");
        // versionCode 43 counts as newer and brings up the download offer, while 42 later in this
        // test does not.
        App.write("update.json", "{\"versionCode\":43,\"versionName\":\"1.1.43\",\"id\":\"" + id + "\"}");
        MainActivity activity = App.start().get();
        App.until(() -> App.shows(activity, "دریافت APK"));
        App.tap(activity, "دریافت APK");
        // Tapping the offer starts an ACTION_VIEW activity whose data is the panel's apk route
        // carrying the id from update.json.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://iptv.example/allapp/welreren/index.php?route=apk&id=" + id, opened.getDataString());

        App.write("update.json", "{\"versionCode\":42,\"id\":\"" + id + "\"}");
        App.tap(activity, "⚙");
        App.tap(activity, "بررسی به‌روزرسانی");
        App.until(() -> "نسخهٔ جدیدی منتشر نشده است.".equals(App.toast()));
        // A non-JSON body gives the failed-check toast, which differs from the no-update toast
        // above.
        App.write("update.json", "<html>");
        App.tap(activity, "⚙");
        App.tap(activity, "بررسی به‌روزرسانی");
        App.until(() -> "بررسی نسخه انجام نشد.".equals(App.toast()));
    }

    /** Job 18. */
    @Test public void presenceReportsAndManagerPolicyApplies() throws Exception {
        MainActivity activity = App.start().get();
        App.until(() -> ((Subscriptions) App.field(activity, "subscriptions")).ready());
        String report = App.read("presence.log");
        String id = App.field(activity, "installationId");
        // The report must carry the installation id in the id, support_id and header_installation
        // fields, plus a Bearer authorization value. Each field text is passed to assertTrue, so a
        // failure names the missing field.
        for (String field : List.of("\"id\":\"" + id + "\"", "\"installed\":", "\"model\":", "\"transport\":",
                "\"carrier\":", "\"support_id\":\"" + id + "\"", "\"support_secret\":", "\"header_installation\":\"" + id + "\"",
                "\"header_authorization\":\"Bearer "))
            assertTrue(field, report.contains(field));

        playing(activity, "خبر یک");
        // A blocked policy, read on the next presence poll, stops playback: the blocked notice
        // appears and the badge hides.
        App.write("policy.json", "{\"blocked\":true}");
        poll(() -> App.shows(activity, "دسترسی این نصب به پخش مسدود شده است."));
        assertFalse(((TextView) App.field(activity, "playbackBadge")).isShown());
        // Unblocking with a lock on the sports group, given as the SHA-256 of its name, restores
        // access but keeps that group's channels locked.
        App.write("policy.json", "{\"blocked\":false,\"locks\":{\"groups\":[\"" + sha("ورزشی") + "\"],\"streams\":[]}}");
        poll(() -> App.shows(activity, "دسترسی برقرار شد"));

        App.play(activity, "ورزش سه");
        // Playing a locked channel shows the lock notice at once, with no wait. The dialog's plans
        // button then leads to the plans for this channel.
        assertTrue(App.shows(activity, "🔒 دسترسی این کانال بسته است"));
        App.tap(activity, "بسته‌های اشتراک");
        App.until(() -> App.shows(activity, "برای این کانال بسته"));
    }

    /** Job 18: the example's paid channel stays locked, and its dialog offers its plan and a ticket. */
    @Test public void lockedChannelOffersItsPlansAndTicket() {
        MainActivity activity = App.start().get();
        App.until(() -> ((Subscriptions) App.field(activity, "subscriptions")).ready());
        // The paid film channel in the default data is locked with no policy written, so playing
        // it opens a dialog straight away.
        App.play(activity, "فیلم ویژه");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        App.tap(activity, "بسته‌های اشتراک");
        App.until(() -> App.shows(activity, "فیلم ماهانه"));
        App.tap(activity, "تیکت پشتیبانی");
        App.until(() -> App.shows(activity, "ارسال درخواست"));
    }

    /** Job 19. */
    @Test public void managerMessageAndImageShowOverVideoUntilCleared() throws Exception {
        // Each message in this test has its own 32-character id, cut from a SHA-256 hex string.
        App.write("message.json", "{\"id\":\"" + sha("m").substring(0, 32) + "\",\"text\":\"پیام مدیر\",\"kind\":\"text\","
                + "\"position\":\"top-left\",\"size\":20,\"color\":\"#FF0000\",\"direction\":\"ltr\"}");
        MainActivity activity = App.start().get();
        App.until(() -> ((Subscriptions) App.field(activity, "subscriptions")).ready());
        playing(activity, "خبر یک");
        TextView message = App.field(activity, "messageText");
        App.until(() -> message.isShown() && message.getText().toString().equals("پیام مدیر"));
        // Position top-left maps to TOP|LEFT gravity, "#FF0000" to the opaque colour 0xFFFF0000,
        // and direction ltr to LTR layout.
        assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) message.getLayoutParams()).gravity);
        assertEquals(0xFFFF0000, message.getCurrentTextColor());
        assertEquals(View.LAYOUT_DIRECTION_LTR, message.getLayoutDirection());
        // The second message gives no position, colour or direction, and its layout direction
        // falls back to RTL.
        App.write("message.json", "{\"id\":\"" + sha("r").substring(0, 32) + "\",\"text\":\"پیام دوم\",\"kind\":\"text\"}");
        poll(() -> message.getText().toString().equals("پیام دوم") && message.isShown());
        assertEquals(View.LAYOUT_DIRECTION_RTL, message.getLayoutDirection());

        String file = sha("image") + ".png";
        Files.createDirectories(App.DATA.resolve("watermark"));
        // A 40×20 PNG saved under watermark/ with a hashed name is the file that the image
        // message's watermark-image route names.
        javax.imageio.ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", App.DATA.resolve("watermark/" + file).toFile());
        App.write("message.json", "{\"id\":\"" + sha("n").substring(0, 32) + "\",\"kind\":\"image\",\"position\":\"bottom-right\","
                + "\"image\":\"index.php?route=watermark-image&file=" + file + "\"}");
        ImageView image = App.field(App.field(activity, "managedWatermark"), "image");
        poll(() -> image.getVisibility() == View.VISIBLE);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) image.getLayoutParams()).gravity);
        // An image message hides the text message, and bottom-right maps to BOTTOM|RIGHT gravity.
        assertFalse(message.isShown());

        // An empty object clears both the image and the text within one poll.
        App.write("message.json", "{}");
        poll(() -> image.getVisibility() == View.GONE && !message.isShown());
    }

    /** Job 20. */
    @Test public void paidStreamPlaysWhileLeaseRunsAndWaitsForStatus() throws Exception {
        // While policy.json is not JSON, playing the sports channel only brings a toast asking to
        // try again later, and playback does not start.
        App.write("policy.json", "not json");
        MainActivity activity = App.start().get();
        App.play(activity, "ورزش سه");
        assertEquals("در حال بررسی دسترسی؛ کمی بعد دوباره کانال را انتخاب کنید.", App.toast());

        // The paid list holds the SHA-256 of the relative SPORT path, not of the resolved URL,
        // along with a lease value of 5.
        App.write("policy.json", "{\"billing\":{\"paidStreams\":[\"" + sha(SPORT) + "\"],\"lease\":5}}");
        App.play(activity, "ورزش سه");
        // This second play starts the status check. The test gives 700 ms of clock for
        // subscriptions to become ready before it plays again.
        App.until(Duration.ofMillis(700), () -> ((Subscriptions) App.field(activity, "subscriptions")).ready());
        playing(activity, "ورزش سه");
        // Emptying the policy takes the stream off the paid list. Within 700 ms the restricted
        // shade then covers the video with its explanatory text.
        App.write("policy.json", "{}");
        TextView shade = App.field(activity, "restrictedShade");
        App.until(Duration.ofMillis(700), shade::isShown);
        assertTrue(shade.getText().toString().contains("مدیر این کانال"));
    }
}
