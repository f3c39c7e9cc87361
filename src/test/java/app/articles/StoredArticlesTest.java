package app.articles;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.store.FavoritesStore;
import app.store.ReadLaterStore;

import com.jallara.news.R;
import com.jallara.news.TestEnv;
import com.jallara.news.common.data.Article;
import com.jallara.news.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoredArticlesTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Waits until the article rows on screen have the given titles (none: the list is hidden). */
    private static void expect(HomeActivity home, String... titles) throws InterruptedException {
        TestEnv.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return titles(home).equals(Arrays.asList(titles)) && (titles.length > 0
                    || home.findViewById(R.id.recycler_view).getVisibility() != View.VISIBLE);
        });
    }

    private static List<String> titles(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 0) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
                adapter.bindViewHolder(holder, i);
                titles.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    private static View firstRow(HomeActivity home) throws InterruptedException {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        TestEnv.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(0) != null;
        });
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Opens the row's menu with its more button and picks the item from the popup. */
    private static void choose(Activity activity, View row, int itemId) {
        row.findViewById(R.id.action_more).performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void show(HomeActivity home, int navId) {
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(navId));
    }

    @Test
    public void rowMenuStoresCopiesSharesAndRemovesArticles() throws Exception {
        TestEnv.server();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        View row = firstRow(home);
        String title = "Storm warning issued for the northern coast";
        String link = "http://www.northernledger.example/news/2026/12/16/storm-warning-northern-coast";

        choose(home, row, R.id.action_add_favorite);
        TestEnv.until(() -> "Added to favorites".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(link, new FavoritesStore(app).getArticles().get(0).getLink());
        choose(home, row, R.id.action_read_later);
        TestEnv.until(() -> "Added to read later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(title, new ReadLaterStore(app).getArticles().get(0).getTitle());

        choose(home, row, R.id.action_copy);
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith(title + "\n\n" + link));
        choose(home, row, R.id.action_share);
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(title, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        // Removal asks first by default.
        show(home, R.id.nav_favorites);
        expect(home, title);
        choose(home, firstRow(home), R.id.action_remove_favorite);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, new FavoritesStore(app).getArticles().size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expect(home);
        assertTrue(new FavoritesStore(app).getArticles().isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_items).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.PREF_PROMPT_ON_DELETE), false).commit();
        show(home, R.id.nav_read_later);
        expect(home, title);
        choose(home, firstRow(home), R.id.action_remove_read_later);
        expect(home);
        assertTrue(new ReadLaterStore(app).getArticles().isEmpty());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    private static Article article(String title, long pubDate) {
        Article article = new Article();
        article.setLink("http://www.harbourtimes.example/" + pubDate);
        article.setTitle(title);
        article.setSource("Harbour Times");
        article.setPubDate(pubDate);
        return article;
    }

    @Test
    public void storedListsShowNewestFirstWithSearchAndEmptyViews() throws Exception {
        TestEnv.server();
        FavoritesStore favorites = new FavoritesStore(app);
        favorites.saveArticle(article("Ferry timetable changes", 2000L));
        favorites.saveArticle(article("Harbour bridge reopens", 3000L));
        favorites.saveArticle(article("Harbour festival dates", 1000L));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        show(home, R.id.nav_favorites);
        assertEquals("Favorites", home.getTitle().toString());
        String[] all = {"Harbour bridge reopens", "Ferry timetable changes", "Harbour festival dates"};
        expect(home, all);

        SearchView search = (SearchView) home.<Toolbar>findViewById(R.id.toolbar).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setQuery("festival", true);
        expect(home, "Harbour festival dates");
        search.setQuery("tram", true);
        expect(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_search_results).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.no_items).getVisibility());
        home.findViewById(R.id.action_cancel_search).performClick();
        expect(home, all);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.no_search_results).getVisibility());

        show(home, R.id.nav_read_later);
        assertEquals("Read later", home.getTitle().toString());
        expect(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_items).getVisibility());
    }
}
