/*
 * Exposes a paged image list for a title key, ten items per page, from ImagesPagingSource;
 * cachedIn keeps the loaded pages in viewModelScope.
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
import com.belrelin.caiwang.model.Media
import com.belrelin.caiwang.response.ImagesPagingSource

class ImagesViewModel(
    private val apiService: LotteryApiService
) : ViewModel() {
    /**
     * Starts empty and is read each time a new source is created, so a value set by refresh is
     * used from the next invalidation on.
     */
    private var title: String = ""
    val mediaLiveData: LiveData<PagingData<Media>> = Pager(
        config = PagingConfig(pageSize = 10, initialLoadSize = 10),
        pagingSourceFactory = { ImagesPagingSource(apiService, title) }
    ).liveData.cachedIn(viewModelScope)

    fun refresh(titleKey: String) {
        title = titleKey
    }
}
