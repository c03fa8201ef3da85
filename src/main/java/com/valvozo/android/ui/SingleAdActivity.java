package com.valvozo.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valvozo.android.AdActionHandler;
import com.valvozo.android.ColorTvCore;
import com.valvozo.android.R;
import com.valvozo.android.SdkEntryPoint;

import java.util.Locale;

import app.cards.AdPage;
import app.cards.ScreenshotPagerAdapter;

/**
 * The screen of an app ad: its screenshots, title, rating, reviews and price, and an install
 * button that opens the app's store page.
 */
public class SingleAdActivity extends Activity {

    private String placement;
    private AdPage.Ad ad;
    private View installButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placement = getIntent().getStringExtra(ContentGridActivity.EXTRA_PLACEMENT);
        ad = ContentGridActivity.adOf(getIntent());
        if (ad == null) {
            finish();
            return;
        }
        setContentView(R.layout.color_tv_activity_single_ad);

        ViewPager screenshots = findViewById(R.id.vpScreenshots);
        ScreenshotPagerAdapter adapter = new ScreenshotPagerAdapter(this, ad.getScreenshots());
        screenshots.setAdapter(adapter);
        // The adapter repeats the screenshots 100 times; starting halfway, on the first one, lets
        // the user page both ways.
        screenshots.setCurrentItem(adapter.getCount() / 2);

        ((TextView) findViewById(R.id.tvAppTitle)).setText(ad.getTitle());
        bindDetails();

        installButton = findViewById(R.id.btnInstallNow);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                install();
            }
        });
        installButton.requestFocus();
        findViewById(R.id.ivCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** Rating, reviews and price; each one absent from the ad is hidden. */
    private void bindDetails() {
        TextView stars = findViewById(R.id.tvAppStars);
        if (!Double.isNaN(ad.getRating())) {
            stars.setText(String.format(Locale.US, "%.1f", ad.getRating()));
        } else {
            stars.setVisibility(View.GONE);
        }
        TextView reviews = findViewById(R.id.tvAppReviews);
        if (ad.getReviewCount() >= 0) {
            reviews.setText(String.format(Locale.US, "%d", ad.getReviewCount()));
        } else {
            reviews.setVisibility(View.GONE);
        }
        TextView price = findViewById(R.id.tvAppPrice);
        if (!TextUtils.isEmpty(ad.getPrice())) {
            price.setText(ad.getPrice());
        } else {
            price.setVisibility(View.GONE);
        }
    }

    /**
     * The handler counts and posts the click, follows the redirect and opens the result. Opening
     * it completes the ad; a failure has already been shown by the handler, and the button is
     * enabled again for another try.
     */
    private void install() {
        installButton.setEnabled(false);
        AdActionHandler handler = SdkEntryPoint.EntryPointFactory.getInstance().getAdController();
        handler.processAdClick(this, ad, new AdActionHandler.OpenCallback() {
            @Override
            public void onSuccess() {
                // Called on the thread that opened the link.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ColorTvCore.onAdCompleted(placement);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure() {
                installButton.setEnabled(true);
            }
        });
    }
}
