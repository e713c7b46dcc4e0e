/*
 * Builds the list rows for the users the current user follows, as a RecyclerView ListAdapter. Each
 * list passed to submitList is diffed through DIFF_CALLBACK, which matches rows by user id and
 * redraws a row when its follow time changes. Binding a row sets the nickname and the follow date
 * cut down to year-month-day. It loads the avatar with Glide, falling back to a bundled drawable,
 * and routes a tap to the listener set through setOnItemClickListener with that row's UserInfo.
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
import com.belrelin.caiwang.model.FollowingUser;
import com.belrelin.caiwang.model.UserInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FollowingAdapter extends ListAdapter<FollowingUser, FollowingAdapter.ViewHolder> {
    
    /**
     * Stays null until setOnItemClickListener is called. The click lambda reads this field at tap
     * time, so a listener set after rows are bound still receives their clicks.
     */
    private OnItemClickListener onItemClickListener;
    
    public FollowingAdapter() {
        // DIFF_CALLBACK is static, so it is already set when this constructor runs, even though it
        // is declared further down.
        super(DIFF_CALLBACK);
    }
    
    private static final DiffUtil.ItemCallback<FollowingUser> DIFF_CALLBACK = new DiffUtil.ItemCallback<FollowingUser>() {
        @Override
        public boolean areItemsTheSame(@NonNull FollowingUser oldItem, @NonNull FollowingUser newItem) {
            // Rows that show the same user id count as the same item, so ListAdapter moves or
            // updates them instead of removing and reinserting them.
            return oldItem.getUser().getId() == newItem.getUser().getId();
        }
        
        @Override
        public boolean areContentsTheSame(@NonNull FollowingUser oldItem, @NonNull FollowingUser newItem) {
            // 比较用户ID和关注时间
            return oldItem.getUser().getId() == newItem.getUser().getId() && 
                   oldItem.getFollowTime().equals(newItem.getFollowTime());
        }
    };
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_following_user, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // getItem reads from the list most recently submitted through submitList.
        FollowingUser followingUser = getItem(position);
        UserInfo user = followingUser.getUser();
        
        // 设置用户昵称
        holder.tvNickname.setText(user.getNickname());
        
        // 设置关注时间
        String formattedTime = formatDate(followingUser.getFollowTime());
        holder.tvFollowTime.setText(formattedTime);
        
        // 加载头像
        if (!TextUtils.isEmpty(user.getAvatar())) {
            // The placeholder shows while the image loads and the error drawable shows if the load
            // fails. Glide ties each request to the target view, so a later into() on a recycled
            // holder replaces its earlier request.
            Glide.with(holder.ivAvatar.getContext())
                    .load(user.getAvatar())
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(holder.ivAvatar);
        } else {
            holder.ivAvatar.setImageResource(R.drawable.avatar);
        }
        
        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(user);
            }
        });
    }
    
    /**
     * 格式化日期字符串为更友好的格式
     */
    private String formatDate(String dateStr) {
        // Both formats are built on each call, so no formatter is shared between calls. An input
        // with a time part yields only its year-month-day part.
        try {
            // Reads e.g. "2024-05-01T08:30:00.123456" to the seconds; the fraction is ignored.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date date = inputFormat.parse(dateStr);
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            return outputFormat.format(date);
        } catch (ParseException e) {
            // An input without the 'T' time part, such as a bare date, throws here. It is returned
            // unchanged, so the row still shows some text.
            e.printStackTrace();
            return dateStr;
        }
    }
    
    public interface OnItemClickListener {
        void onItemClick(UserInfo user);
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
    
    /**
     * Looks up the three child views once per inflated row, so binding does no view searches.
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
}
