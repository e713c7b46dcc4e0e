/*
 * Maps the stored theme number to its colors. The number is read from "app_settings"/"theme_type"
 * on every call, so every getter reflects the latest saved choice without any cached state.
 * applyTheme saves a number and paints the window. The getters index THEME_COLORS by the stored
 * number, and the two ball colors depend only on whether that number is the dark theme.
 */
package com.belrelin.caiwang.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

/**
 * 主题管理器
 * 主题序号保存在 SharedPreferences "app_settings" 的 "theme_type" 中（默认0），
 * 各界面通过这里读取当前主题的颜色。
 */
public class ThemeManager {

    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_THEME_TYPE = "theme_type";

    // 主题序号：0 默认蓝，1 暗黑，2 中国红，3 森林绿
    private static final int THEME_DARK = 1;

    // 每个主题的颜色：主色、背景色、文字色、网格色
    private static final int[][] THEME_COLORS = {
            {0xFF1976D2, 0xFFFFFFFF, 0xFF212121, 0xFFDDDDDD},
            {0xFF37474F, 0xFF121212, 0xFFEEEEEE, 0xFF424242},
            {0xFFD32F2F, 0xFFFFFFFF, 0xFF212121, 0xFFE0E0E0},
            {0xFF388E3C, 0xFFFFFFFF, 0xFF212121, 0xFFDDDDDD},
    };

    private ThemeManager() {
    }

    private static int getThemeType(Context context) {
        // Reads storage on each call, so a value saved with apply is visible at once.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_THEME_TYPE, 0);
    }

    /**
     * 保存并应用主题（不重建Activity，onResume 也会调用）
     */
    public static void applyTheme(Activity activity, int themeType) {
        // The value is saved before it is applied, so getters called afterwards already return the
        // new theme's colors.
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_THEME_TYPE, themeType).apply();
        applyThemeWithoutRecreate(activity, themeType);
    }

    /**
     * 将主题颜色应用到窗口（状态栏与窗口背景）
     */
    public static void applyThemeWithoutRecreate(Activity activity, int themeType) {
        // themeType must be a row index from 0 to 3; any other value throws
        // ArrayIndexOutOfBoundsException.
        int[] c = THEME_COLORS[themeType];
        // Column 0, the primary color, tints the status bar.
        activity.getWindow().setStatusBarColor(c[0]);
        // Column 1, the background color, fills the decor view behind the content.
        activity.getWindow().getDecorView().setBackgroundColor(c[1]);
    }

    public static int getPrimaryColor(Context context) {
        // A stored number outside 0 to 3 makes this and the other color getters throw
        // ArrayIndexOutOfBoundsException.
        return THEME_COLORS[getThemeType(context)][0];
    }

    public static int getBackgroundColor(Context context) {
        return THEME_COLORS[getThemeType(context)][1];
    }

    public static int getTextColor(Context context) {
        return THEME_COLORS[getThemeType(context)][2];
    }

    public static int getGridColor(Context context) {
        return THEME_COLORS[getThemeType(context)][3];
    }

    // 未选中彩球的底色
    public static int getBallUnselectedColor(Context context) {
        // Only the dark theme gets the darker fill; the other three themes share the light one.
        return isDarkTheme(context) ? Color.parseColor("#424242") : Color.parseColor("#EEEEEE");
    }

    // 彩球上的文字颜色
    public static int getBallTextColor(Context context) {
        return isDarkTheme(context) ? Color.WHITE : Color.parseColor("#333333");
    }

    public static boolean isDarkTheme(Context context) {
        // True only for theme number 1; the default and the two colored themes count as light.
        return getThemeType(context) == THEME_DARK;
    }
}
