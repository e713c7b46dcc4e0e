/*
 * Gives a ViewPager2 one LotteryDetailFragment page per lottery type string, in list order. It
 * also maps positions and type strings both ways, using "pl5" and position 0 when there is no
 * match, and finds the page fragment on screen. getCurrentPosition and getCurrentFragment depend
 * on the ViewPager2 captured in onAttachedToRecyclerView, so they only give a real page after the
 * adapter is attached.
 */
package com.belrelin.caiwang.adapter;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.belrelin.caiwang.fragment.LotteryDetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 彩票类型的ViewPager2适配器，支持彩种之间切换
 */
public class LotteryPagerAdapter extends FragmentStateAdapter {
    
    /**
     * Held by reference, so getItemCount and the lookups always reflect the caller's current list.
     */
    private List<String> lotteryTypes;
    
    /**
     * The manager FragmentStateAdapter adds pages to: the child manager for a fragment host, the
     * support manager for an activity; getCurrentFragment searches it.
     */
    private final FragmentManager fragmentManager;
    private ViewPager2 viewPager;
    
    public LotteryPagerAdapter(@NonNull Fragment fragment, List<String> types) {
        super(fragment);
        fragmentManager = fragment.getChildFragmentManager();
        lotteryTypes = types != null ? types : new ArrayList<>();
    }
    
    public LotteryPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<String> types) {
        super(fragmentActivity);
        fragmentManager = fragmentActivity.getSupportFragmentManager();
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
                
                // 创建Fragment
                LotteryDetailFragment fragment = LotteryDetailFragment.newInstance(lotteryType);
                return fragment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 默认回退到pl5
        Log.d("LotteryPagerAdapter", "创建默认Fragment: pl5");
        // Out-of-range positions, or any exception, fall back to a "pl5" page.
        LotteryDetailFragment fragment = LotteryDetailFragment.newInstance("pl5");
        return fragment;
    }
    
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // ViewPager2 hosts its RecyclerView as a direct child, so the parent is the pager itself;
        // it is stored for getCurrentPosition.
        viewPager = (ViewPager2) recyclerView.getParent();
    }
    
    @Override
    public int getItemCount() {
        return lotteryTypes.size();
    }
    
    public String getLotteryTypeAt(int position) {
        if (position >= 0 && position < lotteryTypes.size()) {
            return lotteryTypes.get(position);
        }
        // Unknown positions give "pl5", the same type createFragment falls back to.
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
        // A null or unmatched type gives 0, the same result as a match at the first position.
        return 0; // 如果没找到，默认返回第一个
    }
    
    // 获取当前Fragment
    // The page on screen, restored pages included: FragmentStateAdapter adds each page under the
    // tag "f" + its item id.
    public Fragment getCurrentFragment() {
        // Before attachment the position is -1; getItemId is not overridden, so it returns -1 and
        // the tag "f-1" finds no page, giving null.
        return fragmentManager.findFragmentByTag("f" + getItemId(getCurrentPosition()));
    }
    
    // 获取当前位置
    public int getCurrentPosition() {
        // Returns -1 until onAttachedToRecyclerView has stored the pager.
        return viewPager != null ? viewPager.getCurrentItem() : -1;
    }
}
