package com.belrelin.caiwang.response

import com.belrelin.caiwang.api.LotteryApiService

/**
 * 用户图片分页数据源，按标题搜索
 */
class ImagesPagingSource(apiService: LotteryApiService, title: String) :
    MediaPagingSource({ page, pageSize -> apiService.getUserImages(title, page, pageSize) })
