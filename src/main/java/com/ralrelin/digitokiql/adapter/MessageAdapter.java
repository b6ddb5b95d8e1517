/*
 * Shows chat messages held as JSON objects in a RecyclerView, each row with the sender's name, the
 * text and a profile picture. addItem appends one message and redraws the list. onBindViewHolder
 * reads the fields by key and substitutes default text when a key is missing or empty. It loads
 * the picture with Picasso in two steps, cache first and then normally or from the network. The
 * inflater passed to the constructor is stored, but rows are inflated from the parent's context.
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder>{

    public LayoutInflater inflater;
    /**
     * Messages are kept in arrival order, and nothing in the adapter removes them.
     */
    public List<JSONObject> messages = new ArrayList<>();
    public MessageAdapter(LayoutInflater layoutInflater) {
        inflater = layoutInflater;
    }

    public void addItem(JSONObject jsonObject) {
        messages.add(jsonObject);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        JSONObject msg = messages.get(position);
        // optString returns an empty string for a missing key, so a missing or empty "username"
        // both fall back to "user". For example, {"message":"hi"} shows "user" and "hi".
        if (!msg.optString("username").isEmpty()) {
            holder.nameText.setText(msg.optString("username"));
        } else {
            holder.nameText.setText("user");
        }

        // By the same rule, "hey there" is shown when the message text is absent or empty.
        if (!msg.optString("message").isEmpty()) {
            holder.messageText.setText(msg.optString("message"));
        } else {
            holder.messageText.setText("hey there");
        }

             try{
                  // The first load uses the cache only. On a hit, the same URL is loaded again
                  // normally so a newer copy can replace the cached one. On a miss, it is fetched
                  // from the network with the avatar placeholder.
                  Picasso.get().load(msg.optString("profilePicture"))
                          .placeholder(R.drawable.avtar)
                          .networkPolicy(NetworkPolicy.OFFLINE)
                          .into(holder.profileImage,new Callback() {
                              @Override
                              public void onSuccess() {

                                  Picasso.get().load(msg.optString("profilePicture"))
                                          .into(holder.profileImage);
                              }

                              @Override
                              public void onError(Exception e) {
                                  Picasso.get().load(msg.optString("profilePicture"))
                                          .placeholder(R.drawable.avtar)
                                          .into(holder.profileImage);
                              }
                          });
             }
             catch (Exception e){
                 // Runs only if starting the load throws, for example for an empty URL; the avatar
                 // drawable is set as background and shown in place of the row's earlier image.
                 holder.profileImage.setBackgroundResource(R.drawable.avtar);
                 // Loading a null path makes Picasso cancel any pending request on this view and
                 // show only the placeholder, so a recycled row does not later receive another
                 // message's picture.
                 Picasso.get().load((String) null).placeholder(R.drawable.avtar).into(holder.profileImage);
             }
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.chat_view,parent,false);
        return new MessageHolder(view);
    }

    public static class MessageHolder extends RecyclerView.ViewHolder{

        public TextView nameText,messageText;
        public ImageView profileImage;

        public MessageHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.profilePicture);
            nameText = itemView.findViewById(R.id.name);
            messageText = itemView.findViewById(R.id.message_text);
        }
    }
}
