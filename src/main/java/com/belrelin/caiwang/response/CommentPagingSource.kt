/*
 * Supplies comment pages to ApiPagingSource. The first lambda builds the request for a page, and
 * the second turns a reply body into the comment list plus whether has_more is set, or into null
 * when data is absent. The target parent id goes out only with page 1; every later page sends 0 in
 * its place.
 */
package com.belrelin.caiwang.response

import com.belrelin.caiwang.api.LotteryApiService
import com.belrelin.caiwang.model.Comment

/**
 * 文章评论分页数据源（一级评论及其第一页回复），页码从1开始
 */
class CommentPagingSource(
    apiService: LotteryApiService,
    articleId: Int,
    targetParentId: Int,
    targetChildId: Int
) : ApiPagingSource<CommentResponse, Comment>(
    { page, pageSize ->
        apiService.getArticleParentComment(
            articleId, page, pageSize, REPLIES_PAGE_SIZE, if (page == 1) targetParentId else 0
        )
    },
    { body -> body.data?.let { Pair(it.results, it.pagination?.isHas_more == true) } }
) {

    companion object {
        /**
         * Reply page size sent with every page request, passed as the fourth argument of
         * getArticleParentComment.
         */
        private const val REPLIES_PAGE_SIZE = 3
    }
}
