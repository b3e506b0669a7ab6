/*
 * Runs a local forum server for module 1, pumps the main looper so that results of background
 * tasks get delivered, and reads or taps views by their text. All these helpers run on the test
 * thread, which under Robolectric also serves as the main thread.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handball.training.and.skills.R;
import com.wellaren.context.ApplicationContext;

import forumserver.ForumServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start share: the forum server on this machine, waiting for the app's
 * background tasks, and reading a screen.
 */
public final class Screens {
    private Screens() {
    }

    /** Starts the forum server replacement on the port (0: any free one) and points the app at it. */
    public static ForumServer startForum(ApplicationContext context, int port) throws Exception {
        ForumServer forum = new ForumServer(port, Paths.get("stubs/forum/forum.properties"));
        // Only module 1 is repointed. ForumManager reads the address from this shared config on
        // every call, so the app uses the server at once, and forum.port() gives the port actually
        // bound when 0 was asked for.
        context.configManager.config.modules.get(1L).forumUrl = "http://127.0.0.1:" + forum.port();
        return forum;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make up the ten seconds. Each round runs the UI tasks that
        // background work has posted so far.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the last idle, so a condition met in the final round still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The texts of the shown text views under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An INVISIBLE or GONE view hides its whole subtree, even children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped. The order is depth-first, each parent before its children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Taps the card row with that label. */
    public static void tap(View root, String label) {
        // getTouchables can include the root itself. The first row whose label matches exactly is
        // tapped.
        for (View row : root.getTouchables()) {
            TextView rowLabel = row.findViewById(R.id.row_label);
            if (rowLabel != null && rowLabel.getText().toString().equals(label)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }
}
