/*
 * Hosts one ViewPager2 page per lottery short code, with a TabLayout whose tabs show logo images
 * instead of text. The selected page stays in step with the activity-scoped
 * LotteryAnalysisViewModel both ways: selecting a page writes its type into the view model, and a
 * type set elsewhere moves the pager to its position. Switching to another page, or tapping the
 * tab already shown, calls resetState on the current LotteryDetailFragment. A helper turns
 * markdown-like analysis text into HTML with coloured highlights.
 */
package com.belrelin.caiwang.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.adapter.LotteryPagerAdapter;
import com.belrelin.caiwang.viewmodel.LotteryAnalysisViewModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HallFragment extends BaseFragment {

    private TabLayout tabLotteryTypes;
    private ViewPager2 viewPager;

    private LotteryPagerAdapter pagerAdapter;
    private LotteryAnalysisViewModel viewModel;

    // 支持的彩种列表
    private List<String> lotteryTypes = Arrays.asList("pl5", "qxc", "dlt", "fc3d", "ssq", "kl8");
    /**
     * Short code to display name; the 3D entry reads "福彩3D", whereas BaseFragment.letterToInClear
     * gives "福彩3d".
     */
    private final Map<String, String> lotteryTypeMap = new HashMap<>();

    private boolean allowAutoScroll = true;
    private static final long MIN_SCROLL_INTERVAL = 500;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment; its queued work is cleared in onPause.
     */
    private Handler handler = new Handler();
    private long lastContentUpdateTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hall, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initLotteryTypeMap();
        initViews(view);
        initViewModel();
        setupViewPagerAndTabs();
        
        // 添加默认彩种初始化
        view.post(() -> {
            // Posted so it runs after the adapter is attached and the view is laid out; it then
            // publishes whatever type the pager shows at that moment to the view model.
            if (viewPager != null && pagerAdapter != null) {
                int currentPosition = viewPager.getCurrentItem();
                String lotteryType = pagerAdapter.getLotteryTypeAt(currentPosition);
                viewModel.setCurrentLotteryType(lotteryType);
            }
        });
    }

    private void initLotteryTypeMap() {
        lotteryTypeMap.put("pl5", "排列5");
        lotteryTypeMap.put("qxc", "七星彩");
        lotteryTypeMap.put("dlt", "大乐透");
        lotteryTypeMap.put("fc3d", "福彩3D");
        lotteryTypeMap.put("ssq", "双色球");
        lotteryTypeMap.put("kl8", "快乐8");
    }

    private void initViews(View view) {
        tabLotteryTypes = view.findViewById(R.id.tabLotteryTypes);
        viewPager = view.findViewById(R.id.viewPager);
    }

    private void initViewModel() {
        try {
            // Scoped to the activity, so fragments of the same activity share one instance and one
            // current type; the observer below is tied to the view lifecycle and is removed when
            // the view is destroyed.
            viewModel = new ViewModelProvider(requireActivity()).get(LotteryAnalysisViewModel.class);
            
            // 观察彩种变化
            viewModel.getCurrentLotteryType().observe(getViewLifecycleOwner(), lotteryType -> {
                if (lotteryType != null) {
                    try {
                        // 确保适配器已初始化
                        if (pagerAdapter != null && viewPager != null) {
                            int position = pagerAdapter.getPositionForLotteryType(lotteryType);
                            // Moving only when the position differs stops a loop: onPageSelected
                            // writes the type back, and the observer then finds the pager already
                            // at that position.
                            if (viewPager.getCurrentItem() != position) {
                                viewPager.setCurrentItem(position, true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), "初始化ViewModel出错: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void setupViewPagerAndTabs() {
        try {
            // 初始化适配器
            pagerAdapter = new LotteryPagerAdapter(this, lotteryTypes);
            
            // 设置ViewPager2
            viewPager.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
            viewPager.setUserInputEnabled(true); // 允许滑动切换页面
            viewPager.setAdapter(pagerAdapter);
            
            // 设置TabLayoutMediator
            new TabLayoutMediator(tabLotteryTypes, viewPager, (tab, position) -> {
                String lotteryType = pagerAdapter.getLotteryTypeAt(position);
                tab.setTag(lotteryType);
                
                // 获取每个彩种的图标
                int[] logoIds = {
                    R.drawable.ic_logo_pl5,    // 排列5
                    R.drawable.ic_logo_7xc,    // 七星彩
                    R.drawable.ic_logo_dlt,    // 大乐透
                    R.drawable.ic_logo_3d,     // 福彩3D
                    R.drawable.ic_logo_ssq,    // 双色球
                    R.drawable.ic_logo_kl8     // 快乐8
                };
                
                // 设置Tab文本为图标
                tab.setText("");  // 清除原有文本
                ImageView imageView = new ImageView(requireContext());
                // logoIds is indexed by the same position as lotteryTypes, so the two orders must
                // match, and a list longer than six entries would throw
                // ArrayIndexOutOfBoundsException here.
                imageView.setImageResource(logoIds[position]);
                imageView.setPadding(5, 5, 5, 5);
                imageView.setMaxWidth(50);
                tab.setCustomView(imageView);
            }).attach();
            
            // 添加页面切换监听
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                // Starts at -1 so the first selected page, position 0 included, counts as a change
                // and has its fragment reset.
                private int previousPosition = -1;
                
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    try {
                        String lotteryType = pagerAdapter.getLotteryTypeAt(position);
                        viewModel.setCurrentLotteryType(lotteryType);
                        
                        // 当从一个彩种切换到另一个彩种时，重置状态
                        if (previousPosition != position) {
                            // 获取当前显示的Fragment并重置其状态
                            Fragment currentFragment = pagerAdapter.getCurrentFragment();
                            if (currentFragment instanceof LotteryDetailFragment) {
                                ((LotteryDetailFragment) currentFragment).resetState();
                            }
                            previousPosition = position;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            
            // 为每个tab的view添加点击事件监听
            for (int i = 0; i < tabLotteryTypes.getTabCount(); i++) {
                // Tabs exist at this point only because attach() has already built them from the
                // adapter, so this loop must follow it.
                TabLayout.Tab tab = tabLotteryTypes.getTabAt(i);
                if (tab != null) {
                    // 获取tab的view
                    tab.view.setOnClickListener(v -> {
                        // Read from the tab when clicked, not captured from the loop index.
                        int position = tab.getPosition();
                        // Tapping the tab already shown selects no new page, so onPageSelected
                        // does not fire and the reset happens here; for other tabs the reset comes
                        // from onPageSelected.
                        if (viewPager.getCurrentItem() == position) {
                            // 如果是当前项，重置状态
                            Fragment currentFragment = pagerAdapter.getCurrentFragment();
                            if (currentFragment instanceof LotteryDetailFragment) {
                                ((LotteryDetailFragment) currentFragment).resetState();
                            }
                        }
                        // 切换页面
                        viewPager.setCurrentItem(position);
                    });
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns markdown-like text into an HTML fragment by ordered regex passes: newlines become
     * "<br>" first, since the heading, numbered-line and bullet patterns end a line at "<" or
     * "<br>"; "**" bold runs before single-star italics so the italic pattern cannot eat bold
     * markers; number runs are coloured last. E.g. "### 总结\n" becomes a bold 18px div, "百位：5" gets
     * a red 5, and "3 5 7 9 1" turns red while "3 5 7" does not, as five digit groups are needed.
     * Null or empty input returns "".
     */
    private String formatAnalysisResult(String content) {
        if (content == null || content.isEmpty()) {
            return "";
        }

        // 首先处理换行符
        String formatted = content.replace("\n", "<br>");

        // 处理Markdown格式的标题
        formatted = formatted.replaceAll("(#{3})\\s*([^<]+)(?:<br>|$)", "<div style='font-weight:bold;font-size:18px;'>$2</div>");

        // 处理加粗文本
        formatted = formatted.replaceAll("\\*\\*([^*]+)\\*\\*", "<b>$1</b>");

        // 处理斜体文本
        formatted = formatted.replaceAll("\\*([^*]+)\\*", "<i>$1</i>");

        // 处理数字标题
        formatted = formatted.replaceAll("(\\d+\\.)\\s*([^<]+)(?:<br>|$)", "<div style='font-weight:bold;'>$1 $2</div>");

        // 处理项目符号
        formatted = formatted.replaceAll("([•\\-])\\s+([^<]+)(?:<br>|$)", "$1 $2<br>");

        // 处理位数标记，使用 \s* 来允许位数标记与数字之间有任意数量的空格
        formatted = formatted.replaceAll("([万千百十个]位[：:])\\s*(\\d+)", "$1 <font color='#FF0000'>$2</font>");

        // 添加绿色高亮特定关键词
        formatted = formatted.replaceAll("(热号|冷号|活跃|出现频率高|遗漏值|连号|重复号|同尾号)", "<font color='#009900'>$1</font>");

        // 处理数字高亮
        formatted = formatted.replaceAll("数字(\\d+)", "数字<font color='#FF0000'>$1</font>");

        // 红色高亮推荐号码 - 放在最后处理
        formatted = formatted.replaceAll("(\\d+[,，、\\s]+\\d+[,，、\\s]+\\d+[,，、\\s]+\\d+[,，、\\s]+\\d+[,，、\\s]*\\d*)", "<font color='#FF0000'>$1</font>");

        // The padded outer div is added after every pass, so no pattern rewrites its style text.
        return "<div style='padding:10px;line-height:1.5;'>" + formatted + "</div>";
    }


    @Override
    public void onPause() {
        super.onPause();
        // 清除handler的所有消息和回调
        if (handler != null) {
            // Passing null removes every queued callback and message of this handler, so no posted
            // work runs once the fragment is paused.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
