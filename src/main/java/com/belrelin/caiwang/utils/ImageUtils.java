/*
 * Builds a square ImageView of a given dp size and starts Glide loading a URL into it, with a
 * placeholder while it loads.
 */
package com.belrelin.caiwang.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belrelin.caiwang.R;

/**
 * 图片工具
 */
public class ImageUtils {

    /**
     * 创建一个 size×size（dp）的 ImageView 并加载网络图片
     */
    public static ImageView loadUrlImage(Context context, int size, String url) {
        // Converts dp to pixels by density and rounds, so 48 dp at density 2.0 gives 96 px.
        int px = Math.round(size * context.getResources().getDisplayMetrics().density);
        ImageView imageView = new ImageView(context);
        // Plain ViewGroup.LayoutParams; the caller is expected to add the view to a parent.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(px, px));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.image_placeholder)
                .into(imageView);
        return imageView;
    }
}
