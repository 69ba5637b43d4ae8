/*
 * Stand-in for LibVLC's engine object (libvlc for Android). The real engine runs only with its
 * native Android libraries; this one only stands where MainActivity creates it.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
