/*
 * Builds the home screen: a category tab pager, two rotating banners (an image ad card and a text
 * activity card) and shortcut entries that open other activities. onViewCreated wires the views in
 * a fixed order, then two asynchronous Retrofit calls fill the ad and activity lists; each
 * successful response stores its list, shows item 0 and starts rotation when there is more than
 * one item. Rotation Runnables, fling detectors and touch listeners all share the two lists, their
 * current indexes, one main-looper Handler and two auto-scroll flags, and the flags keep
 * startBannerAutoScroll from posting a Runnable twice. A scroll listener pulls the outer scroll
 * view back so the selected category's tab row sits just under the toolbar, then sizes the article
 * lists to the space above the bottom navigation.
 */
package com.belrelin.caiwang.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belrelin.caiwang.LockableNestedScrollView;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.UiControlManagement;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.activity.DrawingRulesEditActivity;
import com.belrelin.caiwang.activity.LiveDrawActivity;
import com.belrelin.caiwang.activity.LotterySimulationActivity;
import com.belrelin.caiwang.activity.QuickPickActivity;
import com.belrelin.caiwang.activity.auth.AuthActivity;
import com.belrelin.caiwang.activity.editor.EditorActivity;
import com.belrelin.caiwang.adapter.HomeViewPagerAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.Banner;
import com.belrelin.caiwang.response.BannerResponse;
import com.belrelin.caiwang.viewmodel.SharedViewModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Relies on BaseFragment for getLottery_category and setLottery_category; the current category
 * string is used as a key prefix for every UiControlManagement lookup in the scroll handling
 * below.
 */
public class HomeFragment extends BaseFragment {
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * Obtained from the activity's ViewModelProvider, so every fragment hosted by the same
     * activity receives this same instance and sees the search-query values pushed from here.
     */
    private SharedViewModel sharedViewModel;
    private LockableNestedScrollView nestedScrollView;

    // 广告横幅相关
    private CardView adBannerCardView;
    private ImageView adBannerImageView;
    /**
     * Read by the card's click listener when the tap happens, not when the listener is built, so a
     * click opens whichever ad is showing at that moment.
     */
    private Banner currentAdBanner;
    private List<Banner> adBanners;
    /**
     * Kept in the range 0 to adBanners.size() - 1 by modulo arithmetic wherever it changes; it is
     * reset to 0 each time a new list arrives.
     */
    private int currentAdIndex = 0;

    // 活动横幅相关
    private CardView activityBannerCardView;
    private TextView activityTitleTextView;
    private TextView activityTagTextView;
    private TextView activityDescTextView;
    private Banner currentActivityBanner;
    private List<Banner> activityBanners;
    private int currentActivityIndex = 0;

    // 指示器相关
    private LinearLayout adIndicatorContainer;
    private LinearLayout activityIndicatorContainer;

    // 轮播间隔时间（毫秒）
    private static final int BANNER_SWITCH_DELAY = 5000;
    /**
     * Bound to the main looper, so both rotation Runnables run on the UI thread and may touch
     * views directly.
     */
    private Handler bannerHandler = new Handler(Looper.getMainLooper());

    // 广告Runnable
    private Runnable adBannerRunnable;

    // 活动Runnable
    private Runnable activityBannerRunnable;

    // 轮播状态控制
    private boolean isAdBannerAutoScrolling = false;
    /**
     * Each flag means a rotation Runnable is scheduled or deliberately paused by a finger; start
     * sets it only when it posts, stop clears it only after removing callbacks.
     */
    private boolean isActivityBannerAutoScrolling = false;

    // 监听触摸事件
    private boolean isAdTouchHandling = false;
    private boolean isActivityTouchHandling = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Done before inflating because the tab listener and refresh handler both push values into
        // this shared model and assume it is non-null.
        sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: initViews fills the fields every later step reads, setupTabLayout must
        // attach the mediator before setupTabIcons counts tabs, and initBannerTasks must build the
        // Runnables before either load callback can call startBannerAutoScroll. The touch
        // listeners set up inside initViews read the gesture-detector fields only when a touch
        // arrives, so creating the detectors afterwards is fine.
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupToolbar(view);
        setupViewPager();
        setupTabLayout();
        setupTabIcons();
        setupScrollView();
        setupClickListeners();
        setupRefreshLayout();
        setupGestureDetectors();

        // 初始化轮播任务
        initBannerTasks();

        // 加载数据
        loadAdBanners();
        loadActivityBanners();
    }

    private GestureDetector adGestureDetector;
    private GestureDetector activityGestureDetector;
    /**
     * Measured in raw pixels, not dp, so the same finger distance counts as a shorter swipe on
     * denser screens.
     */
    private static final int MIN_SWIPE_DISTANCE = 120; // 最小滑动距离（像素）

    private void setupGestureDetectors() {
        // 广告横幅的手势检测
        adGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // With no list or a single banner there is nothing to switch to, so the fling is
                // reported as unhandled.
                if (adBanners == null || adBanners.size() <= 1) {
                    return false;
                }

                // Only horizontal travel between the down and the up events is compared; vertical
                // travel and both velocities are ignored.
                float diffX = e2.getX() - e1.getX();

                if (Math.abs(diffX) > MIN_SWIPE_DISTANCE) {
                    // Right swipe steps back with wrap-around: with 3 banners and index 0, (0 - 1
                    // + 3) % 3 = 2. Left swipe steps forward: from index 2, (2 + 1) % 3 = 0.
                    if (diffX > 0) {
                        // 向右滑动，显示上一个
                        currentAdIndex = (currentAdIndex - 1 + adBanners.size()) % adBanners.size();
                    } else {
                        // 向左滑动，显示下一个
                        currentAdIndex = (currentAdIndex + 1) % adBanners.size();
                    }

                    displayAdBanner(currentAdIndex);

                    // 重置自动滚动的倒计时（如果自动滚动正在运行）
                    if (isAdBannerAutoScrolling) {
                        // Removing before reposting restarts the full five-second countdown after
                        // a manual swipe, so the next automatic step does not come right after the
                        // user's swipe.
                        bannerHandler.removeCallbacks(adBannerRunnable);
                        bannerHandler.postDelayed(adBannerRunnable, BANNER_SWITCH_DELAY);
                    }

                    return true;
                }
                return false;
            }
        });

        // 活动横幅的手势检测
        activityGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Applies the same rules as the ad detector (more than one item, 120-pixel
                // horizontal threshold, wrap-around index, countdown restart) to the activity list
                // and its index.
                if (activityBanners == null || activityBanners.size() <= 1) {
                    return false;
                }

                float diffX = e2.getX() - e1.getX();

                if (Math.abs(diffX) > MIN_SWIPE_DISTANCE) {
                    if (diffX > 0) {
                        // 向右滑动，显示上一个
                        currentActivityIndex = (currentActivityIndex - 1 + activityBanners.size()) % activityBanners.size();
                    } else {
                        // 向左滑动，显示下一个
                        currentActivityIndex = (currentActivityIndex + 1) % activityBanners.size();
                    }

                    displayActivityBanner(currentActivityIndex);

                    // 重置自动滚动的倒计时（如果自动滚动正在运行）
                    if (isActivityBannerAutoScrolling) {
                        bannerHandler.removeCallbacks(activityBannerRunnable);
                        bannerHandler.postDelayed(activityBannerRunnable, BANNER_SWITCH_DELAY);
                    }

                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        // On the first resume the lists are usually still null because loading is asynchronous; in
        // that case nothing is posted here and the load callbacks start rotation once data
        // arrives.
        super.onResume();
        // 开始轮播
        startBannerAutoScroll();
    }

    @Override
    public void onPause() {
        // Clears both flags as well as the pending posts, so the next onResume can post again
        // without the flags blocking it.
        super.onPause();
        // 停止轮播
        stopBannerAutoScroll();
    }

    @Override
    public void onDestroy() {
        // Removes any Runnables still queued on the main-looper Handler so they do not fire after
        // the fragment is gone.
        super.onDestroy();
        // 清理handler
        stopBannerAutoScroll();
    }

    /**
     * Each Runnable advances its index by one with wrap-around, shows that item and reposts
     * itself. If its list has shrunk to one item or become null it simply stops reposting, while
     * the flag remains set.
     */
    private void initBannerTasks() {
        adBannerRunnable = new Runnable() {
            @Override
            public void run() {
                // The size check is repeated on every run because a refresh can replace the list
                // between posts.
                if (adBanners != null && adBanners.size() > 1) {
                    currentAdIndex = (currentAdIndex + 1) % adBanners.size();
                    displayAdBanner(currentAdIndex);
                    bannerHandler.postDelayed(this, BANNER_SWITCH_DELAY);
                }
            }
        };

        activityBannerRunnable = new Runnable() {
            @Override
            public void run() {
                if (activityBanners != null && activityBanners.size() > 1) {
                    currentActivityIndex = (currentActivityIndex + 1) % activityBanners.size();
                    displayActivityBanner(currentActivityIndex);
                    bannerHandler.postDelayed(this, BANNER_SWITCH_DELAY);
                }
            }
        };
    }

    /**
     * Called from onResume and from both load callbacks; the flag check means a second call while
     * rotation is already running does not add a second copy of the Runnable to the queue.
     */
    private void startBannerAutoScroll() {
        if (adBanners != null && adBanners.size() > 1 && !isAdBannerAutoScrolling) {
            bannerHandler.postDelayed(adBannerRunnable, BANNER_SWITCH_DELAY);
            isAdBannerAutoScrolling = true;
        }

        if (activityBanners != null && activityBanners.size() > 1 && !isActivityBannerAutoScrolling) {
            bannerHandler.postDelayed(activityBannerRunnable, BANNER_SWITCH_DELAY);
            isActivityBannerAutoScrolling = true;
        }
    }

    /**
     * Only lists whose flag is set are touched; stopping an already stopped banner does nothing.
     */
    private void stopBannerAutoScroll() {
        if (isAdBannerAutoScrolling) {
            bannerHandler.removeCallbacks(adBannerRunnable);
            isAdBannerAutoScrolling = false;
        }

        if (isActivityBannerAutoScrolling) {
            bannerHandler.removeCallbacks(activityBannerRunnable);
            isActivityBannerAutoScrolling = false;
        }
    }



    private void initViews(View view) {
        viewPager = view.findViewById(R.id.categoryViewPager);
        tabLayout = view.findViewById(R.id.categoryTabLayout);
        nestedScrollView = view.findViewById(R.id.home_nested_scroll_view);
        // Publishes the scroll view under a string key in UiControlManagement so code outside this
        // fragment can fetch it by that key.
        UiControlManagement.setUiControl("home_nested_scroll_view", nestedScrollView);

        // 广告横幅
        adBannerCardView = view.findViewById(R.id.ad_banner_card);
        adBannerImageView = view.findViewById(R.id.ad_banner_image);
        // 活动横幅
        activityBannerCardView = view.findViewById(R.id.activity_banner_card);
        activityTitleTextView = view.findViewById(R.id.activity_title);
        activityTagTextView = view.findViewById(R.id.activity_tag);
        activityDescTextView = view.findViewById(R.id.activity_desc);
        // 指示器
        adIndicatorContainer = view.findViewById(R.id.ad_indicator_container);
        activityIndicatorContainer = view.findViewById(R.id.activity_indicator_container);

        // 设置触摸监听器，在触摸时暂停自动滚动
        setupTouchListeners();
    }

    private void setupTouchListeners() {
        // Feeds every event to the fling detector first, then handles pause and resume of rotation
        // and decides whether a release counts as a click.
        adBannerCardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 先让手势检测器处理事件
                boolean adFlung = adGestureDetector.onTouchEvent(event);

                // 然后处理你的其他逻辑
                switch (event.getAction()) {
                    // Pressing removes the pending step but leaves isAdBannerAutoScrolling true,
                    // so rotation stays paused while the finger is down and the release knows to
                    // resume it.
                    case MotionEvent.ACTION_DOWN:
                        isAdTouchHandling = true;
                        if (isAdBannerAutoScrolling) {
                            bannerHandler.removeCallbacks(adBannerRunnable);
                        }
                        break;
                    // Release or cancel reposts with the full delay, so the banner holds for five
                    // seconds after the finger lifts.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isAdTouchHandling = false;
                        if (isAdBannerAutoScrolling) {
                            bannerHandler.removeCallbacks(adBannerRunnable);
                            bannerHandler.postDelayed(adBannerRunnable, BANNER_SWITCH_DELAY);
                        }

                        // A release counts as a tap only if no fling was detected and it came
                        // within 200 ms of the press: a press at 1000 ms released at 1150 ms gives
                        // 150 and fires performClick, which runs the click listener set in
                        // displayAdBanner.
                        if (event.getAction() == MotionEvent.ACTION_UP && !adFlung) {
                            long time = event.getEventTime() - event.getDownTime();
                            if (time < 200) {
                                v.performClick();
                            }
                        }
                        break;
                }
                // Consuming every event, ACTION_DOWN included, is what lets the detector see the
                // whole gesture; as a result the card's click listener runs only through the
                // explicit performClick above.
                return true;
            }
        });


        // Same pause, resume and tap rules as the ad card, applied to the activity card, its
        // detector and its Runnable.
        activityBannerCardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 先让手势检测器处理事件
                boolean activityFlung = activityGestureDetector.onTouchEvent(event);

                // 然后处理你的其他逻辑
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isActivityTouchHandling = true;
                        if (isActivityBannerAutoScrolling) {
                            bannerHandler.removeCallbacks(activityBannerRunnable);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isActivityTouchHandling = false;
                        if (isActivityBannerAutoScrolling) {
                            bannerHandler.removeCallbacks(activityBannerRunnable);
                            bannerHandler.postDelayed(activityBannerRunnable, BANNER_SWITCH_DELAY);
                        }

                        if (event.getAction() == MotionEvent.ACTION_UP && !activityFlung) {
                            long time = event.getEventTime() - event.getDownTime();
                            if (time < 200) {
                                v.performClick();
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * setupClickListeners later sets a new click listener on the same post_article_entry view, so
     * after onViewCreated the listener set there is the one that runs.
     */
    private void setupToolbar(View view) {
        View postArticleEntry = view.findViewById(R.id.post_article_entry);
        postArticleEntry.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), EditorActivity.class);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(
                    requireContext(),
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
            );
            startActivity(intent);
        });
    }

    private void setupLiveDrawEntry(View view) {
        // 直播开奖入口
        View liveDrawEntry = view.findViewById(R.id.live_draw_entry);
        if (liveDrawEntry != null) {
            liveDrawEntry.setOnClickListener(v -> {
                Intent intent = new Intent(requireContext(), LiveDrawActivity.class);
                startActivity(intent);
            });
        }
    }

    private void setupViewPager() {
        // With swiping disabled, pages change only through tab selection, which goes through
        // CategoryTabListener.
        viewPager.setUserInputEnabled(false);
        viewPager.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
        viewPager.setAdapter(new HomeViewPagerAdapter(requireActivity()));
    }

    private void setupTabLayout() {
        // Attaching creates one tab per adapter page; setupTabIcons depends on these tabs already
        // existing.
        new TabLayoutMediator(
                tabLayout,
                viewPager,
                new TabConfigurator()
        ).attach();

        tabLayout.addOnTabSelectedListener(new CategoryTabListener());
    }

    // 设置标签图标
    private void setupTabIcons() {
        // Indexes iconResources by tab position, so it expects the adapter to yield no more than
        // the two entries listed.
        if (tabLayout == null) return;

        // 定义标签图标资源
        int[] iconResources = {
                R.drawable.ic_sports_lottery,  // 体彩图标
                R.drawable.ic_welfare_lottery   // 福彩图标
        };

        // 设置每个标签的图标
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                ContextCompat.getDrawable(requireContext(), iconResources[i]).setColorFilter(
                        Color.BLACK, PorterDuff.Mode.DST
                );
                // Each tab gets an icon and empty text, so the tabs show only images.
                tab.setIcon(iconResources[i]);
                // 清空文本
                tab.setText("");
            }
        }
    }

    /**
     * Leaves each new tab untouched at attach time; icons and text are applied afterwards by
     * setupTabIcons.
     */
    private static class TabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
        @Override
        public void onConfigureTab(TabLayout.Tab tab, int position) {
            // 可在此自定义标签样式
        }
    }

    private class CategoryTabListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            handleCategoryChange(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) { /* 空实现 */ }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // 重新选中时不需要处理
        }

        private void handleCategoryChange(int position) {
            // Position 0 maps to the first category string and any other position to the second;
            // the result is stored through setLottery_category and also pushed as the shared
            // search query so observers of the view model can react to the switch.
            String category = (position == 0) ? "体彩" : "福彩";
            setLottery_category(category);
            sharedViewModel.setSearchQuery(category);
        }
    }

    /**
     * Keeps the selected category's tab row from sliding under the toolbar, using on-screen
     * positions rather than scroll offsets.
     */
    private class ScrollHandler implements View.OnScrollChangeListener {
        private final View rootView;
        private boolean isAdjustingScroll = false;

        ScrollHandler(View rootView) {
            this.rootView = rootView;
        }

        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // The animation's own smoothScrollTo calls trigger this listener too; the flag ignores
            // them until the animation ends or is cancelled.
            if (isAdjustingScroll) return;

            Toolbar toolbar = rootView.findViewById(R.id.toolbar);
            // The tab row is found by key, so it is looked up fresh on each scroll for whichever
            // category is current.
            TabLayout lotteryTab = (TabLayout) UiControlManagement.getUiControl(getLottery_category() + "lotteryTabLayout");

            // 获取标签在屏幕中的位置
            int[] lotteryTabLocation = new int[2];
            lotteryTab.getLocationOnScreen(lotteryTabLocation);
            int tabTopY = lotteryTabLocation[1];

            // 获取工具栏在屏幕中的位置
            int[] toolbarLocation = new int[2];
            toolbar.getLocationOnScreen(toolbarLocation);
            int bottomY = toolbarLocation[1] + toolbar.getHeight();

            // Acts only when the tab's top is above the toolbar's bottom: a toolbar at screen y 50
            // and 150 high gives bottomY 200, and a tab top at 170 gives an overlap of 30.
            if (tabTopY < bottomY) {
                handleScrollAdjustment(scrollX, scrollY, bottomY - tabTopY);
            }
        }

        private void handleScrollAdjustment(int scrollX, int scrollY, int deltaY) {
            isAdjustingScroll = true;
            // The animated value runs from deltaY down to 0, so the target moves from scrollY to
            // scrollY - deltaY: with deltaY 30 and scrollY 400 it goes from 400 to 370, scrolling
            // up by exactly the overlap so the tab top meets the toolbar bottom.
            ValueAnimator animator = ValueAnimator.ofInt(deltaY, 0);
            animator.setDuration(500);
            animator.addUpdateListener(animation -> {
                int value = (int) animation.getAnimatedValue();
                nestedScrollView.smoothScrollTo(scrollX, scrollY - (deltaY - value));
            });
            animator.addListener(new AnimationCompletionHandler());
            animator.start();
        }

        private class AnimationCompletionHandler implements Animator.AnimatorListener {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the re-entry guard, passes false to the four switches on
                // LockableNestedScrollView, then resizes the article lists now that the layout has
                // settled.
                isAdjustingScroll = false;
                nestedScrollView.setScrollingEnabled(false);
                nestedScrollView.setListenerEnabled(false);
                nestedScrollView.setPreventMove(false);
                nestedScrollView.setPreventScroll(false);
                Log.d("HomeFragment", "动画完成");
                adjustRecyclerViewHeights();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled animation only clears the guard; the switch calls and list resizing
                // are skipped.
                isAdjustingScroll = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override public void onAnimationRepeat(Animator animation) {}
        }

        private void adjustRecyclerViewHeights() {

            BottomNavigationView bottomNavigationView = (BottomNavigationView) UiControlManagement.getUiControl("bottom_navigation_view");
            if (bottomNavigationView == null) return;
            TextView articlesTotalNumber = (TextView) UiControlManagement.getUiControl(getLottery_category()+"articlesTotalNumber");

            // 获取底部导航栏在屏幕中的位置
            int[] navLocation = new int[2];
            bottomNavigationView.getLocationOnScreen(navLocation);

            // 获取文章列表总数栏在屏幕中的位置
            int[] listLocation = new int[2];
            // Free space is the nav bar's top minus the bottom of the total-count view: a nav top
            // at 2000, a count view top at 1500 and a height of 60 give 440 pixels.
            articlesTotalNumber.getLocationOnScreen(listLocation);

            // 计算剩余空间
            int availableSpace = navLocation[1] - (listLocation[1] + articlesTotalNumber.getHeight());

            // 通知所有HomeArticleFragment调整高度
            for (int i = 0; i < 3; i++) {
                // Tries the keys suffixed 0, 1 and 2 for the current category; any that were not
                // registered come back null and are skipped.
                HomeArticleFragment fragment = (HomeArticleFragment) UiControlManagement.getUiControl(getLottery_category()+"HomeArticleFragment"+i);
                if (fragment != null) {
                    Log.d("HomeFragment", "  " + availableSpace);
                    fragment.setRecyclerViewHeight(availableSpace);
                }
            }
        }
    }

    private void setupScrollView() {
        // getView() is non-null here because this runs from onViewCreated after the view has been
        // returned by onCreateView.
        nestedScrollView.setOnScrollChangeListener(new ScrollHandler(getView()));
    }

    private void setupRefreshLayout() {
        SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        // Refresh runs handleRefresh on the UI thread through a method reference.
        swipeRefreshLayout.setOnRefreshListener(this::handleRefresh);
    }

    private void handleRefresh() {
        SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);

        // 刷新时停止轮播
        stopBannerAutoScroll();

        // 重新加载数据
        loadAdBanners();
        loadActivityBanners();

        // The spinner is hidden right away, without waiting for the two asynchronous banner loads
        // to finish.
        swipeRefreshLayout.setRefreshing(false);
        // Sends a fixed "refresh" string through the shared search query so observers of the view
        // model receive a new value.
        sharedViewModel.setSearchQuery("refresh");
    }

    /**
     * Each entry is optional in the layout; a missing view is skipped instead of throwing.
     */
    private void setupClickListeners() {
        View liveDrawEntry = getView().findViewById(R.id.live_draw_entry);
        if (liveDrawEntry != null) {
            liveDrawEntry.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), LiveDrawActivity.class);
                startActivity(intent);
            });
        }

        View quickPickEntry = getView().findViewById(R.id.cardQuickPick);
        if (quickPickEntry != null) {
            quickPickEntry.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), QuickPickActivity.class);
                startActivity(intent);
            });
        }

        View simulationEntry = getView().findViewById(R.id.lottery_simulation_entry);
        if (simulationEntry != null) {
            simulationEntry.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), LotterySimulationActivity.class);
                startActivity(intent);
            });
        }

        View drawingRulesEntry = getView().findViewById(R.id.drawing_rules_entry);
        if (drawingRulesEntry != null) {
            drawingRulesEntry.setOnClickListener(v -> {
                // 显示彩种选择弹窗
                showLotteryTypeDialog();
            });
        }
        // This listener replaces the one from setupToolbar, because both are set on the same
        // post_article_entry view and this one is set later.
        View publishEntry = getView().findViewById(R.id.post_article_entry);
        if (publishEntry != null) {
            publishEntry.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), EditorActivity.class);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(
                        requireContext(),
                        R.anim.slide_in_right,
                        R.anim.slide_out_left
                );
                // The options bundle applies the slide-in and slide-out animations to the editor
                // launch.
                startActivity(intent, options.toBundle());
            });
        }
    }

    private void showLotteryTypeDialog() {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // Inflated with no parent because the AlertDialog supplies its own container for the view
        // passed to setView.
        View dialogView = inflater.inflate(R.layout.dialog_lottery_type, null);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();

        // Each of the six buttons passes its own lottery name to the rules editor and then
        // dismisses the dialog.
        dialogView.findViewById(R.id.btnPl5).setOnClickListener(v -> {
            startDrawingRulesEdit("排列5");
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.btnQxc).setOnClickListener(v -> {
            startDrawingRulesEdit("七星彩");
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.btnDlt).setOnClickListener(v -> {
            startDrawingRulesEdit("大乐透");
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.btnFc3d).setOnClickListener(v -> {
            startDrawingRulesEdit("福彩3D");
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.btnSsq).setOnClickListener(v -> {
            startDrawingRulesEdit("双色球");
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.btnKl8).setOnClickListener(v -> {
            startDrawingRulesEdit("快乐8");
            dialog.dismiss();
        });

        // Cancel only closes the dialog and starts nothing.
        dialogView.findViewById(R.id.tvCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void startDrawingRulesEdit(String lotteryType) {
        Intent intent = new Intent(getActivity(), DrawingRulesEditActivity.class);
        // The receiving activity reads the chosen name from the "lottery_type" extra.
        intent.putExtra("lottery_type", lotteryType);
        startActivity(intent);
    }

    // 加载广告横幅数据
    private void loadAdBanners() {
        // 调用API接口获取广告横幅数据
        Call<JsonObject> call = ApiClient.getInstance().getApiService().getAdBanners();
        // Retrofit's Android callbacks are delivered on the main thread, so the callback can
        // update views and start the Handler directly.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        Gson gson = new Gson();
                        BannerResponse bannerResponse = gson.fromJson(response.body(), BannerResponse.class);

                        // The list is replaced only when the body decodes with code 200 and a
                        // non-empty list; any other answer leaves the previous banners and index
                        // in place.
                        if (bannerResponse.getCode() == 200 && bannerResponse.getBanners() != null && !bannerResponse.getBanners().isEmpty()) {
                            adBanners = bannerResponse.getBanners();
                            currentAdIndex = 0;
                            displayAdBanner(currentAdIndex);

                            // 如果有多张广告，启用轮播
                            if (adBanners.size() > 1) {
                                // Has no effect if rotation is already flagged as running, for
                                // example when the data arrives after onResume has already started
                                // it.
                                startBannerAutoScroll();
                            }
                        }
                    } catch (Exception e) {
                        // A decoding failure is logged and swallowed, so the banner keeps whatever
                        // it showed before.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 失败时不做处理，保持默认布局
                t.printStackTrace();
            }
        });
    }

    /**
     * Replaces the list and shows item 0 in a single step, with the same start-rotation rule as
     * the load callback; it returns early when the image view has not been bound yet.
     */
    private void displayAdBanner(List<Banner> banners) {
        if (banners == null || banners.isEmpty() || adBannerImageView == null) {
            return;
        }
        adBanners = banners;
        currentAdIndex = 0;
        displayAdBanner(currentAdIndex);

        // 如果有多张广告，启用轮播
        if (adBanners.size() > 1) {
            startBannerAutoScroll();
        }
    }

    // 显示指定索引的广告
    private void displayAdBanner(int index) {
        // Rejects an out-of-range index or an unbound view without changing currentAdBanner or the
        // dots.
        if (adBanners == null || adBanners.isEmpty() || index < 0 || index >= adBanners.size() || adBannerImageView == null) {
            return;
        }

        Banner banner = adBanners.get(index);
        currentAdBanner = banner;

        // 加载图片
        String imageUrl = banner.getImageUrl();
        // A relative path gets a fixed scheme and host prepended; a null URL is passed to Glide
        // unchanged and ends up showing the error drawable.
        if (imageUrl != null && !imageUrl.startsWith("http")) {
            // 如果不是完整URL，添加域名前缀
            imageUrl = "http://api.example" + banner.getImageUrl();
        }

        // Glide.with(this) ties the request to the fragment's lifecycle; the placeholder shows
        // while loading and the error icon if loading fails.
        Glide.with(this)
                .load(imageUrl)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_report_image)
                .centerCrop()
                .into(adBannerImageView);

        Log.d("HomeFragment", "点击广告横幅: "+imageUrl);
        // 设置点击事件
        adBannerCardView.setOnClickListener(v -> {
            // The listener is set again on every display, but because it reads currentAdBanner
            // when clicked it always acts on the current ad; an ad without a URL ignores the
            // click.
            if (currentAdBanner != null && currentAdBanner.getUrl() != null) {
                // 记录点击
                recordAdClick(currentAdBanner.getId());

                // 打开链接
                try {
                    // If no installed app can handle the VIEW intent, startActivity throws and the
                    // user sees a toast instead of a crash.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentAdBanner.getUrl()));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "无法打开链接", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        // 更新指示器
        updateIndicators(adIndicatorContainer, adBanners.size(), index);
    }

    // 记录广告点击（调用API）
    private void recordAdClick(int bannerId) {
        // Sends the click record without waiting for it; both success and failure are ignored, so
        // opening the link does not depend on this request.
        ApiClient.getInstance().getApiService().recordAdClick(bannerId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // 可以在这里处理点击记录的响应
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 记录失败不影响用户使用
            }
        });
    }

    // 加载活动横幅数据
    private void loadActivityBanners() {
        // 调用API接口获取活动横幅数据
        Call<JsonObject> call = ApiClient.getInstance().getApiService().getActivityBanners();
        // Mirrors loadAdBanners for the activity list: the same decoding, code 200 and non-empty
        // checks, index reset and start rule.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        Gson gson = new Gson();
                        BannerResponse bannerResponse = gson.fromJson(response.body(), BannerResponse.class);

                        if (bannerResponse.getCode() == 200 && bannerResponse.getBanners() != null && !bannerResponse.getBanners().isEmpty()) {
                            activityBanners = bannerResponse.getBanners();
                            currentActivityIndex = 0;
                            displayActivityBanner(currentActivityIndex);

                            // 如果有多张活动，启用轮播
                            if (activityBanners.size() > 1) {
                                startBannerAutoScroll();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 失败时不做处理，保持默认布局
                t.printStackTrace();
            }
        });
    }

    /**
     * Activity counterpart of displayAdBanner(List): it guards on the title view being bound,
     * stores the list, shows item 0 and starts rotation when there is more than one item.
     */
    private void displayActivityBanner(List<Banner> banners) {
        if (banners == null || banners.isEmpty() || activityTitleTextView == null) {
            return;
        }

        activityBanners = banners;
        currentActivityIndex = 0;
        displayActivityBanner(currentActivityIndex);

        // 如果有多张活动，启用轮播
        if (activityBanners.size() > 1) {
            startBannerAutoScroll();
        }
    }

    // 显示指定索引的活动
    private void displayActivityBanner(int index) {
        // Rejects an out-of-range index or an unbound title view without changing the text, the
        // listener or the dots.
        if (activityBanners == null || activityBanners.isEmpty() ||
                index < 0 || index >= activityBanners.size() || activityTitleTextView == null) {
            return;
        }

        Banner banner = activityBanners.get(index);
        currentActivityBanner = banner;

        // 设置活动标题和类型
        activityTitleTextView.setText(banner.getTitle());
        // A banner without a type shows an empty tag.
        activityTagTextView.setText(currentActivityBanner.getActivityType());

        // 设置活动描述
        activityDescTextView.setText(currentActivityBanner.getDescription());

        // 设置点击事件
        activityBannerCardView.setOnClickListener(v -> {
            // A banner whose type equals the registration literal sends a logged-out user to
            // AuthActivity with show_register set; for a logged-in user such a banner does
            // nothing, because the URL branch is an else-if and is skipped.
            if (currentActivityBanner.getActivityType() != null && currentActivityBanner.getActivityType().equals("注册")) {
                if (!User.isLogin()) {
                    Intent intent = new Intent(getActivity(), AuthActivity.class);
                    intent.putExtra("show_register", true);
                    startActivity(intent);
                    return;
                }
            } else if (currentActivityBanner != null && currentActivityBanner.getUrl() != null) {
                // 打开链接
                String url = currentActivityBanner.getUrl();
                // The same relative-path prefix used for ad images is applied to activity links.
                if (url != null && !url.startsWith("http")) {
                    // 如果不是完整URL，添加域名前缀
                    url = "http://api.example" + url;
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "无法打开链接", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        // 更新指示器
        updateIndicators(activityIndicatorContainer, activityBanners.size(), index);
    }

    // 更新指示器
    private void updateIndicators(LinearLayout container, int count, int selectedIndex) {
        if (container == null) {
            return;
        }

        // All dots are rebuilt on every call rather than updated in place, so the number of dots
        // always matches the count that was passed in.
        container.removeAllViews();

        if (count <= 1) {
            // 只有一张时不显示指示器
            return;
        }

        // One 8dp dot with 4dp side margins is added per item, and only the dot at selectedIndex
        // gets the "on" background: count 3 and selectedIndex 1 give off, on, off.
        for (int i = 0; i < count; i++) {
            View indicator = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dpToPx(8), dpToPx(8));
            params.setMargins(dpToPx(4), 0, dpToPx(4), 0);
            indicator.setLayoutParams(params);

            if (i == selectedIndex) {
                // 当前选中的
                indicator.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            } else {
                // 未选中的
                indicator.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            }

            container.addView(indicator);
        }
    }

    /**
     * Scales by display density and rounds to the nearest pixel: 8dp at density 2.75 is 22.0,
     * which rounds to 22 pixels.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
