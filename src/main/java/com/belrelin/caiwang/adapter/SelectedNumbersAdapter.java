/*
 * Lists saved SelectedNumbers entries as text rows, each with a delete button. The adapter removes
 * nothing itself. A delete tap only reports the row's position to the listener, which must change
 * the shared list and notify the adapter.
 */
package com.belrelin.caiwang.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.model.SelectedNumbers;

import java.util.List;

public class SelectedNumbersAdapter extends RecyclerView.Adapter<SelectedNumbersAdapter.SelectedNumbersViewHolder> {
    private List<SelectedNumbers> selectedNumbersList;
    private OnDeleteClickListener listener;

    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    /**
     * Uses the caller's list directly, so removals made by the listener are seen by getItemCount.
     */
    public SelectedNumbersAdapter(List<SelectedNumbers> selectedNumbersList) {
        this.selectedNumbersList = selectedNumbersList;
    }

    @Override
    public SelectedNumbersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_selected_numbers, parent, false);
        return new SelectedNumbersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedNumbersViewHolder holder, int position) {
        SelectedNumbers selectedNumbers = selectedNumbersList.get(position);
        // The row text comes entirely from SelectedNumbers.toString().
        holder.tvNumbers.setText(selectedNumbers.toString());
        holder.btnDelete.setOnClickListener(v -> {
            // Taps are ignored until a listener is set.
            if (listener != null) {
                // This is the position captured when the row was bound.
                listener.onDeleteClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return selectedNumbersList.size();
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.listener = listener;
    }

    static class SelectedNumbersViewHolder extends RecyclerView.ViewHolder {
        TextView tvNumbers;
        ImageButton btnDelete;

        public SelectedNumbersViewHolder(View view) {
            super(view);
            tvNumbers = view.findViewById(R.id.tvNumbers);
            btnDelete = view.findViewById(R.id.btnDelete);
        }
    }
}
