/*
 * Checks the home screen's live News list against the test API server. It covers when a cache file
 * is used, when a live request replaces it, the error views and toasts, and searching the list.
 * Each test calls startNews first, which starts the server and builds the activity into
 * controller. After that, the test drives the screen through the controller's lifecycle and views.
 * Every wait goes through until or TestEnv.until, which idle the main looper and poll until the
 * list shows exactly the expected titles or a view turns visible.
 */
package app.articles;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import app.trending.TrendingFragment;

import com.jallara.news.R;
import com.jallara.news.TestEnv;
import com.jallara.news.home.HomeActivity;
import com.jallara.news.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: the live News list in the home screen, and searching it. */
@RunWith(RobolectricTestRunner.class)
public class LiveArticleListTest {
    /**
     * Titles the live News list must show, in this order, when the test server answers; until
     * compares with equals, so one extra or reordered row fails.
     */
    private static final List<String> NEWS = Arrays.asList(
            "Storm warning issued for the northern coast",
            "Harbour bridge reopens after six months of repairs",
            "City council approves new cycling lanes",
            "Bitcoin price climbs past a record high",
            "Rail strike called off after late-night talks",
            "Local library extends weekend opening hours");
    /**
     * A one-article list written straight into the cache file; its distinct title shows whether
     * the screen rendered the cache or a live answer.
     */
    private static final String CACHED =
            "[{\"link\":\"http://x.example/a\",\"title\":\"Cached copy\",\"source\":\"X\"}]";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cache folder for News sorted by publication date, in the articles/kind/order layout that
     * ArticleProxyTest checks; a list with no query is stored as "_.json" here.
     */
    private final File newsDir = new File(app.getExternalCacheDir(), "api/articles/NEWS/PUB_DATE");
    /**
     * Set by startNews; every helper that reads the activity needs it, so startNews must run
     * first.
     */
    private ActivityController<HomeActivity> controller;

    @Test
    public void newsListLoadsLiveUsesCacheAndReportsFailures() throws Exception {
        RecyclerView list = startNews();
        until(list, NEWS);
        // rows binds every article row, including rows off screen, so each one's icon is checked,
        // not only the visible ones.
        for (ArticleListBaseFragment.ArticleViewHolder row : rows(list)) {
            assertEquals(R.drawable.ic_source_news,
                    shadowOf(row.sourceIconView.getDrawable()).getCreatedFromResId());
        }

        // A cached copy under five minutes old spares the live request.
        File cache = new File(newsDir, "_.json");
        // Writing the file gives it a current modification time, well inside the five-minute
        // window.
        Files.write(cache.toPath(), CACHED.getBytes(StandardCharsets.UTF_8));
        // Pausing and resuming makes the list load again, which is when the cache's age is judged.
        controller.pause().resume();
        until(list, Arrays.asList("Cached copy"));
        // The second check after half a second proves no late live answer overwrote the fresh
        // cached copy.
        Thread.sleep(500);
        until(list, Arrays.asList("Cached copy"));
        // An older one is shown, then replaced by the live answer.
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000));
        controller.pause().resume();
        until(list, NEWS);
        // Pull-to-refresh goes live even with a fresh copy.
        Files.write(cache.toPath(), CACHED.getBytes(StandardCharsets.UTF_8));
        SwipeRefreshLayout swipe = controller.get().findViewById(R.id.swipe_container);
        // The refresh listener is a private field, so it is read by reflection and fired directly,
        // standing in for a pull gesture that the test cannot perform.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        until(list, NEWS);

        // Server unreachable and nothing cached: the no-connection view; Retry goes live again.
        assertTrue(cache.delete());
        // Port 0 picks a free port; the socket closes when the try block ends, so the proxy then
        // points at a port with no listener and connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
        }
        controller.pause().resume();
        View noConnection = controller.get().findViewById(R.id.no_connection);
        // The list turns invisible while the no-connection view shows.
        TestEnv.until(() -> noConnection.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, list.getVisibility());
        // Points the proxy back at the server, so the Retry click below can succeed.
        TestEnv.server();
        noConnection.findViewById(R.id.action_retry).performClick();
        until(list, NEWS);
        assertEquals(View.INVISIBLE, noConnection.getVisibility());

        // The server's clock is off: it refuses the signed request.
        TestEnv.server().setClockOffsetMs(60 * 60 * 1000);
        noConnection.findViewById(R.id.action_retry).performClick();
        String badRequest = app.getString(R.string.toast_bad_request);
        TestEnv.until(() -> badRequest.equals(ShadowToast.getTextOfLatestToast()));

        // Trending holds every kind, each with its own source icon.
        TestEnv.server();
        NavigationView drawer = controller.get().findViewById(R.id.nav_view);
        // Calls the navigation handler directly, as a drawer tap would.
        controller.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_trending));
        TestEnv.until(() -> controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.content) instanceof TrendingFragment);
        RecyclerView trending = controller.get().findViewById(R.id.recycler_view);
        // The server's Trending answer has fourteen article rows of mixed kinds.
        TestEnv.until(() -> titles(trending).size() == 14);
        for (ArticleListBaseFragment.ArticleViewHolder row : rows(trending)) {
            // isNews is checked before isVideo, so an article flagged as both expects the news
            // icon.
            int icon = row.article.isNews ? R.drawable.ic_source_news : row.article.isVideo
                    ? R.drawable.ic_source_video : R.drawable.ic_source_commentary;
            assertEquals(icon, shadowOf(row.sourceIconView.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void searchFiltersLocallyOrAsksTheServer() throws Exception {
        RecyclerView list = startNews();
        until(list, NEWS);
        // A lowercase phrase matches the capitalised title, so the local filter ignores case.
        search("bitcoin");
        until(list, Arrays.asList("Bitcoin price climbs past a record high"));
        // Only the query-less cache file exists, which proves the local filter sent no request for
        // the phrase.
        assertEquals(Arrays.asList("_.json"), Arrays.asList(newsDir.list()));

        search("zebra");
        View noResults = controller.get().findViewById(R.id.no_search_results);
        TestEnv.until(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, list.getVisibility());
        // Cancelling the search brings back the full list and hides the no-results view.
        noResults.findViewById(R.id.action_cancel_search).performClick();
        until(list, NEWS);
        assertEquals(View.INVISIBLE, noResults.getVisibility());

        // An old cached copy matches, the live answer that replaces it does not: no results.
        File cache = new File(newsDir, "_.json");
        Files.write(cache.toPath(), CACHED.getBytes(StandardCharsets.UTF_8));
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000));
        // The stale cached article first matches "cached"; the live answer then replaces it, none
        // of its titles match, and the screen ends on no results.
        search("cached");
        TestEnv.until(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, list.getVisibility());

        // Enhanced search sends the phrase to the server, which answers with its own matches.
        AppSettings.setEnhancedSearch(app, true);
        // Recreating the activity makes it read the new setting, and it builds new views, so the
        // list is looked up again.
        controller.recreate();
        RecyclerView searched = controller.get().findViewById(R.id.recycler_view);
        search("rail");
        until(searched, Arrays.asList("Rail strike called off after late-night talks"));
        // The server's answer is cached under the phrase's hashCode, one file per query.
        assertTrue(new File(newsDir, "rail".hashCode() + ".json").isFile());
    }

    private RecyclerView startNews() throws Exception {
        TestEnv.server();
        // The start-section preference is written before the activity is built so the home screen
        // opens on News; commit makes the write synchronous.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.PREF_START_SECTION), "news").commit();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        return controller.get().findViewById(R.id.recycler_view);
    }

    private void search(String phrase) throws Exception {
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        // The toolbar menu is filled in after setup, so wait until the search item exists.
        TestEnv.until(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // Expanding the action view first, then submitting with true, runs the query as a keyboard
        // submit would.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(phrase, true);
    }

    private static void until(RecyclerView list, List<String> titles) throws Exception {
        // Visibility is checked too, because a hidden list may still hold old rows.
        TestEnv.until(() -> list.getVisibility() == View.VISIBLE && titles(list).equals(titles));
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // A list without an adapter yet yields no titles instead of failing, so until can keep
        // polling.
        if (list.getAdapter() != null) {
            for (ArticleListBaseFragment.ArticleViewHolder row : rows(list)) {
                titles.add(row.titleView.getText().toString());
            }
        }
        return titles;
    }

    /** Binds every article row of the list's adapter. */
    private static List<ArticleListBaseFragment.ArticleViewHolder> rows(RecyclerView list) {
        // A fresh holder is created and bound for each position, independent of layout and
        // scrolling; view type 0 is taken as an article row and every other type is skipped.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<ArticleListBaseFragment.ArticleViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 0) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
                adapter.bindViewHolder(holder, i);
                rows.add((ArticleListBaseFragment.ArticleViewHolder) holder);
            }
        }
        return rows;
    }
}
