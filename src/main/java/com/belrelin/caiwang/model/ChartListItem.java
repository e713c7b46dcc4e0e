/*
 * Base for rows in a list that mixes articles with date dividers; each subclass returns a fixed
 * type code, 0 for an article and 1 for a divider, so callers can branch on the row kind.
 */
package com.belrelin.caiwang.model;

/**
 * 图表列表项抽象类 - 支持多种Item类型
 */
public abstract class ChartListItem {
    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_DATE_DIVIDER = 1;
    
    public abstract int getType();
    
    /**
     * 文章Item
     */
    public static class ArticleItem extends ChartListItem {
        private Article article;
        
        public ArticleItem(Article article) {
            this.article = article;
        }
        
        public Article getArticle() {
            return article;
        }
        
        @Override
        public int getType() {
            return TYPE_ARTICLE;
        }
    }
    
    /**
     * 日期分割线Item
     */
    public static class DateDividerItem extends ChartListItem {
        /**
         * Kept as the exact string given; no parsing or formatting happens here.
         */
        private String date;
        
        public DateDividerItem(String date) {
            this.date = date;
        }
        
        public String getDate() {
            return date;
        }
        
        @Override
        public int getType() {
            return TYPE_DATE_DIVIDER;
        }
    }
}
