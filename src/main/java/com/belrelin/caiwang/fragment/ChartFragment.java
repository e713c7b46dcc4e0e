/*
 * Shows a paged, pull-to-refresh list of articles of type "cpmb" fetched through the shared
 * ApiClient. When the user scrolls within three items of the end, it appends the next PAGE_SIZE
 * (10) items; tapping an item opens ArticleActivity. onViewCreated wires the views, list, swipe
 * refresh and scroll-to-top button and then starts the first load, and both onResume and swipe
 * refresh restart from page 1. The scroll listener and the Retrofit callbacks share currentPage,
 * isLoading, hasMoreData and lastUpdateTimestamp, and isLoading keeps at most one request running.
 */
package com.belrelin.caiwang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.activity.article.ArticleActivity;
import com.belrelin.caiwang.adapter.LotteryChartAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.Article;
import com.belrelin.caiwang.response.ArticleResponse;
import com.belrelin.caiwang.response.DataContainer;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChartFragment extends BaseFragment {
    private static final String TAG = "ChartFragment";
    private static final String LOTTERY_TYPE = "cpmb";
    private static final int PAGE_SIZE = 10;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView emptyView;
    private LotteryChartAdapter adapter;
    private LinearLayoutManager layoutManager;
    private FloatingActionButton fabScrollToTop;

    /**
     * Next page to request; reset to 1 on refresh, otherwise set from the server's pagination as
     * its page plus one.
     */
    private int currentPage = 1;
    /**
     * Must be cleared on every outcome, as both callbacks do, or no further load could start.
     */
    private boolean isLoading = false;
    /**
     * Set false when the server reports no next page or sends no pagination, which stops
     * scroll-triggered loads until a later response sets it again.
     */
    private boolean hasMoreData = true;
    /**
     * Time of the last non-empty successful load; sent only with load-more requests.
     */
    private long lastUpdateTimestamp = 0;

    /**
     * Compared with the last visible adapter position, so the button appears once position 11 (the
     * twelfth row) is on screen.
     */
    private static final int FAB_VISIBILITY_THRESHOLD = 10; // 当可见项大于此值时显示回到顶部按钮

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_chart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initViews must run first because the setup methods and loadData use the view fields, and
        // the adapter must exist before loadData since showLoading reads its item count.
        super.onViewCreated(view, savedInstanceState);

        // 初始化视图
        initViews(view);

        // 初始化 RecyclerView
        setupRecyclerView();

        // 初始化 SwipeRefreshLayout
        setupSwipeRefresh();

        // 设置回到顶部按钮
        setupFabClickListener();

        // 加载数据
        loadData(true);
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        progressBar = view.findViewById(R.id.progressBar);
        emptyView = view.findViewById(R.id.emptyView);
        fabScrollToTop = view.findViewById(R.id.fabScrollToTop);
    }

    private void setupRecyclerView() {
        adapter = new LotteryChartAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // 设置点击监听
        adapter.setOnItemClickListener((chartData, position) -> {
            // 处理点击事件
            Intent articleIntent = new Intent(requireActivity(), ArticleActivity.class);
            // The clicked item goes over as a Gson JSON string, with its id passed separately as a
            // string.
            articleIntent.putExtra("article", new Gson().toJson(chartData));
            articleIntent.putExtra("articleId", String.valueOf(chartData.getId()));
            // Passed as the string "false", not a boolean, so it comes back as a String extra.
            articleIntent.putExtra("is_back_top_activity", "false");
            ActivityOptionsCompat articleOptions = ActivityOptionsCompat.makeCustomAnimation(requireActivity(),
                    R.anim.slide_in_right, R.anim.slide_out_left);
            startActivity(articleIntent);
        });

        // 添加滚动监听器
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Skipped while a request runs or after the last page, so a burst of scroll events
                // does not start duplicate loads.
                if (!isLoading && hasMoreData) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // e.g. 5 visible rows starting at position 12 of 20 give 17 >= 17 and trigger
                    // a load; findFirstVisibleItemPosition returns -1 when nothing is laid out,
                    // which the second test excludes.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 3
                            && firstVisibleItemPosition >= 0) {
                        loadMoreData();
                    }
                }

                // 更新回到顶部按钮显示状态
                updateFabVisibility();
            }
        });
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Restarting at page 1 makes the response replace the adapter's data instead of
            // appending.
            currentPage = 1;
            loadData(true);
        });
    }

    private void loadData(boolean isRefresh) {
        // A call made while a request runs is dropped; a swipe during a load leaves the spinner
        // showing until the running request's callback hides it, and onResume's refresh right
        // after the first load returns here.
        if (isLoading) return;

        isLoading = true;
        if (isRefresh) {
            showLoading();
        }

        // A refresh passes null in place of a timestamp; load-more passes the time of the last
        // successful load.
        ApiClient.getInstance().getApiService()
                .getArticles(LOTTERY_TYPE, currentPage, PAGE_SIZE, isRefresh ? null : lastUpdateTimestamp)
                .enqueue(new Callback<ArticleResponse>() {
                    @Override
                    public void onResponse(Call<ArticleResponse> call, Response<ArticleResponse> response) {
                        // Cleared before any branch, so every outcome, error codes included, lets
                        // the next load start.
                        isLoading = false;
                        hideLoading();

                        if (response.isSuccessful() && response.body() != null) {
                            ArticleResponse responseData = response.body();
                            // Both the HTTP status and the body's own code are checked; only a
                            // body code of 200 counts as success, and any other code shows the
                            // body's message.
                            if (responseData.getCode() == 200) {
                                DataContainer data = responseData.getData();
                                if (data != null) {
                                    List<Article> articles = data.getResults();
                                    ArticleResponse.Pagination pagination = data.getPagination();

                                    if (articles != null && !articles.isEmpty()) {
                                        if (isRefresh) {
                                            // A refresh replaces the whole list; a later page is
                                            // appended to it.
                                            adapter.setData(articles);
                                        } else {
                                            adapter.addData(articles);
                                        }

                                        if (pagination != null) {
                                            hasMoreData = pagination.isHasNext();
                                            // e.g. a response for page 2 sets currentPage to 3 for
                                            // the next scroll-triggered load.
                                            currentPage = pagination.getPage() + 1;
                                        } else {
                                            hasMoreData = false;
                                        }

                                        lastUpdateTimestamp = System.currentTimeMillis() ;
                                        showContent();
                                    } else if (isRefresh) {
                                        showEmpty();
                                    }
                                } else if (isRefresh) {
                                    showEmpty();
                                }
                            } else {
                                showError(responseData.getMessage());
                            }
                        } else {
                            showError("请求失败，请稍后重试");
                        }
                    }

                    @Override
                    public void onFailure(Call<ArticleResponse> call, Throwable t) {
                        Log.e(TAG, "加载数据失败", t);
                        isLoading = false;
                        hideLoading();
                        showError("网络异常，请检查网络连接");
                    }
                });
    }

    private void loadMoreData() {
        if (hasMoreData && !isLoading) {
            loadData(false);
        }
    }

    private void showLoading() {
        // The centre spinner appears only over an empty list; with rows present, the existing rows
        // stay in view.
        if (adapter.getItemCount() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        emptyView.setVisibility(View.GONE);
    }

    private void hideLoading() {
        // Both indicators are cleared because a load may have been started by a swipe, with its
        // own spinner, or from code, with progressBar.
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
    }

    private void showContent() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmpty() {
        // Only an empty adapter switches to the empty view, so a failed or empty refresh keeps
        // rows already loaded.
        if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void showError(String message) {
        // The callback can arrive after the fragment is detached, when there is no context for a
        // toast; the toast and view switch are skipped then.
        if (isAdded()) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            if (adapter.getItemCount() == 0) {
                showEmpty();
            }
        }
    }

    /**
     * 刷新数据
     */
    public void refresh() {
        currentPage = 1;
        loadData(true);
    }

    /**
     * On first display this runs after onViewCreated, so its refresh is dropped if the first
     * request is still running.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 每次页面恢复时刷新数据
        refresh();
    }

    private void setupFabClickListener() {
        fabScrollToTop.setOnClickListener(v -> handleScrollToTop());
    }

    private void handleScrollToTop() {
        // 直接平滑滚动到顶部
        recyclerView.smoothScrollToPosition(0);
        // Hidden at once, but the smooth scroll fires onScrolled, which again shows or hides it
        // from the last visible position as the list moves.
        fabScrollToTop.hide();
    }

    private void updateFabVisibility() {
        // Returns -1 when nothing is laid out, which keeps the button hidden.
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

        // 如果最后一个可见项的位置大于阈值，显示按钮，否则隐藏
        if (lastVisiblePosition > FAB_VISIBILITY_THRESHOLD) {
            fabScrollToTop.show();
        } else {
            fabScrollToTop.hide();
        }
    }
}
