/*
 * Robolectric tests of the forum statistics screen against a local ForumServer, which is started
 * before each test and stopped after it. start() opens ForumStatisticsActivity for module 1 and
 * waits until the screen settles on either the statistics card or the empty view. Each test then
 * changes the server's data or stops the server. It checks the visible texts, the latest toast,
 * and the server's count of requests per path.
 */
package com.wellaren.forum.account;

import static com.wellaren.Screens.texts;
import static com.wellaren.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.handball.training.and.skills.R;
import com.wellaren.Screens;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.StatisticsItem;

import forumserver.ForumServer;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {
    private ForumServer forum;

    @Before
    public void startForum() throws Exception {
        forum = Screens.startForum((ApplicationContext) RuntimeEnvironment.getApplication(), 0);
    }

    @After
    public void stopForum() {
        forum.stop();
    }

    private AppCompatActivity start() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumStatisticsActivity.class);
        AppCompatActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class,
                intent.putExtra("ARG_MODULE_ID", 1L)).setup().get();
        // Either visible view counts as the end of the first load, so the same helper serves both
        // the success case and the refused case. Without this wait, the assertions would read the
        // screen before the server's answer is shown.
        waitUntil(() -> activity.findViewById(R.id.card_statistics_stats).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void showsOneGroupedRowPerNumberTheForumGives() throws Exception {
        // Adds keys post.4 to post.1234, which is 1231 posts, so the expected 1,234 relies on the
        // data file holding three more post keys. Each added post names member 3 as its author, so
        // the server's active-members count stays at 3.
        for (int post = 4; post <= 1234; post++) {
            forum.data.setProperty("post." + post, "2:3:More drills.");
        }
        AppCompatActivity activity = start();
        // The 1234 posts show grouped with a comma. Members online is 0 because no session has
        // been opened in this test.
        assertEquals(Arrays.asList("Statistics", "Threads", "2", "Posts", "1,234", "Members", "3",
                "Active members", "3", "Members online", "0"), texts(activity.findViewById(R.id.card_statistics_stats)));

        // A result with request code 111 and result code 0 must make the fragment fetch again. The
        // wait ends only when the server has counted a second /statistics request.
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
        waitUntil(() -> forum.requests.get("/statistics") == 2);
    }

    @Test
    public void refusedOrUnreachableStatisticsShowTheEmptyView() throws Exception {
        // Any value but "1" makes the server answer 403 with the message asserted below, and the
        // fragment shows that message as a toast over the empty view.
        forum.data.setProperty("statistics", "0");
        AppCompatActivity activity = start();
        assertEquals(Collections.singletonList("No statistics"), texts(activity.findViewById(android.R.id.content)));
        assertEquals("This forum keeps its statistics to its members", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the refresh cannot connect. The toast is cleared first, so the
        // later null check proves that an unreachable forum leaves the empty view without any
        // toast.
        forum.stop();
        ShadowToast.reset();
        // Runs the main looper's pending tasks before the refresh is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The progress view going back to GONE marks the refresh as finished.
        waitUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(Collections.singletonList("No statistics"), texts(activity.findViewById(android.R.id.content)));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longValueIsCutAndATapShowsItWhole() throws Exception {
        AppCompatActivity activity = start();
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        StatisticsItem item = new StatisticsItem();
        item.label = "Record";
        item.value = "1,234,567,890,123,456,789";
        // Builds a card by hand, bypassing the server, so that it can be fed a value longer than
        // the display limit. StatisticsCard is an inner class, so it needs the fragment instance
        // to be created.
        ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(activity);
        card.statistics = Collections.singletonList(item);
        card.init();
        CardViewNative view = activity.findViewById(R.id.card_statistics_stats);
        view.replaceCard(card);
        // The 25-character value is shown as its first 19 characters followed by "...", giving 22
        // characters in all.
        assertEquals(Arrays.asList("Statistics", "Record", "1,234,567,890,123,4..."), texts(view));
        // Child 0 is the header, so child 1 is the only row. Tapping that row shows the whole
        // value as a toast.
        view.getChildAt(1).performClick();
        assertEquals(item.value, ShadowToast.getTextOfLatestToast());
    }
}
