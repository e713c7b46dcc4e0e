/*
 * Plain holder for one lottery draw shown as a row of styled number labels: game code, issue
 * number, date and a list of TextAttribute entries. TextAttribute keeps one label's text, color,
 * background and size plus padding and margin rectangles, and its setters return the same object
 * so calls can be chained.
 */
package com.belrelin.caiwang.item;

import android.graphics.Rect;

import java.util.List;

public class LotteryItem {
    public int id = 0;
    public String gameType; // "dlt"
    public String issueNumber; // "25110"
    public String date; // "2025-09-16"
    public List<TextAttribute> numbers;
    /**
     * Neither constructor sets this, so it stays 10 unless assigned directly.
     */
    public int numbersPerLine = 10;

    public LotteryItem() {}

    /**
     * Stores the given list itself, so later changes to that list show through this item.
     */
    public LotteryItem(String gameType, String issueNumber, String date, List<TextAttribute> numbers) {
        this.gameType = gameType;
        this.issueNumber = issueNumber;
        this.date = date;
        this.numbers = numbers;
    }

    public static class TextAttribute {
        public String text;
        public int textColor;
        public int background;
        public int textSize;
        /**
         * Rect takes left, top, right, bottom, so the default padding is 8 at each side and 4
         * above and below; each instance starts with its own Rect.
         */
        public Rect padding = new Rect(8,4,8,4);
        public Rect margin = new Rect(10,0,10,0);

        public TextAttribute setBackground(int background) {
            this.background = background;
            return this;
        }

        public TextAttribute setMargin(Rect margin) {
            this.margin = margin;
            return this;
        }

        public TextAttribute setPadding(Rect padding) {
            this.padding = padding;
            return this;
        }

        public TextAttribute setText(String text) {
            this.text = text;
            return this;
        }

        public TextAttribute setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public TextAttribute setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public String getText() {
            return text;
        }

        public int getTextColor() {
            return textColor;
        }

        public int getBackground() {
            return background;
        }

        public int getTextSize() {
            return textSize;
        }

        public Rect getPadding() {
            return padding;
        }

        public Rect getMargin() {
            return margin;
        }
    }
}
