/*
 * Generic Paging source that loads 1-based pages with one Retrofit call per page and wraps the
 * results or errors as a LoadResult.
 */
package com.belrelin.caiwang.response

import androidx.paging.PagingSource
import androidx.paging.PagingState
import retrofit2.Call
import retrofit2.awaitResponse

/**
 * 按页码（从1开始）请求后端的分页数据源；fetch(page, pageSize) 给出该页的请求，
 * page(body) 取出该页的数据和是否还有下一页（没有数据时为 null）
 */
open class ApiPagingSource<R : Any, T : Any>(
    private val fetch: (Int, Int) -> Call<R>,
    private val page: (R) -> Pair<List<T>?, Boolean>?
) : PagingSource<Int, T>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
        val key = params.key ?: 1
        return try {
            val response = fetch(key, params.loadSize).awaitResponse()
            // A missing body, as on a non-2xx reply, or a null from page becomes an Error naming
            // the HTTP status.
            val (results, hasNext) = response.body()?.let(page)
                ?: return LoadResult.Error(IllegalStateException("HTTP " + response.code()))
            LoadResult.Page(
                data = results ?: emptyList(),
                prevKey = if (key == 1) null else key - 1,
                nextKey = if (hasNext) key + 1 else null
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    /**
     * Returning null makes every refresh restart at page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, T>): Int? = null
}
