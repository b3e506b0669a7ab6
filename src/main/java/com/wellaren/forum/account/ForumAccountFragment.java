/*
 * Shows a forum module's account and forum menus as two list cards, and loads the account in the
 * background before showing them. When the activity is created, the fragment looks up the
 * ForumAccount for the module id in its arguments, hides both cards and starts LoadAccountTask.
 * That task fetches the forum settings, signs in with stored credentials if no session exists, and
 * loads the user. Its onPostExecute builds fresh AccountCard and ForumCard objects, whose rows
 * depend on sign-in state and forum settings, and rebuilds the options menu so the search item
 * matches. Row clicks open the matching forum activities, and signing out clears the user and
 * credentials before SignOutTask ends the session and starts a fresh load.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.handball.training.and.skills.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is the toolbar SearchView's own query and close listener, so a submitted query
 * becomes a forum search for this module. The listeners are attached only when the search item is
 * shown.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener,
        SearchView.OnQueryTextListener {
    /**
     * Set in onCreateOptionsMenu and used by onQueryTextSubmit to collapse the search field after
     * a query; it is null until the menu has been built.
     */
    protected MenuItem searchItem = null;
    /**
     * Forum module this screen belongs to, read from the ARG_MODULE_ID argument and passed to
     * every activity this screen opens.
     */
    protected long moduleId;
    /**
     * Application-wide object holding the config, forum and preference managers; it is also the
     * Context used to start activities and reach system services.
     */
    protected ApplicationContext context;
    /**
     * Account state shared by both cards, the menu and the tasks. The load task and sign-out
     * change it, and each card rebuild reads it afresh.
     */
    private ForumAccount account;
    /**
     * Host views for the two cards; they stay hidden until the first load finishes, then receive a
     * new card on each load.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;
    /**
     * Most recent load task; the refresh item checks it so that tapping refresh while a load runs
     * does not start another.
     */
    private LoadAccountTask loadTask;
    private SearchView searchView;

    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu and onOptionsItemSelected to be called
     * for this fragment. The cast requires the app's Application object to be an
     * ApplicationContext.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Only a PrimaryBgColor of exactly DARK selects the dark layout; any other value gives the
     * light one. The layout is inflated without a parent, and the fragment system attaches the
     * returned view.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    /**
     * Runs after the activity's views exist, so findViewById on the activity can reach the cards.
     * A missing ARG_MODULE_ID key makes getLong return 0. Both cards are hidden until
     * LoadAccountTask has filled them, so no rows appear from an account that has not been loaded
     * yet.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // get moduleId
        moduleId = getArguments().getLong("ARG_MODULE_ID");

        account = context.forumManager.getForumAccount(moduleId);
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    /**
     * The search item is shown only when guests may search or a user is signed in, and the host is
     * MainActivity; all other cases hide it. The account can change, so LoadAccountTask calls
     * invalidateOptionsMenu after each load and this method runs again. Any exception is logged
     * and stops the rest of the setup, for example an ActionBarBgColor string that
     * Color.parseColor cannot read.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);
            if (account.isGuestSearchAllowed() || account.isSignedIn()) {
                if (getActivity() instanceof MainActivity) {

                    searchItem.setVisible(true);
                    searchView = (SearchView) searchItem.getActionView();

                    try {
                        searchView.setIconifiedByDefault(true);

                        // Assumes current activity is the searchable activity
                        SearchManager searchManager = (SearchManager) context
                                .getSystemService(Context.SEARCH_SERVICE);
                        if (searchManager != null) {
                            SearchableInfo searchableInfo = searchManager
                                    .getSearchableInfo(getActivity().getComponentName());
                            searchView.setSearchableInfo(searchableInfo);

                        }
                        searchView.setOnQueryTextListener(this);
                        searchView.setOnCloseListener(this);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                    // Icon colour follows the contrast of the action bar colour: when
                    // getContrastColor picks white, the white refresh and search icons are used,
                    // otherwise the black ones. The refresh icon is recoloured only on this
                    // branch; when search is hidden it keeps the menu's own icon.
                    int actionBarBgColor = Color.parseColor(context.configManager.config.ActionBarBgColor);
                    if (ColorUtils.getContrastColor(actionBarBgColor) == Color.WHITE) {
                        // White icons
                        refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                        searchItem.setIcon(R.drawable.ic_search_white_24dp);

                    } else {
                        // Black icons
                        refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                        searchItem.setIcon(R.drawable.ic_search_black_24dp);
                    }
                } else {
                    searchItem.setVisible(false);
                }
            } else {
                searchItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Refresh starts a load only when there is no task yet or the previous one has FINISHED, so
     * repeated taps during a load do not stack loads. Every item, refresh included, still falls
     * through to the superclass for the return value.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_refresh: {
            if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
            break;
        }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only request code 111 reloads the account; other results are left to the superclass. Unlike
     * the refresh item, this starts a new load without checking whether one is already running.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            // Start refresh task
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    /**
     * The account card's header shows the user name and avatar when a user is signed in, and its
     * rows offer either the sign-in actions or the signed-in actions. It reads the outer account
     * when built, so reflecting account changes takes a new instance, which each LoadAccountTask
     * supplies.
     */
    public final class AccountCard extends CardWithList {
        private List<CardWithList.ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            AccountCardHeader header = new AccountCardHeader(mContext);

            // A signed-in user with an empty name gets the generic account title and no avatar
            // URL, so the header falls back to the default avatar.
            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                header.title = account.user.userName;
                header.avatarUrl = account.user.avatarUrl;
            } else {
                header.title = getString(R.string.account);
            }
            return header;
        }

        @Override
        protected final void initCard() {
            // Turns off cardslib's own progress bar; loading is shown by the fragment's
            // ProgressBar instead.
            setUseProgressBar(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            items = new ArrayList<CardWithList.ListObject>();
            if (!account.isSignedIn()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.sign_in);
                item.action = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);

            }

            // The null checks let this run before loadForumConfig has filled forumConfig; a
            // missing config or flag simply leaves out the sign-up row.
            if (!account.isSignedIn() && (account.forumConfig != null && account.forumConfig.signUpEnabled != null
                    && account.forumConfig.signUpEnabled.equals("1"))) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            if (account.isSignedIn() && account.isMessageSupported()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            if (account.isSignedIn() && account.isConversationSupported()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            if (account.isSignedIn()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(item);
            }

            if (account.isSignedIn()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            return items;
        }

        @Override
        public final View setupChildView(CardWithList.ListObject cardItem, View v) {
            TextView row_label = (TextView) v.findViewById(R.id.row_label);
            TextView row_value = (TextView) v.findViewById(R.id.row_value);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            AccountCardItem card = (AccountCardItem) cardItem;
            row_label.setText(card.title);
            row_value.setText(card.subtitle);
            icon.setImageResource(card.iconRes);
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return v;

        }

        @Override
        public final int getChildLayoutId() {
            if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * A row of the account card. The click listener dispatches on action, and subtitle is not
         * assigned anywhere in this class, so the value column shows no text.
         */
        public final class AccountCardItem extends CardWithList.DefaultListObject {
            public String action;
            public int iconRes;
            public String title;
            public String subtitle;

            public AccountCardItem(Card parentCard) {
                super(parentCard);
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(CardWithList.ListObject cardItem) {
                        AccountCardItem card = (AccountCardItem) cardItem;
                        if (card.action.equals("MESSAGE")) {
                            Intent intent = new Intent(context, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (card.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(context, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (card.action.equals("SETTINGS")) {
                            Intent intent = new Intent(context, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (card.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (card.action.equals("PROFILE")) {
                            // Profile passes the signed-in user's name and id. The sign-in check
                            // guards against the user having been cleared after the row was built.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(context, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                context.startActivity(intent);
                            }
                        } else if (card.action.equals("SIGNIN")) {
                            Intent intent = new Intent(context, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (card.action.equals("SIGNUP")) {
                            Intent intent = new Intent(context, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (card.action.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; choosing No only closes the
                            // dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    // Local state is cleared before the server sign-out
                                                    // runs: the user is dropped and the stored name and
                                                    // password are set to null, so the next load finds
                                                    // no saved credentials. The drawer is refreshed at
                                                    // once, while SignOutTask's reload rebuilds the
                                                    // cards later.
                                                    account.user = null;
                                                    context.preferences.setForumUserName(account, null);
                                                    context.preferences.setForumPassword(account, null);
                                                    new SignOutTask().execute();
                                                    ((MainActivity) getActivity()).refreshDrawer();
                                                }

                                            }).setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }

        /**
         * Card header that loads an avatar into the header icon and colours the title for the
         * current theme.
         */
        public final class AccountCardHeader extends CardHeader {
            public String avatarUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView imageView = (SimpleDraweeView) view
                            .findViewById(R.id.card_header_ico);
                    if (imageView != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            try {
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                                ImageRequest request;
                                if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                                    request = ImageRequestBuilder.newBuilderWithResourceId(
                                            R.drawable.default_avatar_dark).build();
                                    PipelineDraweeControllerBuilder controllerBuilder = builder.setImageRequest(request);
                                    controllerBuilder.setAutoPlayAnimations(false);
                                    controllerBuilder.setOldController(imageView.getController());
                                    imageView.setController(controllerBuilder.build());
                                } else {
                                    request = ImageRequestBuilder.newBuilderWithResourceId(
                                            R.drawable.default_avatar_light).build();
                                    PipelineDraweeControllerBuilder controllerBuilder = builder.setImageRequest(request);
                                    controllerBuilder.setAutoPlayAnimations(false);
                                    controllerBuilder.setOldController(imageView.getController());
                                    imageView.setController(controllerBuilder.build());
                                }
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }

                        } else {
                            try {
                                PipelineDraweeControllerBuilder builder = Fresco
                                        .newDraweeControllerBuilder();
                                ImageRequest request = ImageRequestBuilder
                                        .newBuilderWithSource(Uri.parse(avatarUrl)).build();
                                PipelineDraweeControllerBuilder controllerBuilder = builder.setImageRequest(request);
                                controllerBuilder.setAutoPlayAnimations(false);
                                controllerBuilder.setOldController(imageView.getController());
                                imageView.setController(controllerBuilder.build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    // The title colour comes from theme colour resources, chosen by the same DARK
                    // test used for the layouts.
                    TextView headerTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        headerTitle.setText(title);
                        if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                            headerTitle.setTextColor(context.getResources().getColor(
                                    R.color.theme_dark_title));
                        } else {
                            headerTitle.setTextColor(context.getResources().getColor(
                                    R.color.theme_light_title));
                        }
                    }
                }

            }

        }

    }

    /**
     * Forum card with forum-wide rows; unlike the account card, its header always has the fixed
     * forum title.
     */
    public final class ForumCard extends CardWithList {
        private List<CardWithList.ListObject> items;

        public ForumCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            ForumCardHeader header = new ForumCardHeader(mContext);
            header.title = getString(R.string.forum);
            return header;
        }

        @Override
        protected final void initCard() {
            setUseProgressBar(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            items = new ArrayList<CardWithList.ListObject>();

            // People needs loaded forum details, no restriction, and guest access or a signed-in user
            boolean showPeople = account.forumConfig != null && !account.isRestricted()
                    && ((account.forumConfig.guestPeopleEnabled != null
                            && account.forumConfig.guestPeopleEnabled.equals("1")) || account.isSignedIn());
            if (showPeople) {
                ForumCardItem item = new ForumCardItem(this);
                item.title = getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(item);
            }

            ForumCardItem item = new ForumCardItem(this);
            item.title = getString(R.string.statistics);
            item.action = "STATISTICS";
            item.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(item);

            return items;
        }

        @Override
        public final View setupChildView(CardWithList.ListObject cardItem, View v) {
            TextView row_label = (TextView) v.findViewById(R.id.row_label);
            TextView row_value = (TextView) v.findViewById(R.id.row_value);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            ForumCardItem card = (ForumCardItem) cardItem;
            row_label.setText(card.title);
            row_value.setText(card.subtitle);
            icon.setImageResource(card.iconRes);
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return v;

        }

        @Override
        public final int getChildLayoutId() {
            if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * A row of the forum card; clicking does something only for the STATISTICS and PEOPLE
         * actions.
         */
        public final class ForumCardItem extends CardWithList.DefaultListObject {
            public String action;
            public int iconRes;
            public String title;
            public String subtitle;

            public ForumCardItem(Card parentCard) {
                super(parentCard);
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(CardWithList.ListObject cardItem) {
                        ForumCardItem card = (ForumCardItem) cardItem;
                        if (card.action.equals("STATISTICS")) {
                            Intent intent = new Intent(context, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (card.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }

        public final class ForumCardHeader extends CardHeader {
            public String avatarUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView imageView = (SimpleDraweeView) view
                            .findViewById(R.id.card_header_ico);
                    if (imageView != null) {
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            try {
                                PipelineDraweeControllerBuilder builder = Fresco
                                        .newDraweeControllerBuilder();
                                ImageRequest request = ImageRequestBuilder
                                        .newBuilderWithSource(Uri.parse(avatarUrl)).build();
                                PipelineDraweeControllerBuilder controllerBuilder = builder.setImageRequest(request);
                                controllerBuilder.setAutoPlayAnimations(false);
                                controllerBuilder.setOldController(imageView.getController());
                                imageView.setController(controllerBuilder.build());

                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        } else {
                            imageView.setVisibility(View.GONE);
                        }
                    }

                    TextView headerTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        headerTitle.setText(title);
                        if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                            headerTitle.setTextColor(context.getResources().getColor(
                                    R.color.theme_dark_title));
                        } else {
                            headerTitle.setTextColor(context.getResources().getColor(
                                    R.color.theme_light_title));
                        }
                    }
                }

            }

        }

    }

    /**
     * Loads missing account data off the main thread, then rebuilds both cards on it. The cards
     * are rebuilt from the account's current state whatever loadAccount returned.
     */
    private final class LoadAccountTask extends BackgroundTask {
        @Override
        protected final void onPostExecute(Object result) {
            // isAdded skips the rebuild when the fragment has left its activity during the load,
            // because getString, getActivity and getView need an attached fragment.
            if (isAdded()) {
                AccountCard newAccountCard = new AccountCard(context);
                newAccountCard.init();
                // The first load sets a card on the empty host view; later loads replace the
                // existing card so the view shows the new rows.
                if (accountCard.getCard() == null) {
                    accountCard.setCard(newAccountCard);
                } else {
                    accountCard.replaceCard(newAccountCard);
                }
                accountCard.setVisibility(View.VISIBLE);

                ForumCard newForumCard = new ForumCard(context);
                newForumCard.init();
                if (forumCard.getCard() == null) {
                    forumCard.setCard(newForumCard);
                } else {
                    forumCard.replaceCard(newForumCard);
                }
                forumCard.setVisibility(View.VISIBLE);
                // The menu's search item follows the account that was just loaded.
                getActivity().invalidateOptionsMenu();

                // The spinner fades out, and ProgressAnimationListener hides it when the fade
                // ends. Errors here are logged and do not affect the cards already shown.
                try {

                    if (getView() != null) {
                        ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                        // set loading spinner animation
                        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(),
                                R.anim.fade_out_fast);
                        fadeOutAnimation.setAnimationListener(new ProgressAnimationListener(
                                progress));
                        progress.startAnimation(fadeOutAnimation);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        @Override
        protected final Object doInBackground() {
            return loadAccount();
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Each step runs only when its data is missing: the forum config first, then, if no user
         * is loaded, a sign-in with stored credentials unless a session already exists, followed
         * by loadUser. Any exception stops the remaining steps, is logged, and gives false; true
         * means every needed step completed.
         */
        private Boolean loadAccount() {
            boolean success = false;
            try {

                // Load forum details
                if (account.forumConfig == null) {
                    context.forumManager.loadForumConfig(moduleId);
                }

                // Sign in and load user details
                if (account.user == null) {
                    // After a sign-out the stored name and password are null, and they are passed
                    // to signIn as they are.
                    if (!context.forumManager.hasSession()) {
                        String username = context.preferences.getForumUserName(account);
                        String password = context.preferences.getForumPassword(account);

                        context.forumManager.signIn(username, password);
                    }
                    context.forumManager.loadUser(moduleId);
                }

                success = true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return success;
        }

        @Override
        protected final void onPreExecute() {
            try {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Ends the server session for the module, clears the local session cookie and token, then
     * reloads so the cards show the signed-out rows.
     */
    private final class SignOutTask extends BackgroundTask {
        private boolean signedOut;

        @Override
        protected final void onPostExecute(Object result) {
            try {
                // Reload once the session is gone, so the cards show the signed-out rows.
                if (isAdded()) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            // The session cookie and token are cleared whatever signOut returns, so the local
            // session is dropped even when the server reports failure.
            signedOut = context.forumManager.signOut(moduleId);

            context.forumManager.sessionCookie = null;
            context.forumManager.sessionToken = null;
            return null;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPreExecute() {
        }

    }

    /**
     * Sets the progress bar to GONE when its fade-out ends, so the bar does not show again at full
     * opacity once the animation stops.
     */
    final class ProgressAnimationListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressAnimationListener(ProgressBar pb) {
            progressBar = pb;
        }

        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Returning false leaves typing to the SearchView's default behaviour; no live filtering is
     * done.
     */
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Submitting opens the forum search for this module with the query, then collapses the search
     * field. Returning true tells the SearchView the query was handled, so it does not launch its
     * own search.
     */
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        context.startActivity(intent);
        searchItem.collapseActionView();
        return true;
    }

    /**
     * Returning false lets the SearchView carry out its normal close handling.
     */
    public boolean onClose() {
        return false;
    }
}
