/*
 * Binds a list of LotteryDraw records into RecyclerView rows, each showing an issue number, a date
 * and up to twenty number balls. onBindViewHolder formats the issue and the date, turns the result
 * string into tokens and passes them to setupBallViews. setupBallViews first blanks and hides all
 * twenty balls through clearAllBalls, then styles the ones it needs according to the draw type.
 * Ball views are reached by index through getBallView, which maps 0..19 onto the holder's fields.
 * Holders are reused across positions, so each bind resets the balls, their sizes and backgrounds,
 * and the row colour before filling them in.
 */
package com.belrelin.caiwang.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.LotteryDraw;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LotteryHistoryAdapter extends RecyclerView.Adapter<LotteryHistoryAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so later changes the caller makes to this list are what
     * getItemCount and onBindViewHolder see.
     */
    private final List<LotteryDraw> lotteryDraws;
    /**
     * One formatter shared by every instance; it prints year/month/day with zero-padded month and
     * day in the device's default locale.
     */
    private static final SimpleDateFormat dateFormat = 
            new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

    public LotteryHistoryAdapter(List<LotteryDraw> lotteryDraws) {
        // A null argument becomes an empty list, so getItemCount returns 0 instead of throwing.
        this.lotteryDraws = lotteryDraws != null ? lotteryDraws : new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params are built for it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_lottery_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A position outside the list returns early and leaves the holder showing whatever it last
        // held.
        if (lotteryDraws == null || position < 0 || position >= getItemCount()) {
            return;
        }
        
        LotteryDraw draw = lotteryDraws.get(position);

        // 设置期号
        holder.tvDrawNum.setText("第" + draw.getDrawNum() + "期");

        // 设置日期（秒级时间戳，无法解析时直接显示原文）
        try {
            // drawTime is read as whole seconds since the epoch and scaled to the milliseconds
            // Date expects, e.g. "1700000000" becomes 1700000000000.
            long timestamp = Long.parseLong(draw.getDrawTime()) * 1000;
            Date date = new Date(timestamp);
            holder.tvDrawDate.setText(dateFormat.format(date));
        } catch (NumberFormatException e) {
            // Anything Long.parseLong rejects, such as text with separators or a decimal point, is
            // shown as the raw string.
            holder.tvDrawDate.setText(draw.getDrawTime());
        }

        // 处理开奖号码
        String drawResult = draw.getDrawResult();
        
        // 如果是用逗号分隔的，替换为空格
        if (drawResult.contains(",")) {
            // Commas become spaces so comma- and space-separated results split the same way; the
            // split on runs of whitespace then collapses doubled gaps, e.g. "01, 02,03" becomes
            // "01  02 03" and then ["01","02","03"].
            drawResult = drawResult.replace(",", " ");
        }

        // 分割号码并设置到对应的TextView中
        String[] numbers = drawResult.split("\\s+");
        
        // 为每个号码设置背景样式并显示
        setupBallViews(holder, numbers, draw.getType());

        // 设置交替行背景色
        if (position % 2 == 0) {
            // Even positions get white and odd ones light grey; both branches set a colour because
            // a reused row may still carry the other one.
            holder.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.itemView.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }
    }

    /**
     * Two layouts: a type exactly equal to "kl8" shows up to 20 uniform small balls across two
     * rows, while every other type shows up to 7 first-row balls sized by token count and coloured
     * by type. The kl8 test is case-sensitive, so "KL8" takes the second path, where its
     * lowercased form matches the "kl8" case and at most 7 balls appear.
     */
    private void setupBallViews(ViewHolder holder, String[] numbers, String lotteryType) {
        // 首先隐藏所有球视图
        clearAllBalls(holder);
        
        // 记录彩种类型和号码数量用于调试
        System.out.println("彩票类型: " + lotteryType + ", 结果数量: " + numbers.length);
        // Prints each token to standard output; it does not affect the views.
        for (int i = 0; i < numbers.length; i++) {
            System.out.println("结果[" + i + "]: " + numbers[i]);
        }
        
        // 根据号码数量决定是否显示第二行
        if ("kl8".equals(lotteryType)) {
            // 快乐8最多20个球，需要两行显示
            int maxBalls = Math.min(numbers.length, 20);
            
            // 超过10个球时才显示第二行
            if (maxBalls > 10) {
                // Only balls past the tenth need the second-row container, so it is shown when
                // more than 10 tokens are drawn, e.g. 20 tokens show it and 8 hide it.
                holder.secondRowScrollView.setVisibility(View.VISIBLE);
            } else {
                holder.secondRowScrollView.setVisibility(View.GONE);
            }
            
            // 设置球的视图
            for (int i = 0; i < maxBalls; i++) {
                // maxBalls is capped at 20, so the index always maps to a holder field here.
                TextView ballView = getBallView(holder, i);
                if (ballView != null) {
                    ballView.setText(numbers[i]);
                    ballView.setVisibility(View.VISIBLE);
                    
                    // Every kl8 ball gets the default background, a fixed 20dp square and 10sp
                    // text, whatever its digit count.
                    ballView.setBackgroundResource(R.drawable.bg_lottery_ball);
                    
                    // 设置更适合快乐8的尺寸
                    ViewGroup.LayoutParams params = ballView.getLayoutParams();
                    // dpToPx scales by screen density, e.g. at density 2.0 each side is 40px.
                    params.width = dpToPx(20, holder.itemView);
                    params.height = dpToPx(20, holder.itemView);
                    ballView.setLayoutParams(params);
                    
                    // 设置字体大小
                    ballView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }
            }
        } else {
            // 其他彩种只使用第一行，彩票类型先转小写
            String typeLower = lotteryType == null ? "" : lotteryType.toLowerCase();
            
            // 根据号码数量调整球的大小
            int ballViewCount = numbers.length;
            
            // 根据号码数量设置球大小
            int ballSize = 28; // 默认大小
            int textSize = 14;
            int margin = 4;
            
            // Size, text size and horizontal margin depend on the token count: 3 or fewer gives
            // 34dp/16sp/7dp, exactly 5 gives 32/15/6, exactly 7 gives 26/13/4, and any other count
            // (4, 6, 8 or more) keeps 28/14/4.
            if (ballViewCount <= 3) {
                // 球少时适当加大
                ballSize = 34;
                textSize = 16;
                margin = 7;
            } else if (ballViewCount == 5) {
                ballSize = 32;
                textSize = 15;
                margin = 6;
            } else if (ballViewCount == 7) {
                // 球较多时适当缩小
                ballSize = 26;
                textSize = 13;
                margin = 4;
            }
            
            // At most seven tokens are drawn; with 9 tokens the first 7 show, and since the count
            // is 9 they keep the default size.
            for (int i = 0; i < Math.min(numbers.length, 7); i++) {
                TextView ballView = getBallView(holder, i);
                if (ballView != null) {
                    ballView.setText(numbers[i]);
                    ballView.setVisibility(View.VISIBLE);
                    
                    // The type is matched by substring in this order, and the first match wins:
                    // pl5 and fc3d use the back style on every ball; qxc uses yellow for indexes
                    // 0-5 and back for 6; dlt uses default for 0-4 and yellow for 5-6; ssq uses
                    // default for 0-5 and back for 6; kl8 and unmatched types use default.
                    int ballDrawable = R.drawable.bg_lottery_ball; // 默认背景
                    
                    // 按彩种类型分配不同的背景
                    if (typeLower.contains("pl5")) {
                        // 排列五所有球使用back背景
                        ballDrawable = R.drawable.bg_lottery_ball_back;
                    } else if (typeLower.contains("fc3d")) {
                        // 福彩3D所有球使用back背景
                        ballDrawable = R.drawable.bg_lottery_ball_back;
                    } else if (typeLower.contains("qxc")) {
                        // 七星彩前6个黄色，其余使用back背景
                        ballDrawable = (i < 6) ? R.drawable.bg_lottery_ball_yellow : R.drawable.bg_lottery_ball_back;
                    } else if (typeLower.contains("dlt")) {
                        // 大乐透前5个默认背景，其余黄色
                        ballDrawable = (i < 5) ? R.drawable.bg_lottery_ball : R.drawable.bg_lottery_ball_yellow;
                    } else if (typeLower.contains("ssq")) {
                        // 双色球前6个默认背景，其余使用back背景
                        ballDrawable = (i < 6) ? R.drawable.bg_lottery_ball : R.drawable.bg_lottery_ball_back;
                    } else if (typeLower.contains("kl8")) {
                        // 快乐8球统一使用默认背景
                        ballDrawable = R.drawable.bg_lottery_ball;
                    }
                    
                    // 黄色背景使用专用文字颜色，其余为白色
                    int textColorRes = R.color.white;
                    // Colour follows the chosen drawable id, so only yellow balls get ball_text
                    // and all others get white.
                    if (ballDrawable == R.drawable.bg_lottery_ball_yellow) {
                        textColorRes = R.color.ball_text;
                    }
                    
                    // 设置文字颜色
                    ballView.setTextColor(androidx.core.content.ContextCompat.getColor(
                            holder.itemView.getContext(), textColorRes));
                    
                    // 设置背景
                    ballView.setBackgroundResource(ballDrawable);
                    
                    // 设置球大小
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ballView.getLayoutParams();
                    // The cast needs the ball's parent to give margin-aware layout params; other
                    // params would raise ClassCastException. At density 3 with 3 tokens, each ball
                    // is 102px square with 21px on its left and right.
                    params.width = dpToPx(ballSize, holder.itemView);
                    params.height = dpToPx(ballSize, holder.itemView);
                    params.setMargins(dpToPx(margin, holder.itemView), 0, dpToPx(margin, holder.itemView), 0);
                    ballView.setLayoutParams(params);
                    
                    // 设置字体大小
                    ballView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                }
            }
            
            // 确保第二行滚动视图被隐藏
            holder.secondRowScrollView.setVisibility(View.GONE);
        }
    }
    
    // 根据号码位数调整球的大小和字体
    private void adjustBallSize(TextView ballView, String number, View itemView) {
        // Sizes a ball by the length of its text: more than two characters gives 20dp with 10sp,
        // exactly two gives 22dp with 11sp, and one or zero gives 24dp with 12sp.
        ViewGroup.LayoutParams params = ballView.getLayoutParams();

        // 根据号码内容调整球的大小
        if (number.length() > 2) {
            // 如果是超过两位数的球，稍微小一点
            params.width = dpToPx(20, itemView);
            params.height = dpToPx(20, itemView);

            // 同时设置较小的文字
            ballView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else if (number.length() == 2) {
            // 两位数球大小适中
            params.width = dpToPx(22, itemView);
            params.height = dpToPx(22, itemView);

            // 两位数字体适中
            ballView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        } else {
            // 一位数球常规大小
            params.width = dpToPx(24, itemView);
            params.height = dpToPx(24, itemView);

            // 一位数字体大一点
            ballView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }

        ballView.setLayoutParams(params);
    }

    // 辅助方法：dp转px
    private int dpToPx(int dp, View view) {
        // Rounds to the nearest pixel, e.g. 28dp at density 2.625 is 73.5, which becomes 74px.
        float density = view.getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private void clearAllBalls(ViewHolder holder) {
        // Blanking all twenty balls keeps numbers from a longer draw out of a reused row that now
        // shows fewer.
        holder.tvBall1.setText("");
        holder.tvBall2.setText("");
        holder.tvBall3.setText("");
        holder.tvBall4.setText("");
        holder.tvBall5.setText("");
        holder.tvBall6.setText("");
        holder.tvBall7.setText("");
        holder.tvBall8.setText("");
        holder.tvBall9.setText("");
        holder.tvBall10.setText("");
        holder.tvBall11.setText("");
        holder.tvBall12.setText("");
        holder.tvBall13.setText("");
        holder.tvBall14.setText("");
        holder.tvBall15.setText("");
        holder.tvBall16.setText("");
        holder.tvBall17.setText("");
        holder.tvBall18.setText("");
        holder.tvBall19.setText("");
        holder.tvBall20.setText("");
        
        // 使用INVISIBLE而不是GONE，保持占位但不可见
        holder.tvBall1.setVisibility(View.INVISIBLE);
        holder.tvBall2.setVisibility(View.INVISIBLE);
        holder.tvBall3.setVisibility(View.INVISIBLE);
        holder.tvBall4.setVisibility(View.INVISIBLE);
        holder.tvBall5.setVisibility(View.INVISIBLE);
        holder.tvBall6.setVisibility(View.INVISIBLE);
        holder.tvBall7.setVisibility(View.INVISIBLE);
        holder.tvBall8.setVisibility(View.INVISIBLE);
        holder.tvBall9.setVisibility(View.INVISIBLE);
        holder.tvBall10.setVisibility(View.INVISIBLE);
        holder.tvBall11.setVisibility(View.INVISIBLE);
        holder.tvBall12.setVisibility(View.INVISIBLE);
        holder.tvBall13.setVisibility(View.INVISIBLE);
        holder.tvBall14.setVisibility(View.INVISIBLE);
        holder.tvBall15.setVisibility(View.INVISIBLE);
        holder.tvBall16.setVisibility(View.INVISIBLE);
        holder.tvBall17.setVisibility(View.INVISIBLE);
        holder.tvBall18.setVisibility(View.INVISIBLE);
        holder.tvBall19.setVisibility(View.INVISIBLE);
        holder.tvBall20.setVisibility(View.INVISIBLE);
    }
    
    private TextView getBallView(ViewHolder holder, int index) {
        // Maps index 0..19 to tvBall1..tvBall20; any other index, negative or 20 and above,
        // returns null, which callers check before use.
        switch (index) {
            case 0: return holder.tvBall1;
            case 1: return holder.tvBall2;
            case 2: return holder.tvBall3;
            case 3: return holder.tvBall4;
            case 4: return holder.tvBall5;
            case 5: return holder.tvBall6;
            case 6: return holder.tvBall7;
            case 7: return holder.tvBall8;
            case 8: return holder.tvBall9;
            case 9: return holder.tvBall10;
            case 10: return holder.tvBall11;
            case 11: return holder.tvBall12;
            case 12: return holder.tvBall13;
            case 13: return holder.tvBall14;
            case 14: return holder.tvBall15;
            case 15: return holder.tvBall16;
            case 16: return holder.tvBall17;
            case 17: return holder.tvBall18;
            case 18: return holder.tvBall19;
            case 19: return holder.tvBall20;
            default: return null;
        }
    }

    @Override
    public int getItemCount() {
        // The constructor never stores null and the field is final, so this is the list's size.
        return lotteryDraws != null ? lotteryDraws.size() : 0;
    }

    /**
     * Looks up each child view once per inflated row so binds do not search the tree again; a
     * field is null if the layout lacks that id.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDrawNum;
        TextView tvDrawDate;
        TextView tvBall1;
        TextView tvBall2;
        TextView tvBall3;
        TextView tvBall4;
        TextView tvBall5;
        TextView tvBall6;
        TextView tvBall7;
        TextView tvBall8;
        TextView tvBall9;
        TextView tvBall10;
        TextView tvBall11;
        TextView tvBall12;
        TextView tvBall13;
        TextView tvBall14;
        TextView tvBall15;
        TextView tvBall16;
        TextView tvBall17;
        TextView tvBall18;
        TextView tvBall19;
        TextView tvBall20;
        View secondRowScrollView;

        ViewHolder(View itemView) {
            super(itemView);
            tvDrawNum = itemView.findViewById(R.id.tvDrawNum);
            tvDrawDate = itemView.findViewById(R.id.tvDrawDate);
            tvBall1 = itemView.findViewById(R.id.tvBall1);
            tvBall2 = itemView.findViewById(R.id.tvBall2);
            tvBall3 = itemView.findViewById(R.id.tvBall3);
            tvBall4 = itemView.findViewById(R.id.tvBall4);
            tvBall5 = itemView.findViewById(R.id.tvBall5);
            tvBall6 = itemView.findViewById(R.id.tvBall6);
            tvBall7 = itemView.findViewById(R.id.tvBall7);
            tvBall8 = itemView.findViewById(R.id.tvBall8);
            tvBall9 = itemView.findViewById(R.id.tvBall9);
            tvBall10 = itemView.findViewById(R.id.tvBall10);
            tvBall11 = itemView.findViewById(R.id.tvBall11);
            tvBall12 = itemView.findViewById(R.id.tvBall12);
            tvBall13 = itemView.findViewById(R.id.tvBall13);
            tvBall14 = itemView.findViewById(R.id.tvBall14);
            tvBall15 = itemView.findViewById(R.id.tvBall15);
            tvBall16 = itemView.findViewById(R.id.tvBall16);
            tvBall17 = itemView.findViewById(R.id.tvBall17);
            tvBall18 = itemView.findViewById(R.id.tvBall18);
            tvBall19 = itemView.findViewById(R.id.tvBall19);
            tvBall20 = itemView.findViewById(R.id.tvBall20);
            // Kept as a plain View because only its visibility is changed.
            secondRowScrollView = itemView.findViewById(R.id.secondRowScrollView);
        }
    }
}
