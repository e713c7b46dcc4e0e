package com.belrelin.caiwang.response

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.belrelin.caiwang.api.LotteryApiService
import com.belrelin.caiwang.model.Article
import retrofit2.awaitResponse

/**
 * 文章分页数据源，页码从1开始
 */
class ArticlePagingSource(
    private val apiService: LotteryApiService,
    private val type: String,
    private val timestamp: Long?
) : PagingSource<Int, Article>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Article> {
        val page = params.key ?: 1
        return try {
            val response = apiService.getArticles(type, page, params.loadSize, timestamp).awaitResponse()
            val data = response.body()?.data
            if (!response.isSuccessful || data == null) {
                return LoadResult.Error(IllegalStateException("HTTP " + response.code()))
            }
            LoadResult.Page(
                data = data.results ?: emptyList(),
                prevKey = if (page == 1) null else page - 1,
                nextKey = if (data.pagination?.isHasNext == true) page + 1 else null
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, Article>): Int? = null
}
