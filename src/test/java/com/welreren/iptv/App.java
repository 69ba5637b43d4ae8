package com.welreren.iptv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Drives the app as a user does, against the panel stand-in in stubs/panel. */
final class App {
    static final Path DATA = Path.of("target/panel-data");
    private static Process panel;

    private App() {
    }

    /** Lays the panel's example data anew and starts the stand-in once. */
    static void resetPanel() throws Exception {
        if (Files.exists(DATA)) try (Stream<Path> old = Files.walk(DATA)) {
            for (Path path : old.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
        Path example = Path.of("stubs/panel/data");
        try (Stream<Path> files = Files.walk(example)) {
            for (Path path : files.toList()) Files.copy(path, DATA.resolve(example.relativize(path).toString()));
        }
        if (panel == null && !listening()) {
            panel = new ProcessBuilder("java", "stubs/panel/PanelServer.java", DATA.toString())
                    .redirectErrorStream(true).redirectOutput(Path.of("target/panel.log").toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(panel::destroy));
            long end = System.currentTimeMillis() + 60_000;
            while (!listening()) {
                if (System.currentTimeMillis() > end || !panel.isAlive()) fail("panel stand-in did not start");
                Thread.sleep(100);
            }
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (IOException closed) {
            return false;
        }
    }

    static void write(String name, String text) throws IOException {
        Files.createDirectories(DATA.resolve(name).getParent());
        Files.writeString(DATA.resolve(name), text, StandardCharsets.UTF_8);
    }

    static String read(String name) throws IOException {
        Path file = DATA.resolve(name);
        return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
    }

    /** Starts MainActivity and waits for its first catalog load. */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView source = field(controller.get(), "sourceLabel");
        until(() -> source.getText().toString().matches("(فهرست سرور|دریافت انجام نشد) ·.*"));
        return controller;
    }

    /** Runs the main looper until the condition holds, for up to 20 s of real time. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; last toast: " + toast());
            try { Thread.sleep(15); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    /** Runs the main looper until the condition holds, moving Android's clock on by step before each look. */
    static void until(Duration step, BooleanSupplier condition) {
        until(() -> { later(step); return condition.getAsBoolean(); });
    }

    /** Moves Android's clock on and runs what falls due. */
    static void later(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The roots to search: every dialog still showing, newest first, then the activity's window. */
    static List<View> roots(MainActivity activity) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The first shown text view whose text is, or else starts with, prefix; dialogs first. */
    static TextView text(MainActivity activity, String prefix) {
        for (boolean exact : new boolean[] { true, false })
            for (View root : roots(activity)) {
                TextView found = text(root, prefix, exact);
                if (found != null) return found;
            }
        return null;
    }

    private static TextView text(View view, String prefix, boolean exact) {
        return find(view, TextView.class, shown -> exact ? shown.getText().toString().equals(prefix)
                : shown.getText().toString().startsWith(prefix));
    }

    /** The first shown view of this type, depth first, that matches. */
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        if (!view.isShown()) return null;
        if (type.isInstance(view) && match.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type, match);
                if (found != null) return found;
            }
        return null;
    }

    /** Types value into the shown field with this hint. */
    static android.widget.EditText type(MainActivity activity, String hint, String value) {
        for (View root : roots(activity)) {
            android.widget.EditText field = input(root, hint);
            if (field != null) { field.setText(value); return field; }
        }
        throw new AssertionError("no field " + hint);
    }

    private static android.widget.EditText input(View view, String hint) {
        return find(view, android.widget.EditText.class, field -> field.getHint() != null && hint.contentEquals(field.getHint()));
    }

    static boolean shows(MainActivity activity, String prefix) {
        return text(activity, prefix) != null;
    }

    /** Taps the shown control whose text starts with prefix; list items are tapped through their list. */
    static void tap(MainActivity activity, String prefix) {
        TextView view = text(activity, prefix);
        assertNotNull("no control " + prefix, view);
        for (View item = view; item.getParent() instanceof View; item = (View) item.getParent()) {
            if (item.getParent() instanceof ListView list && !(view instanceof android.widget.Button)) {
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown channel list (inline, or the drawer's). */
    static ListView list(MainActivity activity) {
        return find(activity.getWindow().getDecorView(), ListView.class, any -> true);
    }

    /** The names of the channels the shown list holds. */
    static List<String> channels(MainActivity activity) {
        ListView list = list(activity);
        List<String> names = new ArrayList<>();
        for (int index = 0; index < list.getAdapter().getCount(); index++)
            names.add(((Playlists.Channel) list.getAdapter().getItem(index)).name());
        return names;
    }

    /** Taps the channel row with this name in the shown list. */
    static void play(MainActivity activity, String name) {
        ListView list = list(activity);
        int position = channels(activity).indexOf(name);
        if (position < 0) fail("no channel " + name);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException missing) {
            throw new AssertionError(missing);
        }
    }
}
