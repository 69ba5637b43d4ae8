/*
 * Runs one campaign cycle for the activity. resume starts a background fetch of the campaign list.
 * schedule picks one entry that has not yet run and times it from the moment of resume.
 * readyToShow waits for the Eligibility callback, and show builds a dialog that loads web, HTML,
 * image or video content. A generation counter and the active and shown flags make late network
 * callbacks drop out after pause or once a campaign has been shown. Shown campaigns are recorded
 * in private preferences so they are skipped later.
 */
package com.welreren.iptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches campaigns from the server and shows the eligible one in a dialog. */
final class Campaigns {
    /**
     * Intent extra naming a campaign id. resume reads and removes it, and schedule then shows that
     * campaign first, with no delay and ignoring its seen mark.
     */
    static final String EXTRA = "welreren_campaign_id";

    /**
     * Asked just before display. While it returns false, readyToShow retries every 500 ms until
     * the campaign's end time.
     */
    interface Eligibility {
        boolean canShow();
    }

    private final Activity activity;

    private final String base;
    private final String installation;
    private final Handler handler;
    private final ExecutorService network;
    private final Eligibility eligibility;
    private final SharedPreferences prefs;
    private final Runnable onOpen;
    private final Runnable onClose;

    /**
     * Dialog currently on screen. The dismiss listener resets it to null only if it is still this
     * same instance.
     */
    private Dialog dialog;
    private WebView web;
    private VideoView video;
    /**
     * True between a resume whose base starts with https and the next pause. shown is set once a
     * dialog is built, so later fetch results in the same cycle are ignored.
     */
    private boolean active;
    private boolean shown;
    /**
     * Bumped by each pause. Async work captures it and compares through current() to discard
     * callbacks from an earlier cycle.
     */
    private int generation;
    private String preferred;
    /**
     * The single delayed retry or show step. later and pause cancel it before replacing or
     * clearing it.
     */
    private Runnable pending;
    private Runnable closeTick;
    private Runnable videoTick;
    private Runnable loadTimeout;

    Campaigns(Activity activity, String base, String installation, Handler handler, ExecutorService network,
              Eligibility eligibility, Runnable onOpen, Runnable onClose) {
        this.activity = activity;
        this.base = base;
        this.installation = installation;
        this.handler = handler;
        this.network = network;
        this.eligibility = eligibility;
        this.onOpen = onOpen;
        this.onClose = onClose;
        prefs = activity.getSharedPreferences("welreren_campaigns", Activity.MODE_PRIVATE);
    }

    /**
     * Returns early while a dialog is active, so a repeated resume does not tear down a campaign
     * in progress. Otherwise it resets state, takes the optional preferred id and starts one fetch
     * timed from this moment.
     */
    void resume(Intent intent) {
        if (active && dialog != null) return;
        pause();
        preferred = intent != null ? intent.getStringExtra(EXTRA) : null;
        // Removing the extra keeps a later resume with the same intent from forcing the same
        // campaign again.
        if (intent != null) intent.removeExtra(EXTRA);
        // A base not starting with https leaves the object inactive, so nothing is fetched or
        // shown.
        active = base.startsWith("https://");
        shown = false;
        if (active) fetch(SystemClock.elapsedRealtime());
    }

    void pause() {
        active = false;
        // The increment invalidates fetch results and dismiss callbacks from the previous
        // generation. Because it happens before dismiss, onClose is not run for a dismissal caused
        // by pause.
        generation++;
        cancel(pending);
        pending = null;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * True only if no pause happened since value was captured and the activity is not finishing.
     */
    private boolean current(int value) {
        return active && generation == value && !activity.isFinishing();
    }

    /**
     * Replaces any earlier pending step, so at most one scheduled retry or show exists.
     */
    private void later(Runnable action, long millis) {
        cancel(pending); pending = action; handler.postDelayed(action, millis);
    }

    /**
     * played is the elapsed-realtime of the resume. Retries pass it on unchanged, so campaign
     * delays count from resume and not from the latest attempt.
     */
    private void fetch(long played) {
        int value = generation;
        network.execute(() -> {
            try {
                JSONObject data;
                // The installation id is URL-encoded into the query, and the JSON body is capped
                // at 2 MiB by read.
                try (InputStream input = open(base + "index.php?route=campaigns&installation="
                        + Uri.encode(installation))) {
                    data = new JSONObject(new String(read(input, 2 * 1024 * 1024), StandardCharsets.UTF_8));
                }
                handler.post(() -> {
                    if (current(value) && !shown) schedule(data, played);
                });
            } catch (Exception error) {
                // A network, size or JSON failure retries after 30 seconds, as long as the cycle
                // is still current and nothing has been shown.
                handler.post(() -> {
                    if (current(value) && !shown) later(() -> fetch(played), 30000);
                });
            }
        });
    }

    /**
     * The preferred id wins; otherwise the first eligible entry in array order is chosen. Server
     * times are turned into elapsed-realtime offsets using the server's now.
     */
    private void schedule(JSONObject data, long played) {
        JSONArray array = data.optJSONArray("campaigns");
        if (array == null) return;
        long now = data.optLong("now");
        String day = data.optString("day");
        JSONObject selected = null;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) continue;
            String id = item.optString("id");
            // Skips entries whose id is not 32 lowercase hex characters and entries whose end is
            // not after the server's now.
            if (!id.matches("[a-f0-9]{32}") || item.optLong("end") <= now) continue;
            boolean manual = id.equals(preferred);
            String mark = prefs.getString(id, "");
            // A non-preferred campaign is skipped if marked once, or if it is daily and its mark
            // equals the server's day string, meaning it already ran that day.
            if (!manual && ("once".equals(mark) || ("daily".equals(item.optString("frequency")) && day.equals(mark)))) continue;
            if (selected == null || manual) selected = item;
            if (manual) break;
        }
        JSONObject campaign = selected;
        // With nothing eligible, the list is fetched again in 30 seconds.
        if (campaign == null) { later(() -> fetch(played), 30000); return; }
        long delay = campaign.optString("id").equals(preferred)
                ? 0 : seconds(campaign, "delay") * 1000L;
        long nowElapsed = SystemClock.elapsedRealtime();
        // end is an elapsed-realtime deadline. A campaign ending 90 s after the server's now gets
        // end = elapsed now + 90000.
        long end = nowElapsed + (campaign.optLong("end") - now) * 1000L;
        // Remaining wait before showing. For example, played 100000, delay 60 s and now 130000
        // give start 30000 ms; it is zero once the delay has passed.
        long start = Math.max(0, played + delay - SystemClock.elapsedRealtime());
        // If the wait would reach the end (say start 30000 ms with only 20000 ms left), the
        // campaign is skipped. The list is refetched once the campaign has ended, at least 1 s
        // later.
        if (start >= end - SystemClock.elapsedRealtime()) {
            later(() -> fetch(played), Math.max(1000, end - SystemClock.elapsedRealtime()));
            return;
        }
        later(() -> readyToShow(campaign, day, end, played), start);
    }

    /**
     * Final gate before display. An expired campaign triggers a fresh fetch, and an ineligible
     * moment polls again after 500 ms.
     */
    private void readyToShow(JSONObject campaign, String day, long end, long played) {
        if (!active || shown) return;
        if (SystemClock.elapsedRealtime() >= end) { fetch(played); return; }
        if (!eligibility.canShow()) {
            later(() -> readyToShow(campaign, day, end, played), 500);
            return;
        }
        show(campaign, day);
    }

    /**
     * Clamps a seconds field to 0..300: a missing field gives 0 and 500 gives 300.
     */
    private static int seconds(JSONObject object, String name) {
        return Math.max(0, Math.min(300, object.optInt(name)));
    }

    /**
     * Converts density-independent units to pixels, so 56 at density 2.0 gives 112.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the dialog with a header (title and close ring) and a content body, then loads the
     * content by type. Closing stays disabled until ready runs, either after a failure or when the
     * close countdown ends. fail and complete share finished, so only the first of them takes
     * effect.
     */
    private void show(JSONObject campaign, String day) {
        shown = true;
        int value = generation;
        dialog = new Dialog(activity);
        Dialog current = dialog;
        current.setTitle(campaign.optString("title"));
        current.setCanceledOnTouchOutside(false);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(10), dp(6), dp(10), dp(10));
        FrameLayout header = new FrameLayout(activity);
        FrameLayout body = new FrameLayout(activity);
        CloseRing ring = new CloseRing();
        TextView title = new TextView(activity);
        title.setText(campaign.optString("title")); title.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams titleLayout = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        titleLayout.rightMargin = dp(62); header.addView(title, titleLayout);
        header.addView(ring, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        // Body height is the smaller of 480 dp and half the screen height.
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, Math.min(dp(480), screen / 2)));
        TextView loading = new TextView(activity); loading.setGravity(Gravity.CENTER);
        loading.setText("در حال بارگیری تبلیغ…"); body.addView(loading, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        current.setContentView(root);
        ring.setOnClickListener(view -> current.dismiss());
        ring.setEnabled(false); current.setCancelable(false);
        // Cleans up timers, video and WebView for this dialog only. onClose runs only if the
        // dismissal was not caused by pause.
        current.setOnDismissListener(ignored -> {
            if (dialog != current) return;
            dialog = null; cancel(loadTimeout); cancel(closeTick); cancel(videoTick);
            if (video != null) { video.stopPlayback(); video = null; }
            if (web != null) {
                if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
                web.stopLoading(); web.destroy(); web = null;
            }
            if (current(value)) onClose.run();
        });
        boolean[] finished = { false }; Button link = new Button(activity); link.setEnabled(false);
        // Enables the link and close ring, clears the countdown arc and lets the back key dismiss
        // the dialog.
        Runnable ready = () -> {
            link.setEnabled(true); ring.setEnabled(true); ring.update(0, 0); current.setCancelable(true);
        };
        // Stops loading, shows the failure text and makes the dialog closable at once. The
        // campaign is not marked as seen.
        Runnable fail = () -> {
            if (dialog != current || finished[0]) return; finished[0] = true;
            cancel(loadTimeout); cancel(videoTick);
            if (video != null) video.stopPlayback(); if (web != null) web.stopLoading();
            loading.setText("بارگیری تبلیغ انجام نشد."); loading.setVisibility(View.VISIBLE); ready.run();
        };
        // Marks the campaign in preferences (the server day for daily, once otherwise) and starts
        // the close countdown.
        Runnable complete = () -> {
            if (dialog != current || finished[0]) return; finished[0] = true;
            cancel(loadTimeout); loading.setVisibility(View.GONE);
            prefs.edit().putString(campaign.optString("id"),
                    "daily".equals(campaign.optString("frequency")) ? day : "once").apply();
            int close = seconds(campaign, "close"); long closeAt = SystemClock.elapsedRealtime() + close * 1000L;
            closeTick = new Runnable() { @Override public void run() {
                if (dialog != current) return; long left = closeAt - SystemClock.elapsedRealtime();
                if (left <= 0) { ready.run(); return; }
                // Shows whole seconds rounded up, so 2300 ms left shows 3, and reposts every 250
                // ms or sooner. A close of 0 makes the ring ready at once.
                ring.update((int) ((left + 999) / 1000), close); handler.postDelayed(this, Math.min(250, left));
            } }; closeTick.run();
        };
        onOpen.run(); current.show();
        // Window width is the smaller of 620 dp and the screen width less 24 dp.
        if (current.getWindow() != null) current.getWindow().setLayout(Math.min(dp(620),
                activity.getResources().getDisplayMetrics().widthPixels - dp(24)), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Content that neither completes nor fails within 15 seconds counts as failed. complete
        // and fail cancel this timer.
        loadTimeout = fail; handler.postDelayed(fail, 15000);
        String content = campaign.optString("content"); String type = campaign.optString("type");
        switch (type) {
            case "html": case "web": showWeb(root, body, current, content, "html".equals(type),
                    link, complete, fail, finished); break;
            // Image content is read from base plus content on the network executor, capped at 10
            // MiB.
            case "image": network.execute(() -> {
                try (InputStream input = open(base + content)) {
                    byte[] bytes = read(input, 10 * 1024 * 1024); BitmapFactory.Options ruler =
                            new BitmapFactory.Options(); ruler.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, ruler);
                    ruler.inSampleSize = 1;
                    while (Math.max(ruler.outWidth, ruler.outHeight) / ruler.inSampleSize > 1800) ruler.inSampleSize *= 2;
                    ruler.inJustDecodeBounds = false;
                    Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, ruler);
                    // Results arriving after dismissal or after an outcome are dropped, and a null
                    // decode fails.
                    handler.post(() -> { if (dialog != current || finished[0]) return; if (image == null) fail.run(); else {
                        ImageView picture = new ImageView(activity); picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        picture.setImageBitmap(image); body.addView(picture, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); complete.run(); } });
                } catch (Exception ignored) { handler.post(fail); }
            }); break;
            case "video": video = new VideoView(activity); body.addView(video, 0,
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
                video.setOnErrorListener((player, what, extra) -> { fail.run(); return true; });
                // After preparation, playback starts and the position is polled every 150 ms. The
                // first position above zero counts as completion.
                video.setOnPreparedListener(player -> { if (dialog != current || finished[0]) return; video.start();
                    videoTick = new Runnable() { @Override public void run() {
                        if (dialog != current || finished[0] || video == null) return;
                        if (video.getCurrentPosition() > 0) complete.run(); else handler.postDelayed(this, 150);
                    } }; videoTick.run(); });
                video.setVideoURI(Uri.parse(base + content)); break;
            // Unknown types fail immediately.
            default: fail.run(); break;
        }
    }

    /**
     * Loads a WebView with either inline HTML (inline true) or a remote https page. Inline mode
     * disables JavaScript, blocks network loads, overrides every navigation and wraps the content
     * in a policy allowing only inline styles and data images. Remote mode enables JavaScript,
     * blocks navigations that are not https and adds a button that opens the page in another app.
     */
    private void showWeb(LinearLayout root, FrameLayout body, Dialog current, String content, boolean inline,
                         Button link, Runnable complete, Runnable fail, boolean[] finished) {
        // A remote address without the https scheme fails before any WebView is created.
        if (!inline && !"https".equals(Uri.parse(content).getScheme())) { fail.run(); return; }
        web = new WebView(activity); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.getSettings().setJavaScriptEnabled(!inline); web.getSettings().setBlockNetworkLoads(inline);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return inline || !"https".equals(request.getUrl().getScheme());
            }
            @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return inline || !"https".equals(Uri.parse(url).getScheme());
            }
            // Remote pages complete when their first visible content is committed, inline pages
            // when loading finishes.
            @Override public void onPageCommitVisible(WebView view, String url) { if (!inline && dialog == current && !finished[0]) complete.run(); }
            @Override public void onPageFinished(WebView view, String url) { if (inline) complete.run(); }
            // Only main-frame errors fail the campaign; subresource errors are ignored.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) fail.run();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) fail.run();
            }
        });
        body.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (inline) {
            String document = "<meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>"
                    + "<meta http-equiv=Content-Security-Policy content=\"default-src 'none'; img-src data:; "
                    + "style-src 'unsafe-inline'; form-action 'none'\">" + content;
            web.loadDataWithBaseURL(null, document, "text/html", "UTF-8", null);
        } else { link.setText("باز کردن در مرورگر"); link.setOnClickListener(view -> {
            // If no app can handle the link, the click does nothing.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content))); } catch (ActivityNotFoundException ignored) { }});
            root.addView(link); web.loadUrl(content); }
    }

    /**
     * Accepts null, so callers can cancel runnables that were never created.
     */
    private void cancel(Runnable action) {
        if (action != null) handler.removeCallbacks(action);
    }

    /**
     * Opens a GET connection that does not follow redirects, so any reply other than 200,
     * including a redirect, throws. The returned stream disconnects on close, and on error the
     * connection is disconnected before rethrowing.
     */
    private static InputStream open(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(7000); connection.setReadTimeout(9000);
        try { if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Invalid campaign response");
            return new BufferedInputStream(connection.getInputStream()) { @Override public void close() throws IOException {
                try { super.close(); } finally { connection.disconnect(); } } };
        } catch (Exception error) { connection.disconnect(); throw error; }
    }

    /**
     * Reads the whole stream and throws once the total would exceed limit; exactly limit bytes is
     * accepted.
     */
    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream(); byte[] chunk = new byte[8192]; int count;
        while ((count = input.read(chunk)) != -1) {
            if (result.size() + count > limit) throw new IOException("Campaign response too large");
            result.write(chunk, 0, count);
        }
        return result.toByteArray();
    }

    /**
     * Close button that shows the seconds left and draws a ring starting at the top, sweeping
     * remaining over total (3 of 10 gives 108 degrees). update(0, 0) leaves a plain × with no
     * ring.
     */
    final class CloseRing extends Button {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private int remaining; private int total;
        CloseRing() { super(activity); setText("×"); setContentDescription("بستن تبلیغ"); setPadding(0, 0, 0, 0); setGravity(Gravity.CENTER); }
        void update(int left, int full) { remaining = left; total = full; setText(left > 0 ? String.valueOf(left) : "×");
            setContentDescription(left > 0 ? "بستن تبلیغ پس از " + left + " ثانیه" : "بستن تبلیغ"); invalidate(); }
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); if (total <= 0) return;
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(0xFFFFC16D);
            int inset = dp(7); canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset,
                    -90, 360f * remaining / total, false, paint);
        }
    }
}
