/*
 * Shows either a login entry or the logged-in profile panel, plus one list area below that shows
 * points history, notifications or followed users, one at a time. checkLoginStatus picks the panel
 * and fetches user info; check-in and marking notifications read call loadUserInfo again so that
 * points and unread counts stay current. Every network callback returns early once the fragment is
 * detached, before touching views, and errorMessage turns failed responses into toast text. logout
 * clears the stored tokens whatever the server answers.
 */
package com.belrelin.caiwang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.activity.FollowersListActivity;
import com.belrelin.caiwang.activity.UserProfileActivity;
import com.belrelin.caiwang.activity.auth.AuthActivity;
import com.belrelin.caiwang.adapter.FollowingAdapter;
import com.belrelin.caiwang.adapter.NotificationAdapter;
import com.belrelin.caiwang.adapter.PointsHistoryAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.Notification;
import com.belrelin.caiwang.model.NotificationResponse;
import com.belrelin.caiwang.model.PointsHistoryResponse;
import com.belrelin.caiwang.model.UserInfo;
import com.belrelin.caiwang.response.ApiResponse;
import com.belrelin.caiwang.response.FollowingResponse;
import com.belrelin.caiwang.utils.AppUpdateManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的页面
 * 未登录时显示登录入口；登录后显示用户信息、签到、积分明细、消息通知、粉丝与关注、检查更新和退出登录
 */
public class MyFragment extends Fragment {

    // 列表每次加载的条数
    private static final int PAGE_SIZE = 20;

    /**
     * The two panels are swapped by checkLoginStatus; exactly one is visible once it has run.
     */
    private View layoutLoggedOut;
    private View layoutLoggedIn;
    private ImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvVip;
    private TextView tvPoints;
    private TextView tvFollowersCount;
    private TextView tvFollowingCount;
    private TextView tvArticlesCount;
    private TextView tvListTitle;
    private Button btnCheckIn;
    private Button btnNotifications;
    private Button btnMarkAllRead;
    private RecyclerView rvList;

    /**
     * The three adapters are created once in onViewCreated, and showList swaps them into the
     * single rvList.
     */
    private PointsHistoryAdapter pointsHistoryAdapter;
    private NotificationAdapter notificationAdapter;
    /**
     * final, so the list given to NotificationAdapter in onViewCreated is never swapped for
     * another instance; the adapter's clear and addAll refill it.
     */
    private final List<Notification> notifications = new ArrayList<>();
    private FollowingAdapter followingAdapter;
    /**
     * Holds a download receiver that onDestroy unregisters.
     */
    private AppUpdateManager appUpdateManager;

    public MyFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutLoggedOut = view.findViewById(R.id.layout_logged_out);
        layoutLoggedIn = view.findViewById(R.id.layout_logged_in);
        ivAvatar = view.findViewById(R.id.iv_avatar);
        tvNickname = view.findViewById(R.id.tv_nickname);
        tvVip = view.findViewById(R.id.tv_vip);
        tvPoints = view.findViewById(R.id.tv_points);
        tvFollowersCount = view.findViewById(R.id.tv_followers_count);
        tvFollowingCount = view.findViewById(R.id.tv_following_count);
        tvArticlesCount = view.findViewById(R.id.tv_articles_count);
        tvListTitle = view.findViewById(R.id.tv_list_title);
        btnCheckIn = view.findViewById(R.id.btn_check_in);
        btnNotifications = view.findViewById(R.id.btn_notifications);
        btnMarkAllRead = view.findViewById(R.id.btn_mark_all_read);
        rvList = view.findViewById(R.id.rv_list);
        // One RecyclerView serves all three lists; only its adapter changes.
        rvList.setLayoutManager(new LinearLayoutManager(requireContext()));

        pointsHistoryAdapter = new PointsHistoryAdapter();
        notificationAdapter = new NotificationAdapter(requireContext(), notifications);
        // A tap on a notification goes to markAsRead, which does nothing for items already read.
        notificationAdapter.setOnNotificationClickListener(this::markAsRead);
        followingAdapter = new FollowingAdapter();
        // 点击关注的用户进入其个人主页
        followingAdapter.setOnItemClickListener(user -> UserProfileActivity.start(requireContext(), user.getId()));
        // Created with the host activity in onViewCreated, so onDestroy assumes the view was
        // created.
        appUpdateManager = new AppUpdateManager(requireActivity());

        view.findViewById(R.id.btn_login).setOnClickListener(v ->
                startActivity(new Intent(requireActivity(), AuthActivity.class)));
        btnCheckIn.setOnClickListener(v -> checkIn());
        view.findViewById(R.id.btn_points_history).setOnClickListener(v -> loadPointsHistory());
        btnNotifications.setOnClickListener(v -> loadNotifications());
        btnMarkAllRead.setOnClickListener(v -> markAllAsRead());
        tvFollowersCount.setOnClickListener(v ->
                startActivity(new Intent(requireActivity(), FollowersListActivity.class)));
        tvFollowingCount.setOnClickListener(v -> loadFollowing());
        // checkUpdate receives true when the button is pressed.
        view.findViewById(R.id.btn_check_update).setOnClickListener(v -> appUpdateManager.checkUpdate(true));
        view.findViewById(R.id.btn_logout).setOnClickListener(v -> logout());
    }

    /**
     * 检查登录状态：未登录显示登录入口，已登录获取并显示用户信息
     */
    public void checkLoginStatus() {
        // Uses the panel views set in onViewCreated, so it must only run after the view exists; it
        // checks User.isLogin alone and leaves the list area as it is.
        if (!User.isLogin()) {
            layoutLoggedIn.setVisibility(View.GONE);
            layoutLoggedOut.setVisibility(View.VISIBLE);
            return;
        }
        layoutLoggedOut.setVisibility(View.GONE);
        layoutLoggedIn.setVisibility(View.VISIBLE);
        loadUserInfo();
    }

    /**
     * 获取当前用户信息并保存到 User
     */
    private void loadUserInfo() {
        ApiClient.getInstance().getApiService().getCurrentUserInfo().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // 页面已关闭时不再更新视图
                if (!isAdded()) {
                    return;
                }
                JsonObject body = response.body();
                // data must be a JSON object; a missing, null or non-object value falls through to
                // the error toast.
                if (response.isSuccessful() && body != null && body.has("data") && body.get("data").isJsonObject()) {
                    UserInfo userInfo = new Gson().fromJson(body.get("data"), UserInfo.class);
                    // Stored through User.setUserInfo before the views are updated.
                    User.setUserInfo(userInfo);
                    showUserInfo(userInfo);
                } else {
                    Toast.makeText(getContext(), "获取用户信息失败: " + errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showUserInfo(UserInfo userInfo) {
        // An empty or null URL uses the bundled avatar; when a URL fails to load, Glide shows the
        // same drawable.
        if (!TextUtils.isEmpty(userInfo.getAvatar())) {
            Glide.with(this)
                    .load(userInfo.getAvatar())
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageResource(R.drawable.avatar);
        }
        tvNickname.setText(userInfo.getNickname());
        // A VIP user sees the expiry date formatted into the text, other users a fixed string.
        tvVip.setText(userInfo.isVip() ? getString(R.string.my_vip, userInfo.getVipExpireDate()) : getString(R.string.my_not_vip));
        tvPoints.setText(getString(R.string.my_points, userInfo.getPoints()));
        tvFollowersCount.setText(getString(R.string.profile_followers_count, userInfo.getFollowersCount()));
        tvFollowingCount.setText(getString(R.string.profile_following_count, userInfo.getFollowingCount()));
        tvArticlesCount.setText(getString(R.string.profile_articles_count, userInfo.getArticlesCount()));
        btnNotifications.setText(getString(R.string.my_notifications, userInfo.getUnreadNotificationsCount()));
        // 今日已签到时按钮不可再点
        btnCheckIn.setEnabled(!userInfo.isCheckedInToday());
        // The label and the enabled state both follow isCheckedInToday, so they change together
        // after the next loadUserInfo.
        btnCheckIn.setText(userInfo.isCheckedInToday() ? R.string.my_checked_in : R.string.my_check_in);
    }

    /**
     * 每日签到，成功后刷新积分
     */
    private void checkIn() {
        ApiClient.getInstance().getApiService().checkIn().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    // Shows the server's message text, then loadUserInfo refreshes the points and
                    // disables the button.
                    Toast.makeText(getContext(), response.body().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    loadUserInfo();
                } else {
                    Toast.makeText(getContext(), "签到失败: " + errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadPointsHistory() {
        // showList runs before the request, so the title and adapter switch at once and the list
        // fills in when the reply arrives.
        showList(R.string.my_points_history, pointsHistoryAdapter);
        // Only the first page of up to PAGE_SIZE items is fetched; nothing loads more pages.
        ApiClient.getInstance().getApiService().getPointsHistory(1, PAGE_SIZE).enqueue(new Callback<ApiResponse<PointsHistoryResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<PointsHistoryResponse>> call, Response<ApiResponse<PointsHistoryResponse>> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    pointsHistoryAdapter.setHistoryItems(response.body().getData().getResults());
                } else {
                    Toast.makeText(getContext(), "获取积分明细失败: " + errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<PointsHistoryResponse>> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadNotifications() {
        showList(R.string.my_notifications_title, notificationAdapter);
        // Set after showList, which always hides it, so the mark-all button is visible only while
        // notifications are listed.
        btnMarkAllRead.setVisibility(View.VISIBLE);
        ApiClient.getInstance().getApiService().getNotifications(1, PAGE_SIZE).enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    // Clearing first means opening the list again replaces the items instead of
                    // adding them a second time.
                    notificationAdapter.clear();
                    notificationAdapter.addAll(response.body().getData().getResults());
                } else {
                    Toast.makeText(getContext(), "获取消息失败: " + errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 点击通知：未读的标记为已读，并刷新未读数
     */
    private void markAsRead(Notification notification) {
        // Read notifications skip the request entirely.
        if (notification.isRead()) {
            return;
        }
        ApiClient.getInstance().getApiService().markNotificationAsRead(notification.getId()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    // The row is updated in place, then loadUserInfo refreshes the unread count
                    // shown on btnNotifications.
                    notificationAdapter.markAsRead(notification.getId());
                    loadUserInfo();
                } else {
                    Toast.makeText(getContext(), "操作失败: " + errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void markAllAsRead() {
        ApiClient.getInstance().getApiService().markAllNotificationsAsRead().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    // Same pattern as markAsRead: all rows are marked in place, then the unread
                    // count is reloaded.
                    notificationAdapter.markAllAsRead();
                    loadUserInfo();
                } else {
                    Toast.makeText(getContext(), "操作失败: " + errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadFollowing() {
        showList(R.string.my_following_title, followingAdapter);
        ApiClient.getInstance().getApiService().getFollowingList(1, PAGE_SIZE).enqueue(new Callback<FollowingResponse>() {
            @Override
            public void onResponse(Call<FollowingResponse> call, Response<FollowingResponse> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    // submitList hands the adapter a new list each time the following list is
                    // opened.
                    followingAdapter.submitList(response.body().getData().getResults());
                } else {
                    Toast.makeText(getContext(), "获取关注列表失败: " + errorMessage(response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<FollowingResponse> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 在页面下方的列表区显示一种列表 */
    private void showList(int titleRes, RecyclerView.Adapter<?> adapter) {
        tvListTitle.setText(titleRes);
        // Hidden here for every list; loadNotifications turns it back on afterwards.
        btnMarkAllRead.setVisibility(View.GONE);
        rvList.setAdapter(adapter);
    }

    /**
     * 退出登录：把 refresh token 加入黑名单，无论结果如何都清除本地登录状态
     */
    private void logout() {
        JsonObject body = new JsonObject();
        // The body carries the stored refresh token under "refresh".
        body.addProperty("refresh", User.getRefreshToken());
        ApiClient.getInstance().getApiService().logout(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                clearLogin();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                clearLogin();
            }
        });
    }

    private void clearLogin() {
        // Tokens are cleared before the isAdded check, so the logout takes effect even when the
        // page has already closed.
        User.clearTokens();
        if (!isAdded()) {
            return;
        }
        // 清空列表区，下一个登录的用户看不到上一个用户的数据
        tvListTitle.setText("");
        btnMarkAllRead.setVisibility(View.GONE);
        rvList.setAdapter(null);
        // Running checkLoginStatus again now shows the logged-out panel, since the tokens are
        // gone.
        checkLoginStatus();
        Toast.makeText(getContext(), "已退出登录", Toast.LENGTH_SHORT).show();
    }

    /** 错误响应体中的 message，读不到时为 HTTP 状态码 */
    private static String errorMessage(Response<?> response) {
        try {
            // Any failure, such as no error body, non-JSON text or a missing message, falls back
            // to the status code; for example, a 200 response with an empty body gives "200".
            return JsonParser.parseString(response.errorBody().string()).getAsJsonObject().get("message").getAsString();
        } catch (Exception e) {
            return String.valueOf(response.code());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the AppUpdateManager created in onViewCreated, so its receiver does not outlive
        // the fragment.
        appUpdateManager.unregisterDownloadReceiver();
    }
}
