/*
 * Lays out fresh panel data and launches MainActivity, then waits for the splash view to be GONE
 * so that the catalog screen is what gets printed and drawn. The heading, status, count and
 * channel list are read straight from the activity's views and its visible field. The decor view
 * is then drawn into an ARGB_8888 bitmap the size of the window and written as a lossless PNG.
 */
package com.welreren.iptv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the panel stand-in with its example data, then MainActivity as Android
 * launches it. Prints what the screen shows and saves it to target/screen.png. Not in the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class Launch {
    @Test public void launch() throws Exception {
        App.resetPanel();
        MainActivity activity = App.start().get();
        // App.start only waits for the source label, and the splash can still be covering the
        // screen at that point; drawing before it is GONE would capture the splash.
        App.until(() -> ((View) App.field(activity, "splash")).getVisibility() == View.GONE);
        System.out.println("heading: Welreren " + App.text(activity, "نسخهٔ").getText());
        System.out.println("status:  " + ((TextView) App.field(activity, "status")).getText());
        System.out.println("list:    " + ((TextView) App.field(activity, "channelCount")).getText());
        for (Playlists.Channel channel : (Iterable<Playlists.Channel>) App.field(activity, "visible"))
            System.out.println("  ▸ " + channel.name() + "  ·  " + channel.group());
        View window = activity.getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(image));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen:  target/screen.png");
    }
}
