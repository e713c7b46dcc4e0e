/*
 * Renders number strings as tappable balls and keeps the user's picks in its own selectedNumbers
 * list, matched by string equality. Selection can be capped with setMaxSelect, turned off for the
 * whole adapter with setEnable, or blocked per number with setDisabledNumbers. A tap adds or
 * removes the number, rebinds every row, and then reports the number to the optional listener. The
 * listener can read the current picks through getSelectedNumbers.
 */
package com.belrelin.caiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;

import java.util.ArrayList;
import java.util.List;

public class NumberBallAdapter extends RecyclerView.Adapter<NumberBallAdapter.ViewHolder> {
    private Context context;
    private List<String> numbers;
    private List<String> selectedNumbers = new ArrayList<>();
    /**
     * Starts with no practical limit. A new value applies from the next tap and does not trim
     * numbers already selected.
     */
    private int maxSelect = Integer.MAX_VALUE;
    private boolean enable = true;
    private List<String> disabledNumbers = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(String number);
    }

    public void setMaxSelect(int max) {
        this.maxSelect = max;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        notifyDataSetChanged();
    }

    public void setDisabledNumbers(List<String> disabled) {
        // Copies the list, so the caller's later edits have no effect until this is called again;
        // null means nothing is disabled.
        this.disabledNumbers = disabled != null ? new ArrayList<>(disabled) : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setSelectedNumbers(List<String> selected) {
        this.selectedNumbers.clear();
        if (selected != null) {
            this.selectedNumbers.addAll(selected);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, so callers see later taps and can change the selection
     * directly.
     */
    public List<String> getSelectedNumbers() {
        return selectedNumbers;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public NumberBallAdapter(Context context, List<String> numbers) {
        this.context = context;
        this.numbers = numbers != null ? numbers : new ArrayList<>();
    }

    public void setData(List<String> numbers) {
        this.numbers = numbers != null ? numbers : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_number_ball, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (numbers == null || position < 0 || position >= getItemCount()) {
            return;
        }
        String number = numbers.get(position);
        holder.tvNumber.setText(number);
        boolean isSelected = selectedNumbers.contains(number);
        holder.tvNumber.setBackgroundResource(
                isSelected ? R.drawable.number_ball_selected : R.drawable.number_ball_normal);
        // Selected balls get white text on the selected drawable, others get black text on the
        // normal one.
        holder.tvNumber.setTextColor(isSelected ? 0xFFFFFFFF : 0xFF000000);

        boolean isDisabled = disabledNumbers.contains(number);
        holder.tvNumber.setEnabled(enable && !isDisabled);
        // A ball is tappable only when the adapter is enabled and the number is not in the
        // disabled list; otherwise it is dimmed to 40% opacity.
        holder.tvNumber.setAlpha(enable && !isDisabled ? 1.0f : 0.4f);

        // isSelected and isDisabled are captured at bind time, and this stays consistent because
        // every change here rebinds all rows. With maxSelect 3, a fourth pick shows a short toast
        // with the limit and neither changes the selection nor calls the listener.
        holder.tvNumber.setOnClickListener(v -> {
            if (!enable || isDisabled) return;
            if (isSelected) {
                selectedNumbers.remove(number);
            } else {
                if (selectedNumbers.size() >= maxSelect) {
                    Toast.makeText(context, "最多只能选" + maxSelect + "个", Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedNumbers.add(number);
            }
            notifyDataSetChanged();
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(number);
            }
        });
    }

    @Override
    public int getItemCount() {
        return numbers != null ? numbers.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNumber;

        ViewHolder(View itemView) {
            super(itemView);
            tvNumber = itemView.findViewById(R.id.tvNumberBall);
        }
    }
}
