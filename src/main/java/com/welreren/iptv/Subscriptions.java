/*
 * Runs an in-app subscription and support panel against a server endpoint, using per-installation
 * random credentials kept in SharedPreferences. Status requests run on the executor, and their
 * results are posted to the main handler, where the snapshot, paid-stream set and lease are
 * updated. Dialogs for subscriptions, plans, tickets, threads and receipt upload are then built
 * from that snapshot. The host is expected to call tick repeatedly, forward picker results to
 * activityResult, and call close at the end. Each follow-up dialog opens only after a refresh
 * (register, then status) succeeds.
 */
package com.welreren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields are read and written on the main handler thread, while request building and register
 * run on executor threads.
 */
final class Subscriptions {
    /**
     * The same string names the private preferences file and the intent extra that makes tick or
     * handle open the panel.
     */
    static final String EXTRA = "welreren_support";
    /**
     * Request code for the receipt image picker; activityResult claims results only for this code.
     */
    static final int PICK_RECEIPT = 917;

    /**
     * Checked by allowed() and tick; while it returns false, tick dismisses every tracked dialog
     * and no panel dialog can open.
     */
    interface Permission {
        boolean allowed();
    }

    /**
     * Called on the main thread with every successful status response, after billing has been
     * applied.
     */
    interface Policy {
        void apply(JSONObject status);
    }

    private final Activity activity;
    private final String base;
    private final String id;
    private final Handler main;
    private final ExecutorService network;
    private final Policy policy;
    private final Permission permission;
    private final SharedPreferences prefs;
    private final String secret;
    private final String recovery;
    /**
     * Volatile because register runs on executor threads; it stays false until a register call
     * succeeds, so registration is retried on the next request.
     */
    private volatile boolean registered;
    /**
     * Last successful status response; dialogs read subscriptions, plans, tickets, unread and
     * blocked from it, and it starts empty so the badge shows no count.
     */
    private JSONObject snapshot = new JSONObject();
    private Button badge;
    /**
     * Guards against overlapping status refreshes; it is set in refresh and cleared in the posted
     * completion, both on success and on failure.
     */
    private boolean busy;
    private boolean closed;
    /**
     * Becomes true only once billing has seen a paidStreams array; until then tick does not act on
     * the launch intent.
     */
    private boolean ready;
    /**
     * Holds 64-character lowercase hex strings from the server, and expired compares its argument
     * against them directly; it is loaded from prefs so it survives restarts.
     */
    private Set<String> paid = new HashSet<>();
    /**
     * Elapsed-realtime deadline for the next background poll; it starts at 0, so the first tick
     * polls at once.
     */
    private long nextFetch;
    /**
     * Elapsed-realtime deadline for the paid set; it starts at 0, so paid streams loaded from
     * prefs count as expired until billing runs.
     */
    private long lease;
    /**
     * Follow-up queued while a refresh was in flight; only the latest non-null one is kept.
     */
    private Runnable pending;
    /**
     * The composer that activityResult delivers the picked image to; its dismiss listener clears
     * this only if it still points at that composer.
     */
    private Composer composer;
    private Dialog threadDialog;
    /**
     * Dialogs shown by this class, so that close and tick can dismiss them together.
     */
    private final ArrayList<Dialog> windows = new ArrayList<>();

    Subscriptions(Activity host, String panelOrigin, String installationId, Handler handler,
                  ExecutorService executor, Policy statusPolicy, Permission allowance) {
        activity = host;
        base = panelOrigin;
        id = installationId;
        main = handler;
        network = executor;
        policy = statusPolicy;
        permission = allowance;
        prefs = host.getSharedPreferences(EXTRA, Activity.MODE_PRIVATE);
        secret = key("secret");
        recovery = key("recovery");
        // Copied into a new set because the set returned by getStringSet must not be modified.
        paid = new HashSet<>(prefs.getStringSet("paid", new HashSet<String>()));
    }

    /**
     * Returns the stored value only if it is exactly 64 lowercase hex characters; a missing or
     * malformed value is replaced by 32 random bytes hex-encoded to 64 characters (for example
     * byte -1 becomes 255, written "ff").
     */
    private String key(String name) {
        String stored = prefs.getString(name, "");
        if (stored.matches("[a-f0-9]{64}")) return stored;
        byte[] data = new byte[32];
        new SecureRandom().nextBytes(data);
        StringBuilder value = new StringBuilder();
        for (byte item : data) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        stored = value.toString();
        // commit writes synchronously, so the new key is persisted before it is returned and used
        // in requests.
        prefs.edit().putString(name, stored).commit();
        return stored;
    }

    /**
     * Every connection() call passes through here, so each request carries the installation id and
     * the secret as a bearer token.
     */
    void headers(HttpURLConnection connection) {
        connection.setRequestProperty("X-Welreren-Installation", id);
        connection.setRequestProperty("Authorization", "Bearer " + secret);
    }

    /**
     * Starts with '&' so it can be appended to an existing form-encoded body.
     */
    String formCredentials() throws Exception {
        return "&support_id=" + id + "&support_secret=" + secret;
    }

    /**
     * Applies the current snapshot's unread count to the button right away instead of waiting for
     * the next refresh.
     */
    void button(Button value) {
        badge = value;
        updateBadge();
    }

    /**
     * Passes no follow-up, so a failure of this first refresh shows no toast.
     */
    void start() {
        refresh(null);
    }

    void close() {
        // Set before dismissing, so the thread dialog's dismiss listener calls refresh(null),
        // which then returns at once.
        closed = true;
        // Iterates a copy before clearing the list.
        for (Dialog window : new ArrayList<>(windows)) window.dismiss();
        windows.clear();
    }

    /**
     * The launch intent is handled only after billing has been loaded, closed dialogs are pruned
     * from the list, and a status poll is started at most every 25 seconds.
     */
    void tick() {
        if (ready && allowed()) handle(activity.getIntent());
        windows.removeIf(dialog -> !dialog.isShowing());
        if (!permission.allowed()) {
            for (Dialog dialog : new ArrayList<>(windows)) dialog.dismiss();
            windows.clear();
        }
        if (!closed && SystemClock.elapsedRealtime() >= nextFetch) {
            // The deadline is moved before refreshing; for example, a tick at elapsed 100000 ms
            // schedules the next poll at 125000 ms, whether or not this refresh succeeds.
            nextFetch = SystemClock.elapsedRealtime() + 25000L;
            refresh(null);
        }
    }

    boolean ready() {
        return ready;
    }

    /**
     * Only streams in the paid set can expire here; a stream not in the set always returns false.
     */
    boolean expired(String streamId) {
        return paid.contains(streamId) && SystemClock.elapsedRealtime() >= lease;
    }

    /**
     * A missing result or a missing paidStreams array leaves the paid set, lease and ready flag
     * unchanged.
     */
    void billing(JSONObject result) {
        if (result == null) return;
        Set<String> next = new HashSet<>();
        JSONArray values = result.optJSONArray("paidStreams");
        if (values == null) return;
        for (int index = 0; index < values.length(); index++) {
            String digest = values.optString(index);
            // Entries that are not 64 lowercase hex characters are dropped rather than rejecting
            // the whole list.
            if (digest.matches("[a-f0-9]{64}")) next.add(digest);
        }
        paid = next;
        prefs.edit().putStringSet("paid", new HashSet<>(next)).apply();
        // The server lease is clamped to 1 to 60 seconds and defaults to 60: 300 becomes 60 s, and
        // 0 or a negative value becomes 1 s.
        lease = SystemClock.elapsedRealtime()
                + Math.max(1, Math.min(60, result.optInt("lease", 60))) * 1000L;
        ready = true;
    }

    void handle(Intent intent) {
        if (!allowed() || intent == null || !intent.hasExtra(EXTRA)) return;
        // The extra is removed before opening, so the same intent does not reopen the panel on the
        // next tick.
        intent.removeExtra(EXTRA);
        open();
    }

    private void updateBadge() {
        if (badge != null) {
            badge.setText("اشتراک و تیکت"
                    + (snapshot.optInt("unread") > 0 ? " (" + snapshot.optInt("unread") + ")" : ""));
        }
    }

    private boolean allowed() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed() && permission.allowed();
    }

    /**
     * Posted to the main handler because callers include executor threads; it is dropped if close
     * has run by the time it executes.
     */
    private void toast(String message) {
        main.post(() -> {
            // An exception without a message gets the general failure text, since a toast needs text.
            if (!closed) Toast.makeText(activity, message == null ? "ارتباط با بخش اشتراک انجام نشد."
                    : message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * 32 hex characters from a random UUID, used as the multipart boundary suffix and as the
     * composer's request nonce.
     */
    private static String nonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Arguments alternate key, value, key, value; an odd count throws when reading the missing
     * value.
     */
    private static JSONObject values(String... pairs) throws Exception {
        JSONObject result = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) result.put(pairs[index], pairs[index + 1]);
        return result;
    }

    private HttpURLConnection connection() throws Exception {
        // base is concatenated directly with the route, so it needs its trailing separator.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "index.php?route=support-api")
                .openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Redirects are not followed, so a 3xx answer falls into the non-2xx error path of call.
        connection.setInstanceFollowRedirects(false);
        headers(connection);
        return connection;
    }

    /**
     * Adds the credentials to payload, which is modified in place, then sends a url-encoded form
     * or, when image is set, a multipart body with the receipt. It returns the raw response body
     * for 2xx statuses and throws otherwise.
     */
    private byte[] call(JSONObject payload, Uri image, boolean binary) throws Exception {
        HttpURLConnection connection = connection();
        try {
            // Credentials are sent in the body as well as in the headers set by connection().
            payload.put("support_id", id);
            payload.put("support_secret", secret);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (image == null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                boolean first = true;
                for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!first) body.write('&');
                    first = false;
                    // Each pair is URL-encoded and joined with '&', for example
                    // operation=status&support_id=...
                    body.write((URLEncoder.encode(key, "UTF-8") + "="
                            + URLEncoder.encode(payload.optString(key), "UTF-8"))
                            .getBytes(StandardCharsets.UTF_8));
                }
            } else {
                byte[] file;
                try (InputStream source = activity.getContentResolver().openInputStream(image)) {
                    if (source == null) throw new Exception("فایل تصویر باز نشد.");
                    // Files over 5 MiB fail in read before any decoding is attempted.
                    file = read(source, 5 * 1024 * 1024);
                }
                BitmapFactory.Options size = new BitmapFactory.Options();
                size.inJustDecodeBounds = true;
                // A bounds-only decode reads the image size and type without allocating pixels.
                BitmapFactory.decodeByteArray(file, 0, file.length, size);
                // Unreadable data leaves the width at 0 or -1 and is rejected, as is either side
                // over 4096 or an area over 12,000,000: 4000x3000 (exactly 12,000,000) passes,
                // while 4096x3000 (12,288,000) fails.
                if (size.outWidth <= 0 || size.outHeight <= 0 || size.outWidth > 4096
                        || size.outHeight > 4096
                        || (long) size.outWidth * size.outHeight > 12_000_000L) {
                    throw new Exception("رسید باید تصویر تا ۴۰۹۶ پیکسل و ۱۲ مگاپیکسل باشد.");
                }
                // The extension and part type come from the decoded content, not from the picker's
                // type or the file name.
                String type = size.outMimeType;
                String extension = "image/png".equals(type) ? "png"
                        : "image/jpeg".equals(type) ? "jpg"
                        : "image/webp".equals(type) ? "webp" : "";
                if (extension.isEmpty()) throw new Exception("فقط JPG، PNG یا WebP پذیرفته می‌شود.");
                // The random suffix makes a new boundary for every request.
                String divider = "Welreren" + nonce();
                connection.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + divider);
                for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    body.write(("--" + divider + "\r\nContent-Disposition: form-data; name=\""
                            + key + "\"\r\n\r\n" + payload.optString(key) + "\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                }
                // The receipt part follows the plain fields, and its filename is built from the
                // detected extension.
                body.write(("--" + divider + "\r\nContent-Disposition: form-data; name=\"receipt\"; filename=\"receipt." + extension
                        + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write(file);
                // The closing delimiter ends with "--" to mark the end of the multipart body.
                body.write(("\r\n--" + divider + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            byte[] data = body.toByteArray();
            // The whole body is already in memory, so its exact length is declared instead of
            // using chunked streaming.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(data);
            }
            int status = connection.getResponseCode();
            // Non-2xx answers are read from the error stream, which can be null; that case is
            // reported as a missing response.
            try (InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream()) {
                if (stream == null) throw new Exception("پاسخ سرور دریافت نشد.");
                // Binary (image) responses may reach 5 MiB, and JSON responses 4 MiB.
                byte[] response = read(stream, binary ? 5 * 1024 * 1024 : 4 * 1024 * 1024);
                if (status < 200 || status >= 300) {
                    String error = "ارتباط با بخش اشتراک انجام نشد (" + status + ").";
                    try {
                        // The server's "error" text replaces the generic message with the status
                        // code only if the body is JSON that has that field.
                        error = new JSONObject(new String(response, StandardCharsets.UTF_8))
                                .optString("error", error);
                    } catch (Exception ignored) {
                    }
                    throw new Exception(error);
                }
                return response;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads until end of stream and throws as soon as the total would pass limit; with limit
     * 5,242,880, a chunk of 8192 taking the size from 5,240,000 to 5,248,192 throws. An empty
     * stream gives an empty array.
     */
    private static byte[] read(InputStream source, int limit) throws Exception {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = source.read(buffer)) != -1) {
            if (result.size() + count > limit) throw new Exception("حجم فایل یا پاسخ بیشتر از حد مجاز است.");
            result.write(buffer, 0, count);
        }
        return result.toByteArray();
    }

    private JSONObject request(JSONObject payload, Uri image) throws Exception {
        // The body must be a JSON object; anything else throws, and that message reaches the
        // caller's toast.
        return new JSONObject(new String(call(payload, image, false), StandardCharsets.UTF_8));
    }

    /**
     * Synchronized so that concurrent executor tasks do not both send register; registered is set
     * only after the request succeeds.
     */
    private synchronized void register() throws Exception {
        if (registered) return;
        request(values("operation", "register", "recovery", recovery), null);
        registered = true;
    }

    /**
     * Only one status request runs at a time: a call made while busy only queues its follow-up in
     * pending. On success the snapshot, billing, policy and badge are updated, then the follow-up
     * runs if the panel is still allowed.
     */
    void refresh(Runnable afterSuccess) {
        if (closed || base.isEmpty()) return;
        if (busy) {
            // A null follow-up never clears one that is already queued.
            if (afterSuccess != null) pending = afterSuccess;
            return;
        }
        busy = true;
        network.execute(() -> {
            try {
                register();
                JSONObject status = request(values("operation", "status"), null);
                main.post(() -> {
                    busy = false;
                    if (closed) return;
                    // The snapshot is replaced first, so billing, the badge and any follow-up
                    // dialog read the fresh status.
                    snapshot = status;
                    billing(status.optJSONObject("billing"));
                    policy.apply(status);
                    updateBadge();
                    // The call's own follow-up takes priority; a queued pending one is dropped
                    // without running in that case.
                    Runnable next = afterSuccess != null ? afterSuccess : pending;
                    pending = null;
                    if (next != null && allowed()) next.run();
                });
            } catch (Exception exception) {
                main.post(() -> {
                    busy = false;
                    // Failures are shown only when some follow-up was waiting, so background polls
                    // from tick and start fail silently.
                    boolean explicit = afterSuccess != null || pending != null;
                    pending = null;
                    if (explicit) toast(exception.getMessage());
                });
            }
        });
    }

    void open() {
        if (!allowed()) {
            toast("برای ورود به اشتراک، برنامه باید باز و خارج از حالت کودک باشد.");
            return;
        }
        // The home dialog appears only after a successful refresh; on failure a toast is shown
        // instead.
        refresh(this::home);
    }

    void openFor(String streamId, String groupId) {
        if (!allowed()) return;
        // Plans are filtered to those that include this stream or its group.
        refresh(() -> plans(streamId, groupId));
    }

    /**
     * Builds a scrolling, vertical right-to-left column as the dialog's content and returns the
     * column that rows are added to.
     */
    private LinearLayout panel(Dialog dialog) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(24, 16, 24, 16);
        body.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        scroll.addView(body);
        dialog.setContentView(scroll);
        return body;
    }

    /**
     * Returns the button so callers such as Composer can relabel or disable it later.
     */
    private Button action(LinearLayout parent, String label, Runnable click) {
        Button button = new Button(activity);
        button.setText(label);
        parent.addView(button);
        button.setOnClickListener(view -> click.run());
        return button;
    }

    private TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(16);
        view.setTextIsSelectable(true);
        view.setPadding(0, 12, 0, 12);
        parent.addView(view);
        return view;
    }

    private void show(Dialog dialog) {
        // Recorded before showing so that close and tick can dismiss it.
        windows.add(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            // Width is the screen width minus 24 px, capped at 800: a 1080 px screen gives 800,
            // and a 720 px screen gives 696.
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - 24, 800);
            dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Takes seconds, multiplied by 1000 for Date, and returns a dash for non-positive times. On
     * API 24 and above it formats with ICU's Persian calendar in Tehran time; below that it uses
     * the java.text fa-IR formatter.
     */
    private String date(long time) {
        if (time <= 0) return "—";
        java.text.DateFormat fallback = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, new Locale("fa", "IR"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            android.icu.text.SimpleDateFormat persian = new android.icu.text.SimpleDateFormat(
                    "yyyy/MM/dd HH:mm", new android.icu.util.ULocale("fa_IR@calendar=persian"));
            persian.setTimeZone(android.icu.util.TimeZone.getTimeZone("Asia/Tehran"));
            return persian.format(new java.util.Date(time * 1000));
        }
        fallback.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tehran"));
        return fallback.format(new java.util.Date(time * 1000));
    }

    /**
     * Built entirely from the last snapshot; no new request is made here.
     */
    private void home() {
        if (!allowed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.setTitle("اشتراک من و پشتیبانی");
        LinearLayout body = panel(dialog);
        // Shows the first 10 characters of the id, which assumes the id has at least that many
        // characters.
        text(body, "کد این نصب: " + id.substring(0, 10));
        JSONArray subscriptions = snapshot.optJSONArray("subscriptions");
        if (subscriptions == null || subscriptions.length() == 0) {
            text(body, "اشتراک بسته‌ای فعال ندارید. دسترسی‌های دستی قبلی مدیر جداگانه اعمال می‌شوند.");
        } else {
            for (int index = 0; index < subscriptions.length(); index++) {
                JSONObject item = subscriptions.optJSONObject(index);
                if (item == null) continue;
                text(body, item.optString("title") + " · "
                        + (item.optBoolean("active") ? "فعال" : "منقضی")
                        + "\nپایان: " + date(item.optLong("end"))
                        + "\n" + item.optInt("days") + " روز باقی‌مانده");
            }
        }
        action(body, "خرید یا تمدید اشتراک", () -> {
            dialog.dismiss();
            // An empty stream id makes every plan match in plans.
            plans("", "");
        });
        action(body, "تیکت‌های من" + (snapshot.optInt("unread") > 0
                ? " · " + snapshot.optInt("unread") + " پیام جدید" : ""), () -> {
            dialog.dismiss();
            tickets();
        });
        action(body, "تیکت جدید پشتیبانی", () -> {
            dialog.dismiss();
            compose(null, "", false);
        });
        // This alert is added to windows directly rather than through show(), so it keeps the
        // default width.
        action(body, "کد بازیابی خصوصی من", () -> windows.add(new AlertDialog.Builder(activity)
                .setTitle("کد بازیابی اشتراک")
                .setMessage(recovery + "\n\nاین کد را در جای امن نگه دارید. برای درخواست انتقال اشتراک در نصب جدید لازم است؛ آن را برای دیگران نفرستید.")
                .setPositiveButton("کپی کد", (clicked, choice) -> {
                    ((ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("Welreren recovery", recovery));
                    toast("کد کپی شد.");
                })
                .setNegativeButton("بستن", null)
                .show()));
        action(body, "درخواست بازیابی از نصب قبلی", () -> {
            dialog.dismiss();
            compose(null, "", true);
        });
        action(body, "بستن", dialog::dismiss);
        show(dialog);
    }

    /**
     * With an empty streamId every plan is listed. Otherwise a plan is listed only if one of its
     * resources equals "s:" plus the stream id or "g:" plus the group id; for example, stream 42
     * in group 7 matches a plan holding "g:7".
     */
    private void plans(String streamId, String groupId) {
        if (!allowed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.setTitle("بسته‌های اشتراک");
        LinearLayout body = panel(dialog);
        JSONArray plans = snapshot.optJSONArray("plans");
        if (snapshot.optBoolean("blocked")) {
            text(body, "دستگاه مسدود است؛ پیش از پرداخت با پشتیبانی از طریق تیکت هماهنگ کنید.");
            // Clearing the list skips the loop, so a blocked device also sees the no-plan message
            // below the warning.
            plans = null;
        }
        boolean any = false;
        if (plans != null) {
            for (int index = 0; index < plans.length(); index++) {
                JSONObject plan = plans.optJSONObject(index);
                if (plan == null) continue;
                JSONArray resources = plan.optJSONArray("resources");
                boolean matches = streamId.isEmpty();
                if (resources != null) {
                    for (int item = 0; item < resources.length(); item++) {
                        if (resources.optString(item).equals("s:" + streamId)
                                || resources.optString(item).equals("g:" + groupId)) matches = true;
                    }
                }
                if (!matches) continue;
                any = true;
                text(body, plan.optString("title") + "\n"
                        + plan.optLong("price") + " تومان · " + plan.optInt("days") + " روز"
                        + "\n" + plan.optString("payment"));
                JSONArray names = plan.optJSONArray("resourceNames");
                if (names != null) {
                    StringBuilder listing = new StringBuilder("شامل:\n");
                    for (int item = 0; item < names.length(); item++) {
                        listing.append("• ").append(names.optString(item)).append('\n');
                    }
                    text(body, listing.toString());
                }
                // Each button captures its own plan object, so the composer receives that plan's
                // id and title.
                action(body, "پرداخت کرده‌ام؛ ارسال رسید و درخواست", () -> {
                    dialog.dismiss();
                    compose(plan, "", false);
                });
            }
        }
        if (!any) {
            text(body, "برای این کانال بسته\u0654 فعالی پیدا نشد. می‌توانید برای مدیر تیکت بفرستید.");
        }
        action(body, "تیکت پشتیبانی", () -> {
            dialog.dismiss();
            compose(null, "", false);
        });
        action(body, "بستن", dialog::dismiss);
        show(dialog);
    }

    /**
     * Known status codes map to display text, and any unknown code is shown unchanged.
     */
    private String status(String value) {
        switch (value) {
            case "new": return "جدید";
            case "waiting": return "منتظر پاسخ شما";
            case "review": return "در حال بررسی";
            case "approved": return "تأییدشده";
            case "rejected": return "ردشده";
            case "closed": return "بسته‌شده";
            default: return value;
        }
    }

    private void tickets() {
        if (!allowed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.setTitle("تیکت‌های من");
        LinearLayout body = panel(dialog);
        // The list comes from the snapshot; the message history of a ticket is fetched separately
        // by thread.
        JSONArray tickets = snapshot.optJSONArray("tickets");
        if (tickets == null || tickets.length() == 0) text(body, "هنوز تیکتی ندارید.");
        else {
            for (int index = 0; index < tickets.length(); index++) {
                JSONObject ticket = tickets.optJSONObject(index);
                if (ticket == null) continue;
                action(body, ticket.optString("title") + " · "
                        + status(ticket.optString("status"))
                        + (ticket.optInt("unread") > 0 ? " ●" : ""), () -> {
                    dialog.dismiss();
                    thread(ticket.optString("id"));
                });
            }
        }
        action(body, "تیکت جدید", () -> {
            dialog.dismiss();
            compose(null, "", false);
        });
        action(body, "بستن", dialog::dismiss);
        show(dialog);
    }

    /**
     * Fetches one ticket on the executor and then builds its dialog on the main thread; a response
     * without a ticket object shows nothing.
     */
    private void thread(String ticketId) {
        if (!allowed()) return;
        toast("در حال دریافت گفت‌وگو…");
        network.execute(() -> {
            try {
                JSONObject response = request(values("operation", "thread", "ticket", ticketId), null);
                main.post(() -> {
                    // Checked again because the app may have closed or lost permission while the
                    // request ran.
                    if (!allowed()) return;
                    JSONObject ticket = response.optJSONObject("ticket");
                    if (ticket == null) return;
                    Dialog dialog = new Dialog(activity);
                    threadDialog = dialog;
                    dialog.setTitle(ticket.optString("title"));
                    LinearLayout body = panel(dialog);
                    text(body, "وضعیت: " + status(ticket.optString("status")));
                    JSONArray messages = ticket.optJSONArray("messages");
                    if (messages != null) for (int index = 0; index < messages.length(); index++) {
                        JSONObject message = messages.optJSONObject(index);
                        if (message == null) continue;
                        text(body, ("admin".equals(message.optString("by")) ? "مدیر" : "شما")
                                + " · " + date(message.optLong("at"))
                                + "\n" + message.optString("body"));
                        JSONObject attachment = message.optJSONObject("attachment");
                        // Images are not part of the thread response; receipt downloads each one
                        // only when its button is pressed.
                        if (attachment != null) action(body, "نمایش تصویر پیوست", () -> receipt(ticketId,
                                attachment.optString("id")));
                    }
                    action(body, "پاسخ و ارسال پیوست", () -> {
                        dialog.dismiss();
                        compose(null, ticketId, false);
                    });
                    action(body, "تازه‌سازی", () -> {
                        dialog.dismiss();
                        thread(ticketId);
                    });
                    action(body, "بستن", dialog::dismiss);
                    // Closing a thread triggers a status refresh, so unread counts and the badge
                    // catch up.
                    dialog.setOnDismissListener(ended -> {
                        if (threadDialog == dialog) threadDialog = null;
                        refresh(null);
                    });
                    show(dialog);
                });
            } catch (Exception exception) {
                toast(exception.getMessage());
            }
        });
    }

    /**
     * Downloads the attachment as raw bytes and decodes it on the executor, downsampled by powers
     * of two until the longest side is at most 1600; a 4000 px side gives 4000, then 2000, then
     * 1000, so the sample size is 4.
     */
    private void receipt(String ticketId, String attachmentId) {
        network.execute(() -> {
            try {
                byte[] bytes = call(values("operation", "receipt", "ticket", ticketId,
                        "attachment", attachmentId), null, true);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = 1;
                // If the bounds decode fails, the size is -1, the loop is skipped, and the full
                // decode returns null, which raises the error below.
                int largest = Math.max(options.outWidth, options.outHeight);
                while (largest / options.inSampleSize > 1600) options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap == null) throw new Exception("تصویر باز نشد.");
                main.post(() -> {
                    if (!allowed()) return;
                    ImageView image = new ImageView(activity);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    windows.add(new AlertDialog.Builder(activity)
                            .setTitle("پیوست خصوصی")
                            .setView(image)
                            .setPositiveButton("بستن", null)
                            .show());
                });
            } catch (Exception exception) {
                toast(exception.getMessage());
            }
        });
    }

    /**
     * Replaces the tracked composer, so an older composer dialog no longer receives picked images.
     * A plan means a payment request, a non-empty ticketId means a reply, and recovering asks for
     * a code from an earlier install.
     */
    private void compose(JSONObject plan, String ticketId, boolean recovering) {
        if (!allowed()) return;
        composer = new Composer(plan, ticketId, recovering);
        composer.show();
    }

    private final class Composer {
        final Dialog dialog = new Dialog(activity);
        /**
         * Fixed for the life of the composer, so a retry from the same dialog sends the same
         * nonce.
         */
        final String requestNonce = nonce();
        final JSONObject plan;
        final String ticketId;
        final boolean recovering;
        EditText title;
        EditText body;
        EditText code;
        Uri image;
        Button attachment;
        Button send;

        Composer(JSONObject paymentPlan, String forExistingTicket, boolean recovery) {
            plan = paymentPlan;
            ticketId = forExistingTicket;
            recovering = recovery;
        }

        void show() {
            dialog.setTitle(ticketId.isEmpty() ? "درخواست جدید" : "پاسخ به تیکت");
            LinearLayout layout = panel(dialog);
            if (plan != null) text(layout, "درخواست بسته\u0654 " + plan.optString("title")
                    + " · " + plan.optInt("days") + " روز\n"
                    + "پس از واریز، رسید را ارسال کنید. فعال‌سازی پس از تأیید مدیر انجام می‌شود.");
            title = new EditText(activity);
            title.setHint("عنوان درخواست");
            title.setSingleLine(true);
            title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            if (plan != null) title.setText("درخواست اشتراک " + plan.optString("title"));
            // Recovery text overrides any plan title set just above.
            if (recovering) title.setText("درخواست بازیابی اشتراک");
            // The title field is shown only for new tickets; replies send it empty.
            if (ticketId.isEmpty()) layout.addView(title);
            body = new EditText(activity);
            body.setHint("پیام و شماره پیگیری واریز");
            body.setMinLines(3);
            body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(900)});
            layout.addView(body);
            if (recovering) {
                code = new EditText(activity);
                code.setHint("کد خصوصی بازیابی از نصب قبلی");
                code.setSingleLine(true);
                layout.addView(code);
            }
            // The picker result goes to the host activity, which has to pass it to activityResult
            // for the image to reach this composer.
            attachment = action(layout, "پیوست تصویر رسید (حداکثر ۵ مگابایت)", () -> {
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                picker.setType("image/*");
                try {
                    activity.startActivityForResult(picker, PICK_RECEIPT);
                } catch (RuntimeException exception) {
                    toast("انتخاب‌گر تصویر در دسترس نیست.");
                }
            });
            send = action(layout, "ارسال درخواست", this::send);
            action(layout, "بستن", dialog::dismiss);
            dialog.setOnDismissListener(ended -> {
                if (composer == this) composer = null;
            });
            Subscriptions.this.show(dialog);
        }

        /**
         * Checks the fields, builds the payload on the main thread, and sends it on the executor.
         * On success it closes the dialog, refreshes, and opens the ticket the server returned.
         */
        void send() {
            if (!allowed()) return;
            String content = body.getText().toString().trim();
            String label = title.getText().toString().trim();
            // && binds tighter than ||: it fails when there is neither text nor image, or when a
            // new ticket has no title. A reply with only an image passes.
            if (content.isEmpty() && image == null || (ticketId.isEmpty() && label.isEmpty())) {
                toast("عنوان و پیام یا تصویر را وارد کنید.");
                return;
            }
            if (plan != null && image == null) {
                toast("عکس رسید پرداخت را انتخاب کنید.");
                return;
            }
            JSONObject payload;
            try {
                payload = values("operation", ticketId.isEmpty() ? "create" : "reply",
                        "nonce", requestNonce,
                        "body", content, "ticket", ticketId,
                        "title", label,
                        "kind", recovering ? "recovery" : plan != null ? "payment" : "support",
                        "plan", plan != null ? plan.optString("id") : "",
                        "recovery", code == null ? "" : code.getText().toString().trim());
            } catch (Exception exception) {
                // Only a JSON error from values reaches here, and the send is then abandoned
                // without a message.
                return;
            }
            // Disabled while the request runs, so the same request cannot be sent twice at once.
            send.setEnabled(false);
            send.setText("در حال ارسال…");
            // Captured now, so picking another image during the upload does not change this
            // request.
            Uri selected = image;
            network.execute(() -> {
                try {
                    // Registration is ensured here too, because a send can happen before any
                    // status refresh has succeeded.
                    register();
                    JSONObject response = request(payload, selected);
                    main.post(() -> {
                        if (closed) return;
                        dialog.dismiss();
                        toast("درخواست ثبت شد؛ رسید باید توسط مدیر بررسی شود.");
                        // The thread for the returned id opens only after the following status
                        // refresh succeeds.
                        refresh(() -> thread(response.optString("id")));
                    });
                } catch (Exception exception) {
                    main.post(() -> {
                        if (closed) return;
                        // Re-enabled with a retry label; a retry reuses this composer's nonce and
                        // current fields.
                        send.setEnabled(true);
                        send.setText("تلاش دوباره برای ارسال");
                        toast(exception.getMessage());
                    });
                }
            });
        }
    }

    /**
     * Returns true for every picker result, including cancellation, so the host treats it as
     * consumed. The image is attached only if the current composer's dialog is still showing.
     */
    boolean activityResult(int request, int result, Intent data) {
        if (request != PICK_RECEIPT) return false;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null
                && composer != null && composer.dialog.isShowing()) {
            composer.image = data.getData();
            composer.attachment.setText("تصویر انتخاب شد؛ برای تعویض بزنید");
        }
        return true;
    }
}
