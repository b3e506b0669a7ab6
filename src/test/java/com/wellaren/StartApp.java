/*
 * Drives both screens with waitUntil and tap from Screens, and show turns each screen into a
 * printout and a PNG file. Both screens share the one ApplicationContext, so the statistics screen
 * reaches the same local forum as the account screen.
 */
package com.wellaren;

import static com.wellaren.Screens.texts;
import static com.wellaren.Screens.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.handball.training.and.skills.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

/**
 * The start (README): the forum server replacement on the port that the app's config names, then
 * the app in Robolectric: the account screen, a tap on Statistics, the statistics screen. It prints
 * what each screen shows and saves it as target/account.png and target/statistics.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApplicationContext context = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The port is taken from module 1's configured address, so the server listens where the
        // config already points. startForum then rewrites the address to that port on 127.0.0.1.
        Screens.startForum(context, new URL(context.configManager.config.modules.get(1L).forumUrl).getPort());

        // setup() runs create, start and resume. The forum card turning visible marks the account
        // screen's load as done.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        show("Account screen", main, "target/account.png");

        Screens.tap(main.findViewById(R.id.card_forum), "Statistics");
        // The tap starts the screen through the application context, so the intent comes from the
        // application's shadow, not the activity's. Reusing that intent carries ARG_MODULE_ID
        // over.
        Intent intent = shadowOf(context).getNextStartedActivity();
        Activity statistics = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        // The progress view going GONE marks the statistics as loaded.
        waitUntil(() -> statistics.findViewById(R.id.progress).getVisibility() == View.GONE);
        show("Statistics screen", statistics, "target/statistics.png");
    }

    private static void show(String title, Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw paint
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Fresco fades an image in from its first draw: draw, let a second pass, draw again.
        screen.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(bitmap));
        System.out.println("== " + title + ": " + activity.getTitle());
        for (String text : texts(screen.findViewById(android.R.id.content))) {
            System.out.println("   " + text);
        }
        // FileOutputStream doesn't create folders, so target/ must already exist. PNG is lossless
        // and ignores the quality value.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
