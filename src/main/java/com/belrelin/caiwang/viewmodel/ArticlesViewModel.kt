/*
 * Exposes a paged stream of articles of one type, ten items per page, through ArticlePagingSource.
 * The factory lambda reads currentTimestamp each time Paging builds a new source. A new timestamp
 * therefore reaches requests only after the current source is invalidated.
 */
package com.belrelin.caiwang.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.liveData
import com.belrelin.caiwang.api.LotteryApiService
import com.belrelin.caiwang.model.Article
import com.belrelin.caiwang.response.ArticlePagingSource

class ArticlesViewModel(
    private val apiService: LotteryApiService,
    private val type: String
) : ViewModel() {
    private var currentTimestamp = 0L
    /**
     * cachedIn keeps loaded pages for the lifetime of viewModelScope, so observers that subscribe
     * again reuse them instead of reloading.
     */
    val articleLiveData: LiveData<PagingData<Article>> = Pager(
        config = PagingConfig(pageSize = 10, initialLoadSize = 10),
        pagingSourceFactory = { ArticlePagingSource(apiService, type, currentTimestamp) }
    ).liveData.cachedIn(viewModelScope)

    /**
     * Defaults to the current time in milliseconds and only stores it, so nothing reloads here.
     */
    fun refresh(newTimestamp: Long = System.currentTimeMillis()) {
        currentTimestamp = newTimestamp
    }
}
