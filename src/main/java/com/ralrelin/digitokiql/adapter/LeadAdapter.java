/*
 * Binds a list of leaderboard entries to RecyclerView rows, setting each row's name and points
 * text from the model at that position. It inflates the same item_grid row layout that
 * WinnerAdapter uses, but fills only the two text views and never loads an image.
 */
package com.ralrelin.digitokiql.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.model.Lead_model;

import java.util.ArrayList;

public class LeadAdapter extends RecyclerView.Adapter<LeadAdapter.LeadViewholder> {

    public ArrayList<Lead_model> leadArrayList;

    public LeadAdapter (ArrayList<Lead_model> leadArrayList){
        // The list is held by reference, so the caller must notify the adapter after changing it.
        this.leadArrayList=leadArrayList;
    }
    @Override
    public int getItemCount() {
        return leadArrayList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull LeadAdapter.LeadViewholder holder, int position) {

        holder.nameText.setText(leadArrayList.get(position).getName());
        holder.pointsText.setText(leadArrayList.get(position).getPoints());

    }

    @NonNull
    @Override
    public LeadAdapter.LeadViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from ( parent.getContext () );
        View view = layoutInflater.inflate ( R.layout.item_grid,parent,false );
        return new LeadViewholder(view);
    }


    /**
     * Looks up the text views once per created row, so binding only has to set their text.
     */
    public static class LeadViewholder extends RecyclerView.ViewHolder{

        public TextView nameText;
        public TextView pointsText;

        public LeadViewholder(@NonNull View itemView) {
            super(itemView);
            ImageView imagelead=itemView.findViewById ( R.id.img );
            nameText=itemView.findViewById ( R.id.tv_name );
            pointsText=itemView.findViewById ( R.id.tv_pts );

        }
    }
}
