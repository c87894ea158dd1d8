package com.dalbeto.player;

import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base das duas listas do guia: a linha focada (movida pelo MainActivity com o DPAD) fica
 * destacada, e o clique numa linha entrega a sua posição ao listener.
 */
abstract class FocusedRowAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface Listener {
        void onRowClick(int position);
    }

    private final Listener listener;
    /** Linha destacada; -1 = nenhuma. */
    private int focusedPosition = -1;

    FocusedRowAdapter(Listener listener) {
        this.listener = listener;
    }

    /** Destaca a linha se for a focada e liga o seu clique ao listener. */
    void bindRow(VH holder, int position) {
        View row = holder.itemView;
        row.setBackgroundColor(position == focusedPosition
                ? ContextCompat.getColor(row.getContext(), R.color.colorAccent)
                : Color.TRANSPARENT);
        row.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                listener.onRowClick(pos);
            }
        });
    }

    public int getFocusedPosition() {
        return focusedPosition;
    }

    public void setFocusedPosition(int position) {
        int old = focusedPosition;
        focusedPosition = position;
        if (old >= 0) {
            notifyItemChanged(old);
        }
        notifyItemChanged(position);
    }
}
