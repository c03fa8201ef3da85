/*
 * Supplies a ViewPager with screenshot pages that seem endless: it reports 100 times the number of
 * image URLs and maps each page position back to an image with a modulo. Each page inflates a
 * screenshot layout and shows a tinted progress bar, which is hidden when ImageLoader reports the
 * image loaded. setPrimaryItem keeps the current page view and the one shown before it, which
 * callers read through getCurrentView and getPreviousView.
 */
package app.cards;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valvozo.android.R;

import java.util.List;

public class ScreenshotPagerAdapter extends PagerAdapter {

    List<String> imageUrls;
    LayoutInflater inflater;
    /** current view的内容 */
    private View currentView;
    /** previous view的内容*/
    private View previousView;

    /**
     * @param context 用于获取 LayoutInflater
     * @param images 展示图片的url list
     */
    public ScreenshotPagerAdapter(Context context, List<String> images) {
        this.imageUrls = images;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /** 页数为图片数量的 100 倍 */
    @Override
    public int getCount() {
        // Example: 3 URLs give 300 pages. An empty list gives 0 pages, so there is no page to
        // instantiate and nothing to divide by its size.
        return imageUrls.size() * 100;
    }

    /** 页面宽度比例 １ */
    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    /**更新　当前显示的位置
     * @param container viewPager 对应的container
     * @param position 即将显示的位置
     * @param object 即将显示的view
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this repeatedly with the same page, so previousView only changes when a
        // different page becomes primary.
        if (currentView != object) {
            previousView = currentView;
        }
        currentView = (View) object;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** 添加新的view  用于 viewPager 设置新的view内容显示
     * @param container viewPager
     * @param position 需要添加的序列
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        int size = imageUrls.size();
        // Example: with 3 URLs, page 7 shows image 7 % 3 = 1.
        int virtualPosition = position % size;

        final View view = inflater.inflate(R.layout.color_tv_item_screenshot, container, false);
        ImageView ivScreenshot = view.findViewById(R.id.ivScreenshot);
        ivScreenshot.setElevation(5f);
        ProgressBar pbScreenshot = view.findViewById(R.id.pbScreenshot);

        String imgUrl = imageUrls.get(virtualPosition);
        // SRC_IN recolors the spinner dark gray while keeping its shape.
        pbScreenshot.getIndeterminateDrawable().setColorFilter(pbScreenshot
                .getContext().getResources().getColor(R.color.color_tv_dark_gray), PorterDuff.Mode.SRC_IN);

        ImageLoader.get(inflater.getContext()).load(imgUrl, ivScreenshot, new ImageLoader.Callback() {
            @Override
            public void onLoaded() {
                super.onLoaded();
                // Looks the bar up again from the captured page view; each page has its own bar.
                view.findViewById(R.id.pbScreenshot).setVisibility(View.GONE);
            }
        });
        container.addView(view);
        // The tag holds the pager position, not the image index.
        view.setTag(position);
        return view;
    }

    /**销毁 移除之前显示过的view
     * @param container viewPager 的container
     * @param position 需要删除的item position
     * @param object 需要删除的 view
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** viewPager 的当前视图*/
    public View getCurrentView() {
        return currentView;
    }

    /** viewPager 的 前一个视图*/
    public View getPreviousView() {
        return previousView;
    }
}
