package com.belrelin.caiwang.response

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.belrelin.caiwang.model.Media
import retrofit2.Call
import retrofit2.awaitResponse

/**
 * 用户图片/视频分页数据源的共同部分，页码从1开始；fetch(page, pageSize) 给出该页的请求
 */
open class MediaPagingSource(
    private val fetch: (Int, Int) -> Call<MediaResponse>
) : PagingSource<Int, Media>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Media> {
        val page = params.key ?: 1
        return try {
            val response = fetch(page, params.loadSize).awaitResponse()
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

    override fun getRefreshKey(state: PagingState<Int, Media>): Int? = null
}
