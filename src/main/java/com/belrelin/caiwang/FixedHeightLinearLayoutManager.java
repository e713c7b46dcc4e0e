/*
 * Subclasses LinearLayoutManager without adding behaviour; its only constructor passes the context
 * to the default vertical constructor.
 */
package com.belrelin.caiwang;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * 首页文章列表的布局管理器，列表本身的高度由 HomeArticleFragment 固定设置
 */
public class FixedHeightLinearLayoutManager extends LinearLayoutManager {

    public FixedHeightLinearLayoutManager(Context context) {
        super(context);
    }
}
