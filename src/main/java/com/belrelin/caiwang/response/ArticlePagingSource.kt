package com.belrelin.caiwang.response

import com.belrelin.caiwang.api.LotteryApiService
import com.belrelin.caiwang.model.Article

/**
 * 文章分页数据源，页码从1开始
 */
class ArticlePagingSource(apiService: LotteryApiService, type: String, timestamp: Long?) :
    ApiPagingSource<ArticleResponse, Article>(
        { page, pageSize -> apiService.getArticles(type, page, pageSize, timestamp) },
        { body -> body.data?.let { Pair(it.results, it.pagination?.isHasNext == true) } }
    )
