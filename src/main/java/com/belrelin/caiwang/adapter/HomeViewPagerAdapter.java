/*
 * Supplies the two pages of a ViewPager2 on the home screen. Each page is a SportsLotteryFragment
 * given a category label: the label at position 0 differs from the one at position 1.
 * FragmentStateAdapter may recreate pages, so a new fragment is built on every request.
 */
package com.belrelin.caiwang.adapter;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.belrelin.caiwang.LockableNestedScrollView;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.fragment.SportsLotteryFragment;

public class HomeViewPagerAdapter extends FragmentStateAdapter {
    LockableNestedScrollView nestedScrollView;
    public HomeViewPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        // Looked up once, when the adapter is built, so the activity's content view must already
        // be set by then. findViewById returns null if the id is not in the current layout.
        nestedScrollView = fragmentActivity.findViewById(R.id.home_nested_scroll_view);
    }
    @NonNull @Override
    public Fragment createFragment(int position) {
        // Position 0 and any position other than 1 get the same category as the first page.
        switch (position) {
            case 1:
                return new SportsLotteryFragment("福彩") ;
            case 0:
                Log.d("HomeViewPagerAdapter", "createFragment: "+position);
                return new SportsLotteryFragment("体彩");
            default:
                return new SportsLotteryFragment("体彩");
        }
    }

    @Override
    public int getItemCount() {
        // Must match the positions handled in createFragment.
        return 2;
    }
}
