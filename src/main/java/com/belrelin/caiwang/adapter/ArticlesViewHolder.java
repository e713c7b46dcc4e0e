/*
 * Holds the title, author nickname and thumbnail views of one article row and fills them in bind.
 * Only the article's first image is loaded, through Glide with center crop. article_thumbnail is
 * shown when that load fails or the article has no images.
 */
package com.belrelin.caiwang.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.Article;

/**
 * 帖子显示容器
 */
class ArticlesViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleTextView;
    private final TextView authorTextView;
    private final ImageView imageView;

    public ArticlesViewHolder(@NonNull View itemView) {
        super(itemView);
        titleTextView = itemView.findViewById(R.id.title);
        authorTextView = itemView.findViewById(R.id.subtitle);
        imageView = itemView.findViewById(R.id.imageView);
    }

    public void bind(Article article) {
        titleTextView.setText(article.getTitle());
        // Precondition: the article's author must be set, since its nickname is read without a
        // check.
        authorTextView.setText(article.getAuthor().getNickname());
        Article.Images[] images = article.getImages();
        // A null images array and an empty one both fall back to the bundled drawable without
        // starting a Glide request.
        if (images != null && images.length > 0) {
            Glide.with(imageView.getContext())
                    .load(images[0].getImage())
                    .centerCrop()
                    .error(R.drawable.article_thumbnail)
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.article_thumbnail);
        }
    }
}
