/*
 * Holds the views and color state that every grid card shares: title, description, a rating with
 * its star, a row of genre chips and two separators. The constructor finds the views and then
 * calls initViews, which resolves resources and runs the overridable initColors and initDrawables,
 * so subclass overrides run before the subclass constructor body. After construction, the adapter
 * calls setPalettes to replace the defaults with the page's colors and bindData to fill in
 * content. The focus listener then switches between applyDefaultTheme and applySelectedTheme,
 * which animate between each color and its inverse, while applyTheme sets colors without
 * animation.
 */
package app.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvozo.android.R;

import java.util.List;
import java.util.Locale;

/** CV item的viewHolder */
public abstract class BaseItemViewHolder<T extends ItemPage.Item> extends RecyclerView.ViewHolder {
    protected Resources resources;
    protected Context context;
    /**
     * textColor and backgroundColor each pair with an inverse, and the theme methods animate from
     * one member of a pair to the other. backgroundColorInverse gets no value in initColors, so it
     * keeps Java's default of 0 unless a subclass or the background palette sets it.
     */
    protected int textColor;
    protected int textColorInverse;
    protected int backgroundColor;
    protected int backgroundColorInverse;
    private Drawable ratingStarDrawable;
    protected final TextView titleView;
    protected final TextView descriptionView;
    protected final TextView ratingView;
    protected final LinearLayout genresLayout;
    protected final ImageView ratingStarView;
    protected final View separatorTop;
    protected final View separatorBottom;


    /** item 的构造函数 */
    public BaseItemViewHolder(View container) {
        super(container);

        titleView = container.findViewById(R.id.tvTitle);
        descriptionView = container.findViewById(R.id.tvDescription);
        ratingView = container.findViewById(R.id.tvRating);
        ratingStarView = container.findViewById(R.id.ivRatingStar);
        genresLayout = container.findViewById(R.id.llGenres);
        separatorTop = container.findViewById(R.id.vContentSeparator1);
        separatorBottom = container.findViewById(R.id.vContentSeparator2);
        // Called from the constructor, so any subclass override of initViews, initColors or
        // initDrawables runs before that subclass's own field initializers and constructor body.
        initViews();
    }

    /** item 的初始化 界面 */
    protected void initViews() {
        resources = itemView.getResources();
        context = itemView.getContext();
        initColors();
        initDrawables();
    }

    /** item 的颜色初始化 */
    protected void initColors() {
        textColor = resolveColor(R.color.color_tv_units_center_text_primary);
        textColorInverse = resolveColor(android.R.color.white);
        backgroundColor = resolveColor(android.R.color.white);
    }

    /** 资源的初始化 */
    protected void initDrawables() {
        ratingStarDrawable = resolveDrawable(R.drawable.color_tv_icon_ratings_white);
    }

    /** 解析 资源color,API 23 以上
     * @param colorRes color 的id
     * @return color值
     */
    protected int resolveColor(int colorRes) {
        // ensureResources fills in resources and context if a caller reaches this before initViews
        // has set them.
        ensureResources();
        // The theme-aware Resources.getColor(int, Theme) exists from API 23 (M) and is called here
        // with a null theme. Older versions go through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(colorRes, null);
        } else {
            return ContextCompat.getColor(context, colorRes);
        }
    }

    /** 确认资源文件是否已经创建 */
    private void ensureResources() {
        if (resources == null) {
            resources = itemView.getResources();
        }
        if (context == null) {
            context = itemView.getContext();
        }
    }

    /** 解析 drawable 资源 */
    protected Drawable resolveDrawable(int drawableRes) {
        ensureResources();
        // Context.getDrawable(int) exists from API 21 (Lollipop), and ContextCompat covers older
        // versions. Drawables from the same resource share state, which is why the tinting code
        // calls mutate before setting a color filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(drawableRes);
        } else {
            return ContextCompat.getDrawable(context, drawableRes);
        }
    }

    /** 根据数据源设置文字和背景的颜色
     * @param dataSource 数据源 */
    public void setPalettes(ItemPage dataSource) {
        // Call after construction and before applyTheme. It overrides the defaults from initColors
        // and, for ads, the green inverse background. A null palette, or a null color inside a
        // palette, leaves that value unchanged.
        setTextPalette(dataSource.getTextPalette());
        setBackgroundPalette(dataSource.getBackgroundPalette());
    }

    /** 为text 设置 两种颜色 */
    private void setTextPalette(ItemPage.Palette textPalette) {
        // Example: a text palette with a color but a null inverse color replaces textColor and
        // keeps textColorInverse from initColors.
        if (textPalette != null) {
            textColorInverse = textPalette.getInverseColor() != null ?
                    textPalette.getInverseColor() :
                    textColorInverse;
            if (textPalette.getColor() != null) {
                textColor = textPalette.getColor();
            }
        }
    }

    private void setBackgroundPalette(ItemPage.Palette backgroundPalette) {
        if (backgroundPalette != null) {
            if (backgroundPalette.getInverseColor() != null) {
                backgroundColorInverse = backgroundPalette.getInverseColor();
            }
            if (backgroundPalette.getColor() != null) {
                backgroundColor = backgroundPalette.getColor();
            }
        }
    }

    /** 设置标题 */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /** 设置 广告的描述  */
    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    /** 设置cv 的 星级 */
    public void setRating(Double rating) {
        // rating must be non-null, since isNaN is called on it. NaN hides the rating, its star and
        // the top separator; a rating shows them again.
        if (!rating.isNaN()) {
            // Locale.US always gives a period as the decimal separator. %.1f rounds to one digit,
            // so 3.86 shows as "3.9" and 4.0 shows as "4.0".
            ratingView.setText(String.format(Locale.US, "%.1f", rating));
            ratingView.setVisibility(View.VISIBLE);
            ratingStarView.setVisibility(View.VISIBLE);
            separatorTop.setVisibility(View.VISIBLE);
        } else {
            hideRating();
        }
    }

    private void hideRating() {
        ratingView.setVisibility(View.GONE);
        ratingStarView.setVisibility(View.GONE);
        separatorTop.setVisibility(View.GONE);
    }

    /** 设置类型  */
    public void setGenres(List<String> genres) {
        // Appends chips to any already in genresLayout; the adapter's onViewRecycled calls
        // clearGenres so that a reused holder starts empty. genres must be non-null, and an empty
        // list adds nothing.
        for (String genre : genres) {
            TextView genreView = createGenreView(genre);
            genresLayout.addView(genreView);
        }
    }

    /** 创建 genre 文本的样式
     * @param genre genreView 的内容
     * @return 标签样式的 TextView
     */
    private TextView createGenreView(String genre) {
        TextView genreView = new TextView(genresLayout.getContext());
        // The 5 px side margins and the padding are raw pixels, while setTextSize(5) uses the
        // default unit of scaled pixels. The chip fills the row's height and cuts long names with
        // an ellipsis on a single line.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(5, 0, 5, 0);
        genreView.setLayoutParams(layoutParams);
        genreView.setText(genre.toUpperCase());
        genreView.setTextSize(5);
        genreView.setPadding(8, 4, 8, 0);
        genreView.setEllipsize(TextUtils.TruncateAt.END);
        genreView.setSingleLine(true);
        genreView.setTextColor(textColor);
        // Each chip resolves and mutates its own background, so tinting it with textColor leaves
        // other chips alone. The theme loops later animate these backgrounds through
        // tv.getBackground().
        final Drawable backgroundDrawable = resolveDrawable(R.drawable.color_tv_button_content_genre_normal);
        backgroundDrawable.mutate().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        setViewBackground(genreView, backgroundDrawable);
        return genreView;
    }

    /** 改变 view 的 背景
     * @param view 需要设置背景的view
     * @param background 需要设置的背景资源
     */
    protected void setViewBackground(View view, Drawable background) {
        // View.setBackground exists from API 16 (Jelly Bean); setBackgroundDrawable is the older
        // equivalent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    public void clearGenres() {
        genresLayout.removeAllViews();
    }

    public void applyTheme() {
        // Applies colors directly, without animation, at the end of a bind. Subclasses extend both
        // steps and call super first.
        applyTextColors();
        applyIconColors();
    }

    /** 设置文本内容的颜色 */
    protected void applyTextColors() {
        descriptionView.setTextColor(textColor);
        ratingView.setTextColor(textColor);
        titleView.setTextColor(textColor);
    }

    /** 设置icon颜色 */
    protected void applyIconColors() {
        // The star is mutated so its filter stays on this holder's copy. The separators are
        // painted as solid blocks of textColor.
        ratingStarDrawable.mutate().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        ratingStarView.setImageDrawable(ratingStarDrawable);
        separatorTop.setBackgroundColor(textColor);
        separatorBottom.setBackgroundColor(textColor);
    }

    /** 使用默认主题  */
    public void applyDefaultTheme() {
        // Each view animates between a color and its inverse. applySelectedTheme passes the same
        // pairs in the opposite order.
        ColorAnimator.animateBackground(backgroundColor, backgroundColorInverse, itemView.findViewById(R.id.card));
        ColorAnimator.animateTextColor(textColor, textColorInverse, titleView);
        ColorAnimator.animateTextColor(textColor, textColorInverse, descriptionView);
        ColorAnimator.animateTextColor(textColor, textColorInverse, ratingView);
        ColorAnimator.animateDrawable(textColor, textColorInverse, ratingStarView, ratingStarDrawable);
        ColorAnimator.animateBackground(textColor, textColorInverse, separatorTop);
        ColorAnimator.animateBackground(textColor, textColorInverse, separatorBottom);
        // Every child of genresLayout is cast to TextView, which relies on setGenres adding only
        // TextViews.
        for (int i = 0; i < genresLayout.getChildCount(); i++) {
            TextView tv = (TextView) genresLayout.getChildAt(i);
            ColorAnimator.animateTextColor(textColor, textColorInverse, tv);
            ColorAnimator.animateDrawable(textColor, textColorInverse, tv, tv.getBackground());
        }
    }

    /** 设置样式为选中状态的样式 */
    public void applySelectedTheme() {
        ColorAnimator.animateBackground(backgroundColorInverse, backgroundColor, itemView.findViewById(R.id.card));
        ColorAnimator.animateTextColor(textColorInverse, textColor, titleView);
        ColorAnimator.animateTextColor(textColorInverse, textColor, descriptionView);
        ColorAnimator.animateTextColor(textColorInverse, textColor, ratingView);
        ColorAnimator.animateDrawable(textColorInverse, textColor, ratingStarView, ratingStarDrawable);
        ColorAnimator.animateBackground(textColorInverse, textColor, separatorTop);
        ColorAnimator.animateBackground(textColorInverse, textColor, separatorBottom);
        for (int i = 0; i < genresLayout.getChildCount(); i++) {
            TextView tv = (TextView) genresLayout.getChildAt(i);
            ColorAnimator.animateTextColor(textColorInverse, textColor, tv);
            ColorAnimator.animateDrawable(textColorInverse, textColor, tv, tv.getBackground());
        }
    }

    /**给广告的类型，评分，类型，标题， 描述 绑定数据 */
    public void bindData(T item) {
        // Subclasses call this first. A null rating throws in setRating, where isNaN is called on
        // it, and a null genre list throws in setGenres, so items must supply both.
        setRating(item.getRating());
        setGenres(item.getGenres());
        setTitle(item.getTitle());
        setDescription(item.getDescription());
    }
}
