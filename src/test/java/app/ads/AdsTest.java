package app.ads;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jallara.news.R;
import com.jallara.news.TestEnv;
import com.jallara.news.common.data.Ad;
import com.jallara.news.common.data.AdList;
import com.jallara.news.common.data.AdSource;
import com.jallara.news.home.HomeActivity;
import com.jallara.news.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 11: the ad list, the ad in the article list and the three ad builders. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** At xhdpi, too, a 320 dp wide list keeps its ad rows: its card margins are 24 dp. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void adListFeedsTheListAdAndEachBuilderRuns() throws Exception {
        TestEnv.server();
        // Nothing cached: the bundled list, while the served one is fetched into the cache.
        assertEquals("ca-app-pub-0000000000000000/0000000001",
                AdListLoader.loadAdList(app).get(0).unitId);
        File cache = new File(AppSettings.getApiCacheDir(app), "ads/1.json");
        TestEnv.until(cache::isFile);
        List<String> units = new ArrayList<>();
        for (Ad ad : AdListLoader.loadAdList(app)) {
            units.add(ad.unitId);
        }
        assertEquals(List.of("ca-app-pub-3940256099942544/6300978111",
                "ca-app-pub-3940256099942544/2247696110", "b195f8dd8ded45fe847ad89ed1d016da"), units);

        // The list's ad row holds an AdMob view for the served light-theme unit.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        TestEnv.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        // The list reloads on resume, after its layout has measured the width for ads.
        boolean[] reloaded = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                reloaded[0] = true;
            }
        });
        controller.pause().resume();
        TestEnv.until(() -> reloaded[0]);
        assertEquals(1, list.getAdapter().getItemViewType(2));
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 1);
        AdView adView = (AdView) ((ViewGroup) row.itemView).getChildAt(0);
        assertEquals("ca-app-pub-3940256099942544/6300978111", adView.getAdUnitId());
        assertEquals(AdSize.MEDIUM_RECTANGLE, adView.getAdSize());
        // The bound row's load finds the SDK's AdActivity declared.
        TestEnv.until(() -> logged("Ads", "Starting ad request"));
        assertFalse(logged("Ads", "Missing AdActivity"));

        // Amazon and MoPub (one shared builder, reset here) load and report their failure.
        Field instance = MoPubViewBuilder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowLog.clear();
        AdViewBuilder amazon = AdViewBuilder.create(app, ad(AdSource.AMAZON, "amazon-key"));
        AdViewBuilder mopub = AdViewBuilder.create(app, ad(AdSource.MOPUB, "mopub-unit"));
        AdLayout amazonView = (AdLayout) amazon.createView(app);
        ViewGroup mopubView = (ViewGroup) mopub.createView(app);
        TestEnv.until(() -> true);
        amazon.bindView(amazonView);
        mopub.bindView(mopubView);
        TestEnv.until(() -> logged("AmazonViewBuilder", "amazon-key")
                && logged("MoPubViewBuilder", "NETWORK_NO_FILL"));

        // A MoPub bind that comes before the SDK's init has finished is made once it has.
        instance.set(null, null);
        ShadowLog.clear();
        mopub = AdViewBuilder.create(app, ad(AdSource.MOPUB, "mopub-unit"));
        mopub.bindView(mopub.createView(app));
        TestEnv.until(() -> logged("MoPubViewBuilder", "NETWORK_NO_FILL"));
    }

    @Test
    public void findPrefersTheThemeThenTheFirstAd() {
        AdList ads = new com.google.gson.Gson().fromJson("[{\"unitId\":\"a\",\"theme\":\"LIGHT\"},"
                + "{\"unitId\":\"b\",\"theme\":\"DARK\"},{\"unitId\":\"c\",\"theme\":\"DARK\"}]",
                AdList.class);
        assertEquals("b", ads.find("DARK").unitId);
        assertEquals("a", ads.find("LIGHT").unitId);
        assertEquals("a", ads.find("SEPIA").unitId);
        ads.clear();
        assertEquals(null, ads.find("LIGHT"));
    }

    private static Ad ad(AdSource source, String unitId) {
        Ad ad = new Ad();
        ad.source = source;
        ad.unitId = unitId;
        ad.theme = "LIGHT";
        return ad;
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
