/*
 * Shows a user's points history, one row per PointsHistoryItem, with its description, signed
 * points change and creation time. The list can be replaced, appended to or cleared. Appends send
 * a range insertion notice, so only the new rows are bound. Each bind reformats the creation
 * timestamp into a shorter display form in the device's time zone, and falls back to the raw text
 * when it cannot be parsed.
 */
package com.belrelin.caiwang.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.PointsHistoryItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PointsHistoryAdapter extends RecyclerView.Adapter<PointsHistoryAdapter.ViewHolder> {

    private List<PointsHistoryItem> historyItems = new ArrayList<>();
    /**
     * Reads the UTC time to the seconds; the fraction and the Z after them are ignored.
     */
    private final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    /**
     * Has no time zone set, so a parsed UTC instant is shown in the device's default zone, to the
     * minute.
     */
    private final SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public PointsHistoryAdapter() {
        // Lenient parsing lets out-of-range fields roll over instead of failing. The UTC zone
        // makes the parsed instant match the UTC text.
        inputFormat.setLenient(true);
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Keeps the caller's list itself, so later addHistoryItems and clearHistoryItems calls change
     * that same list.
     */
    public void setHistoryItems(List<PointsHistoryItem> items) {
        this.historyItems = items;
        notifyDataSetChanged();
    }

    public void addHistoryItems(List<PointsHistoryItem> items) {
        int startPosition = historyItems.size();
        historyItems.addAll(items);
        // The insertion notice starts at the old size, so existing rows are not rebound.
        notifyItemRangeInserted(startPosition, items.size());
    }

    public void clearHistoryItems() {
        historyItems.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_points_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PointsHistoryItem item = historyItems.get(position);
        
        // Set description
        holder.tvDescription.setText(item.getDetailDescription());
        
        // Set points change
        holder.tvPointsChange.setText(item.getFormattedPointsChange());
        
        // Set color based on positive/negative points
        if (item.getPointsChange() > 0) {
            holder.tvPointsChange.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.colorPrimary));
        } else {
            // Zero and negative changes both use the accent color.
            holder.tvPointsChange.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.colorAccent));
        }
        
        // Set time
        try {
            // A string that does not match raises ParseException and is shown unchanged, as is a
            // null result.
            Date date = inputFormat.parse(item.getCreatedAt());
            if (date != null) {
                holder.tvTime.setText(outputFormat.format(date));
            } else {
                holder.tvTime.setText(item.getCreatedAt());
            }
        } catch (ParseException e) {
            holder.tvTime.setText(item.getCreatedAt());
        }
    }

    @Override
    public int getItemCount() {
        return historyItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDescription;
        TextView tvPointsChange;
        TextView tvTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDescription = itemView.findViewById(R.id.tv_description);
            tvPointsChange = itemView.findViewById(R.id.tv_points_change);
            tvTime = itemView.findViewById(R.id.tv_time);
        }
    }
}
