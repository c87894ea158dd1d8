package com.dalbeto.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.GatewayStub;

/** Shared steps of the tests: the app pointed at the gateway stand-in, waits and key presses. */
final class TestSupport {

    private TestSupport() {}

    /** Points the app at the stand-in, signed in when signedIn. */
    static void pointAt(GatewayStub stub, boolean signedIn) {
        ApiClient.prefs(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiClient.PREF_API_BASE_URL, stub.baseUrl())
                .putString(ApiClient.PREF_AUTH_TOKEN, signedIn ? stub.issueToken() : null)
                .commit();
    }

    /** A stand-in data folder holding only data/name with the given content. */
    static Path dataFolder(Path dir, String name, String content) throws IOException {
        Files.createDirectories(dir.resolve("data"));
        Files.writeString(dir.resolve("data").resolve(name), content);
        return dir;
    }

    /**
     * Runs the main looper, moving its clock 10 ms a step so that the player's own delayed work
     * runs too, until the condition holds (10 s of real time at most, well under 5 s of clock).
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            advance(10);
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Moves the main looper's clock, running what falls due. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Moves the main looper's clock in 200 ms steps, giving the player's threads a moment after
     * each, until the condition holds (200 s of clock at most). The steps are small enough for a
     * stream's load error to arrive well before the 5 s READY timeout.
     */
    static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 1000 && !condition.getAsBoolean(); step++) {
            advance(200);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the channel list once the movie catalog has loaded: its row shows from the next open. */
    static void openListWithMovies(Activity activity) throws InterruptedException {
        waitUntil(() -> {
            press(activity, KeyEvent.KEYCODE_MENU);
            if (rows(activity, R.id.categories_recycler_view).contains("Filmes | 3")) {
                return true;
            }
            press(activity, KeyEvent.KEYCODE_BACK);
            return false;
        });
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The texts of each row a list shows, joined by " | ", after a layout pass. */
    static List<String> rows(Activity activity, int recyclerId) {
        RecyclerView list = activity.findViewById(recyclerId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** Clicks the row of a list whose texts are the given ones. */
    static void click(Activity activity, int recyclerId, String row) {
        int index = rows(activity, recyclerId).indexOf(row);
        assertTrue("no row " + row, index >= 0);
        ((RecyclerView) activity.findViewById(recyclerId)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            String part = texts(group.getChildAt(i));
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return String.join(" | ", parts);
    }
}
