/*
 * Stand-in for LibVLC's video layout: an empty frame, since the stand-in engine renders nothing.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
