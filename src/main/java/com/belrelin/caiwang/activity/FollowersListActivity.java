/*
 * Shows the current user's followers in a paged RecyclerView. Page 1 loads in onCreate, and
 * scrolling down near the end requests currentPage + 1. Successful pages accumulate in
 * followersList, and a fresh copy is submitted to the adapter after each one. isLoading stops
 * overlapping requests, and an empty view replaces the list when nothing has been loaded. Tapping
 * an item opens UserProfileActivity for that user's id.
 */
package com.belrelin.caiwang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.adapter.FollowersAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.api.LotteryApiService;
import com.belrelin.caiwang.model.FollowerUser;
import com.belrelin.caiwang.response.FollowersResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 粉丝列表Activity
 * 显示关注当前用户的所有粉丝列表
 */
public class FollowersListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private FollowersAdapter adapter;
    private LinearLayout emptyView;
    
    private Toolbar toolbar;
    
    private ProgressBar progressBar;
    private LotteryApiService apiService;
    
    /**
     * Last page that returned items; the next request asks for one more than this.
     */
    private int currentPage = 1;
    /**
     * Page size sent with every request.
     */
    private final int PAGE_SIZE = 10;
    private boolean isLoading = false;
    /**
     * Taken from the server's pagination after each page that returned items; once false,
     * scrolling loads nothing more.
     */
    private boolean hasNextPage = true;
    
    /**
     * Accumulates every loaded page; page 1 clears it first.
     */
    private final List<FollowerUser> followersList = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers_list);
        
        // 初始化API服务
        apiService = ApiClient.getInstance().getApiService();
        
        // 初始化视图
        initViews();
        
        // 设置RecyclerView
        setupRecyclerView();
        
        // 加载数据
        loadFollowersList(currentPage);
    }
    
    /**
     * 初始化视图
     */
    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        progressBar = findViewById(R.id.progress_bar);
        // The toolbar's navigation icon closes this screen.
        toolbar = findViewById(R.id.tl_back);
        
        // 设置返回按钮监听器
        toolbar.setNavigationOnClickListener(v -> finish());
    }
    
    /**
     * 设置RecyclerView
     */
    private void setupRecyclerView() {
        adapter = new FollowersAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        
        // 设置点击监听器
        adapter.setOnItemClickListener(user -> {
            // 点击粉丝项跳转到用户个人资料页
            UserProfileActivity.start(this, user.getId());
        });
        
        // 添加滚动监听器，实现分页加载
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // 只在向下滚动时处理分页加载
                if (dy > 0) {
                    // Loads when the last visible item is within three items of the end. For
                    // example, with 5 visible, first visible position 2 and 10 items in total, 5 +
                    // 2 + 3 = 10 ≥ 10, so the next page is requested.
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    
                    // 如果不在加载中且还有下一页，且即将滑动到底部
                    if (!isLoading && hasNextPage && (visibleItemCount + firstVisibleItemPosition + 3) >= totalItemCount) {
                        // 加载下一页
                        loadFollowersList(currentPage + 1);
                    }
                }
            }
        });
    }
    
    /**
     * 加载粉丝列表
     * @param page 页码
     */
    private void loadFollowersList(int page) {
        // Ignores calls while a request is in flight, including repeated scroll events.
        if (isLoading) return;
        
        isLoading = true;
        
        // 显示加载指示器
        if (page == 1) {
            // Only the first page shows the spinner; later pages load without it.
            progressBar.setVisibility(View.VISIBLE);
        }
        
        // 调用API获取粉丝列表
        Call<FollowersResponse> call = apiService.getFollowersList(page, PAGE_SIZE);
        call.enqueue(new Callback<FollowersResponse>() {
            @Override
            public void onResponse(Call<FollowersResponse> call, Response<FollowersResponse> response) {
                // Retrofit runs these callbacks on the Android main thread, so the views and list
                // are updated directly here.
                isLoading = false;
                
                // 隐藏加载指示器
                progressBar.setVisibility(View.GONE);
                
                if (response.isSuccessful() && response.body() != null) {
                    FollowersResponse followersResponse = response.body();
                    
                    // Needs both an HTTP success and a body code of 200 with data; otherwise the
                    // body's message is shown.
                    if (followersResponse.getCode() == 200 && followersResponse.getData() != null) {
                        // 获取粉丝列表
                        List<FollowerUser> followers = followersResponse.getData().getResults();
                        
                        // 如果是第一页，清空现有数据
                        if (page == 1) {
                            followersList.clear();
                        }
                        
                        // 添加新数据
                        if (followers != null && !followers.isEmpty()) {
                            // An empty or null page adds nothing and leaves currentPage and
                            // hasNextPage unchanged.
                            followersList.addAll(followers);
                            // 更新适配器数据
                            List<FollowerUser> tempList = new ArrayList<>(followersList);
                            // A new list is passed each time instead of the same followersList
                            // instance.
                            adapter.submitList(tempList);
                            
                            // 更新分页状态
                            currentPage = page;
                            hasNextPage = followersResponse.getData().getPagination().isHasNext();
                        }
                        
                        // 检查是否没有数据
                        if (followersList.isEmpty()) {
                            // The empty view appears only when nothing at all has been loaded, not
                            // when a later page comes back empty.
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(FollowersListActivity.this, "获取粉丝列表失败: " + followersResponse.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        // Reads the error body as text for the toast; if reading fails, a generic
                        // message is shown instead.
                        String errorMsg = response.errorBody() != null ? response.errorBody().string() : "Unknown error";
                        Toast.makeText(FollowersListActivity.this, "获取粉丝列表失败: " + errorMsg, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(FollowersListActivity.this, "获取粉丝列表失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            
            @Override
            public void onFailure(Call<FollowersResponse> call, Throwable t) {
                // Clears the loading flag so a later scroll can try again.
                isLoading = false;
                
                // 隐藏加载指示器
                progressBar.setVisibility(View.GONE);
                
                Toast.makeText(FollowersListActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    

}
