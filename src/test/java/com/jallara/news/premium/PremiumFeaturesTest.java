/*
 * Checks the premium features screen: its drawer item stays hidden and the premium service
 * unstarted when the startup task ends, the list shows two products from the store set up by
 * TestEnv, and tapping them starts purchases, the second only after a confirmation dialog. Once
 * the store marks both purchased and the purchase result comes back, the activity starts
 * PremiumFeaturesService, whose run sets the enhanced search and show-ads settings, and the rows
 * then read "Purchased". services() and purchase() consume Robolectric's records of started
 * services and activities, so each check sees only what was started since the previous read. A
 * second test pins down what stripTrailingParentheses removes.
 */
package com.jallara.news.premium;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;
import com.jallara.news.*;
import com.jallara.news.home.*;
import com.jallara.news.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * findViewHolderForAdapterPosition gives null for a row not laid out, so this throws unless
     * the row is on screen.
     */
    private static String text(RecyclerView list, int position, int id) {
        TextView view = list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
        return view.getText().toString();
    }

    /** The services started or bound since the last call. */
    private List<String> services() {
        List<String> names = new ArrayList<>();
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents without a component give an empty name, so they are counted without failing.
            names.add(s.getComponent() == null ? "" : s.getComponent().getClassName());
        }
        return names;
    }

    private String purchase() {
        // Reads the product id extra of the next started activity; it throws if no activity was
        // started.
        return shadowOf(app).getNextStartedActivity().getStringExtra(StoreStandIn.EXTRA_PRODUCT_ID);
    }

    @Test
    public void premiumFeaturesListPurchasesAndTurnsThemIntoSettings() throws Exception {
        TestEnv.server();
        StoreStandIn store = TestEnv.store();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        // No Play services here: the startup task, which ends by starting the cleanup, keeps the
        // item hidden and does not start the premium service.
        List<String> started = new ArrayList<>();
        // addAll is true only when the drained queue was not empty, so contains is checked on the
        // poll that adds the cleanup service's name, and names from every poll accumulate in
        // started.
        TestEnv.until(() -> started.addAll(services()) && started.contains(CleanupService.class.getName()));
        assertFalse(started.contains(PremiumFeaturesService.class.getName()));
        MenuItem item = home.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_premium_features);
        assertFalse(item.isVisible());

        // The hidden item is selected by calling the activity's handler directly.
        home.onNavigationItemSelected(item);
        assertEquals("Premium features", home.getTitle().toString());
        // Each poll idles the main looper 20 ms, then waits for the product adapter with a second
        // row laid out.
        TestEnv.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView list = home.findViewById(R.id.recycler_view);
            return list.getAdapter() instanceof PremiumFeaturesFragment.ProductAdapter
                    && list.findViewHolderForAdapterPosition(1) != null;
        });
        RecyclerView list = home.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Remove ads", text(list, 0, R.id.title));
        assertEquals("Enhanced search", text(list, 1, R.id.title));
        // An unpurchased product shows an empty status.
        assertEquals("", text(list, 1, R.id.purchase_status));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("remove_ads", purchase());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The second product starts no purchase until its dialog is confirmed.
        assertNull(shadowOf(app).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("enhanced_search", purchase());

        // The store reports both purchases done: the service turns them into the settings.
        store.markPurchased("enhanced_search");
        store.markPurchased("remove_ads");
        // Drains the queue so the check after the result sees only services the result started.
        services();
        // The purchase result is fed back with the request code of the last IntentSender request
        // and RESULT_OK.
        int requestCode = shadowOf(home).getLastIntentSenderRequest().requestCode;
        shadowOf(home).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        assertTrue(services().contains(PremiumFeaturesService.class.getName()));
        // The store connects while the service waits for it.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // Runs the service's work at once on the test thread; with the direct connection, the
        // store is bound before it reads the purchases.
        Robolectric.buildIntentService(PremiumFeaturesService.class).create().handleIntent();
        assertTrue(AppSettings.isEnhancedSearch(app));
        assertFalse(AppSettings.isShowAds(app));
        // The list has to rebind before both rows show the new status.
        TestEnv.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return "Purchased".equals(text(list, 0, R.id.purchase_status))
                    && "Purchased".equals(text(list, 1, R.id.purchase_status));
        });
    }

    @Test
    public void stripTrailingParenthesesDropsOnlyTheLastGroup() {
        assertEquals("Remove ads", PremiumFeaturesFragment.stripTrailingParentheses("Remove ads (Jallara News)"));
        assertEquals("A (b) c", PremiumFeaturesFragment.stripTrailingParentheses("A (b) c"));
        assertEquals("A (b)", PremiumFeaturesFragment.stripTrailingParentheses("A (b) (c)"));
    }
}
