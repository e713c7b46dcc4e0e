package com.belrelin.caiwang.activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.belrelin.caiwang.R;
import com.belrelin.caiwang.api.ApiClient;
import com.belrelin.caiwang.dialog.ThemedDialog;
import com.belrelin.caiwang.dialog.ThemedDialogBuilder;
import com.belrelin.caiwang.model.LotteryDraw;
import com.belrelin.caiwang.model.LotteryResponse;
import com.belrelin.caiwang.utils.ThemeManager;
import com.belrelin.caiwang.view.TextLayerView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 绘制规则编辑Activity
 */
public class DrawingRulesEditActivity extends AppCompatActivity implements TextLayerView.OnTextChangedListener {

    private String lotteryTypeTitle;
    private Handler screenTimeoutHandler;
    private Runnable screenTimeoutRunnable;
    private List<LotteryDraw> lotteryHistoryResult;

    private TextView globalTotalAmountText;
    private List<BetInfo> globalBetInfoList;
    private LinearLayout globalContentLayout;

    // 查询历史同期开奖数据
    private void queryHistoricalLotteryData(String lotteryType) {
        // 获取当前日期
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1; // Calendar月份从0开始
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        
        // 寻找最近的开奖日（如果今天不是开奖日，就找下一个开奖日）
        boolean isDrawDay = false;
        switch (lotteryType.toLowerCase()) {
            case "ssq": // 双色球，周二、四、日开奖（calendar中是1周日、2周一...）
                isDrawDay = (currentDayOfWeek == Calendar.TUESDAY || 
                           currentDayOfWeek == Calendar.THURSDAY || 
                           currentDayOfWeek == Calendar.SUNDAY);
                break;
            case "dlt": // 大乐透，周一、三、六开奖
                isDrawDay = (currentDayOfWeek == Calendar.MONDAY || 
                           currentDayOfWeek == Calendar.WEDNESDAY || 
                           currentDayOfWeek == Calendar.SATURDAY);
                break;
            case "qxc": // 七星彩，周二、五、日开奖
                isDrawDay = (currentDayOfWeek == Calendar.TUESDAY || 
                           currentDayOfWeek == Calendar.FRIDAY || 
                           currentDayOfWeek == Calendar.SUNDAY);
                break;
            case "fc3d": // 福彩3D，每天开奖
            case "pl5": // 排列五，每天开奖
            case "kl8": // 快乐8，每天开奖
                isDrawDay = true;
                break;
            default:
                break;
        }
        
        // 如果今天不是开奖日，寻找下一个开奖日
        Calendar nextDrawCal = Calendar.getInstance();
        if (!isDrawDay) {
            // 寻找下一个开奖日
            boolean foundNextDrawDay = false;
            int daysToAdd = 1;
            // daysToAdd is incremented before the check, so at most six days after today are
            // tried; any draw schedule listed below has a draw within that range.
            while (!foundNextDrawDay && daysToAdd < 7) { // 一周内肯定有一个开奖日
                nextDrawCal.add(Calendar.DAY_OF_MONTH, 1);
                daysToAdd++;
                int dayOfWeek = nextDrawCal.get(Calendar.DAY_OF_WEEK);
                
                switch (lotteryType.toLowerCase()) {
                    case "ssq":
                        if (dayOfWeek == Calendar.TUESDAY || 
                            dayOfWeek == Calendar.THURSDAY || 
                            dayOfWeek == Calendar.SUNDAY) {
                            foundNextDrawDay = true;
                        }
                        break;
                    case "dlt":
                        if (dayOfWeek == Calendar.MONDAY || 
                            dayOfWeek == Calendar.WEDNESDAY || 
                            dayOfWeek == Calendar.SATURDAY) {
                            foundNextDrawDay = true;
                        }
                        break;
                    case "qxc":
                        if (dayOfWeek == Calendar.TUESDAY || 
                            dayOfWeek == Calendar.FRIDAY || 
                            dayOfWeek == Calendar.SUNDAY) {
                            foundNextDrawDay = true;
                        }
                        break;
                    case "fc3d":
                    case "pl5":
                    case "kl8":
                        foundNextDrawDay = true;
                        break;
                }
            }
        }
        
        // 格式化日期
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String targetDate = dateFormat.format(nextDrawCal.getTime());

        // 获取查询日期列表
        List<String> queryDates = new ArrayList<>();
        Calendar tempCal = (Calendar) nextDrawCal.clone();
        
        // 往前查找20个同期数据
        for (int i = 1; i <= 20; i++) {
            // Subtracting a year at a time from the same copy keeps the calendar date, not the
            // weekday, so past dates can fall on non-draw days. Calendar moves Feb 29 to Feb 28,
            // and later years keep the 28th.
            tempCal.add(Calendar.YEAR, -1); // 减去一年
            String historyDate = dateFormat.format(tempCal.getTime());
            queryDates.add(historyDate);
        }
        
        // 清空之前的结果
        lotteryHistoryResult.clear();
        
        // 创建适配器
        HistoricalLotteryAdapter adapter = new HistoricalLotteryAdapter(lotteryHistoryResult);
        
        // 开始查询
        queryLotteryDataForDates(lotteryType, queryDates, 0, adapter);
    }

    // 按日期逐个递归查询
    private void queryLotteryDataForDates(String lotteryType, List<String> dates, int index, 
                                         HistoricalLotteryAdapter adapter) {
        // Reaching the end of the list is the only normal exit; an empty result or a failed call
        // also ends the chain, because neither path requests the next date.
        if (index >= dates.size()) {
            // 所有查询完成
            return;
        }
        
        String date = dates.get(index);
        
        // 查询单个日期数据
        ApiClient.getInstance().getApiService().getLotteryDataPaginated(
            lotteryType, 1, 1, date, date, null, null)
            .enqueue(new Callback<LotteryResponse>() {
                @Override
                public void onResponse(Call<LotteryResponse> call, Response<LotteryResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        List<LotteryDraw> data = response.body().getData();
                        if (!data.isEmpty()) {
                            // 添加到适配器
                            adapter.add(data.get(0));
                            
                            // 如果是第一条数据，则显示对话框
                            if (adapter.getItemCount() == 1) {
                                showHistoricalLotteryResults(lotteryType, adapter);
                            }
                            
                            // 继续查询下一个日期
                            queryLotteryDataForDates(lotteryType, dates, index + 1, adapter);
                        } else {
                            // 没有数据，停止查询
                            if (adapter.getItemCount() == 0) {
                                Toast.makeText(DrawingRulesEditActivity.this, 
                                    "没有找到历史同期数据", Toast.LENGTH_SHORT).show();
                            }
                            Log.e("DrawingRulesEditActivity", "No data found for date: " + date);
                        }
                    }
                }
                
                @Override
                public void onFailure(Call<LotteryResponse> call, Throwable t) {
                }
            });
    }

    // 显示历史开奖结果
    private void showHistoricalLotteryResults(String lotteryType, HistoricalLotteryAdapter adapter) {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setBackgroundAlpha(1.0f);
        builder.setDimAmount(0.5f);
        // 加载自定义布局
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_historical_lottery, null);
        builder.setView(dialogView);
        
        RecyclerView recyclerView = dialogView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        // 设置RecyclerView的高度为屏幕高度的60%
        recyclerView.getLayoutParams().height = (int)(getResources().getDisplayMetrics().heightPixels * 0.6);
        recyclerView.setAdapter(adapter);
        
        // 调整关闭按钮
        Button btnClose = dialogView.findViewById(R.id.btn_close);
        
        // The dialog is created before the close listener is attached because the lambda needs the
        // dialog instance.
        ThemedDialog dialog = builder.create();
        
        // 设置关闭按钮点击事件
        btnClose.setOnClickListener(v -> dialog.dismiss());
        
        // 应用主题色
        int primaryColor = ThemeManager.getPrimaryColor(this);
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        btnClose.setTextColor(isDarkTheme ? Color.WHITE : primaryColor);
        
        dialog.show();
    }

    // 重置屏幕超时
    private void resetScreenTimeout() {
        // 设置屏幕常亮标志
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // 重新开始计时
        if (screenTimeoutHandler != null && screenTimeoutRunnable != null) {
            // Removing the pending callback first keeps only one timeout scheduled, so each call
            // restarts the full 30 minutes (1,800,000 ms) instead of stacking timers.
            screenTimeoutHandler.removeCallbacks(screenTimeoutRunnable);
            screenTimeoutHandler.postDelayed(screenTimeoutRunnable, 30 * 60 * 1000); // 30分钟
        }
    }
    
    // 创建彩票类型的可点击SpannableString，点击末尾图标可编辑类型
    private SpannableString createSpannableString(TextView lotteryTypeText, String type) {
        String text = type + " ✎";
        SpannableString spannable = new SpannableString(text);
        
        // Only the trailing pencil character is clickable. It is a single char, so the span runs
        // from length - 1 to length.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showLotteryTypeEditDialog(lotteryTypeText);
            }
            
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#FF5722")); // 始终使用橙色
                ds.setUnderlineText(false);
            }
        }, text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return spannable;
    }

    // 计算并显示下注信息
    private void calculateAndShowBetInfo(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        
        // 创建对话框
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setTitle("投注信息计算");
        
        // 创建对话框内容布局
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // 添加彩种类型头部
        LinearLayout typeHeaderLayout = new LinearLayout(this);
        typeHeaderLayout.setOrientation(LinearLayout.HORIZONTAL);
        typeHeaderLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        typeHeaderLayout.setPadding(16, 8, 16, 8);
        
        // 添加"彩票类型："文字
        TextView typeLabel = new TextView(this);
        typeLabel.setText("彩票类型：");
        typeLabel.setTextSize(16);
        typeLabel.setTypeface(null, Typeface.BOLD);
        if (ThemeManager.isDarkTheme(this)) {
            typeLabel.setTextColor(Color.WHITE);
        }
        typeHeaderLayout.addView(typeLabel);
        
        // 使用可点击的彩票类型
        String lotteryTypeName = getLotteryTypeDisplayName(lotteryTypeTitle);
        TextView typeValueView = new TextView(this);
        SpannableString spannableLotteryType = createSpannableString(typeValueView, lotteryTypeName);
        typeValueView.setText(spannableLotteryType);
        typeValueView.setMovementMethod(LinkMovementMethod.getInstance());
        // A highlight color of 0 is fully transparent, so tapping the link leaves no colored box
        // behind.
        typeValueView.setHighlightColor(0);
        typeValueView.setTextSize(16);
        if (ThemeManager.isDarkTheme(this)) {
            typeValueView.setTextColor(Color.WHITE);
        }
        typeHeaderLayout.addView(typeValueView);
        
        mainLayout.addView(typeHeaderLayout);
        
        // 添加分隔线
        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundColor(Color.LTGRAY);
        mainLayout.addView(divider);
        
        // 创建一个ScrollView以支持垂直滚动
        ScrollView scrollView = new ScrollView(this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // 设置ScrollView高度为屏幕高度的50%
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        scrollParams.height = (int)(displayMetrics.heightPixels * 0.5);
        
        scrollView.setLayoutParams(scrollParams);
        
        // 创建滚动内容容器
        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setPadding(16, 16, 16, 16);
        this.globalContentLayout = scrollContent;
        
        // 各类型的单价
        Map<String, Float> priceMap = new HashMap<>();
        // 获取有效的投注行
        String[] lines = text.split("\n");
        List<String> validLines = new ArrayList<>();
        
        for (String line : lines) {
            String trimmedLine = line.trim();
            // 仅添加不为空且包含数字的行
            if (!trimmedLine.isEmpty() && trimmedLine.matches(".*\\d.*")) {
                validLines.add(trimmedLine);
            }
        }
        
        if (validLines.isEmpty()) {
            Toast.makeText(this, "无有效内容", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 根据不同彩种计算下注信息
        List<BetInfo> betInfoList = new ArrayList<>();
        for (String betLine : validLines) {
            BetInfo betInfo = new BetInfo();
            betInfo.number = betLine;
            
            // 检查是否复式投注
            if (betLine.contains("/")) {
                // 检查是否有多个 x 表示定位类型
                int xCount = countOccurrences(betLine, 'x');
                int slashCount = countOccurrences(betLine, '/');
                
                if (xCount == 2) {
                    betInfo.type = "复式2码定位";
                } else if (xCount == 1) {
                    betInfo.type = "复式3码定位";
                } else if (slashCount >= 3) {
                    betInfo.type = "复式直选";
                }
                
                // 计算复式组数
                betInfo.count = calculateComplexBetCount(betLine, betInfo.type);
            } else {
                // 检查是否定位投注
                int xCount = countOccurrences(betLine, 'x');
                if (xCount == 2) {
                    betInfo.type = "2码定位";
                } else if (xCount == 1) {
                    betInfo.type = "3码定位";
                } else {
                    betInfo.type = "直选";
                }
                
                // 非复式投注默认1组
                betInfo.count = 1;
            }
            
            betInfoList.add(betInfo);
            
            // 添加类型到价格Map
            if (!priceMap.containsKey(betInfo.type)) {
                priceMap.put(betInfo.type, 2.0f); // 默认价格2元
            }
        }
        
        // 按类型排序
        Collections.sort(betInfoList, (a, b) -> {
            // 定义排序优先级
            Map<String, Integer> priority = new HashMap<>();
            priority.put("2码定位", 1);
            priority.put("3码定位", 2);
            priority.put("直选", 3);
            priority.put("复式2码定位", 4);
            priority.put("复式3码定位", 5);
            priority.put("复式直选", 6);
            
            return Integer.compare(
                priority.getOrDefault(a.type, 99), 
                priority.getOrDefault(b.type, 99));
        });

        this.globalBetInfoList = betInfoList;
        
        // 分类显示下注信息
        String currentType = "";
        for (BetInfo betInfo : betInfoList) {
            // 如果是新的类型，添加分类标题
            if (!betInfo.type.equals(currentType)) {
                if (!currentType.isEmpty()) {
                    // 添加分隔线
                    View typeDivider = new View(this);
                    typeDivider.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    typeDivider.setBackgroundColor(Color.LTGRAY);
                    scrollContent.addView(typeDivider);
                }
                
                // 添加类型标题（可点击设置金额）
                SpannableString typeTitleSpannable = new SpannableString(betInfo.type + ":    设置金额");
                // The bold span covers the type name and the colon after it.
                typeTitleSpannable.setSpan(
                    new StyleSpan(Typeface.BOLD), 0, betInfo.type.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                typeTitleSpannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // globalTotalAmountText is a field read when the span is tapped, not when
                        // it is built, so it holds the total view assigned below before the dialog
                        // is shown.
                        showPriceSettingDialog(betInfo.type, priceMap, betInfoList, scrollContent, globalTotalAmountText);
                    }
                    
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.parseColor("#FF5722"));
                        ds.setUnderlineText(false);
                    }
                }, betInfo.type.length() + 4, typeTitleSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                TextView typeTitle = new TextView(this);
                typeTitle.setText(typeTitleSpannable);
                typeTitle.setMovementMethod(LinkMovementMethod.getInstance());
                typeTitle.setHighlightColor(0); // 禁用点击时的高亮效果
                typeTitle.setTextSize(15);
                typeTitle.setPadding(0, 8, 0, 4);
                typeTitle.setTextColor(Color.parseColor("#333333"));
                
                if (ThemeManager.isDarkTheme(this)) {
                    typeTitle.setTextColor(Color.WHITE);
                }
                
                scrollContent.addView(typeTitle);
                currentType = betInfo.type;
            }
            
            // 下注号码作为单独一行
            TextView numberText = new TextView(this);
            numberText.setText(betInfo.number);
            numberText.setTextSize(14);
            if (ThemeManager.isDarkTheme(this)) {
                numberText.setTextColor(Color.WHITE);
            }
            scrollContent.addView(numberText);
            
            // 组数和金额作为第二行，组数和金额之间也要有间隔
            LinearLayout groupCountLayout = new LinearLayout(this);
            groupCountLayout.setOrientation(LinearLayout.HORIZONTAL);
            groupCountLayout.setPadding(16, 0, 0, 4);
            
            TextView groupCountText = new TextView(this);
            groupCountText.setText(betInfo.count + "组");
            groupCountText.setTextSize(13);
            groupCountText.setPadding(0, 0, 16, 0); // 增加右侧间隔
            if (ThemeManager.isDarkTheme(this)) {
                groupCountText.setTextColor(Color.WHITE);
            }
            groupCountLayout.addView(groupCountText);
            
            // 获取单价
            float individualPrice = priceMap.get(betInfo.type);
            
            // 创建可点击的金额文本
            String priceText = String.format(Locale.CHINA, "%.1f", individualPrice);
            SpannableString priceSpannable = new SpannableString("金额: " + priceText + "元 ✎");
            priceSpannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showIndividualPriceSettingDialog(betInfo, priceMap, betInfoList, scrollContent, globalTotalAmountText);
                }
                
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#FF5722"));
                    ds.setUnderlineText(false);
                }
            }, priceSpannable.length() - 1, priceSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            TextView priceTextView = new TextView(this);
            priceTextView.setText(priceSpannable);
            priceTextView.setMovementMethod(LinkMovementMethod.getInstance());
            priceTextView.setHighlightColor(0);
            priceTextView.setTextSize(13);
            priceTextView.setPadding(0, 0, 16, 0); // 增加右侧间隔
            priceTextView.setTag(betInfo); // 保存betInfo引用以便之后更新
            if (ThemeManager.isDarkTheme(this)) {
                priceTextView.setTextColor(Color.WHITE);
            }
            groupCountLayout.addView(priceTextView);
            
            TextView subtotalText = new TextView(this);
            // Subtotal is the count times the type price, e.g. 6 groups at 2.0 gives 12.0.
            float subtotal = betInfo.count * individualPrice;
            subtotalText.setText("小计: " + String.format(Locale.CHINA, "%.1f", subtotal) + "元");
            subtotalText.setTextSize(13);
            if (ThemeManager.isDarkTheme(this)) {
                subtotalText.setTextColor(Color.WHITE);
            }
            groupCountLayout.addView(subtotalText);
            
            scrollContent.addView(groupCountLayout);
            
            // 添加每项之间的分隔线
            View itemDivider = new View(this);
            itemDivider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
            itemDivider.setBackgroundColor(Color.parseColor("#EEEEEE"));
            scrollContent.addView(itemDivider);
        }
        
        // 在ScrollView中添加内容
        scrollView.addView(scrollContent);
        
        // 将ScrollView添加到主布局
        mainLayout.addView(scrollView);
        
        // 添加总金额部分 - 放在ScrollView外部，确保始终在对话框底部
        LinearLayout totalLayout = new LinearLayout(this);
        totalLayout.setOrientation(LinearLayout.HORIZONTAL);
        totalLayout.setGravity(Gravity.END);
        totalLayout.setPadding(0, 16, 0, 8);
        
        TextView totalLabelText = new TextView(this);
        totalLabelText.setText("总金额：");
        totalLabelText.setTextSize(16);
        totalLabelText.setTypeface(null, Typeface.BOLD);
        if (ThemeManager.isDarkTheme(this)) {
            totalLabelText.setTextColor(Color.WHITE);
        }
        totalLayout.addView(totalLabelText);
        
        // 计算总金额
        float totalAmount = 0;
        for (BetInfo betInfo : betInfoList) {
            // A positive individualPrice overrides the type price, and zero means no override. If
            // the type has no entry, 2.0 is used, matching the default stored above.
            float price = betInfo.individualPrice > 0 ? 
                betInfo.individualPrice : 
                priceMap.getOrDefault(betInfo.type, 2.0f);
            totalAmount += betInfo.count * price;
        }
        
        // 创建总金额文本视图
        TextView totalText = new TextView(this);
        // The total is summed in float and shown with one decimal, e.g. 3 lines of 1, 6 and 10
        // groups at 2.0 show "34.0元".
        String totalValue = String.format(Locale.CHINA, "%.1f元", totalAmount);
        totalText.setText(totalValue);
        totalText.setTextSize(16);
        totalText.setTypeface(null, Typeface.BOLD);
        totalText.setTextColor(Color.RED);
        totalLayout.addView(totalText);
        
        // 添加总金额布局到对话框底部
        mainLayout.addView(totalLayout);

        // 添加关闭按钮
        Button closeButton = new Button(this);
        
        // 设置按钮样式 - 使用主题色
        int primaryColor = ThemeManager.getPrimaryColor(this);
        closeButton.setText("关闭");
        closeButton.setBackgroundColor(ThemeManager.isDarkTheme(this) ? 
            Color.parseColor("#333333") : primaryColor);
        closeButton.setTextColor(Color.WHITE);
        
        // 设置按钮布局
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(16, 16, 16, 16);
        closeButton.setLayoutParams(buttonParams);
        
        // 将按钮添加到主布局
        mainLayout.addView(closeButton);

        // 添加生成文本按钮
        Button generateButton = new Button(this);
        generateButton.setText("生成文本");
        generateButton.setBackgroundColor(ThemeManager.isDarkTheme(this) ? 
            Color.parseColor("#333333") : primaryColor);
        generateButton.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams generateParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        generateParams.setMargins(16, 0, 16, 16);
        generateButton.setLayoutParams(generateParams);
        mainLayout.addView(generateButton);
        generateButton.setOnClickListener(v -> {
            String formattedText = generateFormattedBetText(betInfoList, priceMap);
            copyToClipboard(formattedText);
            Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
        });

        // This must be assigned before the dialog is shown, since the price dialogs update the
        // total through this field.
        this.globalTotalAmountText = totalText;

        // 构建对话框
        builder.setView(mainLayout);
        
        ThemedDialog dialog = builder.create();
        // 设置关闭按钮点击事件
        closeButton.setOnClickListener(v -> dialog.dismiss());

        debugGlobalVariables();
        dialog.show();
    }
    
    // 下注信息类
    private static class BetInfo {
        String type = "";         // 下注类型
        String number = "";       // 下注号码
        int count = 1;            // 组数
        float individualPrice = 0;
    }
}
