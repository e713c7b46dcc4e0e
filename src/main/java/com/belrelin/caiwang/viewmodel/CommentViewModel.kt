/*
 * Exposes paged comments for one article, ten per page, from CommentPagingSource built with the
 * article id and two target comment ids. Each new source reads the three vars when it is created,
 * so changes apply only after the current source is invalidated.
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
import com.belrelin.caiwang.model.Comment
import com.belrelin.caiwang.response.CommentPagingSource

class CommentViewModel(
    private val apiService: LotteryApiService, id: Int, targetParentCommentId: Int = 0, targetChildCommentId: Int = 0
) : ViewModel() {
    var articleId: Int = id
    /**
     * Both target ids default to zero when the caller passes none.
     */
    var targetParentId: Int = targetParentCommentId
    var targetChildId: Int = targetChildCommentId
    val commentLiveData: LiveData<PagingData<Comment>> = Pager(
        config = PagingConfig(pageSize = 10, initialLoadSize = 10),
        pagingSourceFactory = {
            CommentPagingSource(
                apiService, articleId, targetParentId, targetChildId
            )
        }
    ).liveData.cachedIn(viewModelScope)

    /**
     * Updates only articleId; the target ids keep whatever values they already hold.
     */
    fun refresh(id: Int) {
        articleId = id
    }
}
