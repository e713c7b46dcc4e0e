/*
 * Hosts a ViewPager2 whose pages come entirely from WebViewPagerAdapter; the activity only
 * inflates the layout and attaches that adapter.
 */
package com.belrelin.caiwang.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.adapter.WebViewPagerAdapter;

/**
 * 开奖直播：体彩、福彩两个开奖直播网页
 */
public class LiveDrawActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_draw);
        ViewPager2 viewPager = findViewById(R.id.liveDrawViewPager);
        viewPager.setAdapter(new WebViewPagerAdapter(this));
    }
}
