/*
 * Shows a paged list of the user's media items and lets each one be deleted on the server. Paging
 * supplies Media items, which are compared through DIFF_CALLBACK. Each bound row forwards taps to
 * the registered listener and reveals a delete button on long-press. Pressing that button sends a
 * delete request chosen by the mediaType given at construction. On a successful response the
 * adapter calls refresh(), so the paging source reloads and the row disappears.
 */
package com.belrelin.caiwang.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.paging.PagingDataAdapter;
import androidx.recyclerview.widget.DiffUtil;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.model.Media;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MediaAdapter extends PagingDataAdapter<Media, MediaViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Media media);
    }
    /**
     * Chooses the delete endpoint: only "image" and "video" lead to a request. Any other value
     * makes the delete button just hide itself, and a null value would throw when deleteMedia
     * calls equals on it.
     */
    private String mediaType;

    /**
     * Optional; while it is null, taps on rows are ignored.
     */
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
    public MediaAdapter(String mediaType) {
        super(DIFF_CALLBACK);
        this.mediaType = mediaType;
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d("ArticlesViewHolder", "bind: ");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.media_item, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        // getItem can return null for a placeholder row; binding is then skipped, but the
        // listeners below are still attached and would receive that null media.
        Media media = getItem(position);
        if (media != null) {
            // The delete button is hidden again on every bind, because a recycled holder may still
            // show it from an earlier long-press.
            holder.bind(media);
        }
        // 初始化删除按钮为隐藏
        holder.btnDelete.setVisibility(View.GONE);

        // 长按item显示删除按钮
        holder.itemView.setOnLongClickListener(v -> {
            // Returning true consumes the long-press, so the ordinary click listener does not also
            // fire.
            holder.btnDelete.setVisibility(View.VISIBLE);
            return true;
        });

        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(media);
            }
        });

        // 删除按钮点击事件
        holder.btnDelete.setOnClickListener(v -> {
            // The request runs asynchronously, and the button hides at once whatever the outcome;
            // the row only leaves the list after a successful response triggers refresh().
            deleteMedia(media, position);
            holder.btnDelete.setVisibility(View.GONE);
        });
    }
    public Media getMediaItemAt(int position) {
        // Like any getItem call, this can return null for a placeholder and can prompt paging to
        // load data around the position.
        return getItem(position);
    }

    private void deleteMedia(Media media, int position) {
        // 调用接口删除媒体，成功后刷新列表
        if(mediaType.equals("image")){
            ApiClient.getInstance().getApiService()
                    .deleteUserImage(media.getId())
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.isSuccessful()) {
                                // refresh() invalidates the current data and reloads from the
                                // paging source; the diff then removes the deleted item.
                                refresh();
                            }
                        }
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // A failed delete is only logged; the list and the item stay as they
                            // were.
                            t.printStackTrace();
                        }
                    });
        }else if(mediaType.equals("video")){
            ApiClient.getInstance().getApiService()
                    .deleteUserVideo(media.getId())
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.isSuccessful()) {
                                refresh();
                            }
                        }
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });
        }

    }
    /**
     * Items count as the same when their ids match, which keeps rows paired across a reload.
     * Contents are compared with Media.equals to decide whether a matched row needs rebinding.
     */
    private static final DiffUtil.ItemCallback<Media> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<Media>() {
                @Override
                public boolean areItemsTheSame(@NonNull Media oldItem, @NonNull Media newItem) {
                    return oldItem.getId() == newItem.getId();
                }

                @Override
                public boolean areContentsTheSame(@NonNull Media oldItem, @NonNull Media newItem) {
                    return oldItem.equals(newItem);
                }
            };
}
