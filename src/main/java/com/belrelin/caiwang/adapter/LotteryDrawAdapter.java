/*
 * Shows lottery draws in a RecyclerView, with each row giving the draw number, time, sales amount
 * and a row of ball views. lotteryType decides how the draw result string is split into balls.
 * Results for "qxc" are split into single characters, "ssq" on "|", "dlt" on "+", and any other
 * type on spaces and commas. The later part of each split is drawn with the special ball
 * background. The caller's list is kept by reference, so changes to it need a notify call to show.
 */
package com.belrelin.caiwang.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.LotteryDraw;

import java.util.List;

public class LotteryDrawAdapter extends RecyclerView.Adapter<LotteryDrawAdapter.ViewHolder> {
    private final Context context;
    private final List<LotteryDraw> lotteryDraws;
    /**
     * Compared with equals on every bind, so it must not be null. Matching is case-sensitive.
     */
    private final String lotteryType;

    public LotteryDrawAdapter(Context context, List<LotteryDraw> lotteryDraws, String lotteryType) {
        this.context = context;
        this.lotteryDraws = lotteryDraws;
        this.lotteryType = lotteryType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_lottery_draw, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LotteryDraw draw = lotteryDraws.get(position);

        holder.tvDrawNum.setText(draw.getDrawNum());
        holder.tvDrawTime.setText(draw.getDrawTime());
        holder.tvTotal.setText(context.getString(R.string.sales_amount, draw.getTotal()));

        // 清除之前的球视图
        holder.layoutBalls.removeAllViews();

        // 根据不同彩票类型创建球视图
        String drawResult = draw.getDrawResult();
        
        if (lotteryType.equals("qxc")) {
            // 七星彩处理
            String cleanResult = drawResult.replace(",", "").replace(" ", "");

            // 前6个号码
            for (int i = 0; i < 6 && i < cleanResult.length(); i++) {
                TextView ballView = createBallView(""+cleanResult.charAt(i), false);
                holder.layoutBalls.addView(ballView);
            }

            // 分隔符
            if (cleanResult.length() >= 7) {
                TextView separator = new TextView(context);
                separator.setText(" | ");
                separator.setTextSize(16);
                holder.layoutBalls.addView(separator);

                // 最后一个号码用特殊颜色
                TextView specialBall = createBallView(""+cleanResult.charAt(6), true);
                holder.layoutBalls.addView(specialBall);
            }
        } else if (lotteryType.equals("ssq")) {
            // 双色球处理
            if (drawResult.contains("|")) {
                // For example, "01 02 03 04 05 06|07" gives six normal balls, then the separator
                // and a special ball "07". A result without "|" shows no balls. The whole text
                // after "|" becomes one special ball.
                String[] parts = drawResult.split("\\|");
                String balls = parts[0].trim();
                String special = parts.length > 1 ? parts[1].trim() : "";

                // Splits on runs of spaces or commas. The empty token that a leading separator
                // produces is skipped.
                for (String number : balls.split("[\\s,]+")) {
                    if (!number.isEmpty()) {
                        TextView ballView = createBallView(number, false);
                        holder.layoutBalls.addView(ballView);
                    }
                }

                if (!special.isEmpty()) {
                    TextView separator = new TextView(context);
                    separator.setText(" | ");
                    separator.setTextSize(16);
                    holder.layoutBalls.addView(separator);

                    TextView specialBall = createBallView(special, true);
                    holder.layoutBalls.addView(specialBall);
                }
            }
        } else if (lotteryType.equals("dlt")) {
            // 大乐透处理（符号分隔）
            if (drawResult.contains("+")) {
                // For example, "01 02 03 04 05+06 07" gives five normal balls, then " + " and two
                // special balls. A result without "+" shows no balls.
                String[] parts = drawResult.split("\\+");
                String front = parts[0].trim();
                String back = parts.length > 1 ? parts[1].trim() : "";

                for (String number : front.split("[\\s,]+")) {
                    if (!number.isEmpty()) {
                        TextView ballView = createBallView(number, false);
                        holder.layoutBalls.addView(ballView);
                    }
                }

                if (!back.isEmpty()) {
                    TextView separator = new TextView(context);
                    separator.setText(" + ");
                    separator.setTextSize(16);
                    holder.layoutBalls.addView(separator);

                    for (String number : back.split("[\\s,]+")) {
                        if (!number.isEmpty()) {
                            TextView ballView = createBallView(number, true);
                            holder.layoutBalls.addView(ballView);
                        }
                    }
                }
            }
        } else {
            // 默认处理
            String[] numbers = drawResult.split("[\\s,]+");
            for (String number : numbers) {
                if (!number.isEmpty()) {
                    TextView ballView = createBallView(number, false);
                    holder.layoutBalls.addView(ballView);
                }
            }
        }
    }

    private TextView createBallView(String number, boolean isSpecial) {
        // With a null parent, the ball's XML layout params are dropped. addView later gives it the
        // layout's default params.
        @SuppressLint("InflateParams") TextView ballView = (TextView) LayoutInflater.from(context)
                .inflate(R.layout.item_lottery_ball, null);
        ballView.setText(number);

        // Special balls get the back-ball background. All others get the normal one.
        if (isSpecial) {
            ballView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_lottery_ball_back));
        } else {
            ballView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_lottery_ball));
        }

        return ballView;
    }

    @Override
    public int getItemCount() {
        return lotteryDraws.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDrawNum;
        TextView tvDrawTime;
        TextView tvTotal;
        LinearLayout layoutBalls;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDrawNum = itemView.findViewById(R.id.tvDrawNum);
            tvDrawTime = itemView.findViewById(R.id.tvDrawTime);
            tvTotal = itemView.findViewById(R.id.tvTotal);
            layoutBalls = itemView.findViewById(R.id.layoutBalls);
        }
    }
}
