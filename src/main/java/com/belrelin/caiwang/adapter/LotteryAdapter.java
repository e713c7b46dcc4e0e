/*
 * Builds lottery result cards by hand and adds them to a LinearLayout, with no RecyclerView
 * involved. addLotteryItem inflates one card for a LotteryItem, fills in its text, and sets up its
 * history link. It lays the numbers out in centered rows of numbersPerLine balls and stores the
 * card in a map keyed by item id. Nothing appears until loadItem adds the stored cards to the
 * container in ascending id order. clear only detaches views, so the cards stay in the map and
 * loadItem can show them again.
 */
package com.belrelin.caiwang.adapter;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.fragment.BaseFragment;
import com.belrelin.caiwang.fragment.LotteryHistoryFragment;
import com.belrelin.caiwang.item.LotteryItem;

import java.util.Map;
import java.util.TreeMap;

public class LotteryAdapter {
    private LinearLayout container;
    private LayoutInflater inflater;
    /**
     * Holds the card inflated by the most recent addLotteryItem call. getView returns it.
     */
    private View view;
    public View getView() {
        return view;
    }
    /**
     * A TreeMap keeps the cards sorted by id. Adding an item whose id is already present replaces
     * that earlier card.
     */
    Map<Integer, View> cardViewsById = new TreeMap<>();

    public LotteryAdapter(LinearLayout container, LayoutInflater inflater) {
        this.container = container;
        this.inflater = inflater;
    }

    public void addLotteryItem(LotteryItem item) {
        // The container is passed so the card gets matching layout params, but attachToRoot is
        // false because attaching is left to loadItem.
        view = inflater.inflate(R.layout.item_lottery, container, false);
        TextView tvGameType = view.findViewById(R.id.tv_game_type);
        tvGameType.setText(item.gameType);
        TextView tvIssueNumber = view.findViewById(R.id.tv_issue_number);
        tvIssueNumber.setText(item.issueNumber);
        TextView tvDate = view.findViewById(R.id.tv_date);
        tvDate.setText(item.date);
        // Opens that game's history screen in nav_host_fragment and puts it on the back stack, so
        // Back returns here. The cast needs the card's context to be an AppCompatActivity.
        view.findViewById(R.id.tv_history).setOnClickListener(v -> {

            // 跳转到该彩种的历史开奖
            LotteryHistoryFragment lotteryHistoryFragment = LotteryHistoryFragment.newInstance(BaseFragment.inClearToLetterEx(item.gameType));
            ((AppCompatActivity) v.getContext()).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nav_host_fragment, lotteryHistoryFragment)
                    .addToBackStack(null)
                    .commit();
        });
        // 添加数字TextView
        LinearLayout llNumbersContainer = view.findViewById(R.id.ll_numbers_container);
        // Must be above zero, or count % numbersPerLine throws ArithmeticException.
        int numbersPerLine = item.numbersPerLine;
        // 动态创建一个新的 LinearLayout
        LinearLayout currentRowLayout = new LinearLayout(view.getContext());
        currentRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        currentRowLayout.setGravity(Gravity.CENTER_HORIZONTAL); // 设置子视图居中
        // A single params object is shared by every row of this card.
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        currentRowLayout.setLayoutParams(rowLayoutParams);
        int count = 0;
        for (LotteryItem.TextAttribute textAttribute : item.numbers) {
            TextView numberTextView = new TextView(view.getContext());
            numberTextView.setText(textAttribute.text);
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textAttribute.textSize);
            numberTextView.setTextColor(ContextCompat.getColor(view.getContext(), textAttribute.textColor));
            numberTextView.setGravity(Gravity.CENTER);
            numberTextView.setIncludeFontPadding(false);
            // The font is loaded again for each number. If the load fails, the error is logged and
            // the TextView keeps its default typeface.
            try {
                Typeface typeface = Typeface.createFromAsset(
                        view.getContext().getAssets(), "fonts/NimbusRomDGR Bold.ttf"
                );
                numberTextView.setTypeface(typeface);
            } catch (Exception e) {
                e.printStackTrace();
            }
            numberTextView.setBackgroundResource(textAttribute.background);
            // Each ball is a square whose side is 1.3 times the text size in pixels. For example,
            // 16sp at a scale of 2.0 is 32px, and 32 × 1.3 = 41.6, which is cut to 41px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textAttribute.textSize, view.getResources().getDisplayMetrics()) * 1.3),
                    (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textAttribute.textSize, view.getResources().getDisplayMetrics()) * 1.3)
                    );
            params.gravity = Gravity.CENTER;
            // The margin values are used as raw pixels.
            params.setMargins(textAttribute.margin.left, textAttribute.margin.top, textAttribute.margin.right, textAttribute.margin.bottom);
            numberTextView.setLayoutParams(params);
            currentRowLayout.addView(numberTextView);
            count++;

            // With 7 numbers and 5 per line, count 5 adds a full row and starts a new one, and
            // count 7 equals the size, so it adds the row of 2. An empty numbers list adds no row.
            if (count % numbersPerLine == 0 || count == item.numbers.size()) {
                llNumbersContainer.addView(currentRowLayout);

                // 检查是否需要创建新的行布局
                if (count < item.numbers.size()) {
                    // 动态创建一个新的 LinearLayout
                    currentRowLayout = new LinearLayout(view.getContext());
                    currentRowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    currentRowLayout.setGravity(Gravity.CENTER_HORIZONTAL); // 设置子视图居中
                    currentRowLayout.setLayoutParams(rowLayoutParams);
                }

            }
        }
        cardViewsById.put(item.id, view);
    }

    // 清除内容
    public void clear() {
        // Only removes views from the container. The stored cards remain and can be loaded again.
        container.removeAllViews();
    }

    /**
     * Cards come out in ascending id order. A card still attached to the container cannot be added
     * again (Android throws IllegalStateException), so call clear before loading a second time.
     */
    public void loadItem() {
        for (Map.Entry<Integer, View> entry : cardViewsById.entrySet()) {
            container.addView(entry.getValue());
        }
    }

    /**
     * Counts the stored cards, whether or not they are currently shown.
     */
    public int getItemSize() {
        return cardViewsById.size();
    }
}
