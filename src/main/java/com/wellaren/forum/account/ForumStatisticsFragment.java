/*
 * Loads one forum module's statistics and shows them as rows of a themed card, or an empty view
 * when there is nothing to show. onActivityCreated reads the module id, looks up the account,
 * hides both result views and starts a StatisticsLoadTask. The refresh menu item and activity
 * result 111 start new loads. Each load calls the forum manager in doInBackground and turns every
 * non-null count into a formatted label/value item. It then builds a StatisticsCard from those
 * items, which either installs or replaces the card. The progress bar is shown in onPreExecute and
 * faded out by FadeOutListener once the result is handled.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.model.StatisticsItem;
import com.wellaren.context.ApplicationContext;
import com.wellaren.service.response.ServiceResult;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.wellaren.task.BackgroundTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.handball.training.and.skills.R;

import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
    /**
     * Set once in onCreate and read by every later step, including the load task and the card
     * classes through the outer instance.
     */
    protected ApplicationContext context;
    protected long moduleId;
    /**
     * Looked up in onActivityCreated; loadStatistics checks its statistics to decide whether the
     * account must be refreshed first.
     */
    private ForumAccount account;
    private CardViewNative cardView;
    private TextView emptyView;
    /**
     * Holds the most recent load; the refresh handler reads its status so that loads do not
     * overlap.
     */
    private StatisticsLoadTask loadTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
        // The cast requires the application object to be an ApplicationContext; otherwise it
        // throws ClassCastException here.
        this.context = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the exact string "DARK" selects the dark layout; any other value gets the light
        // one.
        if (this.context.configManager.config.PrimaryBgColor.equals("DARK"))
            return inflater.inflate(R.layout.forum_statistics_dark, null);

        return inflater.inflate(R.layout.forum_statistics_light, null);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getLong returns 0 when the key is absent, so a missing argument silently loads
        // module 0.
        this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        this.account = context.forumManager.getForumAccount(this.moduleId);
        this.cardView = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        // Both result views stay hidden until onPostExecute decides which one to show.
        this.cardView.setVisibility(View.GONE);
        this.emptyView = (TextView) getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);
        this.loadTask = new StatisticsLoadTask();
        this.loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem refreshButton = menu.findItem(R.id.menu_refresh);
            // The icon colour follows the contrast colour of the action bar background. A
            // malformed colour string makes parseColor throw; that is logged and the icon from the
            // menu XML stays.
            int color = ColorUtils.getContrastColor(Color.parseColor(this.context.configManager.config.ActionBarBgColor));
            if (color == Color.WHITE) {
                refreshButton.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                refreshButton.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only if none exists or the last one finished; taps during a
                // running load do nothing.
                if ((this.loadTask == null) || (loadTask.status == BackgroundTask.Status.FINISHED)) {
                    this.loadTask = new StatisticsLoadTask();
                    this.loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code for request 111 triggers a reload, and there is no status check, unlike
        // the refresh handler.
        if (requestCode == 111) {
            this.loadTask = new StatisticsLoadTask();
            this.loadTask.execute();
        }
    }

    /**
     * Card whose rows are built from statistics during init(), with a header from initCardHeader
     * and a row layout chosen by theme.
     */
    public class StatisticsCard extends CardWithList {

        public StatisticsCard(Context context) {
            super(context);
        }

        List<StatisticsItem> statistics;
        private List<ListObject> rows;

        /**
         * Card header with an optional icon and a themed title.
         */
        public class StatisticsHeaderCard extends it.gmariotti.cardslib.library.internal.CardHeader {

            public String headerImageUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(View view) {

                if (view == null)
                    return;

                //Retrieve elements
                SimpleDraweeView header = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (header != null) {
                    // A null or empty URL hides the icon. Otherwise a Fresco controller is built
                    // that reuses the old one and does not autoplay animations; any failure is
                    // logged and the header is left as it was.
                    if (TextUtils.isEmpty(headerImageUrl))
                        header.setVisibility(View.GONE);
                    else {
                        try {
                            header.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(headerImageUrl)).build()).setAutoPlayAnimations(false)
                                    .setOldController(header.getController()).build());
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }

                //Retrieve elements
                TextView mTitle = (TextView) view.findViewById(R.id.card_header_title);
                if (mTitle != null) {
                    // title is the CardHeader field assigned in initCardHeader.
                    mTitle.setText(title);

                    if (ForumStatisticsFragment.this.context.configManager.config.PrimaryBgColor.equals("DARK"))
                        mTitle.setTextColor(ForumStatisticsFragment.this.context.getResources().getColor(R.color.theme_dark_title));
                    else
                        mTitle.setTextColor(ForumStatisticsFragment.this.context.getResources().getColor(R.color.theme_light_title));
                }

            }
        }

        @Override
        public View setupChildView(ListObject object, View convertView) {
            TextView rlabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView rvalue = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            StatisticsRow row = (StatisticsRow) object;

            rlabel.setText(row.label);
            // Long values are cut to their first 19 characters plus "...". A 25-character value
            // shows as 22 characters, while a 20-character value is shown in full.
            if (row.value.length() > 20) {
                rvalue.setText(row.value.substring(0, 19) + "...");
            } else {
                rvalue.setText(row.value);
            }
            icon.setImageResource(row.iconRes);
            // The same semi-transparent tint is applied in both themes.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        protected List<ListObject> initChildren() {
            //Init the list
            rows = new ArrayList<>();

            //Statistics
            for (StatisticsItem item : statistics) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;
                rows.add(row);
            }

            return rows;
        }

        @Override
        protected void initCard() {
            // The card shows no progress bar of its own; the fragment's progress view covers
            // loading.
            setUseProgressBar(false);
        }

        @Override
        public int getChildLayoutId() {
            if (ForumStatisticsFragment.this.context.configManager.config.PrimaryBgColor.equals("DARK"))
                return R.layout.forum_statistics_cardwithlist_item_dark;

            return R.layout.forum_statistics_cardwithlist_item_light;
        }

        @Override
        protected it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            StatisticsHeaderCard headerCard = new StatisticsHeaderCard(mContext);
            headerCard.title = ForumStatisticsFragment.this.getString(R.string.statistics);

            return headerCard;
        }

        /**
         * Row whose click shows the untruncated value in a long toast, so values cut by
         * setupChildView can still be read.
         */
        public class StatisticsRow extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRow(it.gmariotti.cardslib.library.internal.Card parent) {
                super(parent);

                //Set onClick listener
                StatisticsRow.this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(CardWithList.ListObject cardObject) {
                        StatisticsRow row = (StatisticsRow) cardObject;
                        Toast.makeText(ForumStatisticsFragment.this.context, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * The fade only animates the bar; setting it GONE when the animation ends makes it leave the
     * layout.
     */
    final class FadeOutListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    private final class StatisticsLoadTask extends BackgroundTask {
        public StatisticsLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            try {
                // getView() can be null if the view is gone; the resulting exception is logged and
                // the load still runs.
                ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
                pb.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected Object doInBackground() {
            return loadStatistics();
        }

        @Override
        protected void onPostExecute(Object result) {
            ServiceResult<ForumStatistics> loadResult = (ServiceResult<ForumStatistics>) result;

            // If the fragment is no longer added when the result arrives, all UI work is skipped,
            // including the progress fade.
            if (!ForumStatisticsFragment.this.isAdded()) {
                return;
            }

            // A null result means loadStatistics caught an exception. A toast is shown only when
            // the result carries a non-empty message.
            if (loadResult == null || !loadResult.success || loadResult.data == null) {
                cardView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if ((loadResult != null) && (loadResult.message != null) && (loadResult.message.length() > 0)) {
                    String msg = loadResult.message;
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            } else {
                // The default-locale DecimalFormat groups digits, so 12345 becomes "12,345" in an
                // English US locale.
                DecimalFormat f = new DecimalFormat();

                List<StatisticsItem> statistics = new ArrayList<>();

                // Each count is added only when non-null, in a fixed order: threads, posts,
                // members, active members, online total and guests online.
                if (loadResult.data.totalThreads != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.total_threads);
                    item.value = f.format(loadResult.data.totalThreads);
                    statistics.add(item);
                }
                if (loadResult.data.totalPosts != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.total_posts);
                    item.value = f.format(loadResult.data.totalPosts);
                    statistics.add(item);
                }
                if (loadResult.data.totalMembers != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.total_members);
                    item.value = f.format(loadResult.data.totalMembers);
                    statistics.add(item);
                }
                if (loadResult.data.activeMembers != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.active_members);
                    item.value = f.format(loadResult.data.activeMembers);
                    statistics.add(item);
                }
                if (loadResult.data.totalOnline != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.total_online);
                    item.value = f.format(loadResult.data.totalOnline);
                    statistics.add(item);
                }
                if (loadResult.data.guestOnline != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.label = getString(R.string.guest_online);
                    item.value = f.format(loadResult.data.guestOnline);
                    statistics.add(item);
                }
                // If every count was null, the empty view is shown instead of a card with no rows.
                if (statistics.size() > 0) {
                    StatisticsCard card = new StatisticsCard(context);
                    // statistics must be set before init() is called, because initChildren() iterates it and
                    // would throw on null.
                    card.statistics = statistics;

                    card.init();

                    // The first load installs the card. Later loads hand the new card to the
                    // existing view through replaceCard(card) instead.
                    if (cardView.getCard() == null) {
                        cardView.setCard(card);
                    } else {
                        cardView.replaceCard(card);
                    }
                    cardView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    cardView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            // The fade runs after both success and failure, so the bar never stays visible after a
            // load that completed while the fragment was added.
            try {
                if (ForumStatisticsFragment.this.getView() != null) {
                    ProgressBar pb = (ProgressBar) ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
                    Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    fadeOutAnimation.setAnimationListener(new FadeOutListener(pb));
                    pb.startAnimation(fadeOutAnimation);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Refreshes the account first when it has no statistics yet, then fetches the statistics.
         * Any exception, including a null account, is logged and yields null, which onPostExecute
         * treats as a failed load.
         */
        private ServiceResult<ForumStatistics> loadStatistics() {
            ServiceResult<ForumStatistics> result = null;
            try {
                if (account.statistics == null) {
                    context.forumManager.refreshAccount(moduleId);
                }
                result = context.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return result;
        }
    }
}
