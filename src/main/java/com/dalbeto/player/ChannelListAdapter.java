/*
 * Right-hand guide list: binds each TvChannel row into item_channel_list and leaves highlighting
 * and clicks to FocusedRowAdapter.
 */
package com.dalbeto.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Painel da direita do guia: número da linha, título e descrição de cada linha (canal, filme ou
 * categoria de filmes).
 */
public class ChannelListAdapter extends FocusedRowAdapter<ChannelListAdapter.Holder> {

    /**
     * The list is read live, not copied, so the caller has to notify the adapter after it changes
     * it.
     */
    private final List<TvChannel> rows;

    public ChannelListAdapter(List<TvChannel> rows, Listener listener) {
        super(listener);
        this.rows = rows;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView title;
        final TextView description;

        Holder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.channel_number);
            title = itemView.findViewById(R.id.channel_title);
            description = itemView.findViewById(R.id.channel_description);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TvChannel row = rows.get(position);
        // The number shown is the row's place in this list, counted from 1, not a channel number.
        // With the list filtered to one channel, that channel shows "1" even if it is the second
        // channel overall.
        holder.number.setText(String.valueOf(position + 1));
        holder.title.setText(row.title);
        holder.description.setText(row.description);
        // Keeps the focus highlight in step with getFocusedPosition whenever a row is rebound.
        bindRow(holder, position);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
