/*
 * Tests of the subscriptions panel, support tickets with receipt uploads, the private recovery
 * code and campaign pop-ups, all driven through MainActivity's UI. Before each test the panel is
 * reset, campaigns.json is set to an empty list, the activity is started and the test waits until
 * Subscriptions is ready. Helpers open the panel, make small receipt images and send a picked file
 * back through the activity's result path. Native graphics mode decodes the images for real, which
 * the 30-pixel width check relies on.
 */
package com.welreren.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 21–23: the subscriptions panel, support tickets and campaigns, against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportTest {
    /**
     * Kept so that tests can pause, resume, deliver new intents to and destroy the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() throws Exception {
        App.resetPanel();
        // Written before start so the activity begins with no campaign. The campaign test writes
        // its own file and then pauses and resumes.
        App.write("campaigns.json", "[]");
        controller = App.start();
        activity = controller.get();
        App.until(() -> subscriptions().ready());
    }

    /**
     * Read from the activity's field on every call rather than cached.
     */
    private Subscriptions subscriptions() { return App.field(activity, "subscriptions"); }

    private void open() {
        App.tap(activity, "اشتراک و تیکت");
        // The panel counts as open once the line with the installation code is shown.
        App.until(() -> App.shows(activity, "کد این نصب: "));
    }

    private Uri image(String format) throws Exception {
        // Writes an all-black 30×20 image in the given ImageIO format to a temporary file. The
        // tests use png and gif.
        File file = File.createTempFile("receipt", "." + format);
        javax.imageio.ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), format, file);
        return Uri.fromFile(file);
    }

    private void attach(Uri receipt) {
        ((Button) App.field(App.field(subscriptions(), "composer"), "attachment")).performClick();
        // The attachment button starts a picker activity. Answering it with RESULT_OK and the file
        // URI as data is how the composer receives the chosen receipt.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(receipt));
    }

    /** Job 21. */
    @Test public void panelShowsSubscriptionsPlansRecoveryAndUnread() throws Exception {
        // One active subscription entry. The panel lists its title with the active state and a
        // line for its end.
        App.write("subscriptions.json", "[{\"title\":\"فیلم ماهانه\",\"active\":true,\"end\":1800000000,\"days\":12}]");
        open();
        // Only the first 10 characters of the installation id are shown.
        assertTrue(App.shows(activity, "کد این نصب: " + ((String) App.field(activity, "installationId")).substring(0, 10)));
        assertTrue(App.shows(activity, "فیلم ماهانه · فعال\nپایان: "));
        App.tap(activity, "خرید یا تمدید اشتراک");
        // The plan list shows each plan title with its price and duration on the next line.
        assertTrue(App.shows(activity, "فیلم ماهانه\n150000 تومان · 30 روز"));
        App.tap(activity, "بستن");
        open();
        App.tap(activity, "کد بازیابی خصوصی من");
        String recovery = App.field(subscriptions(), "recovery");
        assertTrue(App.shows(activity, recovery));
        App.tap(activity, "کپی کد");
        // Copying puts exactly the recovery code in the first clip item.
        assertEquals(recovery, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        App.tap(activity, "تیکت جدید پشتیبانی");
        App.type(activity, "عنوان درخواست", "پرسش");
        App.type(activity, "پیام و شماره پیگیری واریز", "سلام");
        App.tap(activity, "ارسال درخواست");
        // A new ticket starts with the "new" status.
        App.until(() -> App.shows(activity, "وضعیت: جدید"));
        App.tap(activity, "بستن");
        // The ticket id comes from the first ticket in the Subscriptions snapshot. Writing
        // tickets/<id>.txt as a manager reply makes the panel button show an unread count of 1
        // within one 26-second poll.
        String ticket = ((JSONObject) App.field(subscriptions(), "snapshot")).getJSONArray("tickets").getJSONObject(0).getString("id");
        App.write("tickets/" + ticket + ".txt", "پاسخ مدیر\n");
        App.until(Duration.ofSeconds(26), () -> App.shows(activity, "اشتراک و تیکت (1)"));
        open();
        App.tap(activity, "کد بازیابی خصوصی من");
        // Destroying the activity while the recovery dialog is open must dismiss that dialog.
        controller.pause().stop().destroy();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Job 22. */
    @Test public void ticketsPaymentsRecoveryAndReplies() throws Exception {
        open();
        App.tap(activity, "خرید یا تمدید اشتراک");
        // A payment request is not sent without a receipt, and the toast asks for a receipt image.
        App.tap(activity, "پرداخت کرده‌ام؛ ارسال رسید و درخواست");
        App.type(activity, "پیام و شماره پیگیری واریز", "واریز شد");
        App.tap(activity, "ارسال درخواست");
        assertEquals("عکس رسید پرداخت را انتخاب کنید.", App.toast());
        File text = File.createTempFile("receipt", ".txt");
        Files.writeString(text.toPath(), "not an image");
        // A file that does not decode as an image is refused with the size-limit message, which
        // names 4096 pixels and 12 megapixels.
        attach(Uri.fromFile(text));
        App.tap(activity, "ارسال درخواست");
        App.until(() -> "رسید باید تصویر تا ۴۰۹۶ پیکسل و ۱۲ مگاپیکسل باشد.".equals(App.toast()));
        // A decodable GIF gets past the size check but is refused by format, since only JPG, PNG
        // or WebP is accepted.
        attach(image("gif"));
        App.tap(activity, "تلاش دوباره برای ارسال");
        App.until(() -> "فقط JPG، PNG یا WebP پذیرفته می‌شود.".equals(App.toast()));
        // While refuse.txt exists, its text is the toast on a failed send. After it is deleted,
        // the same retry succeeds.
        App.write("refuse.txt", "پشتیبانی موقتاً در دسترس نیست.");
        attach(image("png"));
        App.tap(activity, "تلاش دوباره برای ارسال");
        App.until(() -> "پشتیبانی موقتاً در دسترس نیست.".equals(App.toast()));
        Files.delete(App.DATA.resolve("refuse.txt"));
        App.tap(activity, "تلاش دوباره برای ارسال");
        App.until(() -> App.shows(activity, "نمایش تصویر پیوست"));
        assertTrue(App.shows(activity, "شما · "));
        App.tap(activity, "نمایش تصویر پیوست");
        App.until(() -> App.shows(activity, "پیوست خصوصی"));
        ImageView receipt = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The attachment shown in the dialog keeps the receipt's 30-pixel width.
        assertEquals(30, receipt.getDrawable().getIntrinsicWidth());
        App.tap(activity, "بستن");

        // A reply moves the ticket to the in-review status, and the first message still ends with
        // its original text.
        App.tap(activity, "پاسخ و ارسال پیوست");
        App.type(activity, "پیام و شماره پیگیری واریز", "پیگیری");
        App.tap(activity, "ارسال درخواست");
        App.until(() -> App.shows(activity, "وضعیت: در حال بررسی"));
        assertTrue(App.shows(activity, "شما · ") && App.text(activity, "شما · ").getText().toString().endsWith("واریز شد"));
        App.tap(activity, "بستن");
        // Waits until the refreshed snapshot lists exactly one ticket, so the recovery request
        // below becomes the second.
        App.until(() -> subscriptions().ready() && ((JSONObject) App.field(subscriptions(), "snapshot")).optJSONArray("tickets").length() == 1);

        open();
        App.tap(activity, "درخواست بازیابی از نصب قبلی");
        assertTrue(App.shows(activity, "درخواست بازیابی اشتراک"));
        // The recovery request carries the old installation's code, which here is any text.
        App.type(activity, "کد خصوصی بازیابی از نصب قبلی", "abc123");
        App.type(activity, "پیام و شماره پیگیری واریز", "گوشی جدید");
        App.tap(activity, "ارسال درخواست");
        App.until(() -> App.shows(activity, "وضعیت: جدید"));
        App.tap(activity, "بستن");
        open();
        App.tap(activity, "تیکت‌های من");
        App.until(() -> App.shows(activity, "درخواست بازیابی اشتراک · جدید"));
        // The payment ticket is titled after the plan and keeps its in-review status.
        assertTrue(App.shows(activity, "درخواست اشتراک فیلم ماهانه · در حال بررسی"));
        App.tap(activity, "درخواست اشتراک فیلم ماهانه · در حال بررسی");
        App.until(() -> App.shows(activity, "نمایش تصویر پیوست"));
        App.tap(activity, "نمایش تصویر پیوست");
        App.until(() -> App.shows(activity, "پیوست خصوصی"));
        // As in the first test, destroying the activity with the attachment dialog open must
        // dismiss it.
        controller.pause().stop().destroy();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private WebView campaignPage() {
        return (WebView) App.field(App.field(activity, "campaigns"), "web");
    }

    /** Job 23. */
    @Test public void campaignShowsAfterDelayClosesAfterCountdownAndHonoursMarks() throws Exception {
        // Campaign ids are 32 hex characters, and the same id is sent again later through the
        // intent extra.
        String id = "0123456789abcdef0123456789abcdef";
        // Delay 5 and close 3 drive the timings below. The daily frequency keeps the campaign from
        // returning after it is closed, as the second half shows.
        App.write("campaigns.json", "[{\"id\":\"" + id + "\",\"title\":\"جشنواره\",\"end\":4102444800,\"frequency\":\"daily\","
                + "\"delay\":5,\"close\":3,\"type\":\"html\",\"content\":\"<p>تخفیف</p>\"}]");
        controller.pause().resume();
        App.later(Duration.ofSeconds(4));
        App.until(() -> true);
        // The page must still be absent after 4 seconds of the 5-second delay. It must then appear
        // once App.until moves the clock further.
        assertNull(campaignPage());
        App.until(Duration.ofMillis(500), () -> campaignPage() != null);
        WebView page = campaignPage();
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        // After the page reports it has finished loading, the close button shows the count 3 and
        // stays disabled. After 3 seconds it becomes an enabled "×".
        Button ring = (Button) App.text(activity, "3");
        assertFalse(ring.isEnabled());
        App.later(Duration.ofSeconds(3));
        App.until(() -> ring.isEnabled() && ring.getText().toString().equals("×"));
        ring.performClick();
        App.until(() -> campaignPage() == null);

        controller.pause().resume();
        App.later(Duration.ofSeconds(10));
        App.until(() -> true);
        // Once the daily campaign has been closed, a pause, a resume and 10 seconds past the delay
        // do not show it again.
        assertNull(campaignPage());
        // An intent carrying Campaigns.EXTRA with the campaign id opens it within 100 ms, despite
        // the daily mark.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra(Campaigns.EXTRA, id));
        App.until(Duration.ofMillis(100), () -> campaignPage() != null);
    }
}
