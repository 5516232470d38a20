/*
 * Binds each EtabCard to an etab_card row, with the label on one line and the delegation then
 * governorate on the other, each after a fixed Arabic prefix. The adapter keeps the dialog and the
 * host context so that one tap can dismiss the dialog, finish the host and start
 * NotificationActivity carrying the establishment's id. Nothing is fetched here; the list arrives
 * filled.
 */
package com.example.yamen.rassed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the user's establishments in the dialog HomeActivity shows before a report is written. A
 * tap closes the dialog and opens NotificationActivity for that establishment.
 */
public class EtabAdapter extends RecyclerView.Adapter<EtabAdapter.EtabHolder> {

    /**
     * Stored as given, not copied, so every bind reads the caller's own list by position.
     */
    List<EtabCard> etabCards;
    /**
     * Must be an Activity, since the tap handler casts it in order to finish it.
     */
    Context context;
    AlertDialog alertDialog;

    public EtabAdapter(List<EtabCard> etabCards, Context context, AlertDialog alertDialog) {
        this.etabCards = etabCards;
        this.context = context;
        this.alertDialog = alertDialog;
    }

    @Override
    public EtabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.etab_card, parent, false);
        return new EtabHolder(view);
    }

    @Override
    public void onBindViewHolder(EtabHolder holder, final int position) {
        holder.etab_label.setText(etabCards.get(position).getLabel());
        holder.etab_place.setText("معتمدية " + etabCards.get(position).getDelegation() + " ولاية " + etabCards.get(position).getGouvernorat());
        holder.etab_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog goes first, then the host finishes before the start call, so
                // NotificationActivity takes the host's place instead of stacking above it.
                alertDialog.dismiss();
                Intent intent = new Intent(context, NotificationActivity.class);
                // Sent under the key "etab_id", which the receiving screen must read with that
                // same key.
                intent.putExtra("etab_id", etabCards.get(position).getId());
                ((Activity) context).finish();
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return etabCards.size();
    }

    public class EtabHolder extends RecyclerView.ViewHolder {
        CardView etab_card;
        TextView etab_label, etab_place;

        public EtabHolder(View itemView) {
            super(itemView);
            etab_card = itemView.findViewById(R.id.etab_card);
            etab_label = itemView.findViewById(R.id.etab_label);
            etab_place = itemView.findViewById(R.id.etab_place);
        }
    }
}
