/*
 * Checks the first start of MainActivity: the splash shows from onCreate, and after start and
 * resume the title, version label and player exist. The splash hides once the catalog arrives, and
 * a presence report follows.
 */
package com.welreren.iptv;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void panel() throws Exception { App.resetPanel(); }

    /** Job 1: the screen is built, the splash stays until the catalog arrives, presence reports. */
    @Test public void startBuildsScreenAndLoadsCatalog() {
        // Only create has run here, so the splash must already be visible before start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        View splash = App.field(activity, "splash");
        assertEquals(View.VISIBLE, splash.getVisibility());
        controller.start().resume().visible();
        assertTrue(App.shows(activity, "Welreren"));
        assertTrue(App.shows(activity, "نسخهٔ 1.1.42"));
        assertNotNull(App.field(activity, "player"));
        // Once the activity is resumed, the VLC start-up notice must not be visible.
        assertFalse(App.shows(activity, "راه‌اندازی موتور VLC"));
        App.until(() -> splash.getVisibility() == View.GONE);
        assertTrue(App.channels(activity).contains("خبر یک"));
        App.until(() -> {
            // Reading presence.log can fail before the first report is written, so an exception
            // counts as not done yet.
            try { return App.read("presence.log").contains("\"messages\":\"1\""); } catch (Exception e) { return false; }
        });
    }
}
