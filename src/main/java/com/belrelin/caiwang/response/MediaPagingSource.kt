package com.belrelin.caiwang.response

import com.belrelin.caiwang.model.Media
import retrofit2.Call

/**
 * 用户图片/视频分页数据源的共同部分，页码从1开始；fetch(page, pageSize) 给出该页的请求
 */
open class MediaPagingSource(fetch: (Int, Int) -> Call<MediaResponse>) :
    ApiPagingSource<MediaResponse, Media>(
        fetch,
        { body -> body.data?.let { Pair(it.results, it.pagination?.isHasNext == true) } }
    )
