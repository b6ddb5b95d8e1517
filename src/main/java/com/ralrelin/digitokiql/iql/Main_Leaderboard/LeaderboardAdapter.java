/*
 * Binds a list of LeadUser entries to leaderboard rows in a RecyclerView, showing rank, name,
 * points and a profile picture for each. onCreateViewHolder inflates a row and caches its views in
 * a LeaderboardViewholder, and onBindViewHolder fills those cached views for one position. Profile
 * pictures go through Picasso, which first tries its cache and then the network, and falls back to
 * the bundled avatar drawable when there is no usable URL or the request throws.
 */
package com.ralrelin.digitokiql.iql.Main_Leaderboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.iql_model.LeadUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewholder> {
    /**
     * Read on every getItemCount and bind call, so it must be non-null; getItemCount calls size()
     * on it directly.
     */
    public List<LeadUser> leadUserList;

    public Context context;

    public LeaderboardAdapter(List<LeadUser> leadUserList, Context context) {

        this.leadUserList = leadUserList;
        this.context = context;

    }

    @Override
    public int getItemCount() {

        return leadUserList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull LeaderboardViewholder holder, int position) {

        // Holders are reused across positions, so each view set here replaces the previous row's
        // content, except the name, which keeps its old text when the new user's name is null.
        final LeadUser leadUser = leadUserList.get(position);
        holder.rankView.setText(String.valueOf(leadUser.getRank()));
        if (leadUser.getUserName() != null)
            holder.nameView.setText(leadUser.getUserName());
        // A null, blank or whitespace-only picture URL falls through to the placeholder.
        if (leadUser.getProfilePic() != null && !leadUser.getProfilePic().trim().isEmpty()) {

            try {
                // The first request uses NetworkPolicy.OFFLINE, so Picasso reads only its cache
                // and does not go to the network. On success the image is loaded again without
                // that policy. On a cache miss, onError repeats the load without the policy, which
                // lets Picasso fetch over the network while the avatar placeholder shows.
                Picasso.get()
                        .load(leadUser.getProfilePic())
                        .placeholder(R.drawable.avtar)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(holder.profilePicView, new Callback() {

                            @Override
                            public void onSuccess() {
                                Picasso.get().load(leadUser.getProfilePic()).into(holder.profilePicView);
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get().load(leadUser.getProfilePic()).placeholder(R.drawable.avtar).into(holder.profilePicView);
                            }
                        });
            } catch (Exception e) {
                // Any exception thrown while building the request shows the bundled avatar instead
                // of leaving the view empty.
                Picasso.get().load(R.drawable.avtar).into(holder.profilePicView);
            }
        } else {
            Picasso.get().load(R.drawable.avtar).into(holder.profilePicView);
        }

        holder.pointsView.setText(String.valueOf(leadUser.getPoints()));

    }

    @NonNull
    @Override
    public LeaderboardViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Passes attachToRoot false because RecyclerView adds the row itself, while the parent
        // still supplies layout params for the inflated root.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_item, parent, false);


        return new LeaderboardViewholder(itemView);
    }

    /**
     * Looks up the four row views once, at creation, so binding never has to search the view tree
     * again.
     */
    public static class LeaderboardViewholder extends RecyclerView.ViewHolder {
        public ImageView profilePicView;
        public TextView rankView, nameView, pointsView;

        public LeaderboardViewholder(@NonNull View itemView) {
            super(itemView);

            profilePicView = itemView.findViewById(R.id.user_profilePic);
            rankView = itemView.findViewById(R.id.your_rank);
            nameView = itemView.findViewById(R.id.username);
            pointsView = itemView.findViewById(R.id.points);

        }
    }

}
