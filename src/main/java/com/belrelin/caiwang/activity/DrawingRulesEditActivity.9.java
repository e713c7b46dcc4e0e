package com.belrelin.caiwang.activity;

import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.belrelin.caiwang.dialog.ThemedDialog;
import com.belrelin.caiwang.dialog.ThemedDialogBuilder;
import com.belrelin.caiwang.utils.ThemeManager;
import com.belrelin.caiwang.view.TextLayerView;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen for editing bets and their prices. Prices are held per bet in BetInfo.individualPrice,
 * and the total shown is rebuilt from the bet list after every price change.
 */
public class DrawingRulesEditActivity extends AppCompatActivity implements TextLayerView.OnTextChangedListener {
    
    private LinearLayout globalContentLayout;
    private TextView globalTotalAmountText;
    private List<BetInfo> globalBetInfoList;
    
    /**
     * One bet row. An individualPrice of 0 means no price has been set, so the default of 2.0 is
     * used. count is the number of bets the row stands for, and the row's subtotal is count times
     * the price.
     */
    private static class BetInfo {
        String type = "";
        String number = "";
        int count = 1;
        float individualPrice = 0.0f;
    }
    
    /**
     * Sets one price for every bet of the given type. Confirming writes the price into
     * currentPriceMap and into each matching BetInfo, then refreshes the views and the total. The
     * dialog stays open while the input is rejected.
     */
    private void showPriceSettingDialog(String type, Map<String, Float> currentPriceMap, 
                                       List<BetInfo> currentBetInfoList,
                                       LinearLayout contentLayout, 
                                       TextView totalAmountText) {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setTitle("设置" + type + "金额");
        
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        
        TextView messageText = new TextView(this);
        messageText.setText("设置" + type + "所有投注的单注金额");
        messageText.setTextSize(14);
        layout.addView(messageText);
        
        EditText amountInput = new EditText(this);
        amountInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Starts from the type's price in the map, or 2.0. String.valueOf on a float always has a
        // decimal part, for example "2.0", so the text passes the filter below.
        amountInput.setText(String.valueOf(currentPriceMap.getOrDefault(type, 2.0f)));
        amountInput.setHint("请输入金额（元）");
        
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        if (isDarkTheme) {
            messageText.setTextColor(Color.WHITE);
            amountInput.setTextColor(Color.WHITE);
            amountInput.setHintTextColor(Color.GRAY);
        }
        
        // The filter tests the whole text the edit would produce, not just the typed characters.
        // The result may hold only digits, at most one dot and at most one digit after the dot.
        // For example "12.5" passes, while "12.55" and "1.2.3" are refused. Returning "" drops the
        // edit, and returning null keeps it. An empty field passes, so confirm must handle an
        // empty string.
        amountInput.setFilters(new InputFilter[] {
            (source, start, end, dest, dstart, dend) -> {
                String text = dest.toString().substring(0, dstart) + 
                             source.toString() + 
                             dest.toString().substring(dend);
                if (text.matches("^\\d*\\.?\\d{0,1}$")) {
                    return null;
                }
                return "";
            }
        });
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = 16;
        amountInput.setLayoutParams(params);
        layout.addView(amountInput);
        
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        buttonLayout.setPadding(0, 16, 0, 0);
        buttonLayout.setGravity(Gravity.END);
        
        Button cancelButton = new Button(this);
        cancelButton.setText("取消");
        cancelButton.setTextColor(Color.GRAY);
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cancelButton.setLayoutParams(cancelParams);
        buttonLayout.addView(cancelButton);
        
        Button confirmButton = new Button(this);
        confirmButton.setText("确定");
        confirmButton.setTextColor(Color.parseColor("#FF5722"));
        confirmButton.setBackgroundColor(Color.TRANSPARENT);
        confirmButton.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        confirmButton.setLayoutParams(confirmParams);
        buttonLayout.addView(confirmButton);
        
        layout.addView(buttonLayout);
        
        builder.setView(layout);
        
        ThemedDialog dialog = builder.create();
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        confirmButton.setOnClickListener(v -> {
            // Empty text or a lone "." fails parseFloat. The NumberFormatException is turned into
            // a toast and the dialog stays open.
            try {
                float amount = Float.parseFloat(amountInput.getText().toString().trim());
                if (amount > 0) {
                    // Only types whose name holds "复式" may take a fractional amount. For any other
                    // type 2.5 is refused and 3.0 is accepted, because the float remainder of a
                    // whole number is 0.
                    if (!type.contains("复式") && (amount % 1 != 0)) {
                        Toast.makeText(this, type + "金额必须是整数", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The map is written before updatePriceDisplay runs, so the caller's map
                    // already holds the new price for this type.
                    currentPriceMap.put(type, amount);
                    updatePriceDisplay(type, amount, currentBetInfoList, contentLayout, totalAmountText);
                    Toast.makeText(this, "金额已更新", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(this, "金额必须大于0", Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, "请输入有效金额", Toast.LENGTH_SHORT).show();
            }
        });
        
        dialog.show();
    }
    
    /**
     * Sets a price for a single bet. Confirming changes only that BetInfo and refreshes its row in
     * place, without rebuilding the list.
     */
    private void showIndividualPriceSettingDialog(BetInfo betInfo, 
                                                Map<String, Float> currentPriceMap,
                                                List<BetInfo> currentBetInfoList,
                                                LinearLayout contentLayout, 
                                                TextView totalAmountText) {
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setTitle("设置单个投注金额");
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        
        TextView messageText = new TextView(this);
        messageText.setText("为该投注设置单独的金额\n" + betInfo.number);
        messageText.setTextSize(14);
        layout.addView(messageText);
        
        EditText amountInput = new EditText(this);
        amountInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        
        boolean isDarkTheme = ThemeManager.isDarkTheme(this);
        if (isDarkTheme) {
            messageText.setTextColor(Color.WHITE);
            amountInput.setTextColor(Color.WHITE);
            amountInput.setHintTextColor(Color.GRAY);
        }
        
        // Same rule as the type dialog: digits, an optional dot and at most one decimal digit
        // across the whole text.
        amountInput.setFilters(new InputFilter[] {
            (source, start, end, dest, dstart, dend) -> {
                String text = dest.toString().substring(0, dstart) + 
                             source.toString() + 
                             dest.toString().substring(dend);
                if (text.matches("^\\d*\\.?\\d{0,1}$")) {
                    return null;
                }
                return "";
            }
        });
        
        // The starting value is picked in order: the bet's own price if above 0, then the map
        // entry for its type, then 2.0.
        float currentAmount = betInfo.individualPrice > 0 ? betInfo.individualPrice : 
                            (currentPriceMap != null && currentPriceMap.containsKey(betInfo.type)) ? 
                            currentPriceMap.get(betInfo.type) : 2.0f;
        // One decimal place, for example 2 becomes "2.0", so the preset text passes the filter.
        amountInput.setText(String.format(Locale.CHINA, "%.1f", currentAmount));
        amountInput.setHint("请输入金额（元）");
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = 16;
        amountInput.setLayoutParams(params);
        layout.addView(amountInput);
        
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        buttonLayout.setPadding(0, 16, 0, 0);
        buttonLayout.setGravity(Gravity.END);
        
        Button cancelButton = new Button(this);
        cancelButton.setText("取消");
        cancelButton.setTextColor(Color.GRAY);
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cancelButton.setLayoutParams(cancelParams);
        buttonLayout.addView(cancelButton);
        
        Button confirmButton = new Button(this);
        confirmButton.setText("确定");
        confirmButton.setTextColor(Color.parseColor("#FF5722"));
        confirmButton.setBackgroundColor(Color.TRANSPARENT);
        confirmButton.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        confirmButton.setLayoutParams(confirmParams);
        buttonLayout.addView(confirmButton);
        
        layout.addView(buttonLayout);
        
        builder.setView(layout);
        
        ThemedDialog dialog = builder.create();
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        confirmButton.setOnClickListener(v -> {
            try {
                float amount = Float.parseFloat(amountInput.getText().toString().trim());
                if (amount > 0) {
                    // Same rule as the type dialog: only "复式" types accept a fractional amount.
                    if (!betInfo.type.contains("复式") && (amount % 1 != 0)) {
                        Toast.makeText(this, betInfo.type + "金额必须是整数", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 更新betInfo的单独金额
                    betInfo.individualPrice = amount;
                    // 只更新金额显示，不重新生成整个界面
                    updateIndividualPrice(betInfo, globalBetInfoList, contentLayout, globalTotalAmountText);
                    Toast.makeText(this, "金额已更新", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(this, "金额必须大于0", Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, "请输入有效金额", Toast.LENGTH_SHORT).show();
            }
        });
        
        dialog.show();
    }
    
    /**
     * Any argument passed as null is replaced by the matching field. Every bet of the type is
     * given the new price as its own individualPrice. This replaces any price set earlier on a
     * single bet of that type.
     */
    private void updatePriceDisplay(String type, float amount, List<BetInfo> currentBetInfoList, 
                                  LinearLayout contentLayout, TextView totalAmountText) {
        // 确保currentBetInfoList不为null，如果传入的是null则使用全局变量
        List<BetInfo> betInfoList = currentBetInfoList != null ? currentBetInfoList : globalBetInfoList;
        LinearLayout layout = contentLayout != null ? contentLayout : globalContentLayout;
        TextView totalText = totalAmountText != null ? totalAmountText : globalTotalAmountText;
        
        Log.d("DrawingRulesEditActivity", "updatePriceDisplay: 开始更新价格显示 - 类型=" + type + ", 金额=" + amount);
        Log.d("DrawingRulesEditActivity", "updatePriceDisplay: 参数状态 - betInfoList=" + (currentBetInfoList != null ? "传入" : "null") + 
              ", contentLayout=" + (contentLayout != null ? "传入" : "null") + 
              ", totalAmountText=" + (totalAmountText != null ? "传入" : "null"));
        Log.d("DrawingRulesEditActivity", "updatePriceDisplay: 全局变量状态 - globalBetInfoList=" + (globalBetInfoList != null ? "有效" : "null") + 
              ", globalContentLayout=" + (globalContentLayout != null ? "有效" : "null") + 
              ", globalTotalAmountText=" + (globalTotalAmountText != null ? "有效" : "null"));
        
        // Without a layout there are no rows to refresh, so the list and the total are left
        // unchanged as well.
        if (layout == null) {
            Log.e("DrawingRulesEditActivity", "updatePriceDisplay: 内容布局为空，无法更新显示");
            return;
        }
        
        try {
            // 更新所有相同类型的投注项价格显示
            updateBetItemsDisplay(type, amount, layout);
            
            // 更新betInfoList中的价格信息
            int updatedCount = 0;
            if (betInfoList != null) {
                for (BetInfo betInfo : betInfoList) {
                    // The type must match exactly, as equals is case-sensitive with no trimming.
                    if (betInfo.type.equals(type)) {
                        betInfo.individualPrice = amount;
                        updatedCount++;
                    }
                }
                Log.d("DrawingRulesEditActivity", "updatePriceDisplay: 已更新 " + updatedCount + " 条投注的金额信息");
            } else {
                Log.e("DrawingRulesEditActivity", "updatePriceDisplay: 投注列表为空，无法更新金额信息");
            }
            
            // 重新计算并更新总金额
            recalculateTotal(betInfoList, totalText);
            
            Log.d("DrawingRulesEditActivity", "updatePriceDisplay: 已完成更新 - 类型=" + type + ", 金额=" + amount + 
                    ", 总金额视图=" + (totalText != null ? "有效" : "空") + 
                    ", 列表大小=" + (betInfoList != null ? betInfoList.size() : 0));
        } catch (Exception e) {
            Log.e("DrawingRulesEditActivity", "updatePriceDisplay: 更新价格显示时出错", e);
        }
    }

    // 只更新单个投注的金额显示
    private void updateIndividualPrice(BetInfo betInfo, List<BetInfo> currentBetInfoList, 
                                    LinearLayout contentLayout, TextView totalAmountText) {
        // 保存需要更新的变量的final副本，供匿名内部类引用
        final List<BetInfo> finalBetInfoList = currentBetInfoList != null ? currentBetInfoList : globalBetInfoList;
        // This layout is read without a null check. If both the argument and the field are null,
        // the loop below throws.
        final LinearLayout finalContentLayout = contentLayout != null ? contentLayout : globalContentLayout;
        final TextView finalTotalAmountText = totalAmountText != null ? totalAmountText : globalTotalAmountText;
        
        // 找到对应的投注项UI元素
        for (int i = 0; i < finalContentLayout.getChildCount(); i++) {
            View child = finalContentLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout itemLayout = (LinearLayout) child;
                for (int k = 0; k < itemLayout.getChildCount(); k++) {
                    View grandChild = itemLayout.getChildAt(k);
                    // The price view is found by its tag holding this very BetInfo instance,
                    // compared by reference, not by equal contents. A copy of the bet would not
                    // match.
                    if (grandChild instanceof TextView && 
                        grandChild.getTag() instanceof BetInfo &&
                        ((BetInfo)grandChild.getTag()) == betInfo) {
                        
                        TextView priceText = (TextView) grandChild;
                        String finalAmountText = String.format(Locale.CHINA, "%.1f", betInfo.individualPrice);
                        
                        // 创建新的可点击文本
                        SpannableString spannableString = new SpannableString("金额: " + finalAmountText + "元 ✎");
                        // The amount is captured when the span is built. A later click reopens the
                        // dialog with this value as the map entry for the bet's type.
                        final float finalAmount = betInfo.individualPrice;
                        spannableString.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // 为单个投注创建独立的价格设置
                                Map<String, Float> singlePriceMap = new HashMap<>();
                                singlePriceMap.put(betInfo.type, finalAmount);
                                // 显示单独的金额设置对话框
                                showIndividualPriceSettingDialog(betInfo, singlePriceMap, finalBetInfoList, finalContentLayout, finalTotalAmountText);
                            }
                            
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(Color.parseColor("#FF5722"));
                                ds.setUnderlineText(false);
                            }
                        }, spannableString.length() - 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        
                        priceText.setText(spannableString);
                        // A ClickableSpan receives touches only after LinkMovementMethod is set.
                        // The transparent highlight hides the tap flash.
                        priceText.setMovementMethod(LinkMovementMethod.getInstance());
                        priceText.setHighlightColor(Color.TRANSPARENT);
                        
                        // 找到并更新小计
                        if (k + 1 < itemLayout.getChildCount()) {
                            View totalView = itemLayout.getChildAt(k + 1);
                            if (totalView instanceof TextView) {
                                float subtotal = betInfo.count * finalAmount;
                                ((TextView) totalView).setText("小计: " + String.format(Locale.CHINA, "%.1f", subtotal) + "元");
                            }
                        }
                    }
                }
            }
        }
        
        // 重新计算总金额
        recalculateTotal(finalBetInfoList, finalTotalAmountText);
        
        // 输出日志
        Log.d("DrawingRulesEditActivity", "updateIndividualPrice: betInfo=" + betInfo.number + 
                ", 金额=" + betInfo.individualPrice + 
                ", 总金额视图=" + (finalTotalAmountText != null ? "有效" : "空") + 
                ", 列表大小=" + (finalBetInfoList != null ? finalBetInfoList.size() : 0));
    }

    // 重新计算总金额的方法
    private void recalculateTotal(List<BetInfo> currentBetInfoList, TextView totalAmountText) {
        // 确保betInfoList和totalAmountText不为null，如果传入的是null则使用全局变量
        List<BetInfo> betInfoList = currentBetInfoList != null ? currentBetInfoList : globalBetInfoList;
        TextView totalText = totalAmountText != null ? totalAmountText : globalTotalAmountText;
        
        Log.d("DrawingRulesEditActivity", "recalculateTotal - 开始计算总金额");
        
        if (betInfoList == null || totalText == null) {
            Log.e("DrawingRulesEditActivity", "recalculateTotal: 无法更新总金额，引用为空 betList=" + (betInfoList==null) + ", totalAmount=" + (totalText==null));
            return;
        }
        
        try {
            // 获取当前类型的默认金额映射
            Map<String, Float> currentPriceMap = new HashMap<>();
            // 为每种投注类型设置默认金额
            for (BetInfo betInfo : betInfoList) {
                if (!currentPriceMap.containsKey(betInfo.type)) {
                    currentPriceMap.put(betInfo.type, 2.0f);
                }
            }
            
            float total = 0f;
            for (BetInfo betInfo : betInfoList) {
                // 如果有单独设置的金额，优先使用单独的金额
                float amount = betInfo.individualPrice > 0 ? betInfo.individualPrice : 
                             currentPriceMap.getOrDefault(betInfo.type, 2.0f);
                // For example, rows with counts 1 and 6 and no prices set give 1*2.0 + 6*2.0 =
                // 14.0, shown as "14.0元".
                float subtotal = betInfo.count * amount;
                total += subtotal;
                
                // 记录每项的计算
                Log.d("DrawingRulesEditActivity", "计算投注: " + betInfo.type + " " + betInfo.number + 
                      " 注数=" + betInfo.count + " 单价=" + String.format(Locale.CHINA, "%.1f", amount) + 
                      " 小计=" + String.format(Locale.CHINA, "%.1f", subtotal));
            }
            
            // 更新总金额显示
            totalText.setText(String.format(Locale.CHINA, "%.1f元", total));
            Log.d("DrawingRulesEditActivity", "recalculateTotal: 计算总金额=" + String.format(Locale.CHINA, "%.1f", total) + "元");
        } catch (Exception e) {
            Log.e("DrawingRulesEditActivity", "recalculateTotal: 计算总金额时出错", e);
            // totalText was checked for null above, so this branch always writes "计算错误".
            if (totalText != null) {
                totalText.setText("计算错误");
            }
        }
    }
    
    /**
     * Single-number types always count as 1 bet, and "复式" types are counted from the number's
     * parts. Any other type name gives 0, so a row of that type adds nothing to the total.
     */
    private int calculateBetCount(String number, String betType) {
        switch (betType) {
            case "直选":
            case "2码定位":
            case "3码定位":
                return 1;
            case "复式直选":
            case "复式2码定位":
            case "复式3码定位":
                return calculateComplexBetCount(number, betType);
            default:
                return 0;
        }
    }
    
    /**
     * The count is the product of the lengths of the "/"-separated parts, with any "x" part
     * skipped. For example "123/45/x" gives 3*2 = 6. An empty number splits into one empty part
     * and gives 0. If every part is "x", the count stays 1.
     */
    private int calculateComplexBetCount(String number, String betType) {
        String[] parts = number.split("/");
        int count = 1;
        
        for (String part : parts) {
            if (!part.equals("x")) {
                count *= part.length();
            }
        }
        
        return count;
    }
    
    private int countOccurrences(String str, char c) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) count++;
        }
        return count;
    }
}
