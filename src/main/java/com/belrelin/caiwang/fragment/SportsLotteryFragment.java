/*
 * Shows the latest draw for each of three games in one lottery category, picked by
 * lottery_category, plus a header line for the draw result of the selected article. onViewCreated
 * wires the views, attaches icon-only tabs to a non-swipeable ViewPager2 of article pages, and
 * starts one asynchronous request per game. Each response becomes a styled LotteryItem, and the
 * adapter reloads once three items are collected. The activity-scoped SharedViewModel carries
 * values both ways: tab selections post their index, while Article objects and the strings "体彩",
 * "福彩" and "refresh" arriving on it drive the header and reloads. Category-prefixed registry keys
 * expose this instance's controls and tab positions to other code.
 */
package com.belrelin.caiwang.fragment;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.UiControlManagement;
import com.belrelin.caiwang.adapter.HomeArticleAdapter;
import com.belrelin.caiwang.adapter.LotteryAdapter;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.item.LotteryItem;
import com.belrelin.caiwang.model.Article;
import com.belrelin.caiwang.model.LotteryDraw;
import com.belrelin.caiwang.model.LotteryResponse;
import com.belrelin.caiwang.viewmodel.SharedViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SportsLotteryFragment extends BaseFragment {

    public SportsLotteryFragment() {}

    private static final String ARG_CATEGORY = "lottery_category";

    /**
     * Prefixes every registry key and decides the category branches. It must equal "体彩" or the
     * fragment follows the other category throughout. It is kept in the arguments too, so a
     * fragment the system recreates through the empty constructor gets it back in onCreate.
     */
    private String lottery_category = "";

    /**
     * Saves the category in the arguments as well as the field, because only the arguments come
     * back when the system recreates the fragment.
     */
    public SportsLotteryFragment(String lottery_category) {
        this.lottery_category = lottery_category;
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, lottery_category);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty default keeps the category equality checks from throwing if the argument is
        // absent.
        if (getArguments() != null) {
            lottery_category = getArguments().getString(ARG_CATEGORY, "");
        }
    }


    // View引用
    private ViewPager2 viewPager2;
    private TextView articlesTotalNumber;
    private TabLayout lotteryTabLayout;

    // 工具类实例
    private LotteryAdapter adapter;
    private SharedViewModel sharedViewModel;

    // 数据状态
    private final IntWrapper tcPosition = new IntWrapper();
    /**
     * Mutable boxes for the last selected tab index, one per category; a fragment only ever writes
     * the box that matches its own category, and the registry holds the box itself so readers see
     * later writes.
     */
    private final IntWrapper fcPosition = new IntWrapper();

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Connects the search-query observer before the layout is inflated.
        initViewModel();
        return inflater.inflate(R.layout.fragment_lottery_results_and_articles, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the tab mediator needs viewPager2 and lotteryTabLayout from initViews,
        // and the loaders need the adapter it creates.
        initViews(view);
        setupTabLayout();
        loadLotteryData();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the bottom navigation reappears whenever this fragment returns
        // to the front.
        super.onResume();
        if (getActivity() != null) {
            View bottomNavigation = getActivity().findViewById(R.id.bottom_navigation);
            if (bottomNavigation != null) {
                bottomNavigation.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initViewModel() {
        sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
        sharedViewModel.getSearchQuery().observe(getViewLifecycleOwner(), this::handleSearchQuery);
    }

    private void initViews(View view) {
        LinearLayout llLotteryResultsAndArticles = view.findViewById(R.id.ll_lottery_results_and_articles);

        articlesTotalNumber = view.findViewById(R.id.articlesTotalNumber);
        viewPager2 = view.findViewById(R.id.homeArticlesViewPager);
        lotteryTabLayout = view.findViewById(R.id.lotteryTabLayout);

        adapter = new LotteryAdapter(llLotteryResultsAndArticles, getLayoutInflater());

        // Pages change only through tab selection, not by swiping.
        viewPager2.setUserInputEnabled(false);
        viewPager2.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
        viewPager2.setAdapter(new HomeArticleAdapter(requireActivity()));

        // Registers the controls once their views exist, so the registry never holds null views
        // from this call.
        registerUIControls();
    }

    private void registerUIControls() {
        // The category prefix keeps a sports-lottery instance and a welfare-lottery instance from
        // overwriting each other's entries; handleCategoryChange reads the position boxes back
        // through these keys.
        UiControlManagement.setUiControl(lottery_category + "lotteryTabLayout", lotteryTabLayout);
        UiControlManagement.setUiControl(lottery_category + "articlesTotalNumber", articlesTotalNumber);
        UiControlManagement.setUiControl(lottery_category + "tcPosition", tcPosition);
        UiControlManagement.setUiControl(lottery_category + "fcPosition", fcPosition);
    }

    private void loadLotteryData() {
        String[] lotteryTypes = getLotteryTypes();
        // The loop index becomes each game's position, which later selects its colour, ball count,
        // text size and item id; responses can arrive in any order.
        for (int i = 0; i < lotteryTypes.length; i++) {
            new LotteryDataLoader(i, lotteryTypes[i]).load();
        }
    }

    private String[] getLotteryTypes() {
        // The order here must match the tab icons in TabConfigurator and the type arrays in
        // LotteryTabListener, since all three are indexed by the same tab position.
        return lottery_category.equals("体彩") ?
                new String[]{"pl5", "qxc", "dlt"} :
                new String[]{"fc3d", "ssq", "kl8"};
    }

    private void setupTabLayout() {
        // The mediator builds one tab per ViewPager2 page and calls TabConfigurator for each one.
        new TabLayoutMediator(lotteryTabLayout, viewPager2, new TabConfigurator()).attach();
        lotteryTabLayout.addOnTabSelectedListener(new LotteryTabListener());
    }

    /**
     * Only Article and String values are handled; Integer tab indexes posted by tab selection
     * arrive here too and are ignored.
     */
    private void handleSearchQuery(Object query) {
        if (query instanceof Article) {
            updateArticleDisplay((Article) query);
        } else if (query instanceof String) {
            if (query.equals("体彩") || query.equals("福彩")) {
                handleCategoryChange((String) query);
            }
            if ("refresh".equals(query)) loadLotteryData();
        }
    }

    private void updateArticleDisplay(Article article) {
        if (article.getCategory() == null) {
            updateTotalNumber(article, -1);
            return;
        }

        // The second argument counts spaces from the end to mark where the back-colour numbers
        // start: -2 colours the last two numbers for 大乐透 and -1 colours only the last number for
        // other games; 快乐8 goes to the two-line layout instead.
        switch (article.getCategory().getName()) {
            case "大乐透":
                updateTotalNumber(article, -2);
                break;
            case "快乐8":
                updateTotalNumber(article);
                break;
            default:
                updateTotalNumber(article, -1);
                break;
        }
    }

    /**
     * Re-posts the stored tab index for the requested category, read from that category's
     * fragment, so other observers can restore that selection. Nothing is posted if the category
     * was never registered.
     */
    private void handleCategoryChange(String category) {
        IntWrapper position = (IntWrapper) UiControlManagement.getUiControl(
                category + (category.equals("体彩") ? "tcPosition" : "fcPosition")
        );
        if (position != null) {
            sharedViewModel.setSearchQuery(position.value);
        }
    }

    /**
     * With no draw result yet, the header shows the issue number followed by "等待开奖", or nothing if
     * the issue number is also missing.
     */
    private void updateTotalNumber(Article article, int spaceIndex) {
        if (articlesTotalNumber == null) return;

        String issueNumber = article.getIssueNumber();
        if (article.getLotteryDrawResult() == null) {
            articlesTotalNumber.setText(issueNumber != null ? issueNumber + "期   " + "等待开奖" : "");
        } else {
            updateNumberDisplay(issueNumber, processLotteryNumber(article), spaceIndex);
        }
    }

    /**
     * Normalises separators, so "01,02, 03 " becomes "01 02  03" after the replace and trim, and
     * "01 02 03" once runs of whitespace collapse to single spaces.
     */
    private String processLotteryNumber(Article article) {
        return article.getLotteryDrawResult().getLotteryDrawResult()
                .replace(',', ' ')
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * Finds the space that splits front and back numbers. For "01 02 03 04 05 06 07" the spaces
     * sit at 2, 5, 8, 11, 14 and 17. With index -2 the code picks entry 6-2=4, position 14, so the
     * back zone is 20-14-1=5 characters ("06 07"). A non-negative index, or one that reaches past
     * the first space, falls back to -1, which picks the last space.
     */
    private void updateNumberDisplay(String issueNumber, String lotteryNumber, int index) {
        // 记录所有空格的位置
        List<Integer> spacePositions = new ArrayList<>();
        for (int i = 0; i < lotteryNumber.length(); i++) {
            if (lotteryNumber.charAt(i) == ' ') {
                spacePositions.add(i);
            }
        }

        // 确保 index 是有效的
        if (index >= 0 || Math.abs(index) > spacePositions.size()) {
            index = -1; // 默认使用最后一个空格
        }

        // 根据 index 获取前面的空格位置
        int spacePosition = spacePositions.get(spacePositions.size() + index); // 获取倒数第 |index| 个空格

        // 计算后区号码的长度
        int backZoneLength = lotteryNumber.length() - spacePosition - 1;

        // The front length passed is spacePosition+1, which counts the front numbers plus their
        // trailing space: 15 characters in the example above.
        SpannableString spannableString = createStyledText(
                issueNumber + "期   " + lotteryNumber,
                issueNumber.length(),
                spacePosition + 1,
                backZoneLength
        );
        articlesTotalNumber.setText(spannableString);
    }

    /**
     * The text has the form issue + "期" + three spaces + numbers, so the numbers begin at
     * issueLength+4. The issue is blue, "期" is black, the front numbers red and the back numbers
     * blue.
     */
    private SpannableString createStyledText(String text, int issueLength,
                                             int frontLength, int backLength) {
        SpannableString spannable = new SpannableString(text);

        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.blue)),
                0, issueLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK),
                issueLength, issueLength + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The red range begins on the last of the three spaces and ends just before the separating
        // space. With a 5-character issue and frontLength 15 it covers 8 to 23, which spans the
        // space and then "01 02 03 04 05".
        int redStart = issueLength + 3;
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.red)),
                redStart, redStart + frontLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Blue begins one character past the separating space. With a 5-character issue and
        // frontLength 15 that is 24, the start of "06 07", and it runs to the end of the text.
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.blue)),
                issueLength + 4 + frontLength, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * Two-line layout for 快乐8 results. Results with fewer than 20 numbers are shown unstyled on
     * one line.
     */
    private void updateTotalNumber(Article article) {
        if (articlesTotalNumber == null) return;

        String issueNumber = article.getIssueNumber();
        Article.LotteryDrawResult lotteryDrawResult = article.getLotteryDrawResult();
        if (lotteryDrawResult == null) {
            articlesTotalNumber.setText(issueNumber != null ? issueNumber + "期   " + "等待开奖" : "");
        } else {
            String lotteryNumber = processLotteryNumber(article);
            if (lotteryNumber.split(" ").length < 20) {
                articlesTotalNumber.setText(issueNumber + "期   " + lotteryNumber);
                return;
            }

            String[] numbers = lotteryNumber.split(" ");
            StringBuilder firstLine = new StringBuilder();
            StringBuilder secondLine = new StringBuilder();

            // The first ten numbers go on line one and numbers 11 to 20 on line two, each line
            // space-separated; any numbers past the twentieth are left out.
            for (int i = 0; i < 20; i++) {
                if (i < 10) {
                    firstLine.append(i > 0 ? " " : "").append(numbers[i]);
                } else {
                    secondLine.append(i > 10 ? " " : "").append(numbers[i]);
                }
            }

            // The second line is indented by four spaces so it sits under the numbers rather than
            // under the issue.
            String fullText = createFormattedText(issueNumber, firstLine, secondLine);
            articlesTotalNumber.setText(createKl8StyledText(fullText, issueNumber.length()));
        }
    }

    private String createFormattedText(String issueNumber, StringBuilder firstLine, StringBuilder secondLine) {
        return issueNumber + "期   " +
                firstLine + "\n" +
                "    " + secondLine;
    }

    private SpannableString createKl8StyledText(String text, int issueLength) {
        SpannableString spannable = new SpannableString(text);

        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.blue)),
                0, issueLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK),
                issueLength, issueLength + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Everything from the last spacer through the end, including the newline and both number
        // lines, is red.
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.red)),
                issueLength + 3, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    private void showErrorToast(String message) {
        // A request can fail after the fragment is detached, when there is no context to show it.
        if (!isAdded()) return;
        Toast.makeText(requireContext(),
                getString(R.string.loading_failed_with_reason, message),
                Toast.LENGTH_SHORT).show();
    }

    // 内部类实现
    private class LotteryDataLoader implements Callback<LotteryResponse> {
        /**
         * Index of this game in getLotteryTypes, carried through to the ResultUpdater.
         */
        private final int position;
        private final String lotteryType;

        LotteryDataLoader(int position, String lotteryType) {
            this.position = position;
            this.lotteryType = lotteryType;
        }

        /**
         * Each loader is its own Retrofit callback, so the result is handled on whichever of the
         * two callbacks Retrofit invokes, apart from the other games' loaders.
         */
        void load() {
            ApiClient.getInstance().getApiService()
                    .getLotteryData(lotteryType, "recent", 1)
                    .enqueue(this);
        }

        @Override
        public void onResponse(Call<LotteryResponse> call, Response<LotteryResponse> response) {
            // An unsuccessful HTTP status or an empty body is only logged; the user sees no
            // message for it.
            if (response.isSuccessful() && response.body() != null) {
                processResponseData(response.body().getData());
            } else {
                Log.d("SportsLotteryFragment", "onResponse: " + response.message());
            }
        }

        @Override
        public void onFailure(Call<LotteryResponse> call, Throwable t) {
            // Network or conversion failures show a toast through showErrorToast.
            showErrorToast(t.getMessage());
        }

        private void processResponseData(List<LotteryDraw> lotteryDraws) {
            // An empty or missing list adds no item, so that game's item never reaches the adapter
            // and the three-item reload condition is not met.
            if (lotteryDraws == null || lotteryDraws.isEmpty()) return;

            // Only the first draw in the list is used.
            LotteryDraw draw = lotteryDraws.get(0);
            new ResultUpdater(position, draw).update();
        }

    }

    private class ResultUpdater {
        private final int position;
        private final LotteryDraw draw;

        ResultUpdater(int position, LotteryDraw draw) {
            this.position = position;
            this.draw = draw;
        }

        /**
         * Builds one game's display item and then checks whether all three games are in.
         */
        void update() {
            String gameName = getLocalizedGameName();
            String drawDate = formatDrawDate();
            int color = getTabColorRes();

            addLotteryItem(gameName, drawDate, color);
            updateAdapter();
        }

        private String getLocalizedGameName() {
            return letterToInClear(lottery_category, draw.getType());
        }

        private String formatDrawDate() {
            try {
                // 正则表达式匹配日期
                Pattern datePattern = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})");
                // Takes the first yyyy-MM-dd run found anywhere in the draw time, so extra time
                // text around it is tolerated.
                Matcher dateMatcher = datePattern.matcher(draw.getDrawTime());

                if (dateMatcher.find()) {
                    String formattedDate = dateMatcher.group(1);
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(Objects.requireNonNull(inputFormat.parse(formattedDate)));

                    String[] weekDays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 maps
                    // Sunday to "周日" at index 0.
                    String dayOfWeek = weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1];

                    System.out.println(weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]);

                    // 获取星期几
                    System.out.println(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
                    return formattedDate + " " + dayOfWeek;
                }
            } catch (Exception e) {
                Log.e("ResultUpdater", "Date parsing error", e);
            }

            // If no date is found, or parsing throws, the draw time is returned unchanged.
            return draw.getDrawTime();
        }

        /**
         * The position must be 0, 1 or 2, the same indexes that loadLotteryData gives out.
         */
        private int getTabColorRes() {
            if (lottery_category.equals("体彩")) {
                return new int[]{R.color.blue, R.color.orange, R.color.red}[position];
            } else {
                return new int[]{R.color.blue, R.color.red, R.color.red}[position];
            }
        }

        private void addLotteryItem(String gameName, String drawDate, int color) {
            List<LotteryItem.TextAttribute> attributes = createTextAttributes(
                    draw.getDrawResult(),
                    getNumberCount(),
                    color
            );
            LotteryItem item = new LotteryItem(
                    gameName,
                    draw.getDrawNum() + "期",
                    drawDate,
                    attributes
            );

            // The id records which tab this item belongs to, since the three items reach the
            // adapter in response order.
            item.id = position;
            adapter.addLotteryItem(item);

            // getView returns the adapter's current view, whose name and history labels get their
            // backgrounds set here.
            View view = adapter.getView();
            view.findViewById(R.id.tv_game_type).setBackgroundResource(color == R.color.orange ?
                    R.drawable.lottery_name_bg : R.drawable.lottery_name_bg);
            view.findViewById(R.id.tv_history).setBackgroundResource(color == R.color.orange ?
                    R.drawable.lottery_history_bg : R.drawable.lottery_history_bg);
        }

        /**
         * 20 numbers for the third welfare game (快乐8), 7 for every other game.
         */
        private int getNumberCount() {
            return (lottery_category.equals("福彩") && position == 2) ? 20 : 7;
        }

        private List<LotteryItem.TextAttribute> createTextAttributes(
                String drawResult, int maxNumbers, int color) {

            // The 20-ball game uses a smaller text size so its numbers fit.
            int textSize = (lottery_category.equals("福彩") && position == 2) ? 16 : 25;
            // The same normalisation as processLotteryNumber; split with \s+ after trim gives no
            // empty entries unless the result string is empty.
            String[] numbers = drawResult.replace(',', ' ').trim().split("\\s+");
            List<LotteryItem.TextAttribute> attributes = new ArrayList<>();
            String type = draw.getType().toLowerCase();
            // Ball style depends on the game type and the ball's index. qxc has six yellow balls
            // then one back-style ball; dlt has five plain balls then yellow ones; ssq has six
            // plain balls then back-style ones. pl5 and fc3d use only back-style balls, while kl8
            // and unknown types use only plain balls.
            for (int i = 0; i < Math.min(numbers.length, maxNumbers); i++) {
                int bgResource;
                if (type.contains("pl5")) {
                    bgResource = R.drawable.bg_lottery_ball_back;
                } else if (type.contains("fc3d")) {
                    bgResource = R.drawable.bg_lottery_ball_back;
                } else if (type.contains("qxc")) {
                    bgResource = i < 6 ? R.drawable.bg_lottery_ball_yellow
                            : R.drawable.bg_lottery_ball_back;
                } else if (type.contains("dlt")) {
                    bgResource = i < 5 ? R.drawable.bg_lottery_ball
                            : R.drawable.bg_lottery_ball_yellow;
                } else if (type.contains("ssq")) {
                    bgResource = i < 6 ? R.drawable.bg_lottery_ball
                            : R.drawable.bg_lottery_ball_back;
                } else if (type.contains("kl8")) {
                    bgResource = R.drawable.bg_lottery_ball;
                }else {
                    bgResource = R.drawable.bg_lottery_ball;
                }
                // Yellow balls take the ball_text colour and every other background takes white
                // text.
                int textColor = bgResource == R.drawable.bg_lottery_ball_yellow ? R.color.ball_text : R.color.white;

                attributes.add(new LotteryItem.TextAttribute()
                        .setText(numbers[i])
                        .setTextSize(textSize)
                        .setBackground(bgResource)
                        .setTextColor(textColor)
                        .setMargin(new Rect(10, 0, 10, 0))
                );
            }
            return attributes;
        }
        private void updateAdapter() {
            // The adapter reloads only when the count is exactly three, meaning all three games
            // have reported.
            if (adapter.getItemSize() == 3) {
                adapter.clear();
                adapter.loadItem();
            }
        }
    }

    private class TabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
        @Override
        public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
            int tabTextRes = lottery_category.equals("体彩") ?
                    new int[]{R.string.lottery_pl5, R.string.lottery_qxc, R.string.lottery_dlt}[position]
                    :
                    new int[]{R.string. lottery_3d, R.string.lottery_ssq, R.string.lottery_kl8}[position];

            int[] iconRes = lottery_category.equals("体彩") ?
                    new int[]{R.drawable.ic_logo_pl5,R.drawable.ic_logo_7xc, R.drawable.ic_logo_dlt} :
                    new int[]{R.drawable.ic_logo_3d, R.drawable.ic_logo_ssq, R.drawable.ic_logo_kl8};
            // The tab label text is cleared, and the category's icon in a padded ImageView is the
            // only content shown.
            tab.setText("");

            ImageView icon = new ImageView(requireContext());
            icon.setImageResource(iconRes[position]);
            icon.setPadding(5, 5, 5, 5);
            tab.setCustomView(icon);
        }
    }

    private class LotteryTabListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            handleTabSelection(tab.getPosition());
        }
        /**
         * Sets the lottery type, stores the index in the category's position box, and then posts
         * the index to the shared view model.
         */
        private void handleTabSelection(int position) {
            setLottery_type(getLotteryType(position));
            updatePositionWrapper(position);
            sharedViewModel.setSearchQuery(position);
        }
        private String getLotteryType(int position) {
            if (lottery_category.equals("体彩")) {
                String[] tcTypes = {"pl5", "qxc", "dlt"};
                return tcTypes[position];
            } else {
                String[] fcTypes = {"fc3d", "ssq", "kl8"};
                return fcTypes[position];
            }
        }

        /**
         * Writing into the registered box lets handleCategoryChange, even in the other category's
         * fragment, read this selection later.
         */
        private void updatePositionWrapper(int position) {
            (lottery_category.equals("体彩") ? tcPosition : fcPosition).value = position;
        }

        public void onTabReselected(TabLayout.Tab tab) {}

        public void onTabUnselected(TabLayout.Tab tab) {}
    }

    /**
     * Public static so code outside this fragment can cast registry entries to it; the value
     * starts at 0, the first tab.
     */
    public static class IntWrapper {
        public Integer value = 0;
    }
}
