package com.jallara.news.premium;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;
import com.jallara.news.R;
import com.jallara.news.TestEnv;
import com.jallara.news.home.CleanupService;
import com.jallara.news.home.HomeActivity;
import com.jallara.news.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesTest {
    final Application app = RuntimeEnvironment.getApplication();

    private static String text(RecyclerView list, int position, int id) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the product row and returns the product id of the purchase flow it started, if any. */
    private String buy(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertTrue(purchase == null || StoreStandIn.PURCHASE_ACTION.equals(purchase.getAction()));
        return purchase == null ? null : purchase.getStringExtra(StoreStandIn.EXTRA_PRODUCT_ID);
    }

    @Test
    public void premiumFeaturesListPurchasesAndTurnsThemIntoSettings() throws Exception {
        TestEnv.server();
        StoreStandIn store = TestEnv.store();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        // No Play services here: the startup task, which ends by starting the cleanup, keeps the
        // item hidden and does not start the premium service.
        List<String> services = new ArrayList<>();
        TestEnv.until(() -> {
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                services.add(String.valueOf(s.getComponent()));
            }
            return services.contains(String.valueOf(new Intent(app, CleanupService.class).getComponent()));
        });
        assertFalse(services.toString().contains(PremiumFeaturesService.class.getName()));
        MenuItem item = home.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_premium_features);
        assertFalse(item.isVisible());

        home.onNavigationItemSelected(item);
        assertEquals("Premium features", home.getTitle().toString());
        TestEnv.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView list = home.findViewById(R.id.recycler_view);
            return list.getAdapter() instanceof PremiumFeaturesFragment.ProductAdapter
                    && list.findViewHolderForAdapterPosition(1) != null;
        });
        RecyclerView list = home.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Remove ads", text(list, 0, R.id.title));
        assertEquals("One-time purchase", text(list, 0, R.id.purchase_type));
        assertEquals("Enhanced search", text(list, 1, R.id.title));
        assertEquals("Monthly subscription", text(list, 1, R.id.purchase_type));
        assertEquals("", text(list, 1, R.id.purchase_status));

        assertEquals("remove_ads", buy(list, 0));
        assertNull(buy(list, 1));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("enhanced_search", shadowOf(app).getNextStartedActivity().getStringExtra(StoreStandIn.EXTRA_PRODUCT_ID));

        // The store reports the purchase done: the service turns it into the setting and the
        // list shows it.
        store.markPurchased("enhanced_search");
        ShadowActivity.IntentSenderRequest request = shadowOf(home).getLastIntentSenderRequest();
        shadowOf(home).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent());
        Intent service = null;
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            if (s.getComponent() != null && s.getComponent().getClassName().equals(PremiumFeaturesService.class.getName())) {
                service = s;
            }
        }
        assertNotNull(service);
        assertFalse(AppSettings.isEnhancedSearch(app));
        // The store connects while the service waits for it.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        Robolectric.buildIntentService(PremiumFeaturesService.class, service).create().handleIntent();
        assertTrue(AppSettings.isEnhancedSearch(app));
        assertTrue(AppSettings.isShowAds(app));
        TestEnv.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return "Purchased".equals(text(list, 1, R.id.purchase_status));
        });
        assertEquals("", text(list, 0, R.id.purchase_status));
    }

    @Test
    public void stripTrailingParenthesesDropsOnlyTheLastGroup() {
        assertEquals("Remove ads", PremiumFeaturesFragment.stripTrailingParentheses("Remove ads (Jallara News)"));
        assertEquals("Remove ads", PremiumFeaturesFragment.stripTrailingParentheses("Remove ads"));
        assertEquals("Search (beta) plus", PremiumFeaturesFragment.stripTrailingParentheses("Search (beta) plus"));
        assertEquals("Search (beta)", PremiumFeaturesFragment.stripTrailingParentheses("Search (beta) (Jallara News)"));
        assertEquals("Empty ()", PremiumFeaturesFragment.stripTrailingParentheses("Empty ()"));
    }
}
