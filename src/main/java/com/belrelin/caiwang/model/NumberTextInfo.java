/*
 * Box for one text piece on the number overlay: top-left x and y plus width and height, with a hit
 * test. textSize can be set but not read here.
 */
package com.belrelin.caiwang.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 号码图层中一段文字（号码、期号、日期、和值）的位置与大小
 */
public class NumberTextInfo {
    @Getter @Setter
    private String text = "";
    @Setter
    private float textSize;
    // 文字左上角与宽高
    @Getter @Setter
    private float x;
    @Getter @Setter
    private float y;
    @Getter @Setter
    private float width;
    @Getter @Setter
    private float height;

    public NumberTextInfo() {
    }

    public NumberTextInfo(int row, int col, String text, float textSize, float x, float y, float width, float height) {
        this.text = text;
        this.textSize = textSize;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // 点是否落在文字区域内
    public boolean contains(float px, float py) {
        // Bounds are inclusive: with x 10 and width 20, px 10 and px 30 both hit, while 30.5
        // misses.
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }
}
