/*
 * Holds an article list and reuses ArticleResponse's pagination type rather than defining its own.
 */
package com.belrelin.caiwang.response;

import com.belrelin.caiwang.model.Article;

import java.util.List;

import lombok.Getter;

/**
 * 文章列表数据
 */
@Getter
public class DataContainer {
    private List<Article> results;
    private ArticleResponse.Pagination pagination;
}
