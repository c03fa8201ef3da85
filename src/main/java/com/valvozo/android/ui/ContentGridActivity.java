package com.valvozo.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valvozo.android.ColorTvCore;
import com.valvozo.android.R;
import com.valvozo.android.SdkEntryPoint;

import app.cards.AdPage;
import app.cards.ContactInfo;
import app.cards.ItemGridAdapter;
import app.cards.ItemPage;

/** The grid of a loaded ad page (EXTRA_PLACEMENT) or recommendation page (EXTRA_VIDEO_ID). */
public class ContentGridActivity extends Activity implements ItemGridAdapter.ItemClickListener {
    public static final String EXTRA_PLACEMENT = "placement";
    public static final String EXTRA_VIDEO_ID = "videoId";
    /** With EXTRA_PLACEMENT, tells an ad's screen which ad of the placement's page it shows. */
    public static final String EXTRA_AD_INDEX = "adIndex";

    private String placement;
    private String videoId;
    private ItemPage page;
    private ItemGridAdapter adapter;
    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placement = getIntent().getStringExtra(EXTRA_PLACEMENT);
        videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        page = videoId != null ? ColorTvCore.getRecommendationPage(videoId) : ColorTvCore.getAdPage(placement);
        if (page == null) {
            // Nothing was loaded for this screen, so there is nothing to close either.
            closed = true;
            finish();
            return;
        }
        setContentView(R.layout.color_tv_activity_units_center);
        RecyclerView grid = findViewById(R.id.rvGrid);
        grid.setLayoutManager(new ContentLayoutManager());
        adapter = new ItemGridAdapter(page, this, new ItemGridAdapter.LoadStatus() {
        });
        grid.setAdapter(adapter);
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(View itemView, ItemPage.Item item) {
        if (item instanceof AdPage.Ad) {
            openAd((AdPage.Ad) item);
        } else {
            SdkEntryPoint.EntryPointFactory.getInstance().getAdController().trackClickAsync(item);
            ColorTvCore.onContentChosen(videoId, item);
            finish();
        }
    }

    /**
     * The ad an ad's screen was started for, or null when the SDK no longer has it (it keeps
     * pages only in memory, e.g. not after a process restart).
     */
    static AdPage.Ad adOf(Intent intent) {
        AdPage page = ColorTvCore.getAdPage(intent.getStringExtra(EXTRA_PLACEMENT));
        int index = intent.getIntExtra(EXTRA_AD_INDEX, -1);
        if (page == null || index < 0 || index >= page.getItems().size()) {
            return null;
        }
        return (AdPage.Ad) page.getItems().get(index);
    }

    /** Opens the ad's screen: the video for a resolved VAST, the form for a contact ad, else the single ad. */
    private void openAd(AdPage.Ad ad) {
        int index = page.getItems().indexOf(ad);
        ContactInfo contact = ad.getContactInfo();
        Class<?> screen;
        if (ad.getVast() != null && !ad.getVast().getChain().isEmpty()) {
            screen = VideoAdActivity.class;
        } else if (contact.isMail() || contact.isSms() || contact.isPhone()) {
            screen = EngagementFormActivity.class;
        } else {
            screen = SingleAdActivity.class;
        }
        Intent intent = new Intent(this, screen)
                .putExtra(EXTRA_PLACEMENT, placement)
                .putExtra(EXTRA_AD_INDEX, index);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.resumeFeatured();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.pauseFeatured();
        }
    }

    /**
     * Every way out of an ad grid (close button, back) tells the ad listener once; the
     * recommendation listener has no close call.
     */
    @Override
    public void finish() {
        if (!closed) {
            closed = true;
            if (videoId == null) {
                ColorTvCore.onAdClosed(placement);
            }
        }
        super.finish();
    }
}
