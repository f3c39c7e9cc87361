/*
 * Base fragment for a searchable, swipe-refreshable grid of content cards, with ads optionally
 * mixed in. onCreate reads settings and picks an ad and an ad interval. onCreateView inflates the
 * subclass layout and posts setupLayout, which computes the column count from the measured width,
 * may turn ads off and attaches the adapter. setItems inserts Ad placeholders among the items; the
 * adapter renders those with AdViewHolder and everything else with the subclass's holder. The
 * scroll position is saved as a timestamped ScrollState and restored once both the adapter and the
 * items exist, whichever arrives last.
 */
package com.jallara.news.common.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.ads.AdListLoader;
import app.ads.AdViewBuilder;
import app.web.ThemeMode;
import app.web.ThemeUtils;
import com.google.android.gms.ads.AdSize;
import com.jallara.news.R;
import com.jallara.news.common.data.Ad;
import com.jallara.news.common.data.AdList;
import com.jallara.news.common.data.ContentQuery;
import com.jallara.news.common.data.GenericContent;
import com.jallara.news.settings.AppSettings;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public abstract class ContentListFragment extends Fragment implements Loadable {
    /**
     * Bundle key for the saved ScrollState, built from the runtime class name so each subclass
     * stores its own entry.
     */
    private final String scrollStateKey = getClass().getName() + ".recycler.scroll";
    protected SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    protected abstract int getLayoutId();
    protected abstract ContentViewHolder createViewHolder(ViewGroup parent);
    protected abstract void showItemMenu(View view, GenericContent content);
    protected abstract void setQuery(ContentQuery query);
    private ContentAdapter adapter;
    private MenuItem searchMenuItem;
    protected File cacheDir;
    private View scrollUpButton;
    /**
     * The screen_density dimension, read in onCreateView; setupLayout divides pixel widths by it
     * to get dp.
     */
    private float density;
    /**
     * True when the card layout setting is "0". It selects the smaller ad size and the wider ad
     * interval.
     */
    private boolean compact = false;
    /**
     * Number of items between ads after the first ad: 7 for normal cards and 10 for compact cards,
     * set in onCreate.
     */
    private int adInterval;
    /**
     * Starts from the show-ads setting, and setupLayout can switch it off when columns are too
     * narrow. setItems reads it to decide whether to insert placeholders.
     */
    private boolean adsEnabled;
    /**
     * Null unless ads were enabled in onCreate and the ad list had an entry. It builds ad views
     * and binds them.
     */
    private AdViewBuilder adLoader;
    /**
     * Current adapter data: the subclass's content objects, plus Ad placeholders when ads are on.
     */
    private ArrayList<?> items;
    /**
     * One ad view built ahead of time in setupLayout. takeAdView hands it to the first ad holder
     * before any new view is created.
     */
    private View pendingAdView;
    /**
     * Serializable snapshot of the first visible position in each span, stamped with its creation
     * time so stale states can be ignored.
     */
    private static class ScrollState implements Serializable {
        private final int positions[];
        private final long timestamp;

        private ScrollState(int[] positions) {
            this.positions = positions;
            this.timestamp = System.currentTimeMillis();
        }

        // Saved positions older than an hour are not restored
        private boolean isExpired() {
            long now = System.currentTimeMillis();
            return now - timestamp > DateUtils.HOUR_IN_MILLIS;
        }
    }

    protected RecyclerView getListView() {
        return recyclerView;
    }

    protected boolean isCompact() {
        return compact;
    }

    @Override
    public abstract void setLoading(boolean loading);

    /**
     * Adapter over the fragment's items field. View type 0 is GenericContent, and type 1 covers
     * every other object, such as the Ad placeholders that setItems inserts.
     */
    private class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        ContentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Returns zero until setItems has run, so the adapter can be attached before any data
            // arrives.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof GenericContent ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // Ad rows need no binding here, because their ad view is attached once in the
            // AdViewHolder constructor and stays with the holder when it is recycled.
            Object item = items.get(i);
            if (item instanceof GenericContent) {
                GenericContent content = (GenericContent) item;
                ((ContentViewHolder) holder).bind(content);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Ad rows inflate the shared ad_view layout, while content rows come from the
            // subclass.
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.ad_view, parent, false);
                return new AdViewHolder(view);
            }
            return ContentListFragment.this.createViewHolder(parent);
        }
    }

    /**
     * Attaches an ad view once, when the holder is created, and only while the container has at
     * most one child. Any exception is logged so a failing ad does not stop list rendering.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        AdViewHolder(View view) {
            super(view);
            try {
                ViewGroup container = (ViewGroup) view;
                if (container.getChildCount() <= 1) {
                    View adView = takeAdView();
                    if (adView != null) {
                        container.addView(adView);
                        if (adLoader != null) {
                            adLoader.bindView(adView);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ContentListFragment", "Failed to load ad", e);
            }
        }
    }

    /**
     * Returns pendingAdView once and clears it; after that, each call builds a fresh view from
     * adLoader. Without an adLoader it returns whatever pendingAdView holds, which may be null,
     * and the holder then gets no ad.
     */
    private View takeAdView() {
        View adView;
        if (pendingAdView != null || adLoader == null) {
            adView = pendingAdView;
            pendingAdView = null;
        } else {
            adView = adLoader.createView(getContext());
        }
        return adView;
    }

    /**
     * Empty or null text clears the filter at once, even while the user is typing. Non-empty text
     * becomes a ContentQuery only on submit, so typing "ne" and then "new" changes nothing until
     * the user submits.
     */
    protected void handleQuery(String query, boolean isSubmitted) {
        if (query == null || "".equals(query)) {
            setQuery(null);
        } else if (isSubmitted) {
            setQuery(new ContentQuery(query));
        }
    }

    /**
     * Replaces the data, using input itself when ads are off. Refreshing and scroll restore happen
     * here only once setupLayout has created the adapter; otherwise setupLayout does both later.
     */
    public void setItems(ArrayList<?> input) {
        if (adsEnabled) {
            // Insert an ad placeholder among the items at a fixed interval
            ArrayList<Object> newItems = new ArrayList<>();
            int index = 0;
            for (Object item : input) {
                newItems.add(item);
                // Counts items from 1, so an ad follows item 2 and then every adInterval items.
                // With an interval of 7, ads come after items 2, 9 and 16; with 10, after items 2,
                // 12 and 22.
                if (++index % adInterval == 2) {
                    newItems.add(new Ad());
                }
            }
            items = newItems;
        } else {
            items = input;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // A pending saved position is applied on the first data change after the adapter
            // exists.
            restoreScrollPosition();
        }
    }

    /**
     * Handles the shared copy and share actions and returns true for both, even when no context is
     * available for copying. Any other id returns false and is left to the caller.
     */
    protected boolean onItemAction(int actionId, GenericContent content) {
        switch (actionId) {
            case R.id.action_copy:
                if (getContext() != null) {
                    ContentListHelper.copyToClipboard(getContext(), content);
                }
                return true;
            case R.id.action_share:
                ContentListHelper.shareFromFragment(this, content);
                return true;
            default:
                return false;
        }
    }

    /**
     * Does nothing until setupSearch has found the search item.
     */
    public void expandSearch() {
        if (searchMenuItem != null) {
            MenuItemCompat.expandActionView(searchMenuItem);
        }
    }

    /**
     * Builds a SearchView from the action bar's themed context and installs it as the search
     * item's collapsible action view. SearchQueryListener routes its text to handleQuery. Without
     * a support action bar the item gets no action view. getActivity must be an AppCompatActivity.
     */
    protected void setupSearch(Menu menu) {
        searchMenuItem = menu.findItem(R.id.action_search);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            final SearchView searchView = new SearchView(activity.getSupportActionBar().getThemedContext());
            MenuItemCompat.setShowAsAction(
                searchMenuItem,
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM
            );
            MenuItemCompat.setActionView(searchMenuItem, searchView);
            searchView.setOnQueryTextListener(new SearchQueryListener(this));
        }
    }

    /**
     * Runs from LayoutRunnable after the root view has a width, and isAdded returns early if the
     * fragment is no longer attached by then.
     */
    protected void setupLayout(View view) {
        if (!isAdded()) {
            return;
        }
        int width = view.getWidth();
        // Converts pixels to whole dp and allows one column per full 360 dp. A 1080 px width at
        // density 3 is 360 dp and gives 1 column, and 2560 px at density 2 is 1280 dp and gives 3.
        // Widths under 360 dp still get 1 column.
        float widthInDips = (int) Math.floor(width / density);
        int numColumns = 1;
        if (widthInDips >= 360) {
            numColumns = (int)Math.floor(widthInDips / 360);
        }
        if(adsEnabled) {
            // Ads stay on only if a column, minus twice card_horizontal_margin and one
            // card_padding, is at least 280 dp. Once turned off here, they stay off for this
            // fragment.
            float sizeInDips = widthInDips / numColumns - (2 * getResources().getDimension(R.dimen.card_horizontal_margin) + getResources().getDimension(R.dimen.card_padding)) / density;
            // Example: 1280 dp over 3 columns is about 426 dp per column. If margins and padding
            // total 48 px at density 2, 24 dp is subtracted, leaving about 402 dp, so ads stay on.
            if ((int)Math.floor(sizeInDips) < 280) {
                adsEnabled = false;
            }
            if(adsEnabled && adLoader != null) {
                // The view is built now so the first ad holder gets a ready view from takeAdView.
                pendingAdView = adLoader.createView(getContext());
            }
        }
        // Each call creates a new layout manager and a new adapter, and the adapter reads the
        // fragment's items field directly.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(numColumns, StaggeredGridLayoutManager.VERTICAL);
        manager.setReverseLayout(false);
        recyclerView.setLayoutManager(manager);
        adapter = new ContentAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Items that came before the adapter get their saved scroll position here.
        if (items != null) {
            restoreScrollPosition();
        }
    }

    /**
     * Reads the layout, theme and ad settings before any view exists, so setupLayout and setItems
     * see settled values for compact, adsEnabled and adLoader. The ad entry is chosen by theme
     * name, falling back to the list's first entry. Its adSize is then overwritten on that Ad
     * object to match the card layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getContext() != null) {
            String layoutSetting = AppSettings.getCardLayout(getContext());
            compact = "0".equals(layoutSetting);
            boolean dark = ThemeUtils.isDarkTheme(getContext());
            adsEnabled = AppSettings.isShowAds(getContext());
            if (adsEnabled) {
                AdList adList = AdListLoader.loadAdList(getContext());
                String theme = (dark ? ThemeMode.DARK : ThemeMode.LIGHT).name();
                Ad ad = adList.find(theme);
                if (ad != null) {
                    AdSize adSize = compact ? AdSize.LARGE_BANNER : AdSize.MEDIUM_RECTANGLE;
                    ad.adSize = adSize.toString();
                    adLoader = AdViewBuilder.create(getContext(), ad);
                }
            }
        }
        // Set even when there is no context, so after onCreate the modulo in setItems always has a
        // nonzero divisor.
        adInterval = compact ? 10 : 7;
    }

    /**
     * Wires up refresh and the optional fast-scroll button, then posts setupLayout. The adapter is
     * not attached here because a freshly inflated view has no width yet for the column count.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        cacheDir = AppSettings.getApiCacheDir(getContext());
        boolean showButton = AppSettings.isShowFastScroll(getContext());
        density = getResources().getDimension(R.dimen.screen_density);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        try {
            // A failure to set the color is only logged, so the view still gets created.
            refreshLayout.setColorSchemeColors(ThemeUtils.getPrimaryColor(getActivity()));
        } catch (Exception e) {
            Log.w("ContentListFragment", "Cannot set swipe container color", e);
        }
        refreshLayout.setOnRefreshListener(new ContentRefreshListener(this));

        // The button and its visibility listener are wired only when the fast-scroll setting is on
        // and the layout has a scroll_up view.
        if (showButton) {
            scrollUpButton = rootView.findViewById(R.id.scroll_up);
            if (scrollUpButton != null) {
                scrollUpButton.setOnClickListener(new ScrollUpClickListener(this));
            }
            if (scrollUpButton != null) {
                recyclerView.addOnScrollListener(new ScrollVisibilityListener());
            }
        }

        rootView.post(new LayoutRunnable(this, rootView));
        return rootView;
    }

    /**
     * Shows the scroll-up button while the list scrolls toward the top, and hides it on downward
     * scrolling or when scrolling stops. As a result it is visible only during an upward scroll or
     * fling. buttonShown skips redundant visibility changes.
     */
    private class ScrollVisibilityListener extends RecyclerView.OnScrollListener {
        private boolean buttonShown = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (scrollUpButton != null && newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (buttonShown) {
                    scrollUpButton.setVisibility(View.INVISIBLE);
                    buttonShown = false;
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (scrollUpButton != null) {
                // A negative dy means the list moved toward its start, and a dy of zero leaves the
                // button as it is.
                if (dy < 0) {
                    scrollUpButton.setVisibility(View.VISIBLE);
                    buttonShown = true;
                } else if (dy > 0) {
                    if (buttonShown) {
                        scrollUpButton.setVisibility(View.INVISIBLE);
                        buttonShown = false;
                    }
                }
            }
        }
    }

    /**
     * Applies a saved ScrollState at most once by scrolling to the first span's first visible
     * position. It then clears savedScroll so later setItems calls do not jump back. The cast
     * expects the StaggeredGridLayoutManager from setupLayout, and any error is logged rather than
     * thrown.
     */
    private void restoreScrollPosition() {
        try {
            ScrollState scrollState = savedScroll;
            if (scrollState != null && !scrollState.isExpired()) {
                if (scrollState.positions != null && scrollState.positions.length > 0) {
                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        layoutManager.scrollToPosition(scrollState.positions[0]);
                    }
                }
                savedScroll = null;
            }
        } catch (Exception e) {
            Log.w("ContentListFragment", "Failed to restore scroll position", e);
        }
    }

    /**
     * Set by onViewStateRestored and consumed by restoreScrollPosition.
     */
    private ScrollState savedScroll;

    /**
     * Saves one first-visible position per column, though only the first is used on restore. If
     * there is no RecyclerView or layout manager yet, nothing is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            if (recyclerView != null) {
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int positions[] = layoutManager.findFirstVisibleItemPositions(null);
                    ScrollState scrollState = new ScrollState(positions);
                    outState.putSerializable(scrollStateKey, scrollState);
                }
            }
        } catch (Exception e) {
            Log.w("ContentListFragment", "Failed to save instance state", e);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Only stores the state. It is applied the next time restoreScrollPosition runs with both the
     * adapter and the items in place.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(scrollStateKey)) {
            savedScroll = (ScrollState) savedInstanceState.getSerializable(scrollStateKey);
        }
    }
}
