package com.belrelin.caiwang.adapter;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.belrelin.caiwang.fragment.LotteryDetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 彩票类型的ViewPager2适配器，支持彩种之间切换
 */
public class LotteryPagerAdapter extends FragmentStateAdapter {
    
    private List<String> lotteryTypes;
    
    private Fragment currentFragment;
    private int currentPosition = -1;
    
    public LotteryPagerAdapter(@NonNull Fragment fragment, List<String> types) {
        super(fragment);
        // A null list becomes empty. A non-null list is kept by reference, so changes made by the
        // caller need notifyDataSetChanged.
        lotteryTypes = types != null ? types : new ArrayList<>();
    }
    
    public LotteryPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<String> types) {
        super(fragmentActivity);
        lotteryTypes = types != null ? types : new ArrayList<>();
    }
    
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        try {
            // 位置越界检查
            if (position >= 0 && position < lotteryTypes.size()) {
                String lotteryType = lotteryTypes.get(position);
                Log.d("LotteryPagerAdapter", "创建Fragment: position=" + position + ", type=" + lotteryType);
                
                // 创建Fragment并保存当前Fragment
                LotteryDetailFragment fragment = LotteryDetailFragment.newInstance(lotteryType);
                // currentFragment records the fragment created most recently, not necessarily the
                // page on screen. ViewPager2 may create neighbouring pages ahead of time, and it
                // does not call this for fragments it restores.
                currentFragment = fragment;
                currentPosition = position;
                return fragment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 默认回退到pl5
        Log.d("LotteryPagerAdapter", "创建默认Fragment: pl5");
        // Out-of-range positions, or any exception, fall back to a "pl5" page. currentPosition is
        // then set to 0 even if "pl5" is not at index 0.
        LotteryDetailFragment fragment = LotteryDetailFragment.newInstance("pl5");
        currentFragment = fragment;
        currentPosition = 0;
        return fragment;
    }
    
    @Override
    public int getItemCount() {
        return lotteryTypes.size();
    }
    
    public String getLotteryTypeAt(int position) {
        if (position >= 0 && position < lotteryTypes.size()) {
            return lotteryTypes.get(position);
        }
        // An out-of-range position reads as "pl5" rather than failing, even if "pl5" is not in the
        // list.
        return "pl5"; // 默认值
    }
    
    // 获取指定彩种类型的位置
    public int getPositionForLotteryType(String lotteryType) {
        if (lotteryType != null) {
            for (int i = 0; i < lotteryTypes.size(); i++) {
                if (lotteryType.equals(lotteryTypes.get(i))) {
                    return i;
                }
            }
        }
        // An unknown or null type returns 0 and is indistinguishable from a real match at index 0.
        // With an empty list, 0 is not a valid page.
        return 0; // 如果没找到，默认返回第一个
    }
    
    // 获取当前Fragment
    public Fragment getCurrentFragment() {
        return currentFragment;
    }
    
    // 获取当前位置
    public int getCurrentPosition() {
        return currentPosition;
    }
}
