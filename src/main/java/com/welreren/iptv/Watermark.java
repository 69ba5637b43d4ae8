/*
 * Shows a watermark over a video frame, either as text in the supplied TextView or as an image in
 * an ImageView it adds to the frame. apply takes a JSON description keyed by a 32-hex-digit id
 * and, for image watermarks, downloads and downsamples the picture on the network executor before
 * posting it back through the main handler. layout places both views by the requested corner and
 * sizes them against the frame, while visibility combines the caller's flag, the content kind and
 * whether a bitmap has arrived. The background task writes no fields; its result only lands
 * through main.post.
 */
package com.welreren.iptv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class Watermark {
    private final TextView text;
    private final ImageView image;
    private final FrameLayout frame;
    private final Handler main;
    private final ExecutorService network;
    private final String base;
    private JSONObject content;
    private Bitmap bitmap;
    private String current = "";
    private boolean showing;

    Watermark(TextView text, FrameLayout frame, Handler main, ExecutorService network, String base) {
        this.text = text; this.frame = frame; this.main = main; this.network = network; this.base = base;
        // The image view starts hidden at 1x1 pixels; layout replaces its params once a bitmap
        // exists.
        image = new ImageView(frame.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setVisibility(View.GONE);
        frame.addView(image, new FrameLayout.LayoutParams(1, 1));
        // Sizes depend on the frame's width and height, so every frame resize lays things out
        // again; other layout passes leave them alone.
        frame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (r - l != orr - ol || b - t != ob - ot) layout();
        });
    }

    void apply(JSONObject value) {
        String id = value == null ? "" : value.optString("id");
        // A malformed id becomes empty, which clears the watermark instead of showing bad content.
        if (!id.matches("[a-f0-9]{32}")) id = "";
        // Re-sending the same id returns here, so it neither re-downloads nor resets the loaded
        // bitmap.
        if (current.equals(id)) return;
        current = id; content = id.isEmpty() ? null : value; bitmap = null;
        image.setImageDrawable(null);
        text.setText(content != null ? content.optString("text") : "");
        if (content != null && "image".equals(content.optString("kind"))) {
            String path = content.optString("image");
            // Only this exact relative route is fetched, and it is appended to base.
            if (path.matches("index[.]php[?]route=watermark-image&file=[a-f0-9]{64}[.](png|jpg)")) {
                // The id is captured so the posted result can be checked for staleness.
                String pending = id;
                // Download and downscale off the main thread; the result is dropped if the watermark changed meanwhile.
                network.execute(() -> {
                    HttpURLConnection connection = null;
                    Bitmap loaded = null;
                    try {
                        connection = (HttpURLConnection) new URL(base + path).openConnection();
                        connection.setConnectTimeout(6000);
                        connection.setReadTimeout(8000);
                        // Redirects are not followed; any non-200 status, including 3xx, ends the
                        // task without posting, so the image stays hidden.
                        connection.setInstanceFollowRedirects(false);
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                        try (InputStream input = connection.getInputStream();
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                // The body is capped at 5 MiB; a larger download returns without
                                // posting anything.
                                if (output.size() + count > 5 * 1024 * 1024) return;
                                output.write(buffer, 0, count);
                            }
                            byte[] data = output.toByteArray();
                            BitmapFactory.Options info = new BitmapFactory.Options();
                            info.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, info);
                            info.inSampleSize = 1;
                            while (Math.max(info.outWidth, info.outHeight) / info.inSampleSize > 1600) info.inSampleSize *= 2;
                            info.inJustDecodeBounds = false;
                            loaded = BitmapFactory.decodeByteArray(data, 0, data.length, info);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                    // A copy for the lambda; it stays null after any caught failure, which leaves
                    // the image hidden.
                    Bitmap result = loaded;
                    main.post(() -> {
                        // If apply switched to another id meanwhile, this result is discarded.
                        if (!current.equals(pending)) return;
                        bitmap = result;
                        image.setImageBitmap(result);
                        layout(); visibility();
                    });
                });
            }
        }
        layout(); visibility();
    }

    void visible(boolean value) { showing = value; visibility(); }

    private void visibility() {
        boolean active = showing && content != null;
        boolean imageKind = content != null && "image".equals(content.optString("kind"));
        text.setVisibility(active && !imageKind ? View.VISIBLE : View.GONE);
        // For an image watermark the text stays hidden, and the image shows only once a bitmap is
        // set.
        image.setVisibility(active && imageKind && bitmap != null ? View.VISIBLE : View.GONE);
    }

    private int dp(int value) { return Math.round(value * frame.getResources().getDisplayMetrics().density); }

    private void layout() {
        // With no watermark there is nothing to place.
        if (content == null) return;
        int gravity = switch (content.optString("position", "center")) {
            case "top-left" -> Gravity.TOP | Gravity.LEFT;
            case "top-right" -> Gravity.TOP | Gravity.RIGHT;
            case "bottom-left" -> Gravity.BOTTOM | Gravity.LEFT;
            case "bottom-right" -> Gravity.BOTTOM | Gravity.RIGHT;
            default -> Gravity.CENTER;
        };
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        params.setMargins(dp(12), dp(12), dp(12), dp(12));
        text.setLayoutParams(params);
        // Keeps the 12dp margin on both sides within the frame width.
        text.setMaxWidth(Math.max(1, frame.getWidth() - dp(24)));
        // Size is clamped to 8..64, default 19, in the text view's default sp unit.
        text.setTextSize(Math.max(8, Math.min(64, content.optInt("size", 19))));
        // Right-to-left is the default; only the exact value "ltr" switches direction.
        boolean ltr = "ltr".equals(content.optString("direction", "rtl"));
        text.setTextDirection(ltr ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        text.setLayoutDirection(ltr ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        // An unparseable color falls back to white.
        try { text.setTextColor(Color.parseColor(content.optString("color", "#FFFFFF"))); }
        catch (IllegalArgumentException ignored) { text.setTextColor(Color.WHITE); }
        if (bitmap != null) {
            int maxW = Math.max(1, frame.getWidth() - dp(24));
            int maxH = Math.max(1, frame.getHeight() - dp(24));
            // The width percentage is clamped to 5..60, default 20: with 976 px available, 20%
            // gives 195.
            int width = Math.max(1, maxW * Math.max(5, Math.min(60, content.optInt("width", 20))) / 100);
            // Height keeps the bitmap's aspect ratio; a 400x200 bitmap at width 195 gives 98.
            int height = Math.max(1, Math.round(width * (float) bitmap.getHeight() / bitmap.getWidth()));
            // If too tall, the width shrinks by the same ratio and the height is pinned to the
            // maximum.
            if (height > maxH) { width = Math.max(1, Math.round(width * (float) maxH / height)); height = maxH; }
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(width, height, gravity);
            imageParams.setMargins(dp(12), dp(12), dp(12), dp(12));
            image.setLayoutParams(imageParams);
        }
    }
}
