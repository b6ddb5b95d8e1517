/*
 * Shows a grid of avatar images in a RecyclerView and tracks which ones the user has selected.
 * Items arrive through addAll. Each row loads its picture with Picasso, trying the local cache
 * first and then the network, and shows a tick when its model's isSelected flag is set. Clicks go
 * to the registered EventListener with the row position. changeSelection flips the flags and
 * redraws the list, and getSelectedItemUrl reads the chosen image URLs back out.
 */
package com.ralrelin.digitokiql.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.model.Select_Avtar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarViewholder> {

    /**
     * Items are only ever appended to this list, so a second addAll call adds to the earlier items
     * rather than replacing them.
     */
    public ArrayList<Select_Avtar> avtarArrayList = new ArrayList<>();
    public Context context ;
    /**
     * Every onCreateViewHolder call overwrites this, so it holds the last created row's view and
     * is not tied to any particular item.
     */
    public View lastInflatedView;//Most recently inflated item view

    public void addAll(ArrayList <Select_Avtar> list) {
        avtarArrayList.addAll(list);
        notifyDataSetChanged();
    }


    /*
     * pos => position of item
     * isLookUpMode => which mode it should be selected
     *    => true/false => multiple/single image will be selected
     * */
    public void changeSelection(int pos, boolean isLookUpMode) {
        // Example with three items where item 1 is selected: changeSelection(2, false) selects
        // item 2 and clears item 1, while changeSelection(2, true) leaves item 1 selected as well.
        // Calling either again with the same position deselects that item.
        for (int i = 0; i < avtarArrayList.size(); i++) {

            if (i == pos) {
                avtarArrayList.get(pos).isSelected = !avtarArrayList.get(pos).isSelected; //toggling the selection
            }
            else {
                if (!isLookUpMode) { //in case of single selection
                    avtarArrayList.get(i).isSelected = false;
                }
            }
        }
        // The whole list is redrawn because in single mode any other row may have lost its tick.
        notifyDataSetChanged();
    }

    public String getSelectedItemUrl(){
        String selectedUrls = "";
        // Selected URLs are appended in list order with no separator. The result is a single URL
        // when one item is selected and an empty string when none is.
        for(int index = 0; index<avtarArrayList.size(); index++)
           {
               if (avtarArrayList.get(index).isSelected)
                      {
                          selectedUrls = selectedUrls + avtarArrayList.get(index).avtarimage;
                      }
           }
        return selectedUrls;
    }




    @Override
    public int getItemCount() {
        return avtarArrayList.size();
    }


    public interface EventListener{
        void OnItemClicked(int position ,View view);
    }
    /**
     * This stays null until setOnEventListener is called, and clicks are ignored until then.
     */
    public EventListener mEventListener;
    public void setOnEventListener(EventListener listener){
        this.mEventListener = listener;
    }
    @Override
    public void onBindViewHolder(@NonNull AvatarViewholder holder, int position) {

             final Select_Avtar avatar= avtarArrayList.get(position);
             // If Picasso refuses the request, for example for an empty URL, the exception is
             // swallowed and the row keeps whatever image it showed before.
             try {


                 // NetworkPolicy.OFFLINE makes Picasso read only from its cache, so a cached
                 // avatar appears without waiting on the network. The callback then decides the
                 // second load.
                 Picasso.get().load(avatar.getAvtarimage()).placeholder(R.drawable.avtar)
                         .networkPolicy(NetworkPolicy.OFFLINE).into(holder.avatarImage, new Callback() {
                     @Override
                     public void onSuccess() {
                         //picture loaded from the cache, load it again normally
                         Picasso.get().load(avatar.getAvtarimage()).into(holder.avatarImage);

                     }

                     @Override
                     public void onError(Exception e) {
                         //not in the cache, load it from the network
                         Picasso.get().load(avatar.getAvtarimage()).placeholder(R.drawable.avtar).into(holder.avatarImage);

                     }

                 });

             }
             catch (Exception e){

             }
             // A fresh listener is set on each bind so that the position passed to the callback is
             // the item currently shown in this recycled view.
             holder.itemView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     if (mEventListener != null) {
                         //position is the index of the item
                         mEventListener.OnItemClicked(position, v);
                     }
                 }
             });

             // Visibility is set in both branches because holders are recycled and could still
             // show a tick from an earlier item.
             if(avtarArrayList.get(position).isSelected) holder.tickImage.setVisibility(View.VISIBLE);
             else holder.tickImage.setVisibility(View.GONE);
    }


    @NonNull
    @Override
    public AvatarViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from ( parent.getContext () );
        lastInflatedView = layoutInflater.inflate ( R.layout.setavatar_layout,parent,false );

        return new AvatarViewholder( lastInflatedView);
    }


    public static class AvatarViewholder extends RecyclerView.ViewHolder{

        public ImageView avatarImage;
        public ImageView tickImage;

        public AvatarViewholder(@NonNull View itemView) {
            super(itemView);

            avatarImage= itemView.findViewById ( R.id.avtars);
            tickImage= itemView.findViewById(R.id.tick);
        }


    }
}
