/*
 * Renders notifications held in a list supplied by the caller, which the adapter changes in place.
 * Each row shows an avatar, a Chinese label for the type string, the content, the formatted time
 * and an unread marker, and a tap goes to an optional listener. clear, addAll and the two
 * read-marking methods change the list or its items and then send the matching RecyclerView change
 * notices. Callers should use them instead of editing the list directly, so the view stays in
 * step.
 */
package com.belrelin.caiwang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.Notification;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    private final Context context;
    /**
     * This is the same list object the caller passed in, so changes made here and by the caller
     * are visible to both.
     */
    private final List<Notification> notifications;
    private OnNotificationClickListener listener;

    public interface OnNotificationClickListener {
        void onNotificationClick(Notification notification);
    }

    public NotificationAdapter(Context context, List<Notification> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Notification notification = notifications.get(position);

        // A remote avatar is loaded only when there is a sender with a non-empty avatar and the
        // type is not "system"; otherwise the system icon is shown. For example, a "like" with an
        // empty avatar gets the system icon. The type must not be null, since both this equals
        // call and the switch below would throw.
        if (notification.getSender() != null
                && !TextUtils.isEmpty(notification.getSender().getAvatar()) && !notification.getType().equals("system")) {
             // 使用Glide加载头像
            Glide.with(context)
                    .load(notification.getSender().getAvatar())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.avatar)
                            .error(R.drawable.avatar)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.ivAvatar);
        } else {
            // 设置默认头像
            holder.ivAvatar.setImageResource(R.drawable.ic_system_message);
        }


        // 设置消息类型
        switch (notification.getType()) {
            // Any type string other than these four, such as "follow", gets the generic "其他消息"
            // label.
            case "like":
                holder.tvType.setText("点赞消息");
                break;
            case "comment":
                holder.tvType.setText("评论消息");
                break;
            case "reply":
                holder.tvType.setText("回复消息");
                break;
            case "system":
                holder.tvType.setText("系统消息");
                break;
            default:
                holder.tvType.setText("其他消息");
                break;
        }

        holder.tvContent.setText(notification.getContent());
        holder.tvTime.setText(notification.getFormattedTime());

        // 显示未读标记
        if (notification.isRead()) {
            // Both visibility branches are set because recycled holders may carry the previous
            // row's marker state.
            holder.tvUnread.setVisibility(View.GONE);
        } else {
            holder.tvUnread.setVisibility(View.VISIBLE);
        }

        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNotificationClick(notification);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list reads as empty here, though the mutating methods below expect a non-null
        // list.
        return notifications != null ? notifications.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvType;
        TextView tvContent;
        TextView tvTime;
        TextView tvUnread;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvType = itemView.findViewById(R.id.tv_type);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvUnread = itemView.findViewById(R.id.tv_unread);
        }
    }


    public void clear() {
        // The size is captured before clearing so the removal range covers every old row; for five
        // items this sends notifyItemRangeRemoved(0, 5).
        int size = notifications.size();
        notifications.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void addAll(List<Notification> newNotifications) {
        // New items are appended, so the inserted range starts at the old size; with 3 existing
        // and 4 new items this sends notifyItemRangeInserted(3, 4).
        int oldSize = notifications.size();
        notifications.addAll(newNotifications);
        notifyItemRangeInserted(oldSize, newNotifications.size());
    }

    public void markAllAsRead() {
        for (Notification notification : notifications) {
            notification.setRead(true);
        }
        // Every item may have changed, so the whole list is rebound.
        notifyDataSetChanged();
    }

    // 标记单个为已读
    public void markAsRead(int notificationId) {
        // This is a linear search by id that stops at the first match. If no notification has the
        // id, nothing changes and no update is sent; a match rebinds the whole list, not just that
        // row.
        for (Notification notification : notifications) {
            if (notification.getId() == notificationId) {
                notification.setRead(true);
                notifyDataSetChanged(); // 更新UI
                break;
            }
        }
    }
}
