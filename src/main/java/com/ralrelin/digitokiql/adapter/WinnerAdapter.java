/*
 * Shows winners in a RecyclerView grid, each row with an avatar, a name and a points label. The
 * list comes from the constructor. Binding loads the avatar through Picasso, cache first and then
 * the network, and falls back to the placeholder when the request cannot start. It then sets the
 * two text views.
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
import com.ralrelin.digitokiql.model.winner_model;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WinnerAdapter extends RecyclerView.Adapter<WinnerAdapter.WinnerViewholder> {

    public ArrayList<winner_model> winnerarraylist;

    /**
     * This constructor leaves the list null, so winnerarraylist must be assigned before a
     * RecyclerView asks for the item count.
     */
    public WinnerAdapter(){}

    @Override
    public int getItemCount() {
        return winnerarraylist.size();
    }

    public WinnerAdapter (ArrayList<winner_model> winnerarraylist){

        this.winnerarraylist=winnerarraylist;
    }

    @Override
    public void onBindViewHolder(@NonNull WinnerAdapter.WinnerViewholder holder, int position) {

        final winner_model winner= winnerarraylist.get(position);

        try {
            // On a cache hit, the callback loads the same URL again without the offline policy so
            // a newer copy can replace it. On a miss, it fetches from the network with the
            // placeholder.
            Picasso.get().load(winner.getImage())
                    .placeholder(R.drawable.avtar)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(holder.avatarImage, new Callback() {
                        @Override
                        public void onSuccess() {

                            Picasso.get().load(winner.getImage())
                                    .into(holder.avatarImage);
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(winner.getImage())
                                    .placeholder(R.drawable.avtar).
                                    into(holder.avatarImage);
                        }
                    });

        }
        catch (Exception e){
            // Loading null makes Picasso cancel any earlier request on this view and show only the
            // avatar placeholder, so a recycled row does not keep a previous winner's picture.
            Picasso.get().load((String) null).placeholder(R.drawable.avtar).into(holder.avatarImage);

        }
        holder.nameText.setText(winner.getName());
        // The points value is joined with a literal suffix, so 120 is shown as "120 pts".
        holder.pointsText.setText(String.valueOf(winner.getPoints()+" pts"));



    }

    @NonNull
    @Override
    public WinnerAdapter.WinnerViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from ( parent.getContext () );
        // This uses the same item_grid layout as LeadAdapter, so the ids img, tv_name and tv_pts
        // must exist in it.
        View view = layoutInflater.inflate ( R.layout.item_grid,parent,false );
        return new WinnerViewholder(view);
    }


    public static class WinnerViewholder extends RecyclerView.ViewHolder{

        public ImageView avatarImage;
        public TextView nameText;
        public TextView pointsText;

        public WinnerViewholder(@NonNull View itemView) {
            super(itemView);
            avatarImage=itemView.findViewById ( R.id.img );
            nameText=itemView.findViewById ( R.id.tv_name );
            pointsText=itemView.findViewById ( R.id.tv_pts );

        }
    }

}
