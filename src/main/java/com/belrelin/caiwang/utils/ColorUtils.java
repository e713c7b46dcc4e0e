/*
 * Lightens a color by moving each RGB channel toward 255 by the given ratio, keeping alpha
 * unchanged.
 */
package com.belrelin.caiwang.utils;

import android.graphics.Color;

/**
 * 颜色工具
 */
public class ColorUtils {

    /**
     * 将颜色与白色按比例混合
     * @param color 原颜色
     * @param ratio 白色所占比例（0为原色，1为白色）
     */
    public static int mixWithWhite(int color, float ratio) {
        // Each channel becomes c + (255 − c) × ratio, rounded. For a channel of 100 at ratio 0.5
        // that is 177.5, rounded to 178.
        int r = Math.round(Color.red(color) + (255 - Color.red(color)) * ratio);
        int g = Math.round(Color.green(color) + (255 - Color.green(color)) * ratio);
        int b = Math.round(Color.blue(color) + (255 - Color.blue(color)) * ratio);
        return Color.argb(Color.alpha(color), r, g, b);
    }
}
