/*
 * Shows one user's profile and a paged list of their articles, and lets the viewer follow or
 * unfollow them. onCreate reads the user id, wires the views, then starts the profile request and
 * the first article page side by side. Each Retrofit answer arrives on the main thread and writes
 * straight into the views. The follow button's action depends on isFollowed, which only
 * showProfile sets, so every follow change goes through a profile reload. Article paging keeps
 * currentPage, isLoading and hasNextPage, which loadArticles and the scroll listener share; the
 * listener asks for the next page when the list nears its end.
 */
package com.belrelin.caiwang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.activity.article.ArticleActivity;
import com.belrelin.caiwang.adapter.LotteryChartAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.api.LotteryApiService;
import com.belrelin.caiwang.model.UserInfo;
import com.belrelin.caiwang.response.ArticleResponse;
import com.belrelin.caiwang.response.UserProfileResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 用户主页：资料、关注/取消关注、该用户的文章
 */
public class UserProfileActivity extends AppCompatActivity {
    /**
     * Intent extra key shared by start and onCreate; the id travels as an int.
     */
    private static final String EXTRA_USER_ID = "user_id";
    private static final int PAGE_SIZE = 10;

    private int userId;
    private LotteryApiService apiService;
    private LotteryChartAdapter adapter;

    private CircleImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvBio;
    private TextView tvFollowersCount;
    private TextView tvFollowingCount;
    private TextView tvArticlesCount;
    private Button btnFollow;
    private TextView tvEmpty;

    /**
     * Follow state as last reported by the server. It picks both the button label and which of
     * follow or unfollow the next tap sends.
     */
    private boolean isFollowed;
    /**
     * Next page to request, counted from 1. It advances only after a page arrives, so a failed
     * request asks for the same page again.
     */
    private int currentPage = 1;
    /**
     * Set before each request is queued and cleared by its answer, so scroll events cannot queue a
     * second request for the same page.
     */
    private boolean isLoading = false;
    /**
     * Cleared when the server reports no further page, or sends no pagination at all; after that,
     * scrolling loads nothing more.
     */
    private boolean hasNextPage = true;

    /**
     * Builds the intent for this screen with the user id and starts it from any context.
     */
    public static void start(Context context, int userId) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // A missing extra gives id 0, which is then sent to the server as it is.
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        apiService = ApiClient.getInstance().getApiService();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        ivAvatar = findViewById(R.id.iv_avatar);
        tvNickname = findViewById(R.id.tv_nickname);
        tvBio = findViewById(R.id.tv_bio);
        tvFollowersCount = findViewById(R.id.tv_followers_count);
        tvFollowingCount = findViewById(R.id.tv_following_count);
        tvArticlesCount = findViewById(R.id.tv_articles_count);
        btnFollow = findViewById(R.id.btn_follow);
        tvEmpty = findViewById(R.id.tv_empty);
        RecyclerView rvArticles = findViewById(R.id.rv_user_articles);

        btnFollow.setOnClickListener(v -> toggleFollow());

        adapter = new LotteryChartAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvArticles.setLayoutManager(layoutManager);
        rvArticles.setAdapter(adapter);
        // Opens an article the way the feed does: the whole article as JSON plus its id as a
        // string, which ArticleActivity parses back to an int.
        adapter.setOnItemClickListener((article, position) -> {
            Intent intent = new Intent(this, ArticleActivity.class);
            intent.putExtra("article", new Gson().toJson(article));
            intent.putExtra("articleId", String.valueOf(article.getId()));
            startActivity(intent);
        });
        rvArticles.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // 接近底部时加载下一页
                if (!isLoading && hasNextPage
                        && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 3) {
                    loadArticles();
                }
            }
        });

        // Both requests start together and may answer in either order, since each writes only its
        // own views.
        loadProfile();
        loadArticles();
    }

    private void loadProfile() {
        apiService.getUserProfile(userId).enqueue(new Callback<UserProfileResponse>() {
            @Override
            public void onResponse(Call<UserProfileResponse> call, Response<UserProfileResponse> response) {
                // An answer that comes after the screen is closed is dropped: Glide refuses a
                // destroyed activity.
                if (isDestroyed()) return;
                // An unsuccessful status, an empty body or a body without data all count as
                // failure and only show a toast.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    showProfile(response.body().getData());
                } else {
                    Toast.makeText(UserProfileActivity.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UserProfileResponse> call, Throwable t) {
                Toast.makeText(UserProfileActivity.this, "网络异常，请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showProfile(UserInfo info) {
        tvNickname.setText(info.getNickname());
        tvBio.setText(info.getBio());
        tvFollowersCount.setText(getString(R.string.profile_followers_count, info.getFollowersCount()));
        tvFollowingCount.setText(getString(R.string.profile_following_count, info.getFollowingCount()));
        tvArticlesCount.setText(getString(R.string.profile_articles_count, info.getArticlesCount()));
        // A null avatar falls back to the bundled picture; otherwise Glide loads the URL into the
        // circular view.
        if (info.getAvatar() != null) {
            Glide.with(this).load(info.getAvatar()).into(ivAvatar);
        } else {
            ivAvatar.setImageResource(R.drawable.avatar);
        }
        isFollowed = info.isFollowed();
        btnFollow.setText(isFollowed ? R.string.profile_unfollow : R.string.profile_follow);
    }

    private void toggleFollow() {
        // isFollowed is not flipped here. It changes only when the reloaded profile arrives, so
        // the label and the next call follow the server.
        Call<JsonObject> call = isFollowed ? apiService.unfollowUser(userId) : apiService.followUser(userId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    // isFollowed still holds the state from before the tap, so an unfollow shows
                    // the unfollowed message and a follow the followed one.
                    Toast.makeText(UserProfileActivity.this, isFollowed ? "已取消关注" : "关注成功", Toast.LENGTH_SHORT).show();
                    // 以服务器返回的资料为准刷新关注状态和粉丝数
                    loadProfile();
                } else {
                    Toast.makeText(UserProfileActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(UserProfileActivity.this, "网络异常，请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requests page currentPage of PAGE_SIZE articles. Page 1 replaces the list and later pages
     * append to it.
     */
    private void loadArticles() {
        isLoading = true;
        apiService.getUserArticles(userId, currentPage, PAGE_SIZE).enqueue(new Callback<ArticleResponse>() {
            @Override
            public void onResponse(Call<ArticleResponse> call, Response<ArticleResponse> response) {
                isLoading = false;
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    if (currentPage == 1) {
                        adapter.setData(response.body().getData().getResults());
                    } else {
                        adapter.addData(response.body().getData().getResults());
                    }
                    ArticleResponse.Pagination pagination = response.body().getData().getPagination();
                    hasNextPage = pagination != null && pagination.isHasNext();
                    // Advances only on success, after hasNextPage has been taken from the same
                    // answer.
                    currentPage++;
                }
                // Runs for any answer that reaches onResponse, so an empty first page, or a failed
                // one with nothing loaded, shows the empty notice.
                tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<ArticleResponse> call, Throwable t) {
                // Clearing the flag lets the next scroll retry the same page, because currentPage
                // was not advanced.
                isLoading = false;
                Toast.makeText(UserProfileActivity.this, "网络异常，请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
