/*
 * Stand-in for LibVLC's Media: an address and the options given for it. No demuxing or decoding.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    private final Uri uri;
    private final List<String> options = new ArrayList<>();

    public Media(LibVLC engine, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** The options added so far, in order. */
    public List<String> getOptions() {
        return new ArrayList<>(options);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void release() {
    }
}
