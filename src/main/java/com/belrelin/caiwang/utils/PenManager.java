/*
 * Keeps the pen color, pen size and text size, with the upper limit for each size, in the
 * "pen_settings" preferences. Values are cached in fields when the single instance is created and
 * again whenever reloadSettings runs. Each setter updates its field and then writes it with apply,
 * so getters never read storage directly. No limit is enforced: a size can be saved above its
 * stored maximum.
 */
package com.belrelin.caiwang.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * 画笔管理器
 * 保存画笔颜色、画笔大小与文字大小（SharedPreferences "pen_settings"）
 */
public class PenManager {

    private static final String PREFS_NAME = "pen_settings";
    private static final String KEY_PEN_COLOR = "pen_color";
    private static final String KEY_PEN_SIZE = "pen_size";
    private static final String KEY_PEN_MAX_SIZE = "pen_max_size";
    private static final String KEY_TEXT_SIZE = "text_size";
    private static final String KEY_TEXT_MAX_SIZE = "text_max_size";

    // 预设颜色：红、蓝、绿、青、紫、橙、粉、黑（下标1为默认颜色）
    public static final int[] PREDEFINED_COLORS = {
            Color.RED,
            Color.BLUE,
            Color.GREEN,
            Color.CYAN,
            Color.parseColor("#9C27B0"),
            Color.parseColor("#FFA500"),
            Color.parseColor("#FF69B4"),
            Color.BLACK
    };

    /**
     * Fallback values, used only while nothing has been stored under the matching key.
     */
    private static final int DEFAULT_PEN_SIZE = 5;
    private static final int DEFAULT_PEN_MAX_SIZE = 50;
    private static final int DEFAULT_TEXT_SIZE = 16;
    private static final int DEFAULT_TEXT_MAX_SIZE = 60;

    private static PenManager instance;

    /**
     * Opened from the application context, so the singleton does not keep an Activity alive.
     */
    private final SharedPreferences prefs;
    /**
     * The cached copy returned by getPenColor; it changes only through setPenColor or
     * reloadSettings.
     */
    private int penColor;
    private int penSize;
    private int penMaxSize;
    private int textSize;
    private int textMaxSize;

    private PenManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Fills the cached fields at once so the getters never return the int default 0.
        reloadSettings();
    }

    /**
     * Only the first caller's context is used; later calls return the same object.
     */
    public static synchronized PenManager getInstance(Context context) {
        if (instance == null) {
            instance = new PenManager(context);
        }
        return instance;
    }

    /**
     * 重新从存储中读取设置
     */
    public void reloadSettings() {
        // With no stored color, the default is PREDEFINED_COLORS[1], which is Color.BLUE.
        penColor = prefs.getInt(KEY_PEN_COLOR, PREDEFINED_COLORS[1]);
        penSize = prefs.getInt(KEY_PEN_SIZE, DEFAULT_PEN_SIZE);
        penMaxSize = prefs.getInt(KEY_PEN_MAX_SIZE, DEFAULT_PEN_MAX_SIZE);
        textSize = prefs.getInt(KEY_TEXT_SIZE, DEFAULT_TEXT_SIZE);
        textMaxSize = prefs.getInt(KEY_TEXT_MAX_SIZE, DEFAULT_TEXT_MAX_SIZE);
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenColor(int color) {
        penColor = color;
        // The field is set before the write, so the getter reflects the change even before the
        // disk write completes.
        prefs.edit().putInt(KEY_PEN_COLOR, color).apply();
    }

    public int getPenSize() {
        return penSize;
    }

    public void setPenSize(int size) {
        penSize = size;
        prefs.edit().putInt(KEY_PEN_SIZE, size).apply();
    }

    public int getPenMaxSize() {
        return penMaxSize;
    }

    public void setPenMaxSize(int size) {
        penMaxSize = size;
        prefs.edit().putInt(KEY_PEN_MAX_SIZE, size).apply();
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int size) {
        textSize = size;
        prefs.edit().putInt(KEY_TEXT_SIZE, size).apply();
    }

    public int getTextMaxSize() {
        return textMaxSize;
    }

    public void setTextMaxSize(int size) {
        textMaxSize = size;
        prefs.edit().putInt(KEY_TEXT_MAX_SIZE, size).apply();
    }

    // 是否已保存过文字大小
    public boolean hasTextSizeConfig() {
        // This tells a text size saved at 16 apart from the default 16 being used because nothing
        // was stored.
        return prefs.contains(KEY_TEXT_SIZE);
    }
}
