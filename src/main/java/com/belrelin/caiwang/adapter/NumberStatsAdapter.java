/*
 * Lists per-number frequency statistics, one row per LotteryFrequencyResponse.NumberStat. Each row
 * shows the number on a ball, plus its count, frequency, average miss and maximum miss. The
 * isBackArea flag is fixed at construction and chooses the ball background for every row. Data
 * arrives only through updateData, which replaces the list and rebinds all rows.
 */
package com.belrelin.caiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.LotteryFrequencyResponse;

import java.util.ArrayList;
import java.util.List;

public class NumberStatsAdapter extends RecyclerView.Adapter<NumberStatsAdapter.ViewHolder> {
    private final Context context;
    private final boolean isBackArea;
    /**
     * Starts empty so the adapter can be attached before any data is loaded.
     */
    private List<LotteryFrequencyResponse.NumberStat> numberStats = new ArrayList<>();

    public NumberStatsAdapter(Context context, boolean isBackArea) {
        this.context = context;
        this.isBackArea = isBackArea;
    }

    /**
     * Stores the given list itself. It must not be null, because getItemCount calls size on it.
     */
    public void updateData(List<LotteryFrequencyResponse.NumberStat> numbers) {
        this.numberStats = numbers;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_number_stat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position must fall within numberStats; there is no bounds check here.
        LotteryFrequencyResponse.NumberStat item = numberStats.get(position);

        // 设置号码
        holder.tvNumber.setText(item.getNumber());
        // 根据是否是后区设置背景
        if (isBackArea) {
            holder.tvNumber.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_lottery_ball_back));
        } else {
            holder.tvNumber.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_lottery_ball));
        }

        // 设置数值
        holder.tvCount.setText(context.getString(R.string.count_label,
                item.getCount()));
        // Each value is placed into a formatting string resource, so the label wording and number
        // format are defined there.
        holder.tvFrequency.setText(context.getString(R.string.frequency_label, item.getFrequency()));
        holder.tvAvgMiss.setText(context.getString(R.string.avg_miss_label,
                item.getAvgMiss()));
        holder.tvMaxMiss.setText(context.getString(R.string.max_miss_label,
                item.getMaxMiss()));
    }

    @Override
    public int getItemCount() {
        return numberStats.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNumber;
        TextView tvCount;
        TextView tvFrequency;
        TextView tvAvgMiss;
        TextView tvMaxMiss;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNumber = itemView.findViewById(R.id.tvNumber);
            tvCount = itemView.findViewById(R.id.tvCount);
            tvFrequency = itemView.findViewById(R.id.tvFrequency);
            tvAvgMiss = itemView.findViewById(R.id.tvAvgMiss);
            tvMaxMiss = itemView.findViewById(R.id.tvMaxMiss);
        }
    }
}
