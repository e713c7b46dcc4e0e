/*
 * Shows one page of paged articles in a RecyclerView that sits inside an outer
 * LockableNestedScrollView, which it looks up from UiControlManagement under a fixed key. Each
 * instance registers itself under a key built from the lottery category and its page number, so a
 * sibling page can be found by index and its list attached to the outer scroll view. An
 * activity-scoped SharedViewModel carries data both ways: while scrolling, this fragment publishes
 * the first visible Article, and it reacts to an Integer (page switch) or the string "refresh"
 * (scroll to top and reload). Paging load states switch two Lottie indicators on and off, and
 * scroll events drive the scroll-to-top button and a bounce animation at the top of the list.
 */
package com.belrelin.caiwang.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.CombinedLoadStates;
import androidx.paging.LoadState;
import androidx.paging.PagingData;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.belrelin.caiwang.FixedHeightLinearLayoutManager;
import com.belrelin.caiwang.LockableNestedScrollView;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.UiControlManagement;
import com.belrelin.caiwang.activity.article.ArticleActivity;
import com.belrelin.caiwang.adapter.ArticlesPagingAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.api.LotteryApiService;
import com.belrelin.caiwang.model.Article;
import com.belrelin.caiwang.viewmodel.ArticlesViewModel;
import com.belrelin.caiwang.viewmodel.SharedViewModel;

import java.util.Objects;

import kotlin.Unit;

public class HomeArticleFragment extends BaseFragment {
    // 常量定义
    public static final String TAG = "HomeArticleFragment";
    /**
     * Key of the outer scroll view in UiControlManagement; every getLockableScrollView lookup uses
     * it.
     */
    private static final String SCROLL_VIEW_KEY = "home_nested_scroll_view";
    /**
     * Argument key that carries pageNum across fragment recreation.
     */
    private static final String ARG_NUMBER = "number_key";
    /**
     * The scroll-to-top button is shown once the last visible position passes 10, i.e. from
     * position 11 on, and hidden again below that.
     */
    private static final int FAB_VISIBILITY_THRESHOLD = 10;
    private static final int ROTATION_REPEAT_COUNT = 3;
    private static final int ROTATION_DURATION_MS = 1000;
    private static final int DIVIDER_RESOURCE = R.drawable.divider;

    /**
     * Set when createBounceAnimation starts and cleared only in the delayed reset 100 ms after the
     * animation ends, so onScrolled cannot start a second bounce while one is still in progress.
     */
    private boolean isBounceAnimationRunning = false; // 防止重复触发动画
    /**
     * Starts true and is set back to true by handleScrollToTop; the next refresh that reaches
     * NotLoading scrolls the list to position 0 once and clears it.
     */
    private boolean isInitialLoad = true; // 是否为页面首次加载

    /**
     * Stays -1 when no argument is given; it is part of the registry key and is passed to
     * lotteryTypeIndex when the ViewModel is built.
     */
    protected int pageNum = -1;

    // UI组件
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ArticlesPagingAdapter adapter;
    private LottieAnimationView lottieAnimationView;
    private LottieAnimationView followingLoadsAnimation;
    private FloatingActionButton fabScrollToTop;
    private ArticlesViewModel articlesViewModel;

    // 状态变量
    private Long currentTimestamp;
    /**
     * Static, so every instance in the process shares it: the last value given to
     * setRecyclerViewHeight is applied to lists created later, and 0 means no height has been set
     * yet.
     */
    private static int rvHeight = 0;
    private SharedViewModel sharedViewModel;

    public HomeArticleFragment() {
    }

    /**
     * pageNum is kept in the arguments too, so a fragment the system recreates through the empty
     * constructor gets it back in onCreate.
     */
    public HomeArticleFragment(int pageNum) {
        this.pageNum = pageNum;
        Bundle args = new Bundle();
        args.putInt(ARG_NUMBER, pageNum);
        setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before inflation so that sharedViewModel exists before the scroll callbacks, which
        // are registered in onViewCreated, call setSearchQuery.
        setupSharedViewModel();
        return inflater.inflate(R.layout.fragment_home_article, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: views are bound first, setupViewModel needs the adapter created in
        // setupRecyclerView, and the fragment is registered last so that a sibling that finds it
        // by key can read its layoutManager and adapter.
        initializeComponents(view);
        setupRecyclerView();
        setupViewModel();
        registerFragmentInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the ViewModel factory sees the restored pageNum; a missing
        // key falls back to -1.
        if (getArguments() != null) {
            pageNum = getArguments().getInt(ARG_NUMBER, -1);
        }
    }

    // ================= 核心功能模块 =================

    /**
     * 初始化所有UI组件
     *
     * @param view 父View
     */
    private void initializeComponents(View view) {
        initViews(view);
        setupFabClickListener();
        setupGestureDetection();
        setupScrollListener();
    }

    /**
     * 绑定XML中的View组件
     *
     * @param view 父View
     */
    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.homeArticlesRecyclerView);
        fabScrollToTop = view.findViewById(R.id.fabScrollToTop);
        lottieAnimationView = view.findViewById(R.id.customRefreshIndicator);
        followingLoadsAnimation = view.findViewById(R.id.loadingIndicator);
        setupFabButton();
    }

    /**
     * 配置浮动按钮属性
     */
    private void setupFabButton() {
        fabScrollToTop.setCompatElevation(8f);
    }

    /**
     * 初始化RecyclerView配置
     */
    private void setupRecyclerView() {
        adapter = new ArticlesPagingAdapter();

        // 设置列表项点击监听
        adapter.setOnItemClickListener(article -> {
            Intent intent = new Intent(requireContext(), ArticleActivity.class);
            String articleDataJson = new Gson().toJson(article);

            intent.putExtra("article", articleDataJson);
            intent.putExtra("articleId", String.valueOf(article.getId()));

            ActivityOptionsCompat.makeCustomAnimation(
                    requireContext(), R.anim.slide_in_right, R.anim.slide_out_left);
            startActivity(intent);
        });

        // 配置布局管理器
        layoutManager = new FixedHeightLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // 设置适配器
        recyclerView.setAdapter(adapter);
        // Stops the list from dispatching its scrolls as nested scrolls to the outer scroll view.
        recyclerView.setNestedScrollingEnabled(false);


        // The list needs an explicit pixel height: the shared rvHeight once a page has set it,
        // otherwise the full display height, for example 2400 on a screen that is 2400 px tall.
        if (rvHeight > 0) {
            recyclerView.getLayoutParams().height = rvHeight;
        } else {
            recyclerView.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels;
        }

        // 添加分割线
        addItemDecoration();

        // When the outer scroll view is not registered yet, nothing is linked here; linking
        // happens later through attachToScrollView when the page is switched.
        LockableNestedScrollView sv = getLockableScrollView();
        if (sv != null) {
            sv.setChildRecyclerView(recyclerView);
        }
    }

    /**
     * 配置列表项分割线
     */
    private void addItemDecoration() {
        DividerItemDecoration decoration = new DividerItemDecoration(
                recyclerView.getContext(),
                DividerItemDecoration.VERTICAL
        );
        // requireNonNull throws a NullPointerException if the divider drawable cannot be loaded,
        // instead of installing a null drawable.
        decoration.setDrawable(
                Objects.requireNonNull(
                        ContextCompat.getDrawable(requireContext(), DIVIDER_RESOURCE)
                )
        );
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * 初始化ViewModel
     */
    private void setupViewModel() {
        // The ViewModel is scoped to this fragment, so each page keeps its own article stream
        // across configuration changes.
        articlesViewModel = new ViewModelProvider(this, new ArticlesViewModelFactory())
                .get(ArticlesViewModel.class);

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed and
        // new PagingData is not submitted to a dead view.
        articlesViewModel.getArticleLiveData()
                .observe(getViewLifecycleOwner(), this::submitPagingData);

        adapter.addLoadStateListener(this::handleLoadState);
    }

    /**
     * 提交分页数据到适配器
     *
     * @param pagingData 数据分页对象
     */
    private void submitPagingData(PagingData<Article> pagingData) {
        adapter.submitData(getViewLifecycleOwner().getLifecycle(), pagingData);
    }

    /**
     * 处理数据加载状态
     *
     * @param loadStates 加载状态对象
     * @return Kotlin的Unit对象
     */
    private Unit handleLoadState(CombinedLoadStates loadStates) {
        // The refresh state drives the top Lottie indicator: hidden when idle or failed, shown
        // while loading.
        if (loadStates.getRefresh() instanceof LoadState.NotLoading) {
            // 数据加载完成时隐藏进度条
            lottieAnimationView.setVisibility(View.GONE);

            // This guard makes the jump to the top happen once per initial load or manual
            // scroll-to-top, not on every refresh that finishes.
            if (isInitialLoad) {
                recyclerView.scrollToPosition(0); // 强制回到顶部
                isInitialLoad = false;
            }
        } else if (loadStates.getRefresh() instanceof LoadState.Loading) {
            // 正在加载时显示进度条
            lottieAnimationView.setVisibility(View.VISIBLE);
        } else if (loadStates.getRefresh() instanceof LoadState.Error) {
            // 加载出错时隐藏进度条
            lottieAnimationView.setVisibility(View.GONE);
        }

        if (!(loadStates.getRefresh() instanceof LoadState.NotLoading)
                || !loadStates.getAppend().getEndOfPaginationReached()) {
            boolean isRefreshing = loadStates.getRefresh() instanceof LoadState.Loading;
        }

        // The append state, meaning pages loaded at the end of the list, drives the bottom
        // indicator in the same way the refresh state drives the top one.
        if (loadStates.getAppend() instanceof LoadState.Loading) {
            // 显示"正在加载"状态
            followingLoadsAnimation.setVisibility(View.VISIBLE);
        } else if (loadStates.getAppend() instanceof LoadState.NotLoading) {
            followingLoadsAnimation.setVisibility(View.GONE);
        } else if (loadStates.getAppend() instanceof LoadState.Error) {
            // 加载出错时隐藏加载动画
            followingLoadsAnimation.setVisibility(View.GONE);
        }
        // The listener is a Kotlin function type, so the method must return Unit.INSTANCE.
        return Unit.INSTANCE;
    }

    // ================= 用户交互功能 =================

    /**
     * 设置浮动按钮点击事件
     */
    private void setupFabClickListener() {
        fabScrollToTop.setOnClickListener(v -> handleScrollToTop());
    }

    /**
     * 处理滚动到顶部的逻辑
     */
    private void handleScrollToTop() {
        currentTimestamp = System.currentTimeMillis();
        // Re-arms the one-time jump to the top, so a refresh started after this call (as in the
        // "refresh" branch of handlePageChange) also lands at position 0.
        isInitialLoad = true;
        recyclerView.scrollToPosition(0);
        updateScrollViewState();
    }

    /**
     * 更新滚动容器状态
     */
    private void updateScrollViewState() {
        // Does nothing when the outer scroll view is not registered; otherwise it sets the four
        // flags and then smooth-scrolls the container to its top.
        LockableNestedScrollView sv = getLockableScrollView();
        if (sv != null) {
            sv.setScrollingEnabled(true);
            sv.setListenerEnabled(true);
            sv.setPreventMove(true);
            sv.setPreventScroll(true);
            sv.smoothScrollTo(0, 0);
        }
    }

    // ================= 滚动行为监听 =================

    /**
     * 配置RecyclerView滚动监听
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Per listener, and it is only ever set to true: the first time the list reaches its
            // top while outer scrolling is disabled only arms it, and every later time triggers a
            // bounce.
            private boolean hasReachedTopOnce = false;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Every scroll event, even a 1 px move, republishes the first visible article and
                // re-checks the button threshold.
                handleScrollPosition();
                updateFabVisibility();

                // 到达列表顶部触发回弹动画
                if (!recyclerView.canScrollVertically(-1) && !isBounceAnimationRunning) {
                    LockableNestedScrollView sv = getLockableScrollView();

                    if (sv != null && !sv.isScrollingEnabled()) {
                        if (!hasReachedTopOnce) {
                            hasReachedTopOnce = true;
                        } else {
                            createBounceAnimation();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 检查RecyclerView是否已回到顶部
                    if (!recyclerView.canScrollVertically(-1)) {
                        getLockableScrollView();
                    }
                }
            }
        });
    }

    // ================= 辅助方法 =================

    /**
     * 处理滚动位置更新
     */
    private void handleScrollPosition() {
        // An empty list gives NO_POSITION and nothing is published; a position whose item is null
        // publishes a blank Article instead.
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        if (firstVisibleItemPosition != RecyclerView.NO_POSITION) {
            Article articleItem = adapter.getArticleItemAt(firstVisibleItemPosition);

            if (articleItem != null) {
                sharedViewModel.setSearchQuery(articleItem);
            } else {
                sharedViewModel.setSearchQuery(new Article());
            }
        }
    }


    /**
     * 更新浮动按钮可见性
     */
    private void updateFabVisibility() {
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        if (lastVisibleItem > FAB_VISIBILITY_THRESHOLD) {
            fabScrollToTop.show();
        } else {
            fabScrollToTop.hide();
        }
    }

    /**
     * 配置手势检测
     */
    private void setupGestureDetection() {
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());
        // Returning false lets the RecyclerView still receive every touch; the detector only
        // watches the events, and its return values are not used.
        recyclerView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return false;
        });
    }

    /**
     * 初始化共享ViewModel实例
     */
    private void setupSharedViewModel() {
        // Scoped to the activity, so all page fragments share one instance.
        sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
        sharedViewModel.getSearchQuery().observe(getViewLifecycleOwner(), this::handlePageChange);
    }

    /**
     * 处理多类型页面切换逻辑
     *
     * @param pageData 带有类型标识的页面数据（Integer或String）
     */
    private void handlePageChange(Object pageData) {
        // An Integer links that page's list to the outer scroll view. "refresh" first scrolls to
        // the top and re-arms isInitialLoad, then reloads the adapter. Any other value, such as an
        // Article, is ignored.
        if (pageData instanceof Integer) {
            linkRecyclerViewToScrollView((Integer) pageData);
        } else if (pageData instanceof String && "refresh".equals(pageData)) {
            handleScrollToTop();
            adapter.refresh();
        }
    }


    /**
     * When no fragment is registered under the key for pageIndex, nothing happens; otherwise the
     * linked fragment's list is attached and its first visible article is published.
     */
    private void linkRecyclerViewToScrollView(int pageIndex) {
        LockableNestedScrollView nestedScrollView = getLockableScrollView();
        HomeArticleFragment fragment = getLinkedFragment(pageIndex);

        if (fragment != null) {
            fragment.attachToScrollView(nestedScrollView);
            updateSharedViewModel(fragment);
        }
    }


    /**
     * 注册Fragment实例
     */
    private void registerFragmentInstance() {
        // Combining category and page number lets pages of different categories register side by
        // side; for category "X" and page 2 the key is "XHomeArticleFragment2", the same string
        // getLinkedFragment builds.
        UiControlManagement.setUiControl(getFragmentKey(), this);
    }

    /**
     * 生成页面标识键（唯一）
     */
    private String getFragmentKey() {
        String category = getLottery_category();
        return category + "HomeArticleFragment" + pageNum;
    }


    /**
     * 根据页码获取关联的Fragment（唯一）
     */
    private HomeArticleFragment getLinkedFragment(int pageIndex) {
        String key = getLottery_category() + "HomeArticleFragment" + pageIndex;
        return (HomeArticleFragment) UiControlManagement.getUiControl(key);
    }


    /**
     * 将当前RecyclerView绑定到指定滚动容器
     */
    private void attachToScrollView(LockableNestedScrollView nestedScrollView) {
        if (nestedScrollView != null) {
            nestedScrollView.setChildRecyclerView(recyclerView);
        }
    }

    /**
     * 更新ViewModel中的当前数据
     */
    private void updateSharedViewModel(HomeArticleFragment fragment) {
        // Uses the linked fragment's own layout manager, adapter and sharedViewModel. NO_POSITION
        // publishes a blank Article, but a null item at a valid position publishes nothing, which
        // differs from handleScrollPosition.
        int firstPosition = fragment.layoutManager.findFirstVisibleItemPosition();
        Article targetArticle = (firstPosition != RecyclerView.NO_POSITION)
                ? fragment.adapter.getArticleItemAt(firstPosition)
                : new Article();

        if (targetArticle != null) {
            fragment.sharedViewModel.setSearchQuery(targetArticle);
        }
    }

    /**
     * 获取滚动容器
     */
    private LockableNestedScrollView getLockableScrollView() {
        // Returns null when no scroll view is registered under SCROLL_VIEW_KEY; every caller
        // checks for that.
        return (LockableNestedScrollView) UiControlManagement.getUiControl(SCROLL_VIEW_KEY);
    }

    /**
     * 动态设置 RecyclerView 的高度（单位：像素）
     *
     * @param height 目标高度（px）
     */
    public void setRecyclerViewHeight(int height) {
        // Must be called after the view exists. The new height is also stored in the static
        // rvHeight, so pages created later start with it.
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        int oldHeight = params.height; // 保存原始高度
        params.height = height; // 设置新高度
        recyclerView.setLayoutParams(params); // 应用新的布局参数
        rvHeight = height;
    }

    // ================= 内部类和回调 =================

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Scrolls are left unconsumed and single taps are reported as handled, but these results
         * only go back to the detector.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    }

    /**
     * Builds the ViewModel from the shared API service and the type that lotteryTypeIndex derives
     * from category and pageNum, so it must run after onCreate has restored pageNum; the unchecked
     * cast relies on setupViewModel being the only caller, which asks for ArticlesViewModel.
     */
    private class ArticlesViewModelFactory implements ViewModelProvider.Factory {
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            LotteryApiService api = ApiClient.getInstance().getApiService();
            String type = lotteryTypeIndex(getLottery_category(), pageNum);
            // lotteryTypeIndex 可能返回 null，此时使用空字符串
            if (type == null) {
                type = "";
            }
            return (T) new ArticlesViewModel(api, type);
        }
    }

    /**
     * 创建回弹动画效果
     * 当RecyclerView已在顶部且外层滚动容器未启用滚动时触发
     */
    private void createBounceAnimation() {
        // Moves the list down 30 px over 150 ms, then after another 100 ms snaps it back, clears
        // the flag and, if the outer scroll view exists, scrolls the list to position 0 and
        // re-enables outer scrolling. onScrolled only calls this while outer scrolling is
        // disabled.
        if (isBounceAnimationRunning) return;
        isBounceAnimationRunning = true;

        // 创建回弹动画
        ObjectAnimator bounceUp = ObjectAnimator.ofFloat(recyclerView, "translationY", 0f, 30f);
        bounceUp.setDuration(150);

        bounceUp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 添加延迟确保动画完成后再执行后续操作
                recyclerView.postDelayed(() -> {
                    recyclerView.setTranslationY(0f);
                    isBounceAnimationRunning = false;

                    // 动画完成后重置滚动状态
                    LockableNestedScrollView sv = getLockableScrollView();
                    if (sv != null) {
                        recyclerView.smoothScrollToPosition(0);
                        sv.enableScrolling(true);
                    }
                }, 100); // 添加100ms延迟
            }
        });

        bounceUp.start();
    }
}
