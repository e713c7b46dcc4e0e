/*
 * Supplies the three pages of a ViewPager2, each a HomeArticleFragment built with its own page
 * index. FragmentStateAdapter may destroy pages and ask for them again, so createFragment returns
 * a new instance on every call.
 */
package com.belrelin.caiwang.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.belrelin.caiwang.fragment.HomeArticleFragment;

public class HomeArticleAdapter extends FragmentStateAdapter {

    public HomeArticleAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Positions 0 to 2 pass their own index. Any other position falls back to index 0.
        switch (position) {
            case 0:
                return new HomeArticleFragment(0);
            case 1:
                return new HomeArticleFragment(1);
            case 2:
                return new HomeArticleFragment(2);
            default:
                return new HomeArticleFragment(0);
        }
    }

    @Override
    public int getItemCount() {
        // Must match the number of cases handled above.
        return 3;
    }
}
