/*
 * Shows a list of podcasts loaded through PodcastProxy and filtered by the current query, plus a
 * player bar driven by player broadcasts. setLoading builds a PodcastRequest; its callback filters
 * the result, fills the list and calls updateViews, which picks between the list, the
 * no-connection view and the no-results view. onResume reloads, registers PlayerEventReceiver for
 * "downloadComplete" and, with the internal player, for player events, and starts refreshTimer;
 * onPause undoes both. Download and delete check the storage permission first and park the podcast
 * in pendingPodcast until onRequestPermissionsResult.
 */
package com.jallara.news.podcasts;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.PopupMenu;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jallara.news.R;
import com.jallara.news.common.data.ContentQuery;
import com.jallara.news.common.data.GenericContent;
import com.jallara.news.common.data.Podcast;
import com.jallara.news.common.data.PodcastList;
import com.jallara.news.common.data.PodcastRequest;
import com.jallara.news.common.ui.ContentListFragment;
import com.jallara.news.common.ui.ContentListHelper;
import com.jallara.news.common.ui.ContentViewHolder;
import com.jallara.news.settings.AppSettings;

import app.data.loader.Result;
import app.data.loader.ResultCallback;
import app.data.loader.ResultSource;
import app.data.loader.ResultStatus;
import app.feed2.PodcastProxy;
import app.net.ConnectivityChecker;
import app.util.TimeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

public class PodcastFragment extends ContentListFragment {

    private LayoutInflater mLayoutInflater;

    private int itemLayout;

    private View noResultsView;

    /**
     * Set from AppSettings.isEnhancedSearch in onCreateView. When true, the search phrase goes out
     * in the request, and live results are not filtered again locally.
     */
    private boolean isSearching = false;

    /**
     * Null means no filter; it is set through setQuery, which also reloads.
     */
    private ContentQuery query;

    View playerContainer;
    private SeekBar seekBar;
    private View pauseButton;
    private TextView remainingTimeView;
    /**
     * Last podcast reported by a player broadcast, or null when nothing plays or the player
     * stopped. onItemClick uses it to decide whether to ask before switching.
     */
    private PlayingPodcast playingPodcast;

    private View resumeButton;
    private TextView playerTitle;
    private TextView playerSource;

    ImageLoader imageLoader = ImageLoader.getInstance();
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true).cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY).build();

    private View noConnectionView;

    private View bufferingView;

    /**
     * The podcast waiting on the storage permission dialog. A second request made before the
     * answer replaces it, and it is not cleared afterwards.
     */
    private Podcast pendingPodcast;

    /**
     * Defaults to true and is read from AppSettings in onCreate, but only when a context exists.
     */
    private boolean playerEnabled = true;

    private final PlayerEventReceiver playerEventReceiver = new PlayerEventReceiver();

    /** Started in onResume with the internal player, cancelled in onPause. */
    private Timer refreshTimer;

    /**
     * Returns the given list itself when there is nothing to filter: a null list, no query, or
     * enhanced search on a result that did not come from the cache, since the phrase was already
     * sent in the request. Otherwise it keeps the podcasts whose title or source matches the
     * query. A cached result is therefore filtered locally even in enhanced search.
     */
    private ArrayList<Podcast> filterPodcasts(ResultSource source, PodcastList list) {
        if (list == null || query == null || (isSearching && source != ResultSource.CACHE)) {
            return list;
        }
        ArrayList<Podcast> result = new ArrayList<>();
        for (Podcast podcast : list) {
            if (query.matches(podcast.getTitle()) || query.matches(podcast.getSource())) {
                result.add(podcast);
            }
        }
        return result;
    }

    void seekPlayer(float ratio) {
        Log.v("PodcastFragment", "Sought ratio: " + ratio);
        PlayerCommands.seek(getContext(), ratio);
    }

    /**
     * Hides the player bar; playback itself goes on.
     */
    final void dismissPlayer() {
        playerContainer.setVisibility(View.GONE);
    }

    final void pausePlayer() {
        PlayerCommands.pause(getContext());
    }

    final void resumePlayer() {
        PlayerCommands.resume(getContext());
    }

    /**
     * Reads the playing podcast and state from a player broadcast and redraws the player bar. A
     * missing podcast or STOPPED hides the bar and clears its texts. Otherwise the bar is shown at
     * full opacity, and the controls follow the state: the buffering view for BUFFERING, pause for
     * PLAYING, and resume for PAUSED or a missing state.
     */
    private void updatePlayer(Intent intent) {
        playingPodcast = (PlayingPodcast) intent.getSerializableExtra("playing_podcast");
        PlayerState state = (PlayerState) intent.getSerializableExtra("player_state");
        if (playingPodcast == null || state == PlayerState.STOPPED) {
            playingPodcast = null;
            playerContainer.setVisibility(View.GONE);
            playerTitle.setText("");
            playerSource.setText("");
        } else {
            Log.v("PodcastFragment", "Player should be visible");
            playerContainer.setVisibility(View.VISIBLE);
            playerContainer.setAlpha(1.0F);
            playerTitle.setText(playingPodcast.getTitle());
            playerSource.setText(playingPodcast.getSource());

            bufferingView.setVisibility(state == PlayerState.BUFFERING ? View.VISIBLE : View.GONE);

            pauseButton.setVisibility(state == PlayerState.PLAYING ? View.VISIBLE : View.GONE);

            boolean showPlay = state == null || state == PlayerState.PAUSED;
            resumeButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);

            // Without a positive duration there is nothing to seek in, so the seek bar and
            // remaining time are hidden, and the method returns before dividing by the duration.
            seekBar.setVisibility(playingPodcast.duration > 0 ? View.VISIBLE : View.GONE);
            remainingTimeView.setVisibility(playingPodcast.duration > 0 ? View.VISIBLE : View.GONE);
            if (playingPodcast.duration <= 0) {
                return;
            }
            // Integer percentage of the way through. For example, position 90000 with duration
            // 360000 gives progress 25 and leaves 270000 remaining, in the same unit.
            long progress = (100 * playingPodcast.getPosition()) / playingPodcast.duration;
            seekBar.setProgress((int) progress);

            long remaining = playingPodcast.duration - playingPodcast.getPosition();
            remainingTimeView.setText(TimeFormat.formatDuration(remaining));
        }
    }

    /**
     * Removes the media store row right away and reloads when WRITE_EXTERNAL_STORAGE is held.
     * Otherwise it asks for the permission with request code 113 and finishes the work in
     * onRequestPermissionsResult.
     */
    private void deleteDownload(Podcast podcast) {
        boolean granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            MediaHelper.deleteMediaRow(getContext(), podcast);
            setLoading(false);
        } else {
            pendingPodcast = podcast;
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            requestPermissions(new String[] {permission}, 113);
        }
    }

    final void showBadRequest() {
        // A result can arrive after the fragment is detached, and then there is no context for the
        // toast.
        if (isAdded()) {
            Toast.makeText(getContext(), R.string.toast_bad_request, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same permission flow as deleteDownload, using request code 112 and ending in
     * PodcastDownloadService.enqueueDownload.
     */
    private void downloadPodcast(Podcast podcast) {
        boolean granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            PodcastDownloadService.enqueueDownload(getContext(), podcast);
        } else {
            pendingPodcast = podcast;
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            requestPermissions(new String[] {permission}, 112);
        }
    }

    @Override
    protected ContentViewHolder createViewHolder(ViewGroup parent) {
        View view = mLayoutInflater.inflate(itemLayout, parent, false);
        return new PodcastViewHolder(view);
    }

    @Override
    protected void showItemMenu(View anchorView, GenericContent content) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Podcast podcast = (Podcast) content;
        PopupMenu popup = new PopupMenu(context, anchorView);
        popup.setOnMenuItemClickListener(new PodcastMenuClickListener(this, content));
        popup.getMenuInflater().inflate(R.menu.podcast, popup.getMenu());
        // downloaded is a Boolean that stays null until a row bind fills it in. Null counts as not
        // downloaded, so the menu offers download and hides delete.
        if (podcast.downloaded != null && podcast.downloaded) {
            popup.getMenu().findItem(R.id.action_download).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.action_delete_download).setVisible(false);
        }
        popup.show();
    }

    @Override
    protected void setQuery(ContentQuery query) {
        this.query = query;
        // Reloads with refresh false so the new query is applied, either by filterPodcasts or, in
        // enhanced search, through the request.
        setLoading(false);
    }

    protected void onItemClick(GenericContent content) {
        Podcast podcast = (Podcast) content;
        Context context = getContext();
        // With the internal player on and a different podcast already playing, the user must
        // confirm the switch. The same podcast, nothing playing, or the internal player being off
        // all play at once.
        if (playerEnabled && playingPodcast != null && !PodcastFiles.isSamePodcast(playingPodcast, podcast)) {
            confirmSwitchPodcast(podcast);
        } else {
            ContentListHelper.playPodcast(context, podcast);
        }
    }

    private void confirmSwitchPodcast(Podcast podcast) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.prompt_confirm_switch_podcast);
        builder.setPositiveButton(android.R.string.yes, new PodcastDialogClickListener(this, podcast));
        builder.setNegativeButton(android.R.string.no, null);
        builder.create().show();
    }

    @Override
    public void setLoading(boolean refresh) {
        // The spinner starts here and is stopped only in updateViews.
        refreshLayout.setRefreshing(true);
        final ListState state = new ListState();
        state.refreshing = refresh;
        PodcastProxy proxy = PodcastProxy.getInstance();
        proxy.setCacheDirectory(cacheDir);
        proxy.setCacheValidator(new ConnectivityChecker(getContext()));
        // A refresh passes a ttl of 0, and a normal load passes 300000 ms, five minutes.
        long ttl = refresh ? 0 : 300000L;
        PodcastRequest request = createRequest();
        // Only enhanced search sends the phrase in the request; otherwise matching happens locally
        // in filterPodcasts.
        if (isSearching) {
            request.query = query != null ? query.getSearchPhrase() : null;
        }
        proxy.load(request, new ResultCallback<PodcastList>() {
            @Override
            public void onResult(Result<PodcastList> result) {
                ArrayList<Podcast> data = filterPodcasts(result.source, result.data);
                state.source = result.source;
                // resultCount stays 0 for a null or empty list, so updateViews sees no results.
                // Only LOADED results are passed to setItems.
                if (data != null && data.size() > 0) {
                    state.resultCount = data.size();
                }
                if (result.status == ResultStatus.LOADED) {
                    setItems(data);
                } else if (result.status == ResultStatus.BAD_REQUEST) {
                    showBadRequest();
                }
                updateViews(state);
            }
        }, ttl);
    }

    @Override
    protected boolean onItemAction(int menuId, GenericContent content) {
        Podcast podcast = (Podcast) content;
        switch (menuId) {
            case R.id.action_download:
                downloadPodcast(podcast);
                return true;
            case R.id.action_delete_download:
                deleteDownload(podcast);
                return true;
            case R.id.action_copy:
                if (getContext() != null) {
                    ContentListHelper.copyToClipboard(getContext(), podcast);
                }
                return true;
            default:
                return super.onItemAction(menuId, content);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.podcast_list_fragment;
    }

    protected PodcastRequest createRequest() {
        return new PodcastRequest();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        mLayoutInflater = LayoutInflater.from(context);
        // The row layout is picked once here and used by every createViewHolder call, so a change
        // to the compact setting applies only when the fragment is created again.
        itemLayout = isCompact() ? R.layout.podcast_view_small : R.layout.podcast_view_large;
        if (context != null) {
            playerEnabled = AppSettings.isInternalPodcastPlayer(context);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.podcast_list, menu);
        setupSearch(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Read on each view creation, before the load in onResume uses it.
        isSearching = AppSettings.isEnhancedSearch(getContext());

        if (view != null) {
            noConnectionView = view.findViewById(R.id.no_connection);
            noResultsView = view.findViewById(R.id.no_search_results);

            View retryButton = view.findViewById(R.id.action_retry);
            if (retryButton != null) {
                retryButton.setOnClickListener(new PodcastToggleClickListener(this));
            }

            View troubleshootButton = view.findViewById(R.id.action_troubleshoot);
            if (troubleshootButton != null) {
                troubleshootButton.setOnClickListener(new DiagnosticsClickListener(this));
            }

            View cancelSearchButton = view.findViewById(R.id.action_cancel_search);
            if (cancelSearchButton != null) {
                cancelSearchButton.setOnClickListener(new PodcastDismissClickListener(this));
            }

            // Hidden until a player broadcast reports something playing. Its parent must be a
            // CoordinatorLayout, because its layout params are cast to
            // CoordinatorLayout.LayoutParams to attach a swipe-to-dismiss behavior in any
            // direction.
            playerContainer = view.findViewById(R.id.player_container);
            playerContainer.setVisibility(View.GONE);

            SwipeDismissBehavior swipe = new SwipeDismissBehavior();
            swipe.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) playerContainer.getLayoutParams();
            params.setBehavior(swipe);
            swipe.setListener(new PodcastSwipeDismissListener(this));

            bufferingView = view.findViewById(R.id.buffering);

            playerTitle = (TextView) view.findViewById(R.id.player_title);
            playerSource = (TextView) view.findViewById(R.id.player_source);

            resumeButton = view.findViewById(R.id.action_resume);
            resumeButton.setOnClickListener(new PodcastHandlerClickListener(this));

            pauseButton = view.findViewById(R.id.action_pause);
            pauseButton.setOnClickListener(new PodcastActionClickListener(this));

            seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
            seekBar.setOnSeekBarChangeListener(new PodcastSeekBarListener(this));

            remainingTimeView = (TextView) view.findViewById(R.id.player_time_remaining);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        if (context != null) {
            // One unregister call removes both filters registered in onResume, since
            // unregisterReceiver drops every filter of that receiver.
            context.unregisterReceiver(playerEventReceiver);
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts only when the first permission result is a grant. A denial does nothing and leaves
        // pendingPodcast set.
        if (requestCode == 112 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingPodcast != null) {
                PodcastDownloadService.enqueueDownload(getContext(), pendingPodcast);
            }
        } else if (requestCode == 113 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingPodcast != null) {
                MediaHelper.deleteMediaRow(getContext(), pendingPodcast);
                setLoading(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume. While paused the receiver is unregistered, so no
        // "downloadComplete" reload happens in that time.
        setLoading(false);

        Context context = getContext();
        if (context != null) {
            IntentFilter completedFilter = new IntentFilter("downloadComplete");
            // The same receiver is registered twice with different filters, and
            // PlayerEventReceiver tells them apart by action.
            context.registerReceiver(playerEventReceiver, completedFilter);

            if (playerEnabled) {
                IntentFilter playerFilter = new IntentFilter("com.jallara.news.podcasts.PLAYER_EVENT");
                context.registerReceiver(playerEventReceiver, playerFilter);

                // Runs PodcastRefreshTask once, 500 ms later, on the Timer's own thread. The Timer
                // ends in onPause.
                refreshTimer = new Timer();
                refreshTimer.schedule(new PodcastRefreshTask(this, context), 500);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void updateViews(ListState state) {
        // The spinner stops on a live result, or on any result with items unless this was a
        // refresh. For example, a normal load returning 3 cached items stops it, while an empty
        // cached result leaves it spinning.
        final boolean showContent = state.isLive() || (state.hasResults() && !state.refreshing);
        if (showContent) {
            refreshLayout.setRefreshing(false);
        }
        if (state.hasResults()) {
            getListView().setVisibility(View.VISIBLE);
            if (noConnectionView != null) {
                noConnectionView.setVisibility(View.INVISIBLE);
            }
            if (noResultsView != null) {
                noResultsView.setVisibility(View.INVISIBLE);
            }
        } else {
            getListView().setVisibility(View.INVISIBLE);
            // searching follows query, not isSearching. With no items, a query shows the
            // no-results view, and without one a live result shows the no-connection view. With
            // enhanced search on, the no-results view is only touched on a live result, so an
            // empty cached result leaves it as it was.
            boolean searching = query != null;
            if (noConnectionView != null && state.isLive()) {
                noConnectionView.setVisibility(searching ? View.INVISIBLE : View.VISIBLE);
            }
            if (noResultsView != null && (!isSearching || state.isLive())) {
                noResultsView.setVisibility(searching ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Collects one load's outcome for updateViews: where the result came from, how many items
     * survived filtering, and whether it was a refresh.
     */
    static class ListState {
        ResultSource source;
        int resultCount = 0;
        private boolean refreshing;

        private ListState() {}

        private boolean isLive() {
            return source == ResultSource.LIVE;
        }

        private boolean hasResults() {
            return resultCount > 0;
        }
    }

    /**
     * An inner class, so it reaches the fragment's player bar and setLoading directly. A
     * "downloadComplete" broadcast simply reloads the list.
     */
    private class PlayerEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallara.news.podcasts.PLAYER_EVENT".equals(action)) {
                updatePlayer(intent);
            } else if ("downloadComplete".equals(action)) {
                setLoading(false);
            }
        }
    }

    class PodcastViewHolder extends ContentViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView sourceView;
        View moreButton;
        TextView durationView;
        AppCompatImageView sourceIconView;

        Podcast podcast;
        ImageView imageView;

        PodcastViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            titleView = (TextView) view.findViewById(R.id.title);
            sourceView = (TextView) view.findViewById(R.id.source);
            durationView = (TextView) view.findViewById(R.id.duration);
            imageView = (ImageView) view.findViewById(R.id.image);
            sourceIconView = (AppCompatImageView) view.findViewById(R.id.source_icon);

            moreButton = view.findViewById(R.id.action_more);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMenu(view);
                }
            });
        }

        private void showMenu(View view) {
            showItemMenu(view, podcast);
        }

        @Override
        public void bind(GenericContent content) {
            // Kept so the row click and the more button act on the item bound last, since holders
            // are reused.
            podcast = (Podcast) content;
            titleView.setText(podcast.getTitle());

            CharSequence pubDate = DateUtils.getRelativeTimeSpanString(podcast
                            .getPubDate(), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS);

            String subtitle = String.format("%s - %s",
                    podcast.getSource(), pubDate);
            sourceView.setText(subtitle);

            // downloaded is worked out once per Podcast object by checking the file at its hashed
            // download path, and fileSize is set only when that file exists. Later binds reuse the
            // cached answer.
            if (podcast.downloaded == null) {
                File file = PodcastFiles.getFileForPodcast(podcast);
                podcast.downloaded = file.exists();
                if (podcast.downloaded) {
                    podcast.fileSize = file.length();
                }
            }
            // Resource 0 clears the icon for podcasts that are not downloaded.
            sourceIconView.setImageResource(podcast.downloaded ? R.drawable.ic_source_local : 0);

            if (durationView != null) {
                try {
                    // Dividing fileSize by 1e6 gives megabytes to one decimal in the default
                    // locale, so 12345678 bytes shows as 12.3. Any exception from formatting is
                    // logged, and the view keeps its old text.
                    String duration = String.format(Locale.getDefault(), "%.1f MB - %s",
                            podcast.fileSize / 1e6f, PodcastFiles.formatDuration(podcast)
                    );
                    durationView.setText(duration);
                } catch (Exception e) {
                    Log.e(PodcastFragment.class.getSimpleName(), "Failed to parse duration", e);
                }
            }

            // Cleared first so a reused row does not keep the previous podcast's image while
            // loading, or when this podcast has no image.
            imageView.setImageBitmap(null);
            if (podcast.getImageUrl() == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageLoader.displayImage(podcast.getImageUrl(), imageView, displayOptions);
            }
        }

        @Override
        public void onClick(View view) {
            onItemClick(podcast);
        }
    }

    public static Fragment newInstance() {
        return new PodcastFragment();
    }
}
