/*
 * Robolectric tests of the trending list that HomeActivity shows through ContentListFragment: the
 * theme and card-layout preferences, image loading, ad rows, the scroll-up button, and how the
 * scroll position is saved and restored. Each test first calls startTrending, which calls
 * TestEnv.server(), builds HomeActivity into the controller field and waits until the list has
 * rows. fragment() and recreate() then act on that same controller. A preference change reaches
 * the list only through a new activity, which is why the ad-spacing test recreates the activity
 * after switching the layout.
 */
package com.jallara.news.common.ui;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jallara.news.R;
import com.jallara.news.TestEnv;
import com.jallara.news.common.data.Article;
import com.jallara.news.home.HomeActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 18, list behaviour, and the rules of ContentListFragment it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ContentListTest {
    /**
     * The Robolectric application, whose default SharedPreferences hold the theme and layout
     * settings read by HomeActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startTrending. fragment() and the recreate calls read it, so startTrending must run
     * before them.
     */
    private ActivityController<HomeActivity> controller;

    @Test
    public void darkCompactListScrollsRestoresAndShowsImages() throws Exception {
        // Both values are written before the activity starts. The test then shows that theme "1"
        // resolves colorPrimary to dark_primary and that card layout "0" gives 72-pixel-wide
        // images, the compact rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.PREF_UI_THEME), "1")
                .putString(app.getString(R.string.PREF_CARD_LAYOUT), "0").commit();
        // The loader is a process-wide singleton: set it up again for this test's context.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        RecyclerView list = startTrending();
        TypedValue primary = new TypedValue();
        // With resolveRefs set to true, the attribute is followed through any references, so
        // primary.data holds the final colour int and can be compared with getColor.
        controller.get().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(app.getColor(R.color.dark_primary), primary.data);

        // Compact rows; the first image comes through the server's redirect.
        ImageView image = list.getChildAt(0).findViewById(R.id.image);
        assertEquals(72, image.getLayoutParams().width);
        // The image arrives asynchronously, so this waits until a BitmapDrawable with a decoded
        // bitmap has been set.
        TestEnv.until(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        // The dark-theme ad, sized for the compact layout.
        RecyclerView.ViewHolder adRow = list.getAdapter().createViewHolder(list, 1);
        // View type 1 is the ad row, the same type adPositions counts. createViewHolder builds one
        // without it having to be on screen, and its first child is the AdView.
        AdView adView = (AdView) ((ViewGroup) adRow.itemView).getChildAt(0);
        assertEquals("ca-app-pub-0000000000000000/0000000002", adView.getAdUnitId());
        assertEquals(AdSize.LARGE_BANNER, adView.getAdSize());

        // Scrolling up shows the scroll-up button; it takes the list to the top.
        View scrollUp = controller.get().findViewById(R.id.scroll_up);
        // The long scroll down followed by a short one up leaves the list far below the top, with
        // its last movement upward.
        list.scrollBy(0, 1000);
        list.scrollBy(0, -10);
        assertEquals(View.VISIBLE, scrollUp.getVisibility());
        scrollUp.performClick();
        // Runs five seconds of queued main-looper work so the click's scroll back to the top
        // finishes before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, firstVisible(list));
        assertEquals(View.INVISIBLE, scrollUp.getVisibility());

        // The position survives recreation.
        list.scrollToPosition(8);
        // scrollToPosition takes effect on the next layout. A staggered grid may report a first
        // visible position other than 8, so the real value is recorded and compared after
        // recreation.
        TestEnv.until(() -> firstVisible(list) > 0);
        int position = firstVisible(list);
        controller.recreate();
        RecyclerView restored = controller.get().findViewById(R.id.recycler_view);
        // The recreated activity has a new RecyclerView. This waits until it has an adapter and
        // shows the same first position.
        TestEnv.until(() -> restored.getAdapter() != null && firstVisible(restored) == position);
    }

    @Test
    public void setItemsAddsAnAdRowEvery7ItemsOr10WhenCompact() throws Exception {
        startTrending();
        // With 25 items the first ad comes after 2 articles, then one after every 7 more: 2,
        // 2+1+7=10, 18, 26. The list then holds 25+4=29 rows.
        assertEquals(List.of(2, 10, 18, 26), adPositions(fragment(), 25));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.PREF_CARD_LAYOUT), "0").commit();
        controller.recreate();
        // recreate replaces the fragment, so fragment() is looked up again once the new list has
        // its adapter.
        TestEnv.until(() -> fragment().getListView().getAdapter() != null);
        // Compact rows space ads 10 apart: 2, 2+1+10=13, 24. The list holds 28 rows, so a next ad
        // at 35 never appears.
        assertEquals(List.of(2, 13, 24), adPositions(fragment(), 25));
    }

    @Test
    public void savedScrollPositionIsUsedOnceAndExpiresAfterAnHour() throws Exception {
        RecyclerView list = startTrending();
        ContentListFragment fragment = fragment();
        ArrayList<Article> items = articles(20);
        list.scrollToPosition(8);
        TestEnv.until(() -> firstVisible(list) > 0);
        int saved = firstVisible(list);
        Bundle state = new Bundle();
        // Only the first key is read, so the test relies on the fragment saving this one scroll
        // entry in the bundle.
        fragment.onSaveInstanceState(state);
        Serializable scroll = state.getSerializable(state.keySet().iterator().next());
        // The private timestamp field is set through reflection so the entry can be aged without
        // waiting an hour.
        Field timestamp = scroll.getClass().getDeclaredField("timestamp");
        timestamp.setAccessible(true);

        // Older than an hour: not applied; younger: the list moves to it.
        long[] ages = {61, 59};
        boolean[] applied = {false, true};
        for (int i = 0; i < ages.length; i++) {
            list.scrollToPosition(0);
            // Ages are in minutes. 61 gives 3,660,000 ms, past the one-hour limit of 3,600,000, so
            // the position is not applied. 59 gives 3,540,000 ms, which is within it.
            timestamp.setLong(scroll, System.currentTimeMillis() - ages[i] * 60 * 1000);
            // The restored state is applied only when setItems delivers the items, so the two
            // calls go in this order.
            fragment.onViewStateRestored(state);
            fragment.setItems(items);
            TestEnv.until(() -> true);
            // A non-null view at the saved position means the list moved there from position 0.
            assertEquals(applied[i], list.getLayoutManager().findViewByPosition(saved) != null);
        }
        // Applied once only: a later setItems keeps the position.
        list.scrollToPosition(3);
        TestEnv.until(() -> firstVisible(list) == 3);
        fragment.setItems(items);
        TestEnv.until(() -> true);
        assertEquals(3, firstVisible(list));
    }

    private RecyclerView startTrending() throws Exception {
        TestEnv.server();
        controller = Robolectric.buildActivity(HomeActivity.class).setup().visible();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // The list fills asynchronously from the server, so this waits for an adapter and at least
        // one laid-out child.
        TestEnv.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /**
     * The fragment in R.id.content of the current activity. The cast throws if another section is
     * showing.
     */
    private ContentListFragment fragment() {
        return (ContentListFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.content);
    }

    /**
     * Replaces the list with count articles and collects the positions of type-1 rows. The
     * assertion checks that every row other than an ad is one of the articles.
     */
    private static List<Integer> adPositions(ContentListFragment fragment, int count) {
        fragment.setItems(articles(count));
        RecyclerView.Adapter<?> adapter = fragment.getListView().getAdapter();
        List<Integer> ads = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 1) {
                ads.add(i);
            }
        }
        assertEquals(count + ads.size(), adapter.getItemCount());
        return ads;
    }

    /**
     * Each article gets a numbered title and a distinct link under one source.
     */
    private static ArrayList<Article> articles(int count) {
        ArrayList<Article> articles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Article article = new Article();
            article.setTitle("Article " + i);
            article.setLink("http://x.example/" + i);
            article.setSource("X");
            articles.add(article);
        }
        return articles;
    }

    /**
     * Passing null makes StaggeredGridLayoutManager allocate the result array, with one entry per
     * span. Entry 0 is the first span's first visible position, and the cast requires a staggered
     * grid.
     */
    private static int firstVisible(RecyclerView list) {
        assertNotNull(list.getLayoutManager());
        return ((StaggeredGridLayoutManager) list.getLayoutManager())
                .findFirstVisibleItemPositions(null)[0];
    }
}
