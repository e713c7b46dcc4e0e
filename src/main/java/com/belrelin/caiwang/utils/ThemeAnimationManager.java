/*
 * Fades the root view back in when the stored theme number changes while an activity is away. init
 * records the activity, its root view and the current "theme_type" value. Each later
 * checkAndStartThemeAnimation call compares the stored value with that baseline and animates once
 * per change. cleanup stops any running fade, restores full opacity and drops both references,
 * after which checks do nothing until init runs again. The instance is shared, so the most recent
 * init replaces the previous activity.
 */
package com.belrelin.caiwang.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * 主题切换动画管理器
 * init 时记下当前主题序号；回到界面时（checkAndStartThemeAnimation）若 "app_settings"/"theme_type"
 * 已被改变（如在设置页切换了主题），对根布局播放一次淡入动画。
 */
public class ThemeAnimationManager {

    /**
     * Duration of the fade in milliseconds.
     */
    private static final long ANIMATION_DURATION = 300;

    private static ThemeAnimationManager instance;

    private Activity activity;
    private View rootView;
    /**
     * Theme number seen at init or at the last fade, used as the baseline for the next comparison.
     */
    private int lastThemeType;

    private ThemeAnimationManager() {
    }

    public static synchronized ThemeAnimationManager getInstance() {
        if (instance == null) {
            instance = new ThemeAnimationManager();
        }
        return instance;
    }

    public void init(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        this.lastThemeType = readThemeType();
    }

    private int readThemeType() {
        return activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("theme_type", 0);
    }

    /**
     * 主题已改变时播放淡入动画
     */
    public void checkAndStartThemeAnimation() {
        // This skips work before init and after cleanup.
        if (activity == null || rootView == null) {
            return;
        }
        int themeType = readThemeType();
        if (themeType != lastThemeType) {
            // Moving the baseline forward means one change produces only one fade, even if the
            // check runs again.
            lastThemeType = themeType;
            // The view starts fully transparent so the animation has something to fade in from.
            rootView.setAlpha(0f);
            rootView.animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
        }
    }

    public void cleanup() {
        if (rootView != null) {
            // Cancelling first makes the alpha reset stick instead of being overwritten by a fade
            // still in progress.
            rootView.animate().cancel();
            rootView.setAlpha(1f);
        }
        activity = null;
        rootView = null;
    }
}
