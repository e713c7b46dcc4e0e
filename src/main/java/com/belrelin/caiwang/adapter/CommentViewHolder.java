/*
 * Fills one top-level comment row of a RecyclerView: author, time, expandable text, images, like
 * state, delete and reply actions, plus a nested list of reply views. Reply views are built by
 * createChildCommentView and stored per parent comment id in childCommentContainer, which also
 * keeps, per id, how many views are shown (index), whether the list is expanded, a load offset and
 * whether more can be fetched. setupReplies reads that state to restore shown views into llReplies
 * and to page more views in on each click of tvViewMoreReplies. Like and delete calls go through
 * ApiClient with Retrofit callbacks that report back through the private OnClickListener
 * interface, and the UI changes only after a successful response. The reply listener and
 * targetReplyId are read when a click happens, not during bind.
 */
package com.belrelin.caiwang.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.User;
import com.belrelin.caiwang.activity.ImageViewActivity;
import com.belrelin.caiwang.activity.UserProfileActivity;
import com.belrelin.caiwang.activity.article.ArticleActivity;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.Author;
import com.belrelin.caiwang.model.Comment;
import com.belrelin.caiwang.utils.ImageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The nested reply UI depends on llReplies, tvViewMoreReplies and tvViewMoreRepliesCollapse
 * staying in step with childCommentContainer: the main button's label decides which branch its
 * click handler takes.
 */
class CommentViewHolder extends RecyclerView.ViewHolder {
    public TextView tvReply;
    public LinearLayout llImages;
    private CommentPagingAdapter.OnReplyClickListener onReplyClickListener;
    /**
     * One container per holder, keyed by comment id, so when the holder is recycled for another
     * comment, the stored state for earlier ids stays in this same container.
     */
    ChildCommentContainer childCommentContainer = new ChildCommentContainer();

    public CircleImageView commentAvatar;
    public TextView tvNickname;
    public TextView tvTime;
    public TextView tvContent;
    public TextView tvAddress;
    public LinearLayout llActions;
    public ImageView ivLike;
    public TextView tvLikeCount;

    public TextView tvReplyRemove;
    public ConstraintLayout clRepliesContainer;
    public LinearLayout llReplies;
    public TextView tvViewMoreReplies;
    public TextView tvViewMoreRepliesCollapse;
    public ConstraintLayout commentItemParent;
    /**
     * Checked at the start of the view-more click handler, which returns without doing anything
     * while it is true.
     */
    private boolean isAnimating = false;

    public ConstraintLayout subContainer;
    private Comment mComment;
    ExpandableTextHelper expandableTextHelper;
    public ImageView ivReply;
    /**
     * Passed to every childCommentContainer.load call made from the view-more handler; 0 until
     * setTargetReplyId is called.
     */
    private int targetReplyId = 0;


    public CommentViewHolder(@NonNull View itemView) {
        super(itemView);
        commentAvatar = itemView.findViewById(R.id.comment_avatar);
        tvNickname = itemView.findViewById(R.id.tv_nickname);
        tvTime = itemView.findViewById(R.id.tv_time);
        tvContent = itemView.findViewById(R.id.tv_content);
        tvAddress = itemView.findViewById(R.id.tv_address);
        llActions = itemView.findViewById(R.id.ll_actions);
        ivLike = itemView.findViewById(R.id.iv_like);
        tvLikeCount = itemView.findViewById(R.id.tv_like_count);

        tvReply = itemView.findViewById(R.id.tv_reply);

        tvReplyRemove = itemView.findViewById(R.id.tv_reply_remove);

        clRepliesContainer = itemView.findViewById(R.id.cl_replies_container);
        llReplies = itemView.findViewById(R.id.ll_replies);
        tvViewMoreReplies = itemView.findViewById(R.id.tv_view_more_replies);
        tvViewMoreRepliesCollapse = itemView.findViewById(R.id.tv_view_more_replies_collapse);
        commentItemParent = itemView.findViewById(R.id.commentItemParent);
        // Looked up with the same id as commentItemParent, so subContainer and commentItemParent
        // refer to the same view.
        subContainer = itemView.findViewById(R.id.commentItemParent);
        llImages = itemView.findViewById(R.id.ll_images);
        expandableTextHelper = new ExpandableTextHelper();
        targetReplyId = 0;
    }

    /**
     * Returns this so the call can be chained right after constructing the holder.
     */
    public CommentViewHolder setOnReplyClickListener(CommentPagingAdapter.OnReplyClickListener onReplyClickListener) {
        this.onReplyClickListener = onReplyClickListener;
        return this;
    }
    /**
     * Only read when a load is started from the view-more click, so a value set after bind still
     * applies to later loads.
     */
    public void setTargetReplyId(int commentId) {
        this.targetReplyId = commentId;
    }

    /**
     * A negative y from getLocationOnScreen means the view's top edge is above the top of the
     * screen; same test as isTopOut.
     */
    private boolean isViewOutOfTopScreen(@NonNull View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1] < 0;
    }

    /**
     * Animates llReplies from its current height down to 0, shifting it by the animated value
     * times the animated fraction. For example, if the value is 100 while the fraction is 0.5, the
     * translation is 50. When the animation ends, subContainer's translation is reset to 0 and
     * then the callback runs.
     */
    private void collapseReplies(Runnable callback) {
        // Animation logic to collapse replies
        int startHeight = llReplies.getHeight();
        int endHeight = 0;

        // Check whether the container is out of the top or bottom of the screen
        boolean isTop = isTopOut(subContainer);
        boolean isBottom = isBottomOut(subContainer);

        ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                float percentage = animation.getAnimatedFraction();
                llReplies.setTranslationY(value * percentage);
                llReplies.getLayoutParams().height = value;
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                subContainer.setTranslationY(0);
                callback.run();
            }
        });

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(30 * 1000);
        animator.start();
    }

    private boolean isTopOut(View view) {
        int[] locationOnScreen = new int[2];
        view.getLocationOnScreen(locationOnScreen);
        int y = locationOnScreen[1];
        return y < 0;
    }

    /**
     * Compares the view's bottom edge with the display height: with y 1800, height 400 and a
     * 2000-pixel screen, 1800 + 400 = 2200 > 2000, so it returns true.
     */
    private boolean isBottomOut(View view) {
        int[] locationOnScreen = new int[2];
        view.getLocationOnScreen(locationOnScreen);
        int y = locationOnScreen[1];
        int height = view.getHeight();
        int screenHeight = view.getResources().getDisplayMetrics().heightPixels;
        return y + height > screenHeight;
    }

    /**
     * pos is not used for layout here; it is forwarded to setupReplies so the collapse branch can
     * hand it to onHideComments.
     */
    public void bind(Comment comment, int pos) {
        // The holder may still show reply views from the comment it was last bound to;
        // setupReplies re-adds only the stored views of this comment when its list is expanded.
        llReplies.removeAllViews();

        mComment = comment;
        // A deleted row is hidden with height 0 by the delete handler below, so a recycled holder
        // has to be made visible and set back to WRAP_CONTENT, or the new comment would not show.
        if (itemView.getVisibility() != View.VISIBLE) {
            itemView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams restoredParams = itemView.getLayoutParams();
            restoredParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setLayoutParams(restoredParams);
        }
        tvNickname.setText(comment.getAuthor().getNickname());
        tvTime.setText(comment.getDisplay_time());
        // Text goes through the holder's single ExpandableTextHelper, which is reused across
        // binds.
        expandableTextHelper.setExpandableText(tvContent,comment.getContent());
        tvContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text",comment.getContent());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(itemView.getContext(), "\u5df2\u590d\u5236\u5230\u526a\u5207\u677f", Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unconsumed; the copy and the toast happen
                // either way.
                return false;
            }
        });

        // setupImages only appends, so the old images must be cleared first.
        llImages.removeAllViews();
        setupImages(llImages, comment);

        {
            Author author = comment.getAuthor();
            // A null avatar URL falls back to the bundled avatar drawable instead of a Glide load.
            if (author.getAvatar() != null) {
                Glide.with(itemView.getContext())
                        .load(author.getAvatar())
                        .into(commentAvatar);
            } else {
                commentAvatar.setImageResource(R.drawable.avatar);
            }

            // 评论作者不是当前用户时，点击头像进入其主页
            if (User.getUserInfo() != null && author.getId() != User.getUserInfo().getId()) {
                commentAvatar.setOnClickListener(v -> {
                    UserProfileActivity.start(itemView.getContext(), comment.getAuthor().getId());
                });
            }
        }

        // 设置点赞数
        tvLikeCount.setText(String.valueOf(comment.getLikes_count()));
        if (comment.getIpLocation() != null) {
            tvAddress.setText(comment.getIpLocation());
        }

        // 设置点赞图标
        if (comment.is_liked()) {
            ivLike.setImageResource(R.drawable.ic_ok_like);
        } else {
            ivLike.setImageResource(R.drawable.ic_no_like);
        }

        // The no-more marker is hidden on every bind.
        TextView noMore = itemView.findViewById(R.id.tv_no_more);
        noMore.setVisibility(View.GONE);

        // Runs before the like, delete and reply listeners are attached; it reads
        // childCommentContainer's state for this comment id.
        setupReplies(comment, pos);

        // 添加点赞操作
        ivLike.setOnClickListener(v -> {
            {
                // The icon and count are set only from the server's response values, not toggled
                // ahead of time; if the call fails, nothing changes.
                sendLike(comment.getId(), new OnClickListener() {
                    @Override
                    public void onLike(int likeCount, boolean liked) {
                        if (liked) {
                            ivLike.setImageResource(R.drawable.ic_ok_like);
                            tvLikeCount.setText(String.valueOf(likeCount));
                        } else {
                            ivLike.setImageResource(R.drawable.ic_no_like);
                            tvLikeCount.setText(String.valueOf(likeCount));
                        }
                    }

                    @Override
                    public void onDeleteComment() {

                    }
                });
            }
        });

        // 如果是当前用户的评论中，才显示删除
        if (comment.is_author()) {
            // Set both ways because a recycled holder may have shown the button for a different
            // comment.
            tvReplyRemove.setVisibility(View.VISIBLE);
            tvReplyRemove.setOnClickListener(v -> {
                removeComment(comment.getId(), new OnClickListener() {
                    @Override
                    public void onLike(int likeCount, boolean liked) {

                    }

                    @Override
                    public void onDeleteComment() {
                        // 添加布局变化动画
                        ViewGroup parent = (ViewGroup) itemView.getParent();
                        if (parent != null) {
                            TransitionManager.beginDelayedTransition(parent);
                        }
                        // The row is hidden and given height 0 instead of being removed from the
                        // adapter; bind undoes this when the holder is reused. The container is
                        // then told to delete the data for this comment id.
                        itemView.setVisibility(View.GONE);
                        ViewGroup.LayoutParams childLayoutParams = itemView.getLayoutParams();
                        childLayoutParams.height = 0;
                        itemView.setLayoutParams(childLayoutParams);
                        childCommentContainer.deleteData(comment.getId());
                    }
                });
            });
        } else {
            tvReplyRemove.setVisibility(View.GONE);
        }

        // 添加回复点击事件
        tvReply.setOnClickListener(v -> {
            // With no listener set, the reply button does nothing. The listener gets a callback
            // that is invoked with the new reply once posting succeeds.
            if (onReplyClickListener != null) {
                // 添加回复的二级评论
                onReplyClickListener.onReplyClick(comment, new ArticleActivity.ChildCommentReplyListener() {
                    @Override
                    public void onAddReplySuccess(Comment subComment) {
                        // 回复评论成功后回调展示
                        if (comment.getReplies() == null) {
                            Comment.Replies emptyReplies = new Comment.Replies();
                            emptyReplies.setTotal(0);
                            emptyReplies.setItems(new Comment.Replies.Item[0]);
                            comment.setReplies(emptyReplies);
                        }
                        // First reply on a comment with no replies: the container is shown and a
                        // one-item Replies is built so that setupReplies finds an item and wires
                        // up the view-more button.
                        if (comment.getReplies() != null && comment.getReplies().getItems().length == 0) {
                            updateReplyIcon(tvViewMoreReplies, false);
                            clRepliesContainer.setVisibility(View.VISIBLE);
                            // 创建子评论视图
                            View subCommentView = createChildCommentView(subComment, 0);
                            TextView textView = subCommentView.findViewById(R.id.tv_reply_content);
                            ExpandableTextHelper expand = new ExpandableTextHelper();
                            expand.setExpandableText(textView,subComment.getContent());
                            // Registers the view and its text helper at position 0 under the new
                            // reply's parent id.
                            childCommentContainer.addItem(subComment.getParent().getId() , subComment.getId(), 0, subCommentView,expand);

                            // Replies holds Item objects rather than Comment, so the returned
                            // reply's fields are copied into a new Item one by one.
                            Comment.Replies replies = new Comment.Replies();

                            replies.setTotal(1);
                            Comment.Replies.Item[] items = new Comment.Replies.Item[1];

                            Comment.Replies.Item subItem = new Comment.Replies.Item();
                            Comment.Parent parent = new Comment.Parent();
                            parent.setId(subComment.getParent().getId());
                            subItem.setParent(parent);
                            subItem.setContent(subComment.getContent());
                            subItem.set_hot(subComment.is_hot());
                            subItem.setLikes_count(subComment.getLikes_count());
                            subItem.set_liked(subComment.is_liked());
                            subItem.setCreated_at(subComment.getCreated_at());
                            subItem.setDisplayTime(subComment.getDisplay_time());
                            subItem.setArticle(subComment.getArticle());
                            subItem.setAuthor(subComment.getAuthor());
                            subItem.setImages(subComment.getImages());
                            items[0] = subItem;
                            replies.setItems(items);
                            comment.setReplies(replies);

                            setupReplies(comment, pos);

                            // Marked expanded after setupReplies, so setupReplies above does not
                            // take its restore path for this comment on this call.
                            childCommentContainer.setExpanded(comment.getId(), true);
                        } else {
                            // 创建回复评论的子评论视图，并添加到容器中
                            View subCommentView = createChildCommentView(subComment, 0);
                            TextView textView = subCommentView.findViewById(R.id.tv_reply_content);
                            ExpandableTextHelper expand = new ExpandableTextHelper();
                            expand.setExpandableText(textView,subComment.getContent());

                            childCommentContainer.addItem(subComment.getParent().getId() , subComment.getId(), 0, subCommentView,expand);

                            // The total is raised so that isExpandEnd compares the index against a
                            // count that includes the new reply.
                            comment.getReplies().setTotal(comment.getReplies().getTotal() + 1);

                            // 更新收起按钮图标
                            updateReplyIcon(tvViewMoreRepliesCollapse, true);
                            childCommentContainer.setExpanded(comment.getId(), true);
                        }


                        // When the stored index equals the total, every reply is shown: the main
                        // button gets the collapse label and an up arrow, and the separate
                        // collapse button is hidden. Otherwise it gets the expand-more label, a
                        // down arrow, and the collapse button is shown.
                        if (!isExpandEnd(comment)) {

                            tvViewMoreReplies.setText("\u4e00 \u5c55\u5f00\u66f4\u591a\u56de\u590d");
                            tvViewMoreRepliesCollapse.setVisibility(View.VISIBLE);
                            updateReplyIcon(tvViewMoreReplies, false);
                        } else {
                            updateReplyIcon(tvViewMoreReplies, true);
                            tvViewMoreReplies.setText("\u6536\u8d77");
                            tvViewMoreRepliesCollapse.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Calls onDeleteComment only when the response is successful; a failed call or an error status
     * leaves the UI as it was.
     */
    private void removeComment(int commentId, OnClickListener onClickListener) {
        ApiClient.getInstance().getApiService().deleteComment(commentId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    onClickListener.onDeleteComment();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Shows or hides the reply area for a comment, restores reply views that were shown before a
     * rebind, and installs the click handler that pages stored views in, starts loads, or
     * collapses the list.
     */
    private void setupReplies(Comment comment, int pos) {
        Comment.Replies replies = comment.getReplies();
        // 检查回复数组是否存在且不为空
        boolean isReplies = comment.getReplies() != null;
        // When replies is non-null, its items array must be non-null as well, or this line throws.
        boolean hasItem = isReplies && comment.getReplies().getItems().length > 0;
        if (isReplies) {
            if (hasItem) {
                clRepliesContainer.setVisibility(View.VISIBLE);

                // 设置更多回复按钮文本
                String form = itemView.getContext().getString(R.string.view_more_replies, replies.getTotal());
                tvViewMoreReplies.setText(form);

                // 添加更多ICON
                updateReplyIcon(tvViewMoreReplies, false);
                updateReplyIcon(tvViewMoreRepliesCollapse, true);

                // Puts the collapse label on the main button and clicks it, so the main handler's
                // collapse branch runs, since that branch checks for that label while the list is
                // expanded.
                tvViewMoreRepliesCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tvViewMoreReplies.setText("\u6536\u8d77");
                        tvViewMoreReplies.performClick();
                    }
                });

                // 已展开时恢复之前展示的子评论
                if (childCommentContainer.getIsExpanded(comment.getId())) {
                    List<View> viewList = childCommentContainer.getListCommentViews(comment.getId());

                    int index = childCommentContainer.getIndex(comment.getId());

                    int sz = childCommentContainer.getSize(comment.getId());
                    for (int r = 0; r < index && r < sz; r++) {
                        View view = viewList.get(r);
                        ViewParent parent = view.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(view);
                        }
                        llReplies.addView(view);
                    }

                    if (isExpandEnd(comment)) {
                        updateReplyIcon(tvViewMoreReplies, true);
                        tvViewMoreReplies.setText("\u6536\u8d77");
                        tvViewMoreRepliesCollapse.setVisibility(View.GONE);

                    } else {
                        updateReplyIcon(tvViewMoreReplies, false);
                        tvViewMoreReplies.setText("\u4e00 \u5c55\u5f00\u66f4\u591a\u56de\u590d");
                        tvViewMoreRepliesCollapse.setVisibility(View.VISIBLE);
                    }
                }


                // The method reference is bound to this holder, so views built for loaded replies
                // go into this holder's llReplies and read this holder's mComment.
                childCommentContainer.setLoadSuccessCallback(this::createChildCommentView);


                // 设置查看更多回复点击事件
                tvViewMoreReplies.setOnClickListener(v -> {

                    {
                        if (isAnimating) return;
                    }

                    // 证明当前展开子评论
                    if (childCommentContainer.getIsExpanded(comment.getId()) && tvViewMoreReplies.getText().toString().indexOf("\u6536\u8d77") != -1) {

                        // 恢复为查看更多回复
                        String startString = itemView.getContext().getString(R.string.view_more_replies, comment.getReplies().getTotal());
                        tvViewMoreReplies.setText(startString);

                        // 收起时index重置为0
                        childCommentContainer.setIndex(comment.getId(), 0);

                        // 设置展开为false
                        childCommentContainer.setExpanded(comment.getId(), false);

                        updateReplyIcon(tvViewMoreReplies, false);

                        isAnimating = false;
                        if (onReplyClickListener != null && true) {

                            // 判断当前itemView是否moveout到顶部
                            if (isTopOut(itemView)) {
                                llReplies.removeAllViews();
                                onReplyClickListener.onHideComments(comment, pos);
                            } else {
                                ViewGroup parent = (ViewGroup) itemView.getParent();
                                if (parent != null) {
                                    TransitionManager.beginDelayedTransition(parent);
                                }
                                llReplies.removeAllViews();
                            }
                        }

                        tvViewMoreRepliesCollapse.setVisibility(View.GONE);

                        return;
                    }

                    if (!childCommentContainer.getIsExpanded(comment.getId())) {
                        // Nothing fetched yet (offset 0 and no stored views): a first page of 3 is
                        // requested. Otherwise the stored views are shown without a request.
                        if (childCommentContainer.getOffset(comment.getId()) == 0 && childCommentContainer.getSize(comment.getId()) == 0) {
                            childCommentContainer.load(comment.getArticle(), comment.getId(), 3,this.targetReplyId);
                        } else {
                            ViewGroup parent = (ViewGroup) itemView.getParent();
                            if (parent != null) {
                                TransitionManager.beginDelayedTransition(parent);
                            }

                            List<View> viewList = childCommentContainer.getListCommentViews(comment.getId());
                            int cnt = 3;
                            int sz = childCommentContainer.getSize(comment.getId());
                            int index = childCommentContainer.getIndex(comment.getId());

                            int addedCount = 0;
                            // First expand shows reply views from the stored index up to position
                            // 3, never past the number of stored views. addedCount counts how many
                            // views were added, so the index advances by exactly that many. With
                            // index 0 and 5 stored views, views 0..2 are added and the index
                            // becomes 3.
                            for (int r = index; r < cnt && r < sz; r++, addedCount++) {
                                View view = viewList.get(r);
                                ViewParent parent1 = view.getParent();
                                if (parent1 instanceof ViewGroup) {
                                    ((ViewGroup) parent1).removeView(view);
                                }

                                llReplies.addView(view);
                            }
                            // With index 0 and 2 stored views, the loop adds views 0 and 1, so the
                            // index becomes 2.
                            childCommentContainer.setIndex(comment.getId(), index + addedCount);


                            if (isExpandEnd(comment)) {
                                updateReplyIcon(tvViewMoreReplies, true);
                                tvViewMoreReplies.setText("\u6536\u8d77");
                                tvViewMoreRepliesCollapse.setVisibility(View.GONE);

                            } else {
                                updateReplyIcon(tvViewMoreReplies, false);
                                tvViewMoreReplies.setText("\u4e00 \u5c55\u5f00\u66f4\u591a\u56de\u590d");
                                tvViewMoreRepliesCollapse.setVisibility(View.VISIBLE);
                            }

                        }
                        // Set in both sub-branches, including when only a load was started.
                        childCommentContainer.setExpanded(comment.getId(), true);
                    } else {

                        int index = childCommentContainer.getIndex(comment.getId());
                        int offset = childCommentContainer.getOffset(comment.getId());

                        // When every stored view is already shown and the container reports more,
                        // a page of 10 is requested; otherwise up to 10 stored views are shown
                        // starting from index.
                        if (index >= childCommentContainer.getSize(comment.getId()) && childCommentContainer.isHasMore(comment.getId())) {
                            childCommentContainer.load(comment.getArticle(), comment.getId(), 10,this.targetReplyId);
                        } else {
                            ViewGroup parent = (ViewGroup) itemView.getParent();
                            if (parent != null) {
                                TransitionManager.beginDelayedTransition(parent);
                            }

                            List<View> viewList = childCommentContainer.getListCommentViews(comment.getId());
                            int cnt = 10;
                            int addedCount = 0;
                            int sz = childCommentContainer.getSize(comment.getId());
                            // The r > 0 check means nothing is added while the index is 0. With
                            // index 3 and 8 stored views, views 3 to 7 are added and the index
                            // becomes 8; with index 3 and 20 stored views, the cap of 10 stops at
                            // view 12 and the index becomes 13.
                            for (int r = index; r > 0 && cnt > addedCount && r < sz; r++, addedCount++) {
                                View view = viewList.get(r);
                                ViewParent parent1 = view.getParent();
                                if (parent1 instanceof ViewGroup) {
                                    ((ViewGroup) parent1).removeView(view);
                                }
                                llReplies.addView(view);
                            }
                            childCommentContainer.setIndex(comment.getId(), index + addedCount);


                            if (isExpandEnd(comment)) {
                                updateReplyIcon(tvViewMoreReplies, true);
                                tvViewMoreReplies.setText("\u6536\u8d77");
                                tvViewMoreRepliesCollapse.setVisibility(View.GONE);
                            } else {
                                updateReplyIcon(tvViewMoreReplies, false);
                                tvViewMoreReplies.setText("\u4e00 \u5c55\u5f00\u66f4\u591a\u56de\u590d");
                                tvViewMoreRepliesCollapse.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            } else {
                clRepliesContainer.setVisibility(View.GONE);
                if (llReplies.getChildCount() > 0) {
                    llReplies.removeAllViews();
                }
            }
        } else {
            clRepliesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Uses equality, not at-least: index 3 with total 3 is true, and index 3 with total 5 is
     * false. The comment's replies must be non-null.
     */
    private boolean isExpandEnd(Comment comment) {
        int index = childCommentContainer.getIndex(comment.getId());
        int total = comment.getReplies().getTotal();
        return index == total;
    }

    /**
     * Used for both top-level and child comments. A null image array adds nothing; each image
     * becomes an ImageView from ImageUtils.loadUrlImage with a bottom padding, and tapping it
     * opens ImageViewActivity with that image's URL.
     */
    private void setupImages(LinearLayout llImages, Comment comment) {
        Comment.Images[] images = comment.getImages();
        if (images == null) return;
        for (Comment.Images image : images) {
            ImageView imageView = ImageUtils.loadUrlImage(itemView.getContext(), 100, image.getImageUrl());
            int bottom = (int) itemView.getContext().getResources().getDimension(R.dimen.comment_image_padding);
            imageView.setPadding(0, 0, 0, bottom);
            llImages.addView(imageView);
            imageView.setOnClickListener(view -> {
                ImageViewActivity.start(itemView.getContext(), image.getImageUrl());
            });
        }
    }

    /**
     * Sets the right-hand arrow on a button: up when arrowUp is true, down when it is false. The
     * arrow is 32 by 32 pixels. If the drawable cannot be loaded, the button is left unchanged.
     */
    private void updateReplyIcon(TextView button, boolean arrowUp) {
        int resId = arrowUp ? R.drawable.ic_expand_up : R.drawable.ic_expand_down;
        Drawable drawable = ResourcesCompat.getDrawable(itemView.getResources(), resId, null);
        if (drawable == null) return;
        int iconSizePx = 32;
        // setCompoundDrawables draws at the drawable's own bounds, so the bounds must be set first
        // or the arrow would not get this size.
        drawable.setBounds(0, 0, iconSizePx, iconSizePx);
        button.setCompoundDrawables(null, null, drawable, null);

    }

    /**
     * Inflates a reply row, wires its avatar, copy, like, delete and reply-to-reply actions,
     * refreshes the main button's label, and inserts the row into llReplies at parentIndex or at
     * the end. The row is also returned so callers can register it in childCommentContainer.
     */
    private View createChildCommentView(Comment childComment, int parentIndex) {
        // This local itemView shadows the holder's field; inside this method and its lambdas,
        // itemView is the reply row, and this.itemView is the holder's row.
        View itemView = LayoutInflater.from(this.itemView.getContext())
                .inflate(R.layout.child_comment_item, llReplies, false);

        CircleImageView ivReplyAvatar = itemView.findViewById(R.id.iv_reply_avatar);
        Author author = childComment.getAuthor();
        if (author.getAvatar() != null) {
            Glide.with(this.itemView.getContext())
                    .load(author.getAvatar())
                    .into(ivReplyAvatar);
        } else {
            ivReplyAvatar.setImageResource(R.drawable.avatar);
        }

        // 评论作者不是当前用户时，点击头像进入其主页
        if (User.getUserInfo() != null && author.getId() != User.getUserInfo().getId()) {
            ivReplyAvatar.setOnClickListener(v -> {
                UserProfileActivity.start(this.itemView.getContext(), author.getId());
            });
        }

        TextView tvReplyText = itemView.findViewById(R.id.tv_reply_content);
        tvReplyText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text",childComment.getContent());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(itemView.getContext(), "\u5df2\u590d\u5236\u5230\u526a\u5207\u677f", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        TextView tvReplyNickname = itemView.findViewById(R.id.tv_reply_nickname);
        tvReplyNickname.setText(author.getNickname());
        TextView tvReplyTime = itemView.findViewById(R.id.tv_reply_time);
        tvReplyTime.setText(childComment.getDisplay_time());

        ImageView ivReplyLike = itemView.findViewById(R.id.iv_reply_like);
        TextView tvReplyLikeCount = itemView.findViewById(R.id.tv_reply_like_count);
        // Liking a reply updates only this row's icon and count, using the server's returned
        // values.
        ivReplyLike.setOnClickListener(v -> {
            sendLike(childComment.getId(), new OnClickListener() {
                @Override
                public void onLike(int likeCount, boolean liked) {
                    if (liked) {
                        ivReplyLike.setImageResource(R.drawable.ic_ok_like);
                        tvReplyLikeCount.setText(String.valueOf(likeCount));
                    } else {
                        ivReplyLike.setImageResource(R.drawable.ic_no_like);
                        tvReplyLikeCount.setText(String.valueOf(likeCount));
                    }
                }

                @Override
                public void onDeleteComment() {

                }
            });
        });

        if (childComment.is_liked()) {
            ivReplyLike.setImageResource(R.drawable.ic_ok_like);
        } else {
            ivReplyLike.setImageResource(R.drawable.ic_no_like);
        }
        tvReplyLikeCount.setText("" + childComment.getLikes_count());


        // 删除评论功能
        if (childComment.is_author()) {
            TextView tvReplyRemove = itemView.findViewById(R.id.tv_reply_remove);
            tvReplyRemove.setVisibility(View.VISIBLE);
            tvReplyRemove.setOnClickListener(v -> {
                removeComment(childComment.getId(), new OnClickListener() {
                    @Override
                    public void onLike(int likeCount, boolean liked) {

                    }

                    @Override
                    public void onDeleteComment() {
                        // 添加布局变化动画
                        ViewGroup parent = (ViewGroup) itemView.getParent();
                        if (parent != null) {
                            TransitionManager.beginDelayedTransition(parent);
                        }

                        // The row is hidden with height 0, removed from the container's stored
                        // list for the bound comment, and then detached from llReplies.
                        itemView.setVisibility(View.GONE);

                        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();

                        layoutParams.height = 0;
                        itemView.setLayoutParams(layoutParams);

                        // mComment is read when the server responds, so it is the comment this
                        // holder is bound to at that moment.
                        childCommentContainer.deleteItem(mComment.getId(), itemView);

                        ViewParent parent1 = itemView.getParent();
                        if (parent1 instanceof ViewGroup) {
                            ((ViewGroup) parent1).removeView(itemView);
                        }


                        mComment.getReplies().setTotal(mComment.getReplies().getTotal() - 1);

                        // 重置展开
                        childCommentContainer.setIndex(mComment.getId(), childCommentContainer.getIndex(mComment.getId()) - 1);
                        if (childCommentContainer.getIndex(mComment.getId()) == 0) {
                            tvViewMoreRepliesCollapse.setVisibility(View.GONE);
                            childCommentContainer.setExpanded(mComment.getId(), false);
                            updateReplyIcon(tvViewMoreReplies, false);

                            if (mComment.getReplies().getTotal() == 0) {
                                mComment.getReplies().setItems(new Comment.Replies.Item[0]);
                                clRepliesContainer.setVisibility(View.GONE);
                            } else {
                                String startString = CommentViewHolder.this.itemView.getContext().getString(R.string.view_more_replies, mComment.getReplies().getTotal());
                                tvViewMoreReplies.setText(startString);
                            }
                        }


                    }
                });
            });
        }

        LinearLayout llImages = itemView.findViewById(R.id.ll_images);
        setupImages(llImages, childComment);

        //回复子回复
        TextView tvReplyToReply = itemView.findViewById(R.id.tv_reply_to_reply);
        // A reply to a reply is inserted right below the reply being answered: if
        // getChildCommentIndex returns 2, the new row goes in at 3. The lookup uses the new
        // reply's parent id.
        tvReplyToReply.setOnClickListener(v -> {
            if (onReplyClickListener != null) {
                onReplyClickListener.onReplyClick(childComment, new ArticleActivity.ChildCommentReplyListener() {
                    @Override
                    public void onAddReplySuccess(Comment subComment) {
                        updateReplyIcon(tvViewMoreReplies, false);

                        int insertIndex = childCommentContainer.getChildCommentIndex(subComment.getParent().getId(), childComment.getId()) + 1;
                        View itemView = createChildCommentView(subComment, insertIndex);

                        TextView tvReplyText = itemView.findViewById(R.id.tv_reply_content);
                        ExpandableTextHelper expandableTextHelper = new ExpandableTextHelper();
                        expandableTextHelper.setExpandableText(tvReplyText, subComment.getContent());

                        // 回复子回复，添加一层数据
                        childCommentContainer.addItem(subComment.getParent().getId(), subComment.getId(), insertIndex, itemView, expandableTextHelper);

                        // The total is raised but the index is not, so the expand-more label can
                        // reappear on the next refresh.
                        mComment.getReplies().setTotal(mComment.getReplies().getTotal() + 1);
                    }
                });
            }
        });

        TextView tvReplyAddress = itemView.findViewById(R.id.tv_address);
        if (childComment.getIpLocation() != null) {
            tvReplyAddress.setText(childComment.getIpLocation());
        }

        // Runs on every reply row built, before that row is inserted, so the main button's label
        // and arrow follow the current index and total.
        if (isExpandEnd(mComment) == false) {
            updateReplyIcon(tvViewMoreReplies, false);
            tvViewMoreReplies.setText("\u4e00 \u5c55\u5f00\u66f4\u591a\u56de\u590d");
            tvViewMoreRepliesCollapse.setVisibility(View.VISIBLE);
        } else {
            updateReplyIcon(tvViewMoreReplies, true);
            tvViewMoreReplies.setText("\u6536\u8d77");
            tvViewMoreRepliesCollapse.setVisibility(View.GONE);
        }
        // 添加布局变化动画
        ViewGroup parent = (ViewGroup) this.itemView.getParent();
        if (parent != null) {
            TransitionManager.beginDelayedTransition(parent);
        }

        // An index out of range means append: with 2 children, parentIndex 5 appends, and
        // parentIndex 0 with no children also appends.
        if (parentIndex >= 0 && parentIndex < llReplies.getChildCount()) {
            llReplies.addView(itemView, parentIndex);
        } else {
            llReplies.addView(itemView);
        }

        return itemView;
    }

    /**
     * On a successful response, reads data.likes_count and data.is_liked from the body and passes
     * them to onLike; on failure or an error status, onLike is not called.
     */
    void sendLike(int id, OnClickListener onClick) {
        ApiClient.getInstance().getApiService().commentLike(id).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body().get("data").getAsJsonObject();
                    onClick.onLike(
                            jsonObject.get("likes_count").getAsInt(),
                            jsonObject.get("is_liked").getAsBoolean()
                    );
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Shared by the like and delete calls; each caller implements only the method it needs and
     * leaves the other empty.
     */
    private interface OnClickListener {
        void onLike(int count, boolean liked);

        void onDeleteComment();
    }

}
