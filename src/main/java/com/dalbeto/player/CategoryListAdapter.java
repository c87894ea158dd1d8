/*
 * Left-hand guide list: binds each category's name and count into item_category_list rows, and
 * leaves focus highlighting and clicks to FocusedRowAdapter.bindRow.
 */
package com.dalbeto.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Painel da esquerda do guia: rótulo de cada categoria e sua contagem. */
public class CategoryListAdapter extends FocusedRowAdapter<CategoryListAdapter.Holder> {

    /**
     * labels and counts are parallel lists: the count at index i belongs to the label at index i,
     * so both must have the same length.
     */
    private final List<String> labels;
    private final List<Integer> counts;

    public CategoryListAdapter(List<String> labels, List<Integer> counts, Listener listener) {
        super(listener);
        this.labels = labels;
        this.counts = counts;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView count;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.category_name);
            count = itemView.findViewById(R.id.category_count);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // The lists are read live, with no copy, so whoever changes them must notify this adapter.
        holder.name.setText(labels.get(position));
        holder.count.setText(String.valueOf(counts.get(position)));
        // Called last, so the focus color and the click handler apply on top of the freshly set
        // text.
        bindRow(holder, position);
    }

    @Override
    public int getItemCount() {
        // The size of labels decides the row count; a shorter counts list would throw in
        // onBindViewHolder.
        return labels.size();
    }
}
