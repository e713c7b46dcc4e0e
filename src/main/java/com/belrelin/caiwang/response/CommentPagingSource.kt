package com.belrelin.caiwang.response

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.belrelin.caiwang.api.LotteryApiService
import com.belrelin.caiwang.model.Comment
import retrofit2.awaitResponse

/**
 * 文章评论分页数据源（一级评论及其第一页回复），页码从1开始
 */
class CommentPagingSource(
    private val apiService: LotteryApiService,
    private val articleId: Int,
    private val targetParentId: Int,
    private val targetChildId: Int
) : PagingSource<Int, Comment>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Comment> {
        val page = params.key ?: 1
        return try {
            val response = apiService.getArticleParentComment(
                articleId, page, params.loadSize, REPLIES_PAGE_SIZE,
                if (page == 1) targetParentId else 0
            ).awaitResponse()
            val data = response.body()?.data
            if (!response.isSuccessful || data == null) {
                return LoadResult.Error(IllegalStateException("HTTP " + response.code()))
            }
            LoadResult.Page(
                data = data.results ?: emptyList(),
                prevKey = if (page == 1) null else page - 1,
                nextKey = if (data.pagination?.isHas_more == true) page + 1 else null
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, Comment>): Int? = null

    companion object {
        private const val REPLIES_PAGE_SIZE = 3
    }
}
