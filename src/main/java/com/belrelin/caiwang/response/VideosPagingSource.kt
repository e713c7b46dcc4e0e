package com.belrelin.caiwang.response

import com.belrelin.caiwang.api.LotteryApiService

/**
 * 用户视频分页数据源，按标题搜索
 */
class VideosPagingSource(apiService: LotteryApiService, title: String) :
    MediaPagingSource({ page, pageSize -> apiService.getUserVideos(title, page, pageSize) })
