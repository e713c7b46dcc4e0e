/*
 * Full-screen image viewer. start() puts the URL under the "url" extra, and onCreate reads it back
 * and has Glide load it into the layout's ImageView, showing a placeholder until it loads. Tapping
 * the image finishes the activity.
 */
package com.belrelin.caiwang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.belrelin.caiwang.R;

/**
 * 全屏查看图片，点击图片关闭
 */
public class ImageViewActivity extends AppCompatActivity {
    /**
     * Shared key for start() and onCreate; both must use the same value.
     */
    private static final String EXTRA_URL = "url";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, ImageViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        ImageView ivFullImage = findViewById(R.id.iv_full_image);
        Glide.with(this)
                .load(getIntent().getStringExtra(EXTRA_URL))
                .placeholder(R.drawable.image_placeholder)
                .into(ivFullImage);
        ivFullImage.setOnClickListener(v -> finish());
    }
}
