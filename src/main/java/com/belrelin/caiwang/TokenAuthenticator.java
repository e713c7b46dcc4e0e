/*
 * Handles 401 responses for OkHttp. It decides whether to give up and send the user to
 * AuthActivity, retry with a token another call has already refreshed, or refresh synchronously
 * through the Retrofit service and retry. A successful refresh writes the new access token into
 * User and persists it. Redirects post UI work to the main thread and are gated by a static flag,
 * which is cleared by resetRedirectFlag or by a failed redirect.
 */
package com.belrelin.caiwang;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.belrelin.caiwang.activity.auth.AuthActivity;
import com.belrelin.caiwang.api.LotteryApiService;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import retrofit2.Call;

/**
 * 401认证拦截器
 * 当收到401错误时自动尝试刷新token
 */
public class TokenAuthenticator implements Authenticator {
    
    private final LotteryApiService apiService;
    /**
     * Updated after each successful refresh. It is compared with the Authorization header of the
     * failed request to detect a token that is newer than the one that was sent.
     */
    private volatile String currentToken; // 当前token
    private volatile String refreshToken; // 刷新token
    
    // 静态标记，用于避免重复跳转
    private static boolean isRedirecting = false;
    
    public TokenAuthenticator(LotteryApiService apiService, String currentToken, String refreshToken) {
        this.apiService = apiService;
        this.currentToken = currentToken;
        this.refreshToken = refreshToken;
    }
    
    @Nullable
    @Override
    public Request authenticate(Route route, @NonNull Response response) throws IOException {
        // 检查是否已经重试过
        if (responseCount(response) >= 3) {
            // 重试次数过多，清理token并跳转到登录界面
            redirectToLogin();
            // responseCount counts this response and its predecessors. The original 401 gives 1
            // and each retried 401 adds one, so two retries are allowed and the third 401 gives
            // up. Returning null hands the 401 to the caller.
            return null;
        }
        
        // 如果没有刷新token，直接跳转到登录界面
        if (refreshToken == null || refreshToken.isEmpty()) {
            // Without a refresh token nothing can be renewed, so the user is sent to log in.
            redirectToLogin();
            return null;
        }
        
        // 其他线程已刷新token时，直接使用新token重试
        String sentAuth = response.request().header("Authorization");
        // If the failed request carried a different bearer than currentToken, another call has
        // already refreshed. For example, a request sent with "Bearer A" while currentToken is B
        // is retried with "Bearer B" without calling the refresh API. Requests without an
        // Authorization header skip this step.
        if (currentToken != null && !currentToken.isEmpty() && sentAuth != null
                && !sentAuth.equals("Bearer " + currentToken)) {
            return response.request().newBuilder()
                    .header("Authorization", "Bearer " + currentToken)
                    .build();
        }
        
        // 调用刷新token的API
        Call<JsonObject> refreshCall = apiService.refreshToken(refreshToken);
        // execute() blocks the OkHttp thread. An IOException from it propagates out of
        // authenticate, which declares it.
        retrofit2.Response<JsonObject> refreshResponse = refreshCall.execute();
        
        if (refreshResponse.isSuccessful()) {
            // 解析新的token并保存
            String newToken = parseNewTokenFromResponse(refreshResponse);
            this.currentToken = newToken;
            
            // 更新User类中的token
            User.setCurrentToken(newToken);
            // saveTokens persists both User's access token and the refresh token that
            // parseNewTokenFromResponse may have just stored. It needs User's context to be set.
            User.saveTokens();
            
            // 使用新token重新构建请求
            return response.request().newBuilder()
                    .header("Authorization", "Bearer " + newToken)
                    .build();
        } else {
            // 刷新失败，跳转到登录界面
            Log.d("TokenAuthenticator", "刷新token失败: " + refreshResponse.code());
            // Any non-2xx refresh response is logged with its HTTP code and ends in a redirect.
            redirectToLogin();
            return null;
        }
    }
    
    /**
     * 跳转到登录界面
     */
    private void redirectToLogin() {
        // 如果已经在跳转过程中，直接返回
        if (isRedirecting) {
            return;
        }
        
        isRedirecting = true;
        
        // 在主线程中执行UI操作
        new Handler(Looper.getMainLooper()).post(() -> {
            // Starting an activity and showing a toast run on the main thread. If User has no
            // context, the posted task does nothing and the flag stays set.
            try {
                // 获取应用上下文
                Context context = User.getContext();
                if (context != null) {
                    // 清理所有token
                    User.clearTokens();
                    
                    // 创建跳转到登录界面的Intent
                    Intent intent = new Intent(context, AuthActivity.class);
                    // NEW_TASK is required because the context stored in User may not be an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    
                    // 显示提示信息
                    Toast.makeText(context, "登录已过期，请重新登录", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("TokenAuthenticator", "跳转到登录界面失败", e);
                // 跳转失败时重置标记，允许后续重试
                isRedirecting = false;
            }
        });
    }
    
    /**
     * 计算重试次数
     */
    private int responseCount(Response response) {
        // Follows the priorResponse chain back to the first response. For example, original 401 →
        // retry 401 → this response gives 3.
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }
    
    /**
     * 从响应中解析新的token
     */
    private String parseNewTokenFromResponse(retrofit2.Response<JsonObject> response) {
        JsonObject responseBody = response.body();
        if (responseBody != null) {
            // 更新refresh token
            if (responseBody.has("refresh")) {
                // A rotated refresh token in the body is stored in User before the access token is
                // read.
                String newRefreshToken = responseBody.get("refresh").getAsString();
                User.setRefreshToken(newRefreshToken);
            }
            // 获取access token
            if (responseBody.has("access")) {
                return responseBody.get("access").getAsString();
            }
        }
        // Returns "" when the body is null or lacks "access".
        return "";
    }
    
    /**
     * 重置重定向标记，允许后续操作
     */
    public static void resetRedirectFlag() {
        // Clears the shared flag so the next failed authentication can redirect again.
        isRedirecting = false;
    }
}
