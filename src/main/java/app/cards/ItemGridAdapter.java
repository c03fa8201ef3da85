/*
 * Feeds a RecyclerView grid of ad and recommendation cards from an ItemPage and fetches further
 * pages from nextUrl through the ad controller. While a next page exists, an odd last item is held
 * back in pendingItem and put in front of the next page, which keeps the count even. Loading
 * starts in the constructor when there are fewer than six items, and again when a card near the
 * end gains focus. Failures are retried up to three times, and LoadStatus is marked exhausted on
 * the main thread when loading stops. itemLoaded records which positions have had an impression
 * sent and decides which bound cards slide in.
 */
package app.cards;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.valvozo.android.ColorTvError;
import com.valvozo.android.R;
import com.valvozo.android.SdkEntryPoint;
import com.valvozo.android.ui.ContentLayoutManager;
import com.valvozo.android.ui.ItemType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/** 负责CV 列表的显示 */
public class ItemGridAdapter extends RecyclerView.Adapter<BaseItemViewHolder> {
    /** 监听每个item的点击事件 */
    public interface ItemClickListener {
        /** item 的点击事件
         * @param itemView  item 的布局
         * @param item 对应的数据
         */
        void onItemClick(View itemView, ItemPage.Item item);
    }

    /** 记录列表的加载状态 */
    public static abstract class LoadStatus {
        /**
         * The constructor sets pending when it starts an initial fill, and markExhausted sets
         * exhausted. The adapter calls markExhausted only while pending is true and exhausted is
         * false, except for the one-time no-ads case in onFailure.
         */
        boolean exhausted = false;
        boolean pending = false;

        public void markExhausted() {
            this.exhausted = true;
        }
    }

    /** 数据的加载状态 */
    private final LoadStatus loadStatus;

    /** 点击item事件的回调 */
    private final ItemClickListener clickListener;

    /** CV列表的数据源 */
    private final ItemPage dataSource;

    /** http 获取下一页数据的url */
    private String nextUrl;

    /** 所有的列表数据 */
    private List<ItemPage.Item> items;

    /** 记录每个item显示状态的map, true 代表item已经显示 */
    private Map<Integer, Boolean> itemLoaded;

    /** 数量为奇数时暂存的最后一项数据 */
    private ItemPage.Item pendingItem;
    /** 记录网络请求的异常次数 */
    private int retryCount = 0;
    /** 没有广告时是否还能通知加载结束 */
    private boolean canRetry = true;
    /** 是否有加载更多数据的请求尚未结束 */
    private boolean loadingMore;

    /** 列表的 LayoutManager */
    private ContentLayoutManager layoutManager;
    /** 最近一次加载更多数据完成的时间 */
    private long lastFetchTime;

    /** 第一个 item 的 view */
    private View firstView;
    /** 激活 item 的位置 */
    private int focusedPosition = -1;
    /** 首个新添加数据的位置 */
    private int firstNewIndex = 999;

    /** 第一个位置的推荐 viewHolder */
    private RecommendationViewHolder featuredHolder;
    /** 标识 是否需要自动播放Featured item */
    private boolean pendingAutoPlay;

    /** 数据是否足够，或者没有下一页数据 */
    public boolean hasEnoughItems() {
        // Example: 4 items with a non-empty nextUrl are not enough and trigger loading. 4 items
        // with no nextUrl are enough, because nothing more can be fetched.
        return items.size() >= 6 ||
                TextUtils.isEmpty(nextUrl);
    }

    /** 构造方法
     * @param dataSource 数据源
     * @param clickListener item的点击回调
     * @param loadStatus 数据的加载状态
     */
    public ItemGridAdapter(ItemPage dataSource, final ItemClickListener clickListener,
                           LoadStatus loadStatus) {
        this.loadStatus = loadStatus;
        this.clickListener = clickListener;
        this.dataSource = dataSource;
        // items is the list returned by getItems, and later pages are appended to it.
        this.nextUrl = dataSource.getNextUrl();
        this.items = dataSource.getItems();
        this.itemLoaded = new HashMap<>();
        // 初始化每个 item 的显示状态
        for (int i = 0; i < items.size(); i++) {
            itemLoaded.put(i, false);
        }

        // 数据不足并且有下一页数据时，加载更多数据
        if (!hasEnoughItems()) {
            // pending is set before the request, so a completion that ends loading knows it must
            // mark LoadStatus exhausted.
            loadStatus.pending = true;
            loadMoreItems();
        } else if (!TextUtils.isEmpty(nextUrl)) {
            // With enough items and a next page, the count is made even now. For example, 7 items
            // leave 6 in the grid and the seventh in pendingItem.
            detachOddItem();
        }
    }

    /** 加载更多数据
     * 通过nextUrl 请求更多数据 */
    private void loadMoreItems() {
        // loadingMore stays true until a callback arrives, which keeps the focus listener from
        // starting a second request. retryOrGiveUp sets it again for each retry.
        loadingMore = true;
        SdkEntryPoint.EntryPointFactory.getInstance().getAdController().loadMoreAds(nextUrl, new ResponseListener() {
            /** 通过网络获取数据访问成功
             * @param response nextUrl 对应的返回结果
             */
            @Override
            public void onSuccess(HttpResponse response) {
                loadingMore = false;
                // A page that cannot be parsed adds nothing and is retried like a network failure.
                try {
                    // 解析返回的数据
                    ItemPage page = ItemPage.parse(response.getBody());
                    // 更新下一页数据的 url
                    nextUrl = page.getNextUrl();
                    // 重置异常次数
                    retryCount = 0;
                    // 记录新数据的起始位置
                    firstNewIndex = items.size();
                    // firstNewIndex is taken before pendingItem is re-added, so the held item is
                    // inserted and animated as new. Example: with 6 items, one held item and a
                    // page of 4, firstNewIndex is 6 and the count goes to 7, then 11. That is odd,
                    // so one item is held again, leaving 10 items and 4 insertions notified at 6.
                    if (pendingItem != null) {
                        items.add(pendingItem);
                        pendingItem = null;
                    }
                    // 添加 更多数据 字符串生成的 CV item数据
                    final List<ItemPage.Item> newItems = page.getItems();
                    items.addAll(newItems);
                    // 数量为奇数时暂存最后一项
                    detachOddItem();
                    // 更新 itemLoaded 对应的状态
                    for (int i = firstNewIndex; i < items.size(); i++) {
                        // New positions start as not shown, so each slides in and sends an
                        // impression when it first becomes visible.
                        itemLoaded.put(i, false);
                    }
                    finishLoad(newItems);
                } catch (IOException | JSONException e) {
                    retryOrGiveUp();
                }
            }

            /** 完成数据更多数据的加载
             * @param newItems 新增的其他数据item
             */
            private void finishLoad(List<ItemPage.Item> newItems) {
                // 如果当前 item 的数量不足，并且还有下一页数据
                if (items.size() < 6 &&
                        !TextUtils.isEmpty(nextUrl)) {
                    // 更新完数据更新后，再次拉取更多的数据
                    loadMoreItems();
                } else if (loadStatus.pending && !loadStatus.exhausted) {
                    // Reached when the six-item target is met, or no page remains, while the
                    // initial fill is still pending. In that case lastFetchTime is not updated;
                    // only the else branch records the time that animateEntrance measures its 700
                    // ms from.
                    markExhaustedOnMain();
                } else {
                    // 更新下lastFetchTime 时间
                    lastFetchTime = System.currentTimeMillis();
                }
                // 通知列表，新增数据，并更新数据状态
                notifyItemRangeInserted(firstNewIndex, items.size() - firstNewIndex);
            }

            /** 在主线程通知数据已经加载完 */
            private void markExhaustedOnMain() {
                SdkEntryPoint.EntryPointFactory.getInstance().getExecutor().execute(TaskExecutor.ThreadType.MAIN, new Runnable() {
                    @Override
                    public void run() {
                        loadStatus.markExhausted();
                    }
                });
            }

            /** 出现异常的话，更新请求状态 */
            @Override
            public void onFailure(HttpResponse response) {
                loadingMore = false;
                try {
                    ItemPage page = ItemPage.parse(response.getBody());
                    // An ErrorPage with any code other than NO_ADS is retried. A no-ads answer, or
                    // a body that parses to a non-error page, ends loading when fewer than six
                    // items are shown, and canRetry limits this to once per adapter.
                    if (page instanceof ErrorPage
                            && ((ErrorPage) page).getErrorCode() != ColorTvError.ErrorCode.NO_ADS.getCode()) {
                        retryOrGiveUp();
                    } else if (items.size() < 6 && canRetry) {
                        canRetry = false;
                        markExhaustedOnMain();
                    }
                } catch (JSONException | IOException e) {
                    retryOrGiveUp();
                }
            }

            @Override
            public void onError(Exception e) {
                loadingMore = false;
                retryOrGiveUp();
            }

            /** 重试机制 */
            private void retryOrGiveUp() {
                // retryCount counts consecutive failures. Values 0, 1 and 2 retry, so a request is
                // tried at most four times in a row, and a successful parse resets the count to 0.
                // The retry passes this same listener, so its callbacks also handle the retried
                // response.
                if (retryCount < 3) {
                    Logger.info("Retrying the additional items request");
                    // 重试请求
                    ++retryCount;
                    loadingMore = true;
                    SdkEntryPoint.EntryPointFactory.getInstance().getAdController().loadMoreAds(nextUrl, this);
                } else {
                    // Reset so that a later load started by focus gets a full set of retries
                    // again.
                    retryCount = 0;
                    Logger.warn("Couldn't load more items");
                    if (loadStatus.pending && !loadStatus.exhausted) {
                        markExhaustedOnMain();
                    }
                }
            }
        });
    }

    /** 有下一页数据并且数量为奇数时，把最后一项暂存为 pendingItem */
    private void detachOddItem() {
        // 如果下一页还有数据，删除最新加载的CV 中item
        if (!TextUtils.isEmpty(nextUrl) && items.size() % 2 == 1) {
            // 如果加载的 广告数量是 奇数的话，
            int position = items.size() - 1;
            // The held item is re-added before the next page's items in onSuccess.
            pendingItem = items.get(position);
            items.remove(position);
        }
    }

    /** 绑定到 RecyclerView 时回调 */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Assumes the RecyclerView uses a ContentLayoutManager; the cast fails with any other
        // layout manager.
        layoutManager = (ContentLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setOnScrollListener(new ContentLayoutManager.OnScrollListener() {
            /** 统计当前可见 item 的显示 */
            @Override
            public void onScrolled(int first) {
                reportVisibleImpressions();
            }
        });
    }

    /** 统计 可视化item 的显示数据 */
    private void reportVisibleImpressions() {
        // Walks the visible range and sends at most one impression per position. A missing
        // itemLoaded entry is skipped, and a false entry is sent and flipped to true, so scrolling
        // back does not send it again.
        int first = layoutManager.findFirstVisiblePosition();
        int last = layoutManager.findLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            Boolean loaded = itemLoaded.get(i);
            if (loaded != null && !loaded) {
                SdkEntryPoint.EntryPointFactory.getInstance().getAdController().sendImpression(items.get(i));
                itemLoaded.put(i, true);
            }
        }
    }

    /** 确认 item的类型，RECOMMENDATION 为 1，其余为 0 */
    @Override
    public int getItemViewType(int position) {
        // createHolder maps type 1 to RecommendationViewHolder and type 0 to AdViewHolder, so the
        // two methods must agree on these values.
        return items.get(position).getType() == ItemType.RECOMMENDATION ? 1 : 0;
    }

    /** 创建 item 的 ViewHolder */
    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /** 根据 viewType 创建不同的 viewHolder，分为 AdViewHolder 和 RecommendationViewHolder 两种类型
     * @param parent ViewHolder的container
     * @param viewType CV item 的类型
     * @return 创建的 ViewHolder
     */
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every type shares the grid item frame, and createHolder inflates the type-specific
        // content into its card view.
        View container = inflater.inflate(R.layout.color_tv_item_grid, parent, false);
        return createHolder(viewType, context, container);
    }

    /**
     * 根据viewType的结果，创建AdViewHolder和 RecommendationViewHolder
     */
    private BaseItemViewHolder createHolder(int viewType, Context context, View container) {
        BaseItemViewHolder holder;
        ViewGroup card = container.findViewById(R.id.card);
        if (viewType == 0) {
            LayoutInflater.from(context).inflate(R.layout.color_tv_layout_ad_item, card, true);
            holder = new AdViewHolder(container);
        } else {
            LayoutInflater.from(context).inflate(R.layout.color_tv_layout_recommendation_item, card, true);
            holder = new RecommendationViewHolder(container);
        }
        // Palettes are applied once, when the holder is created, so every holder of this adapter
        // uses the page's colors.
        holder.setPalettes(dataSource);
        return holder;
    }

    /** 为CV列表的item 视图绑定 数据
     * @param holder 需要绑定数据的 viewHolder
     * @param position 该item 在recycleView 中的位置
     */
    @Override
    public void onBindViewHolder(final BaseItemViewHolder holder, final int position) {
        final View itemView = holder.itemView;
        // Check focused item and request focus
        if (position == focusedPosition && !itemView.hasFocus()) {
            itemView.requestFocus();
        }
        // 设置焦点变化的监听
        itemView.setOnFocusChangeListener(createFocusListener(holder, position));
        final ItemPage.Item item = items.get(position);
        holder.bindData(item);
        itemView.setOnClickListener(new View.OnClickListener() {
            /** item 的点击事件 */
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v, item);
            }
        });
        // Position 0 is set up as the featured item. Only the first bind of position 0 gives a
        // card focus automatically, and firstView records that this has happened.
        if (position == 0) {
            initFeaturedItem(holder);
            if (firstView == null) {
                itemView.requestFocus();
                firstView = itemView;
            }
        }
        // This check runs before reportVisibleImpressions below marks visible positions as shown,
        // so a card slides in only on its first bind. itemLoaded.get is unboxed here, so every
        // bound position needs an entry.
        if (!itemLoaded.get(position)) {
            animateEntrance(position, itemView);
        }
        reportVisibleImpressions();
    }

    /** 创建 item 聚焦状态的监听方法
     * @param holder 需要监听的holder
     * @param position holder在列表中的位置
     */
    private View.OnFocusChangeListener createFocusListener(final BaseItemViewHolder holder, final int position) {
        return new View.OnFocusChangeListener() {
            /** 聚焦的状态变化会回调该方法
             * @param v 需要改变聚焦状态的 item view布局
             * @param hasFocus 是否拥有聚焦
             */
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 如果能得到焦点的话，
                if (hasFocus) {
                    // Saves the position for getFocusedItem and for restoring focus in
                    // onBindViewHolder. The focused card gets applyDefaultTheme, a card losing
                    // focus gets applySelectedTheme, and no load starts while one is in flight or
                    // when no next page exists.
                    focusedPosition = position;
                    holder.applyDefaultTheme();
                    // 如果获取到的item 处于列表末尾，并有下一页数据的话
                    if (isNearEnd(position) && !TextUtils.isEmpty(nextUrl) && !loadingMore) {
                        // 加载更多的item
                        loadMoreItems();
                    }
                } else {
                    // 使用选择状态的视觉效果
                    holder.applySelectedTheme();
                }
            }
        };
    }

    /** 判断该position 是否处于列表的最后一行
     * @param position item 的位置
     * @return true，说明 该item 对应的position 处于列表的最后一行
     */
    private boolean isNearEnd(int position) {
        // Example: with 10 items, positions 8 and 9 count as near the end; with 11 items, only
        // position 10 does.
        return getItemCount() % 2 == 0 ?
                position >= getItemCount() - 2 :
                position >= getItemCount() - 1;
    }

    /** 初始化featured的 item，当加载的holder 为RecommendationViewHolder时执行
     * @param holder 需要初始化的 ViewHolder
     */
    private void initFeaturedItem(BaseItemViewHolder holder) {
        // Only the first holder bound at position 0 that is a RecommendationViewHolder on an
        // AutoPlayItemPage becomes featuredHolder, and later binds keep it.
        if (holder instanceof RecommendationViewHolder && dataSource instanceof AutoPlayItemPage
                && featuredHolder == null) {
            featuredHolder = (RecommendationViewHolder) holder;
            // 设置自动播放的延迟
            final AutoPlayItemPage autoPlayPage = (AutoPlayItemPage) dataSource;
            if (autoPlayPage.isAutoPlay()) {
                if (autoPlayPage.getAutoPlaySeconds() > 0) {
                    // Seconds become milliseconds, so 5 gives 5000. A start that resumeFeatured
                    // requested earlier is applied now.
                    featuredHolder.setAutoPlayDelay(1000 * autoPlayPage.getAutoPlaySeconds());
                    if (pendingAutoPlay) featuredHolder.startAutoPlay();
                }
            }
        }
    }

    /** 开始自动播放，holder 还没有创建时先记下 */
    public void resumeFeatured() {
        if (featuredHolder != null) {
            featuredHolder.startAutoPlay();
        } else {
            // Remembers the request, so initFeaturedItem starts auto-play once the featured holder
            // exists.
            pendingAutoPlay = true;
        }
    }

    /** 新加载的 item 的进入动画
     * @param position item位置
     * @param view 需要动画的 item 对应的布局
     */
    private void animateEntrance(int position, final View view) {
        // firstNewIndex starts at 999, so items from the constructor's page do not animate;
        // positions from a loaded page do.
        if (position - firstNewIndex >= 0) {
            // The slide lasts whatever remains of 700 ms since lastFetchTime, and the same number
            // is used as the start offset in pixels. Example: a card bound 300 ms after a fetch
            // starts 400 px to the right and slides to 0 in 400 ms. At 700 ms or later, or if
            // lastFetchTime was never set, nothing animates.
            long duration = 700L - (System.currentTimeMillis() - lastFetchTime);
            if (duration > 0) {
                view.setTranslationX(duration);
                view.animate().translationX(0)
                        .setDuration(duration)
                        .setInterpolator(new DecelerateInterpolator(1))
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setTranslationX(0);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).start();
            }
        }
    }

    /** 对 cv 列表的item 进行回收
     * @param holder 进行回收的holder
     */
    @Override
    public void onViewRecycled(BaseItemViewHolder holder) {
        // setGenres appends chips, so they are removed here before the holder can be bound to
        // another item.
        holder.clearGenres();
        super.onViewRecycled(holder);
    }

    /** 获取列表长度 */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /** 获取聚焦的item */
    public ItemPage.Item getFocusedItem() {
        // focusedPosition is -1 until a card gains focus, and List.get(-1) throws
        // IndexOutOfBoundsException, so call this only after some card has had focus.
        return items.get(focusedPosition);
    }

    /** 暂停自动播放 */
    public void pauseFeatured() {
        if (featuredHolder != null) {
            featuredHolder.pauseAutoPlay();
        }
    }
}
