package app.cards;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter whose callbacks are forwarded to short-named abstract methods, so that a pager
 * adapter implements those instead of the PagerAdapter ones.
 */
public abstract class cn extends PagerAdapter {

    /** 页数 */
    public abstract int a();

    /** 页面宽度比例 */
    public abstract float a(int position);

    /** 当前显示的页面 */
    public abstract void b(ViewGroup container, int position, Object object);

    /** view 是否属于 object */
    public abstract boolean a(View view, Object object);

    /** 添加页面 */
    public abstract Object a(ViewGroup container, int position);

    /** 移除页面 */
    public abstract void a(ViewGroup container, int position, Object object);

    @Override
    public final int getCount() {
        return a();
    }

    @Override
    public final float getPageWidth(int position) {
        return a(position);
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        b(container, position, object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return a(view, object);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        return a(container, position);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }
}
