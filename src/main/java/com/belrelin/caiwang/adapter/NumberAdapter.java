/*
 * Shows LotteryNumber items as cards whose colors reflect each item's state, and lets the user
 * toggle selection on non-special items. onBindViewHolder picks colors from isSpecial, getPosition
 * and isSelected. It then attaches a click handler that changes the bound LotteryNumber, rebinds
 * that row and passes the item to the optional listener. The list is shared with the caller, so
 * selection flags set here show up in the caller's objects.
 */
package com.belrelin.caiwang.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.LotteryNumber;

import java.util.List;

public class NumberAdapter extends RecyclerView.Adapter<NumberAdapter.NumberViewHolder> {
    private List<LotteryNumber> numbers;
    private OnItemClickListener listener;

    /**
     * Receives the number after its selected flag has already been toggled, so the listener sees
     * the new state.
     */
    public interface OnItemClickListener {
        void onItemClick(LotteryNumber number);
    }

    /**
     * Keeps the caller's list rather than a copy, so the caller must send a notify call after
     * changing it.
     */
    public NumberAdapter(List<LotteryNumber> numbers) {
        this.numbers = numbers;
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_number, parent, false);
        return new NumberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NumberViewHolder holder, int position) {
        LotteryNumber number = numbers.get(position);

        holder.tvNumber.setText(number.getNumber());

        // Special items never show selection. One with getPosition() above zero gets a
        // primary-color card with white text, and one at zero or below gets a transparent card
        // with gray text.
        if (number.isSpecial()) {
            if (number.getPosition() > 0) {
                holder.cardNumber.setCardBackgroundColor(
                        holder.itemView.getContext().getResources().getColor(R.color.colorPrimary));
                holder.tvNumber.setTextColor(
                        holder.itemView.getContext().getResources().getColor(android.R.color.white));
            } else {
                holder.cardNumber.setCardBackgroundColor(
                        holder.itemView.getContext().getResources().getColor(android.R.color.transparent));
                holder.tvNumber.setTextColor(
                        holder.itemView.getContext().getResources().getColor(android.R.color.darker_gray));
            }
        } else {
            // Ordinary items use the primary color with white text when selected, otherwise a
            // white card with black text.
            if (number.isSelected()) {
                holder.cardNumber.setCardBackgroundColor(
                        holder.itemView.getContext().getResources().getColor(R.color.colorPrimary));
                holder.tvNumber.setTextColor(
                        holder.itemView.getContext().getResources().getColor(android.R.color.white));
            } else {
                holder.cardNumber.setCardBackgroundColor(
                        holder.itemView.getContext().getResources().getColor(android.R.color.white));
                holder.tvNumber.setTextColor(
                        holder.itemView.getContext().getResources().getColor(android.R.color.black));
            }
        }

        // Special items ignore taps. For other items the toggle runs before notifyItemChanged, so
        // the rebind paints the new state.
        holder.itemView.setOnClickListener(v -> {
            if (!number.isSpecial()) {
                number.toggleSelected();
                notifyItemChanged(position);
                if (listener != null) {
                    listener.onItemClick(number);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    static class NumberViewHolder extends RecyclerView.ViewHolder {
        CardView cardNumber;
        TextView tvNumber;

        public NumberViewHolder(View view) {
            super(view);
            cardNumber = view.findViewById(R.id.cardNumber);
            tvNumber = view.findViewById(R.id.tvNumber);
        }
    }
}
