/*
 * Drives the favorites and read-later lists through the home screen. A row's more-button menu
 * stores, copies, shares and removes articles, and the stored lists are searched and shown empty.
 * Three helpers carry the flow: show switches screens through the navigation handler, choose picks
 * an item from the first row's popup menu, and expect polls until the rows match. Each test checks
 * the stores directly by building new FavoritesStore or ReadLaterStore objects on the application
 * context.
 */
package app.articles;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.ListView;
import android.widget.TextView;

import app.store.*;

import com.jallara.news.*;
import com.jallara.news.common.data.Article;
import com.jallara.news.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoredArticlesTest {
    /**
     * Application context shared by the stores, preferences and clipboard the tests inspect.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Waits until the article rows have the given titles (none: the list is hidden). */
    private static void expect(HomeActivity home, String... titles) throws InterruptedException {
        TestEnv.until(() -> {
            // idleFor advances the main looper's clock by twenty milliseconds each poll, so
            // delayed posts also get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView list = home.findViewById(R.id.recycler_view);
            RecyclerView.Adapter adapter = list.getAdapter();
            List<String> shown = new ArrayList<>();
            // A null adapter skips the loop and yields an empty list of titles.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                if (adapter.getItemViewType(i) == 0) {
                    RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
                    adapter.bindViewHolder(holder, i);
                    shown.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
                }
            }
            // With no titles expected, the list must also be hidden; for example, expect(home)
            // fails while an empty list is still on screen.
            return shown.equals(Arrays.asList(titles)) && (titles.length > 0 || !list.isShown());
        });
    }

    /** Opens the first row's menu with its more button and picks the item in the popup. */
    private static void choose(HomeActivity home, int itemId) throws InterruptedException {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Row 0 has a holder only once the list is laid out, so wait for it before clicking.
        TestEnv.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(0) != null;
        });
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_more).performClick();
        // The popup is the window added last; its ListView is found by descending through first
        // children.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(home.getWindowManager())).getViews();
        View popup = windows.get(windows.size() - 1);
        while (!(popup instanceof ListView)) {
            popup = ((ViewGroup) popup).getChildAt(0);
        }
        ListView menu = (ListView) popup;
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                // Every item whose id matches is clicked; no row view is passed.
                menu.performItemClick(null, i, i);
            }
        }
    }

    private static void show(HomeActivity home, int navId) {
        home.onNavigationItemSelected(home.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(navId));
    }

    @Test
    public void rowMenuStoresCopiesSharesAndRemovesArticles() throws Exception {
        TestEnv.server();
        // visible() attaches the window so the list lays out its rows, which choose needs.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        String title = "Storm warning issued for the northern coast";
        // Title and link of the first News row the server returns; the assertions below expect
        // both.
        String link = "http://www.northernledger.example/news/2026/12/16/storm-warning-northern-coast";

        choose(home, R.id.action_add_favorite);
        TestEnv.until(() -> "Added to favorites".equals(ShadowToast.getTextOfLatestToast()));
        // A new store object reads back what the menu saved, so the check goes through storage and
        // not the screen.
        assertEquals(link, new FavoritesStore(app).getArticles().get(0).getLink());
        choose(home, R.id.action_read_later);
        TestEnv.until(() -> "Added to read later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(link, new ReadLaterStore(app).getArticles().get(0).getLink());
        choose(home, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard text starts with the title, a blank line and the link; startsWith allows
        // more to follow.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(title + "\n\n" + link));
        choose(home, R.id.action_share);
        // Sharing goes through a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(title, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        // Removal asks first by default.
        show(home, R.id.nav_favorites);
        expect(home, title);
        choose(home, R.id.action_remove_favorite);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the dialog open the article is still stored; only the positive button removes it.
        assertEquals(1, new FavoritesStore(app).getArticles().size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expect(home);
        assertTrue(new FavoritesStore(app).getArticles().isEmpty());

        // Turning the prompt preference off makes the next removal happen without a dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.PREF_PROMPT_ON_DELETE), false).commit();
        show(home, R.id.nav_read_later);
        expect(home, title);
        choose(home, R.id.action_remove_read_later);
        expect(home);
        assertTrue(new ReadLaterStore(app).getArticles().isEmpty());
        // The latest dialog is still the favorites one, so no new dialog opened for read later.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedListsShowNewestFirstWithSearchAndEmptyViews() throws Exception {
        TestEnv.server();
        String[] all = {"Harbour bridge reopens", "Ferry timetable changes", "Harbour festival dates"};
        // Saved out of order: i=0 has pubDate 3000, i=1 has 2000 and i=2 has 1000, so newest-first
        // shows the titles in index order, as all lists them.
        for (int i : new int[] {1, 0, 2}) {
            Article article = new Article();
            article.setLink("http://www.harbourtimes.example/" + i);
            article.setTitle(all[i]);
            article.setPubDate(3000 - i * 1000);
            new FavoritesStore(app).saveArticle(article);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        show(home, R.id.nav_favorites);
        assertEquals("Favorites", home.getTitle().toString());
        expect(home, all);

        // The search view is taken from the toolbar menu and queried without expanding it.
        SearchView search = (SearchView) home.<Toolbar>findViewById(R.id.toolbar).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setQuery("festival", true);
        expect(home, "Harbour festival dates");
        search.setQuery("tram", true);
        expect(home);
        // An empty search shows the no-results view and not the no-items view, which only an empty
        // store shows.
        assertTrue(home.findViewById(R.id.no_search_results).isShown());
        assertFalse(home.findViewById(R.id.no_items).isShown());
        home.findViewById(R.id.action_cancel_search).performClick();
        expect(home, all);
        assertFalse(home.findViewById(R.id.no_search_results).isShown());

        show(home, R.id.nav_read_later);
        assertEquals("Read later", home.getTitle().toString());
        expect(home);
        // Read later holds nothing in this test, so the hidden list comes with the no-items view.
        assertTrue(home.findViewById(R.id.no_items).isShown());
    }
}
