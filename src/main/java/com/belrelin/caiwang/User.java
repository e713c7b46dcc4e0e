/*
 * Static holder for the session: access token, refresh token, user info and a Context shared by
 * the whole app. Tokens are persisted in the private SharedPreferences file "user_preferences".
 * setContext must run before saveTokens, loadTokens or clearTokens, since each of them reads
 * preferences through that context. Being logged in means holding a non-empty access token.
 */
package com.belrelin.caiwang;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrelin.caiwang.model.UserInfo;

/**
 * 用户类
 * 用于存储当前用户的token和用户信息
 * 支持SharedPreferences持久化存储
 */
public class User {
    
    // SharedPreferences相关常量
    private static final String PREF_NAME = "user_preferences";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    
    // 使用volatile关键字确保多线程可见性
    private static volatile String currentToken = ""; // 当前token
    private static volatile String refreshToken = ""; // 刷新token
    private static volatile UserInfo userInfo; // 用户信息
    /**
     * Set by MainActivity with itself; also read by TokenAuthenticator to start the login screen.
     */
    private static volatile Context context; // 应用上下文，用于SharedPreferences
    
    /**
     * 获取当前token
     */
    public static String getCurrentToken() {
        return currentToken;
    }
    
    /**
     * 设置当前token
     */
    public static void setCurrentToken(String currentToken) {
        // isLogin calls isEmpty on this value, so callers pass a string, not null.
        User.currentToken = currentToken;
    }
    
    /**
     * 获取刷新token
     */
    public static String getRefreshToken() {
        return refreshToken;
    }
    
    /**
     * 设置刷新token
     */
    public static void setRefreshToken(String refreshToken) {
        User.refreshToken = refreshToken;
    }
    
    /**
     * 获取用户信息
     */
    public static UserInfo getUserInfo() {
        return userInfo;
    }
    
    /**
     * 设置用户信息
     */
    public static void setUserInfo(UserInfo userInfo) {
        User.userInfo = userInfo;
    }
    
    /**
     * 设置应用上下文
     */
    public static void setContext(Context context) {
        User.context = context;
    }
    
    /**
     * 获取应用上下文
     */
    public static Context getContext() {
        return User.context;
    }
    
    /**
     * 保存token到SharedPreferences
     */
    public static void saveTokens() {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_ACCESS_TOKEN, currentToken);
        editor.putString(KEY_REFRESH_TOKEN, refreshToken);
        // Both keys go into one editor; apply() writes to disk asynchronously, while the values in
        // memory are already current.
        editor.apply();
    }
    
    /**
     * 从SharedPreferences加载token
     * 
     * @return 如果加载成功返回true，否则返回false
     */
    public static boolean loadTokens() {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Missing keys read as "", so on first launch both tokens load empty and isLogin reports
        // false.
        String accessToken = preferences.getString(KEY_ACCESS_TOKEN, "");
        String refreshTokenValue = preferences.getString(KEY_REFRESH_TOKEN, "");
        
        // 更新内存中的token
        currentToken = accessToken;
        refreshToken = refreshTokenValue;
        
        // True only when an access token was stored; a refresh token on its own returns false.
        return !accessToken.isEmpty();
    }
    
    /**
     * 清除所有token
     * 用于登出操作
     */
    public static void clearTokens() {
        // Memory is cleared first, including userInfo, so isLogin is false at once even before the
        // asynchronous preference removal completes.
        currentToken = "";
        refreshToken = "";
        userInfo = null;
        
        // 从SharedPreferences中删除token
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_ACCESS_TOKEN);
        editor.remove(KEY_REFRESH_TOKEN);
        editor.apply();
    }
    
    /**
     * 检查是否已登录
     */
    public static boolean isLogin() {
        return !currentToken.isEmpty();
    }
}
