package com.valvozo.android.ui;

import static com.valvozo.android.SdkTestSupport.waitFor;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.valvozo.android.ColorTvAdListener;
import com.valvozo.android.ColorTvCore;
import com.valvozo.android.ColorTvError;
import com.valvozo.android.ColorTvSdk;
import com.valvozo.android.R;
import com.valvozo.android.SdkEntryPoint;
import com.valvozo.android.SdkTestSupport;
import com.valvozo.android.storage.LocalStorage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.cards.AdPage;
import app.cards.ItemPage;
import stubs.AdServer;

/**
 * The ad screens' test run: a fresh SDK against the stand-in ad server with a session, one
 * placement loaded, and its ads opened the way the grid opens them after showAd.
 */
final class AdScreens {
    final AdServer server;
    final String placement;
    /** "placement amount currency" per onCurrencyEarned call. */
    final List<String> rewards = new CopyOnWriteArrayList<>();
    private volatile boolean loaded;

    AdScreens(String placement) throws Exception {
        this.placement = placement;
        server = SdkTestSupport.freshSdk();
        ColorTvSdk.init(RuntimeEnvironment.getApplication(), "s2-app");
        ColorTvSdk.onCreate();
        ColorTvSdk.registerAdListener(new ColorTvAdListener() {
            @Override public void onAdLoaded(String p) {
                loaded = true;
            }

            @Override public void onAdError(String p, ColorTvError error) {
                fail("no ad for " + p);
            }

            @Override public void onAdClosed(String p) {
            }
        });
        ColorTvSdk.addOnCurrencyEarnedListener((p, amount, type) -> rewards.add(p + " " + amount + " " + type));
        ColorTvSdk.loadAd(placement);
        waitFor(() -> loaded && !TextUtils.isEmpty(SdkEntryPoint.EntryPointFactory.getInstance()
                .getStorage().getString(LocalStorage.Key.SESSION_ID)));
    }

    AdPage.Ad ad(int index) {
        return (AdPage.Ad) ColorTvCore.getAdPage(placement).getItems().get(index);
    }

    /**
     * Puts an ad of the test's own making (the page format's AD JSON) first on the loaded page (the
     * grid may hold back an odd last item).
     */
    AdPage.Ad addAd(String adJson) throws JSONException {
        AdPage.Ad ad = (AdPage.Ad) ItemPage.parse("{\"ads\":[" + adJson + "]}").getItems().get(0);
        ColorTvCore.getAdPage(placement).getItems().add(0, ad);
        return ad;
    }

    /** showAd, then a click on the ad's card: returns the screen the grid started, created and shown. */
    <T extends Activity> T open(Class<T> screen, AdPage.Ad ad) {
        ColorTvSdk.showAd(placement);
        Intent gridIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ContentGridActivity grid = Robolectric.buildActivity(ContentGridActivity.class, gridIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int position = ColorTvCore.getAdPage(placement).getItems().indexOf(ad);
        ((RecyclerView) grid.findViewById(R.id.rvGrid)).findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            fail("the grid opened " + intent.getComponent());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    boolean requested(String prefix) {
        return !SdkTestSupport.requests(prefix).isEmpty();
    }
}
