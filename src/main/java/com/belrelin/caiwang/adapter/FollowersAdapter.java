/*
 * Lists the users who follow someone, using ListAdapter so submitted lists are diffed in the
 * background and row changes are animated. Each row shows the follower's nickname, avatar and
 * follow date reduced to year-month-day. A tap passes the follower's UserInfo to the listener.
 * Rows are inflated from item_following_user, and their views are looked up once in ViewHolder.
 */
package com.belrelin.caiwang.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.FollowerUser;
import com.belrelin.caiwang.model.UserInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FollowersAdapter extends ListAdapter<FollowerUser, FollowersAdapter.ViewHolder> {

    private static final DiffUtil.ItemCallback<FollowerUser> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<FollowerUser>() {
                @Override
                public boolean areItemsTheSame(@NonNull FollowerUser oldItem,
                                               @NonNull FollowerUser newItem) {
                    // Two rows are the same when the followers' user ids match.
                    return oldItem.getUser().getId() == newItem.getUser().getId();
                }

                @Override
                public boolean areContentsTheSame(@NonNull FollowerUser oldItem,
                                                  @NonNull FollowerUser newItem) {
                    // Contents match when the follow time strings are also equal, so a change only
                    // to nickname or avatar does not rebind the row. getFollowTime must be
                    // non-null on the old item.
                    return oldItem.getUser().getId() == newItem.getUser().getId() &&
                            oldItem.getFollowTime().equals(newItem.getFollowTime());
                }
            };

    /**
     * Read at click time, so a listener set after binding still applies.
     */
    private OnItemClickListener onItemClickListener;

    public FollowersAdapter() {
        super(DIFF_CALLBACK);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_following_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FollowerUser followerUser = getItem(position);
        // Precondition: each FollowerUser has a user, since its fields are read without a check.
        UserInfo user = followerUser.getUser();

        // 设置用户昵称
        holder.tvNickname.setText(user.getNickname());

        // 设置关注时间(这里可以格式化时间)
        String formattedTime = formatDate(followerUser.getFollowTime());
        // Shows only the date part, or the string as received when it cannot be parsed.
        holder.tvFollowTime.setText(formattedTime);

        // A null or empty avatar URL shows the bundled avatar directly, without a Glide request.
        // This also replaces any image left from an earlier row.
        if(!TextUtils.isEmpty(user.getAvatar())){
            // 加载头像
            Glide.with(holder.ivAvatar.getContext())
                    .load(user.getAvatar())
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(holder.ivAvatar);
        }else {
            holder.ivAvatar.setImageResource(R.drawable.avatar);
        }


        // 条目点击事件
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(user );
            }
        });
    }

    /**
     * Reformats the follow time for display, keeping only the date and falling back to the input
     * when parsing fails.
     */
    private String formatDate(String isoDate) {

        try {
            // 1. 解析ISO时间格式
            SimpleDateFormat inputFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss",
                    Locale.getDefault()
            );
            // Parsing reads from the start and ignores text after the seconds field, so fractional
            // seconds or a zone suffix still parse. Input without the 'T' separator throws
            // ParseException.
            Date date = inputFormat.parse(isoDate);

            // 2. 格式化为易读时间
            SimpleDateFormat outputFormat = new SimpleDateFormat(
                    "yyyy-MM-dd",
                    Locale.getDefault()
            );
            return outputFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
            // On failure the raw string is returned unchanged for display.
            return isoDate;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Caches the three views of one inflated row so binding does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvNickname;
        TextView tvFollowTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvNickname = itemView.findViewById(R.id.tv_nickname);
            tvFollowTime = itemView.findViewById(R.id.tv_follow_time);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(UserInfo user);
    }
}
