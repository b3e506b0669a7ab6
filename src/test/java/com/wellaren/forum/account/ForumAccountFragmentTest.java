package com.wellaren.forum.account;

import static com.wellaren.Screens.texts;
import static com.wellaren.Screens.waitUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.handball.training.and.skills.R;
import com.wellaren.Screens;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    private ApplicationContext context;
    private ForumServer forum;

    @Before
    public void startForum() throws Exception {
        context = (ApplicationContext) RuntimeEnvironment.getApplication();
        forum = Screens.startForum(context, 0);
    }

    @After
    public void stopForum() {
        forum.stop();
    }

    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void loadsSignedOut() throws Exception {
        MainActivity activity = start();
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), texts(activity.findViewById(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(activity.findViewById(R.id.card_forum)));
    }
}
