/*
 * Drives the account screen inside MainActivity against a fresh local forum server per test,
 * changing the server's answers through forum.data and the app's config before each start. Screens
 * are started with start() or startSignedIn(), which wait until the forum card shows. The visible
 * texts of a card are compared as lists, and taps are checked through the intents the app records.
 * Within one test the application, its ForumManager and the account objects live on across several
 * starts, so tests clear account.forumConfig where a changed forum flag must be read again.
 */
package com.wellaren.forum.account;

import static com.wellaren.Screens.tap;
import static com.wellaren.Screens.texts;
import static com.wellaren.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handball.training.and.skills.R;
import com.wellaren.Screens;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    private ApplicationContext context;
    private ForumAccount account;
    private ForumServer forum;

    @Before
    public void startForum() throws Exception {
        // Robolectric gives each test a new application, so preferences and accounts start out
        // empty here.
        context = (ApplicationContext) RuntimeEnvironment.getApplication();
        // This is the same instance the screen gets from getForumAccount(1), so the test reads
        // what the screen's loads write.
        account = context.forumManager.getForumAccount(1);
        // Port 0 picks any free port, and startForum points module 1 at it.
        forum = Screens.startForum(context, 0);
    }

    @After
    public void stopForum() {
        // Stops the server so that the next test's fresh one runs on its own.
        forum.stop();
    }

    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The visible forum card marks the account screen's load as finished.
        waitUntil(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        // The action bar builds its menu on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private MainActivity startSignedIn(String password) throws InterruptedException {
        // The same storage the sign-in screen writes, so the screen's load signs in as alice with
        // this password.
        context.preferences.setForumUserName(account, "alice");
        context.preferences.setForumPassword(account, password);
        return start();
    }

    private static List<String> card(Activity activity, int card) {
        // The card's shown texts in order, header first, such as ["Account", "Sign in", "Sign
        // up"].
        return texts(activity.findViewById(card));
    }

    /** The screen that the app started last, checked for this module. */
    private String nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each tap is checked only once.
        Intent intent = shadowOf(context).getNextStartedActivity();
        // A missing extra reads as 0 and fails here.
        assertEquals(1, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent.getComponent().getClassName();
    }

    private static String drawerEntry(MainActivity activity) {
        // Item 0 belongs to the module with the lowest id, module 1.
        return ((ListView) activity.findViewById(R.id.drawer)).getAdapter().getItem(0).toString();
    }

    @Test
    public void signedOutOffersSignInAndSignUp() throws Exception {
        MainActivity activity = start();
        // A guest sees the header and both actions, because the local forum allows sign-up unless
        // told otherwise.
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), card(activity, R.id.card_account));
        TextView title = activity.findViewById(R.id.card_header_title);
        assertEquals(activity.getColor(R.color.theme_light_title), title.getCurrentTextColor());

        tap(activity.findViewById(R.id.card_account), "Sign in");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Request codes 3 and 7 are the ones that MainActivity.onActivityResult reloads for.
        assertEquals(3, signIn.requestCode);
        assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        tap(activity.findViewById(R.id.card_account), "Sign up");
        ShadowActivity.IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, signUp.requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
    }

    @Test
    public void darkConfigAndClosedSignUp() throws Exception {
        // Set before start because the screen reads the colour setting while it builds. "DARK"
        // selects the dark theme colours checked below.
        context.configManager.config.PrimaryBgColor = "DARK";
        // sign_up "0" drops the Sign up row.
        forum.data.setProperty("sign_up", "0");
        MainActivity activity = start();
        assertEquals(Arrays.asList("Account", "Sign in"), card(activity, R.id.card_account));
        TextView title = activity.findViewById(R.id.card_header_title);
        assertEquals(activity.getColor(R.color.theme_dark_title), title.getCurrentTextColor());
        View page = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(activity.getColor(R.color.theme_dark_bg), ((ColorDrawable) page.getBackground()).getColor());
        TextView row = activity.findViewById(R.id.row_label);
        assertEquals(activity.getColor(R.color.theme_dark_title), row.getCurrentTextColor());
    }

    @Test
    public void signInScreenStoresTheNameAndTheAccountScreenSignsIn() throws Exception {
        MainActivity main = start();
        tap(main.findViewById(R.id.card_account), "Sign in");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();
        signIn.findViewById(R.id.sign_in).performClick();
        // With both fields empty, a toast shows, the screen stays open and nothing is stored.
        assertEquals(signIn.getString(R.string.fill_in_both), ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        assertNull(context.preferences.getForumUserName(account));

        ((EditText) signIn.findViewById(R.id.user_name)).setText("alice");
        ((EditText) signIn.findViewById(R.id.password)).setText("wonderland");
        signIn.findViewById(R.id.sign_in).performClick();
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // Hands the result to MainActivity as if the sign-in screen had returned. Request code 3
        // from the started intent makes it reload the account screen.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The reload signs in on a background task, so the test waits for the name to appear.
        waitUntil(() -> card(main, R.id.card_account).contains("alice"));
        assertEquals(Arrays.asList("alice", "Messages", "Profile", "Sign out"), card(main, R.id.card_account));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // Opening the drawer rebuilds it, so the entry now names the user.
        assertEquals("Forum: alice", drawerEntry(main));

        tap(main.findViewById(R.id.card_account), "Messages");
        assertEquals(ForumMessageActivity.class.getName(), nextStarted());
        tap(main.findViewById(R.id.card_account), "Profile");
        // Checked without nextStarted, because this test looks at the user extras rather than the
        // module id. The id "1" is the local forum's user_id.
        Intent profile = shadowOf(context).getNextStartedActivity();
        assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void conversationsShowWhenTheForumHasThem() throws Exception {
        // With messages off and conversations on, a Conversations row takes the place of Messages.
        forum.data.setProperty("message", "0");
        forum.data.setProperty("conversation", "1");
        MainActivity activity = startSignedIn("wonderland");
        assertEquals(Arrays.asList("alice", "Conversations", "Profile", "Sign out"), card(activity, R.id.card_account));
    }

    @Test
    public void wrongPasswordStaysSignedOutAndRefreshNeverOverlapsALoad() throws Exception {
        MainActivity activity = startSignedIn("wrong");
        // A refused sign-in leaves the guest actions.
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), card(activity, R.id.card_account));
        // Exactly one sign-in request so far: the one from the first load.
        assertEquals(1, (int) forum.requests.get("/signin"));

        // Two refresh taps back to back must produce only one more sign-in.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> forum.requests.get("/signin") == 2);
        // The extra time and a final idle would let a second load, had one started, reach the
        // server before the count is checked again.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, (int) forum.requests.get("/signin"));
        assertFalse(account.isSignedIn());
    }

    @Test
    public void signOutAsksThenEndsTheSession() throws Exception {
        MainActivity activity = startSignedIn("wonderland");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        assertEquals("Forum: alice", drawerEntry(activity));
        tap(activity.findViewById(R.id.card_account), "Sign out");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancelling keeps both the signed-in user and the stored name.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(account.isSignedIn());
        assertEquals("alice", context.preferences.getForumUserName(account));

        tap(activity.findViewById(R.id.card_account), "Sign out");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming clears the user, the stored credentials and the drawer entry at once. Ending
        // the session on the forum and clearing the shared cookie and token happen afterwards, so
        // the test waits for those.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(account.isSignedIn());
        assertNull(context.preferences.getForumUserName(account));
        assertNull(context.preferences.getForumPassword(account));
        assertEquals("Forum", drawerEntry(activity));
        waitUntil(() -> forum.sessions.isEmpty() && context.forumManager.sessionToken == null);
        assertNull(context.forumManager.sessionCookie);
        // The card switches back to the guest actions once that work finishes.
        waitUntil(() -> card(activity, R.id.card_account).equals(Arrays.asList("Account", "Sign in", "Sign up")));
    }

    @Test
    public void forumCardOpensPeopleAndStatistics() throws Exception {
        MainActivity activity = start();
        // A guest sees People and Statistics by default.
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), card(activity, R.id.card_forum));
        tap(activity.findViewById(R.id.card_forum), "People");
        assertEquals(ForumPeopleActivity.class.getName(), nextStarted());
        tap(activity.findViewById(R.id.card_forum), "Statistics");
        assertEquals(ForumStatisticsActivity.class.getName(), nextStarted());
    }

    @Test
    public void peopleNeedsGuestsAllowedOrASignInAndNoRestriction() throws Exception {
        // With guests kept out of People, a guest sees only Statistics.
        forum.data.setProperty("guest_people", "0");
        assertEquals(Arrays.asList("Forum", "Statistics"), card(start(), R.id.card_forum));
        // Clears the config cached from the previous start, so the next start fetches the flags
        // again.
        account.forumConfig = null;
        // A signed-in user sees People even though guest_people is "0".
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), card(startSignedIn("wonderland"), R.id.card_forum));
        forum.data.setProperty("restricted", "1");
        account.forumConfig = null;
        // The credentials stored by the previous startSignedIn remain, so this start is signed in
        // too, and only the restriction hides People.
        assertEquals(Arrays.asList("Forum", "Statistics"), card(start(), R.id.card_forum));
    }

    @Test
    public void searchShowsWhenGuestsMaySearchOrSignedInWithIconsByTheBarColour() throws Exception {
        Menu menu = shadowOf(start()).getOptionsMenu();
        // By default guests may search, and the search icon is white on the default bar colour.
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        assertEquals(R.drawable.ic_search_white_24dp,
                shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());

        forum.data.setProperty("guest_search", "0");
        account.forumConfig = null;
        // With guest_search "0", search is hidden for a guest.
        assertFalse(shadowOf(start()).getOptionsMenu().findItem(R.id.menu_search).isVisible());

        // Yellow bar: ColorUtils gives a brightness of about 220.9, so the icons turn black.
        context.configManager.config.ActionBarBgColor = "#FFEB3B";
        // Signed in, search shows even though guest_search is still "0".
        menu = shadowOf(startSignedIn("wonderland")).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        assertEquals(R.drawable.ic_refresh_black_24dp,
                shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
    }

    @Test
    public void submittedSearchOpensTheForumSearch() throws Exception {
        MainActivity activity = start();
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // submit true runs the query listener as if the user had pressed search.
        search.setQuery("drills", true);
        // peek leaves the intent queued, so nextStarted can still check it.
        assertEquals("drills", shadowOf(context).peekNextStartedActivity().getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(ForumSearchActivity.class.getName(), nextStarted());
    }

    @Test
    public void resultOfRequest111Reloads() throws Exception {
        MainActivity activity = startSignedIn("wrong");
        // A result for request 111, even with result code 0, makes the fragment load again, which
        // shows up as a second /signin request.
        activity.getSupportFragmentManager().findFragmentById(R.id.container).onActivityResult(111, 0, null);
        waitUntil(() -> forum.requests.get("/signin") == 2);
    }
}
