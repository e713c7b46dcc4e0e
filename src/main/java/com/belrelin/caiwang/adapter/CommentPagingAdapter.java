/*
 * Binds top-level comments from paged data into comment_item rows and gives each CommentViewHolder
 * the reply listener set on the adapter. Creating the adapter clears the static reply state in
 * ChildCommentContainer, so replies loaded for an earlier list do not carry over. expandReplies
 * opens the replies of the comment at a position and marks one reply for highlighting, by clicking
 * that row's own "more replies" view.
 */
package com.belrelin.caiwang.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.paging.PagingDataAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.activity.article.ArticleActivity;
import com.belrelin.caiwang.model.Comment;

public class CommentPagingAdapter extends PagingDataAdapter<Comment, CommentViewHolder> {

    /**
     * Handed to holders only when they are created, so it must be set before the first rows are
     * inflated to reach them.
     */
    private OnReplyClickListener onReplyClickListener;
    /**
     * The most recently inflated row, kept for getLastCreatedItemView; it need not be bound or on
     * screen.
     */
    private View lastCreatedItemView;
    private static final DiffUtil.ItemCallback<Comment> DIFF_CALLBACK = new DiffUtil.ItemCallback<Comment>() {
        @Override
        public boolean areItemsTheSame(@NonNull Comment oldItem, @NonNull Comment newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Comment oldItem, @NonNull Comment newItem) {
            return oldItem.equals(newItem);
        }
    };

    public CommentPagingAdapter() {
        super(DIFF_CALLBACK);
        // Clears the shared map for every adapter, not just this one.
        ChildCommentContainer.clear();
    }

    public void setOnReplyClickListener(OnReplyClickListener listener) {
        this.onReplyClickListener = listener;
    }

    public View getLastCreatedItemView() {
        return lastCreatedItemView;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        lastCreatedItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
        return new CommentViewHolder(lastCreatedItemView).setOnReplyClickListener(onReplyClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        Comment comment = getItem(position);
        if (comment != null) {
            holder.bind(comment, position);
        } else {
            // getItem returns null for a placeholder, and such a row is left as it was.
            Log.d("CommentPagingAdapter", "onBindViewHolder: comment is null");
        }
    }


    public Comment getCommentItemAt(int position) {
        // Like any getItem call, this can return null for a placeholder and can trigger loading of
        // a neighbouring page.
        return getItem(position);
    }

    public interface OnReplyClickListener {
        void onReplyClick(Comment comment, ArticleActivity.ChildCommentReplyListener commentReplyListener);

        void onHideComments(Comment comment, int position);
    }

    /**
     * 展开评论
     */
    public void expandReplies(RecyclerView recyclerView, int replyId, int position) {
        // Only rows currently laid out have a holder; for any other position nothing happens.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder != null) {
            View viewMoreReplies = viewHolder.itemView.findViewById(R.id.tv_view_more_replies);
            // 确保按钮可见再执行点击
            if (viewMoreReplies != null && viewMoreReplies.getVisibility() == View.VISIBLE) {
                ((CommentViewHolder) viewHolder).setTargetReplyId(replyId);
                // The target id is set just before this click so the holder's reply load can pick
                // it up.
                viewMoreReplies.performClick();
                Log.d("CommentViewHolder", "expandReplies: " + replyId);
            }
        }
    }


}
