/*
 * Keeps, per parent comment id, the reply views already loaded and the paging state for fetching
 * more replies. This state lives in a static map shared by every instance until clear is called.
 * load stores the request parameters in fields and enqueues a Retrofit call with this instance as
 * the callback. onResponse reads those fields, builds a view for each new reply through
 * LoadSuccessCallback, wraps its text in an ExpandableTextHelper and records it. The isLoad flag
 * limits each instance to one request at a time.
 */
package com.belrelin.caiwang.adapter;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.Comment;
import com.belrelin.caiwang.response.CommentResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 保存子评论加载数据
 */
class ChildCommentContainer implements Callback<CommentResponse> {

    /**
     * Static, so reply state outlives any single holder or adapter; keyed by parent comment id.
     */
    private static final Map<Integer, Data> mapData = new HashMap<>();
    public static final int MAX_CHILD_COMMENT_COUNT = 10;
    public static final int MIN_CHILD_COMMENT_COUNT = 3;
    /**
     * True while a request is in flight. load calls made meanwhile are dropped, and both
     * onResponse and onFailure reset it.
     */
    private boolean isLoad = false;
    // 用于加载回调
    private int articleId;
    /**
     * These fields hold the last request so onResponse knows which Data entry to update.
     * isCommentIdItem also reads commentId.
     */
    private int commentId;
    private int limit;
    private int offset;
    private int targetReplyId;

    private LoadSuccessCallback loadSuccessCallback;

    public LoadSuccessCallback getLoadSuccessCallback() {
        return loadSuccessCallback;
    }

    public void setLoadSuccessCallback(LoadSuccessCallback loadSuccessCallback) {
        this.loadSuccessCallback = loadSuccessCallback;
    }

    /**
     * Counts the reply views recorded for the comment, or 0 when it has no entry.
     */
    public int getSize(int commentId) {
        if (mapData.get(commentId) == null) {
            return 0;
        }
        return Objects.requireNonNull(mapData.get(commentId)).items.size();
    }

    /**
     * 加载当前评论的回复
     */
    public void load(int articleId, int commentId, int limit, int targetReplyId) {
        // A call made while a request is pending is ignored, not queued.
        if (!isLoad) {
            // The first load of a comment creates its entry at offset 0. Later loads resume at the
            // stored offset, so after 10 replies the next page starts at 10.
            if (mapData.get(commentId) == null) {
                mapData.put(commentId, new Data());
                this.offset = 0;
            } else {
                // 从已加载的位置继续
                this.offset = Objects.requireNonNull(mapData.get(commentId)).offset;
            }
            isLoad = true;
            this.articleId = articleId;
            this.commentId = commentId;
            this.limit = limit;
            this.targetReplyId = targetReplyId;
            // Retrofit delivers callbacks to this instance, on Android on the main thread, which
            // lets onResponse create views.
            ApiClient.getInstance().getApiService()
                    .getArticleRepliesComment(articleId, commentId, this.offset, limit, targetReplyId).enqueue(this);
        }
    }

    @Override
    public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
        // 找到当前评论对应的数据
        Data data = mapData.get(this.commentId);
        // The entry may have been removed by clear or deleteData while the request ran; the result
        // is then dropped.
        if (data == null) {
            isLoad = false;
            return;
        }
        if (response.isSuccessful()) {
            CommentResponse commentResponse = response.body();
            if (commentResponse != null) {
                List<Comment> comments = commentResponse.getData().getResults();
                if (comments != null) {
                    if (commentResponse.getData().getPagination() != null) {
                        // Without pagination info, isHasMore keeps its previous value, which
                        // starts as true.
                        data.isHasMore = commentResponse.getData().getPagination().isHas_more();
                    }
                    if (!comments.isEmpty()) {
                        // id holds the first reply of the most recent non-empty page.
                        data.id = comments.get(0).getId();
                        // 更新偏移量
                        data.offset += comments.size();
                        // offset and index both grow by the whole page size before filtering, and
                        // index then drops once per reply already recorded. A page of 5 replies
                        // with 2 already known adds 5 to offset but only 3 to index.
                        data.index += comments.size();
                        // 评论列表显示更新数据
                        for (Comment comment : comments) {
                            // Without a callback no views can be made, so only the counters move.
                            if (loadSuccessCallback == null) {
                                continue;
                            }
                            // Replies already recorded for this comment, by addItem or an earlier
                            // page, are skipped so they are not shown twice.
                            if (isCommentIdItem(comment.getId())) {
                                if (data.index > 0) {
                                    data.index--;
                                }
                                continue;
                            }
                            // The callback creates and places the view and receives the current
                            // item count as its position.
                            View childCommentView = loadSuccessCallback.onLoadSuccess(comment, data.items.size());
                            TextView contentTextView = childCommentView.findViewById(R.id.tv_reply_content);
                            // Each reply gets its own helper, so each reply's expanded state is
                            // tracked separately.
                            ExpandableTextHelper helper = new ExpandableTextHelper();
                            helper.setExpandableText(contentTextView, comment.getContent());
                            // 更新当前数据对应的显示项
                            Data.Item item = new Data.Item();
                            item.commentId = comment.getId();
                            item.view = childCommentView;
                            item.expandableTextHelper = helper;
                            data.items.add(item);
                            // Only the first reply recorded from this page is highlighted.
                            // Resetting targetReplyId keeps the rest of the page plain.
                            if (targetReplyId > 0) {
                                targetReplyId = 0;
                                // The Handler uses the current thread's looper. After 500 ms the
                                // background fades from highlight_color to transparent over 1.5 s.
                                new Handler().postDelayed(() -> {
                                    ValueAnimator colorAnimation = ValueAnimator.ofObject(
                                            new ArgbEvaluator(),
                                            ContextCompat.getColor(childCommentView.getContext(), R.color.highlight_color),
                                            ContextCompat.getColor(childCommentView.getContext(), android.R.color.transparent));
                                    colorAnimation.setDuration(1500); // 设置动画持续时间为1.5秒
                                    colorAnimation.addUpdateListener(animator -> childCommentView.setBackgroundColor((Integer) animator.getAnimatedValue()));
                                    colorAnimation.start();
                                }, 500); // 延迟500ms

                            }
                        }
                    }
                }
            }
        }
        // Reset on every path that gets here, including unsuccessful or empty responses, so a
        // later load can run.
        isLoad = false;
    }

    @Override
    public void onFailure(Call<CommentResponse> call, Throwable t) {
        isLoad = false;
    }

    /**
     * 获取当前评论对应的是否已经展开了子项
     */
    public boolean getIsExpanded(int commentId) {
        // Returns false for a comment with no entry.
        return (mapData.get(commentId) != null) && Objects.requireNonNull(mapData.get(commentId)).isExpanded;
    }

    /**
     * 设置当前评论对应的是否已经展开了子项
     */
    public void setExpanded(int commentId, boolean isExpanded) {
        // Ignored for a comment with no entry, so expanded state cannot be set before the first
        // load or addItem.
        if (mapData.get(commentId) != null) {
            Objects.requireNonNull(mapData.get(commentId)).isExpanded = isExpanded;
        }
    }

    /**
     * 获取当前评论的子评论列表
     */
    public List<View> getListCommentViews(int commentId) {
        if (mapData.get(commentId) != null) {
            Data data = Objects.requireNonNull(mapData.get(commentId));
            List<View> views = new ArrayList<>();
            for (Data.Item item : data.items) {
                views.add(item.view);
            }
            return views;
        }
        // Returns null, not an empty list, when there is no entry. Otherwise the views come back
        // in stored order.
        return null;
    }

    /**
     * 获取当前评论的是否还有更多评论项可显示
     */
    public boolean isHasMore(int commentId) {
        // Returns false for a comment with no entry.
        return (mapData.get(commentId) != null) && Objects.requireNonNull(mapData.get(commentId)).isHasMore;
    }

    /**
     * 获取当前评论的当前评论的偏移量
     */
    public int getOffset(int commentId) {
        if (mapData.get(commentId) != null) {
            return Objects.requireNonNull(mapData.get(commentId)).offset;
        }
        return 0;
    }

    /**
     * 设置当前评论的当前评论的偏移量
     */
    public void setOffset(int commentId, int offset) {
        if (mapData.get(commentId) != null) {
            Objects.requireNonNull(mapData.get(commentId)).offset = offset;
        }
    }

    /**
     * 获取当前评论的当前显示项的索引
     */
    public int getIndex(int commentId) {
        if (mapData.get(commentId) != null) {
            return Objects.requireNonNull(mapData.get(commentId)).index;
        }
        return 0;
    }

    /**
     * 设置当前评论的当前显示项的索引
     */
    public void setIndex(int commentId, int index) {
        if (mapData.get(commentId) != null) {
            Objects.requireNonNull(mapData.get(commentId)).index = index;
        }
    }

    /**
     * 获取当前评论的是否已经加载完成，即没有更多评论，并且评论都显示了
     */
    public boolean isLoadEnd(int commentId) {
        if (mapData.get(commentId) != null) {
            Data data = Objects.requireNonNull(mapData.get(commentId));
            // Loading is finished when the server reports no more replies and index has reached
            // the number of recorded views. With 4 views, index 4 means finished and index 3 does
            // not.
            return !data.isHasMore && data.items.size() <= data.index;
        }
        return false;
    }

    /**
     * 清空数据
     */
    public static void clear() {
        // Drops state for every comment and every instance, since the map is static.
        ChildCommentContainer.mapData.clear();
    }

    public Data getItemData(int commentId) {
        return mapData.get(commentId);
    }

    public void deleteData(int commentId) {
        mapData.remove(commentId);
    }

    /**
     * Matches by view identity and removes at most one item; index and offset are left unchanged.
     */
    public void deleteItem(int commentId, View view) {
        if (mapData.get(commentId) != null) {
            Data data = Objects.requireNonNull(mapData.get(commentId));
            for (Data.Item item : data.items) {
                if (view == item.view) {
                    data.items.remove(item);
                    break;
                }
            }
        }


    }

    /**
     * Creates the entry if needed, counts the new view in index, and inserts it at the given
     * position. A position past the end appends instead: index 7 with 3 items adds it as the
     * fourth.
     */
    public void addItem(int commentId, int replyId, int index, View view, ExpandableTextHelper helper) {
        if (mapData.get(commentId) == null) {
            mapData.put(commentId, new Data());
        }
        Data data = Objects.requireNonNull(mapData.get(commentId));
        data.index++;
        Data.Item item = new Data.Item();
        item.view = view;
        item.commentId = replyId;
        item.expandableTextHelper = helper;
        if (index >= data.items.size()) {
            data.items.add(item);
        } else {
            data.items.add(index, item);
        }
    }

    /**
     * 判断当前评论是否存在item中
     */
    public boolean isCommentIdItem(int replyId) {
        // Searches the entry of the comment stored by the last load call, using the commentId
        // field.
        if (mapData.get(commentId) != null) {
            Data data = Objects.requireNonNull(mapData.get(commentId));
            for (Data.Item item : data.items) {
                if (item.commentId == replyId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 both when the reply is first and when it is not found.
     */
    public int getChildCommentIndex(int commentId, int replyId) {
        if (mapData.get(commentId) != null) {
            Data data = Objects.requireNonNull(mapData.get(commentId));
            for (int i = 0; i < data.items.size(); i++) {
                if (data.items.get(i).commentId == replyId) {
                    return i;
                }
            }
        }
        return 0;
    }

    public interface LoadSuccessCallback {
        View onLoadSuccess(Comment comment, int position);
    }

    /**
     * Per-comment state. offset is where the next server page starts, index counts replies treated
     * as shown, and items holds the views in order. isHasMore stays true until a response says
     * otherwise.
     */
    static class Data {
        public int id;
        public List<Item> items;
        public int offset;
        public boolean isExpanded;
        public boolean isHasMore = true;
        public int index;

        public Data() {
            items = new ArrayList<>();
        }

        static class Item {
            View view;
            int commentId;
            ExpandableTextHelper expandableTextHelper;
        }
    }
}
