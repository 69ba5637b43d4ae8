/*
 * Stand-in for LibVLC's engine object (libvlc for Android). The real engine runs only with its
 * native Android libraries; this one only carries the options that MainActivity hands it.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void release() {
    }
}
