package com.belrelin.caiwang.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.Media;

/**
 * One holder is shared by every media row. btnDelete is public so that MediaAdapter can toggle it.
 */
class MediaViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleView;
    private final ImageView imageView;
    public ImageButton btnDelete;

    public MediaViewHolder(@NonNull View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tv_media_title);
        imageView = itemView.findViewById(R.id.media_imageView);
        btnDelete = itemView.findViewById(R.id.btn_delete);
    }

    public void bind(Media media) {

        titleView.setText(media.getTitle());

        // When both URLs are set, the thumbnail request is started second and replaces the full
        // image load on the same view. When neither is set, the view is left empty.
        Glide.with(imageView.getContext()).clear(imageView);
        String imageuri=media.getImage();
        String imagethumbnail=media.getThumbnail();
        if (imageuri!=null && !imageuri.isEmpty()) {
            Glide.with(imageView.getContext())
                    .load(imageuri)
                    .into(imageView);
        }

        if (imagethumbnail!=null &&!imagethumbnail.isEmpty()) {
            Glide.with(imageView.getContext())
                    .load(imagethumbnail)
                    .into(imageView);
        }
    }

}
