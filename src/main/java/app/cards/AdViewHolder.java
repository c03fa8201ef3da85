/*
 * Binds one ad item into a grid card, on top of the shared title, description, rating and genre
 * views from BaseItemViewHolder. bindData runs the base binding first. It then loads the
 * background and app icon images, fills in the price, review count, action text and contact icon,
 * and ends with applyTheme to tint everything. The base constructor calls initColors and
 * initDrawables before this constructor's body runs, so the drawables used for tinting exist
 * before bindData or the focus themes need them. Price and rating share the top separator, so the
 * order of their setters decides whether it shows.
 */
package app.cards;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvozo.android.R;

import java.util.Locale;

/**
 * The constructor finds the ad-only views. actionIconHeight keeps the icon height from the
 * inflated layout so that setContactIcon can restore it after the phone case changes it.
 */
public class AdViewHolder extends BaseItemViewHolder<AdPage.Ad> {
    private final TextView priceView;
    private final TextView reviewCountView;
    private final ImageView reviewIconView;
    private final ImageView actionIconView;
    private final TextView actionTextView;
    private final LinearLayout actionButton;
    private final ImageView backgroundImageView;
    private final ImageView appIconView;
    /**
     * reviewIconDrawable, buttonBackground and actionButtonBackground are assigned in
     * initDrawables while the base constructor runs. An initializer on any of them would run after
     * super() returns and overwrite that value.
     */
    private Drawable reviewIconDrawable;
    private Drawable buttonBackground;
    private Drawable actionButtonBackground;
    /**
     * Set again on every setContactIcon call. It is null when the contact type matched nothing,
     * and the theme methods check for that before animating it.
     */
    private Drawable typeIcon;
    private final int actionIconHeight;

    public AdViewHolder(View container) {
        super(container);
        backgroundImageView = container.findViewById(R.id.ivBackground);
        appIconView = container.findViewById(R.id.ivAppIcon);
        reviewIconView = container.findViewById(R.id.ivReviewIcon);
        actionIconView = container.findViewById(R.id.ivActionIcon);
        actionButton = container.findViewById(R.id.llActionButton);
        priceView = container.findViewById(R.id.tvAppPrice);
        reviewCountView = container.findViewById(R.id.tvReview);
        actionTextView = container.findViewById(R.id.tvActionText);
        actionIconHeight = actionIconView.getLayoutParams().height;
    }

    /** 初始化AD 的color，按钮使用绿色 */
    @Override
    public void initColors() {
        super.initColors();
        // Runs from the base constructor through initViews, after the base defaults are set. A
        // background palette with an inverse color replaces this green later, when the adapter
        // calls setPalettes.
        backgroundColorInverse = resolveColor(R.color.color_tv_btn_green);
    }

    /** 初始化AD的图标  */
    @Override
    public void initDrawables() {
        super.initDrawables();
        // buttonBackground and actionButtonBackground are two drawables resolved from the same
        // resource. applyIconColors tints and installs the first one, while the two theme methods
        // animate the second.
        reviewIconDrawable = resolveDrawable(R.drawable.color_tv_icon_review_white);
        buttonBackground  = resolveDrawable(R.drawable.color_tv_rounded_button);
        actionButtonBackground = resolveDrawable(R.drawable.color_tv_rounded_button);
    }

    public void loadBackground(String url) {
        ImageLoader.get(backgroundImageView.getContext()).loadResized(url, backgroundImageView,
                null, 576);
    }

    public void loadAppIcon(String url) {
        // Resets the view to a store icon chosen through StoreUtils before the load of url into
        // the same view starts, so a recycled card does not keep the previous ad's icon in the
        // meantime.
        setStoreIcon();
        ImageLoader.get(appIconView.getContext()).loadResized(url, appIconView,
                null, 576);
    }

    private void setStoreIcon() {
        if (StoreUtils.isAmazon()) {
            appIconView.setImageResource(R.drawable.color_tv_icon_amazon);
        } else {
            appIconView.setImageResource(R.drawable.color_tv_icon_google_play);
        }
    }

    public void setPrice(CharSequence price) {
        // A null or empty price hides both the price and the top separator. A price shows its
        // view again; the separator stays as setRating left it.
        if (!TextUtils.isEmpty(price)) {
            priceView.setText(price);
            priceView.setVisibility(View.VISIBLE);
        } else {
            hidePrice();
        }
    }

    private void hidePrice() {
        priceView.setVisibility(View.GONE);
        separatorTop.setVisibility(View.GONE);
    }

    public void setReviewCount(int reviews) {
        // Zero is a valid count and shows "0". Any negative value hides the count, its icon and
        // the bottom separator. Locale.US keeps Latin digits whatever the device locale.
        if (reviews >= 0) {
            reviewCountView.setText(String.format(Locale.US, "%d", reviews));
            reviewCountView.setVisibility(View.VISIBLE);
            reviewIconView.setVisibility(View.VISIBLE);
            separatorBottom.setVisibility(View.VISIBLE);
        } else {
            hideReviews();
        }
    }

    private void hideReviews() {
        reviewCountView.setVisibility(View.GONE);
        reviewIconView.setVisibility(View.GONE);
        separatorBottom.setVisibility(View.GONE);
    }

    public void setActionText(String text) {
        actionTextView.setText(text);
    }

    public void setContactIcon(ContactInfo contactInfo) {
        // A recycled holder starts from the layout's padding and height.
        actionIconView.setPadding(0, 0, 0, 0);
        actionIconView.getLayoutParams().height = actionIconHeight;
        if (contactInfo.isMail()) {
            typeIcon = resolveDrawable(R.drawable.color_tv_icon_mail);
        } else if (contactInfo.isSms()) {
            typeIcon = resolveDrawable(R.drawable.color_tv_icon_sms);
            // The 2 px top padding here and the 24 px phone height below are raw pixel values.
            // Both are undone at the start of the next call.
            actionIconView.setPadding(0, 2, 0, 0);
        } else if (contactInfo.isPhone()) {
            typeIcon = resolveDrawable(R.drawable.color_tv_icon_phone);
            actionIconView.getLayoutParams().height = 24;
        } else {
            // contactInfo must be non-null. With no matching type, no icon is shown.
            typeIcon = null;
            actionIconView.setVisibility(View.GONE);
            return;
        }
        // Only matched types reach this line. Visibility is restored here because an earlier bind
        // with no match may have hidden the view.
        actionIconView.setImageDrawable(typeIcon);
        actionIconView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTextColors() {
        super.applyTextColors();
        priceView.setTextColor(textColor);
        reviewCountView.setTextColor(textColor);
        actionTextView.setTextColor(backgroundColor);
    }

    @Override
    protected void applyIconColors() {
        super.applyIconColors();
        // mutate gives each drawable its own state, so the color filter does not tint other views
        // that use the same resource.
        reviewIconDrawable.mutate().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        buttonBackground.mutate().setColorFilter(backgroundColorInverse, PorterDuff.Mode.MULTIPLY);
        reviewIconView.setImageDrawable(reviewIconDrawable);
        setViewBackground(actionButton, buttonBackground);
    }

    @Override
    public void clearGenres() {
        super.clearGenres();
        // Puts back the placeholder images and empty texts that the next bind overwrites. The
        // adapter calls this from onViewRecycled.
        backgroundImageView.setImageResource(R.color.color_tv_white);
        appIconView.setImageResource(R.color.color_tv_white);
        genresLayout.removeAllViews();
        titleView.setText("");
        descriptionView.setText("");
    }

    @Override
    public void applyDefaultTheme() {
        super.applyDefaultTheme();
        // The adapter calls this when the card gains focus. Each line is the matching line of
        // applySelectedTheme with its two colors swapped, so focus changes flip the card back and
        // forth.
        ColorAnimator.animateDrawable(backgroundColorInverse, backgroundColor, actionButton, actionButtonBackground);
        ColorAnimator.animateTextColor(textColor, backgroundColor, priceView);
        ColorAnimator.animateTextColor(textColor, backgroundColor, reviewCountView);
        ColorAnimator.animateTextColor(backgroundColor, backgroundColorInverse, actionTextView);
        ColorAnimator.animateDrawable(textColor, backgroundColor, reviewIconView, reviewIconDrawable);
        // typeIcon is null unless setContactIcon matched a contact type for the bound ad.
        if (typeIcon != null) {
            ColorAnimator.animateDrawable(backgroundColor, backgroundColorInverse, actionIconView, typeIcon);
        }
    }

    @Override
    public void applySelectedTheme() {
        super.applySelectedTheme();
        ColorAnimator.animateDrawable(backgroundColor, backgroundColorInverse, actionButton, actionButtonBackground);
        ColorAnimator.animateTextColor(backgroundColor, textColor, priceView);
        ColorAnimator.animateTextColor(backgroundColor, textColor, reviewCountView);
        ColorAnimator.animateTextColor(backgroundColorInverse, backgroundColor, actionTextView);
        ColorAnimator.animateDrawable(backgroundColor, textColor, reviewIconView, reviewIconDrawable);
        if (typeIcon != null) {
            ColorAnimator.animateDrawable(backgroundColorInverse, backgroundColor, actionIconView, typeIcon);
        }
    }

    @Override
    public void bindData(final AdPage.Ad adItem) {
        super.bindData(adItem);

        loadBackground(adItem.getBackgroundUrl());
        // super.bindData has already run setRating, which may have shown separatorTop. For
        // example, a rated ad with a null price then has the separator hidden again here.
        // applyTheme comes last so colors are applied after all content is set.
        setPrice(adItem.getPrice());
        setReviewCount(adItem.getReviewCount());
        setActionText(StoreUtils.getActionText(adItem));
        setContactIcon(adItem.getContactInfo());
        loadAppIcon(adItem.getIconUrl());
        applyTheme();
    }
}
