/*
 * Shows notice-board entries as image rows in a RecyclerView, taking each row's picture from its
 * model's background image URL. The list and context come from the constructor, and the context is
 * also used to inflate the rows. Each bind logs the URL and loads it with Picasso. The first load
 * uses the cache only, then loads normally on a hit or from the network on a miss, with the logo
 * drawable as placeholder.
 */
package com.ralrelin.digitokiql.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.model.Notice_model;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NoticeBoardAdapter extends RecyclerView.Adapter<NoticeBoardAdapter.NoticeBoardViewHolder> {

    public  List<Notice_model> notice_modelList;
    public Context context;


    public NoticeBoardAdapter(List<Notice_model> notice_modelList, Context context) {
        this.notice_modelList = notice_modelList;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return notice_modelList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull NoticeBoardAdapter.NoticeBoardViewHolder holder, int position) {
// Two debug entries are written on every bind, and the second one records the URL being loaded for
// that row.
Log.d ("noticeadapter", "onBindViewHolder: ");
        final Notice_model notice_model= notice_modelList.get(position);
        Log.d ("noticeadapter", "onBindViewHolder: "+notice_model.getBackground_imageurl());
        // An exception when starting the load, such as for an empty URL, is ignored, and the row
        // keeps its current image.
        try {


            Picasso.get().load(notice_model.getBackground_imageurl()).placeholder(R.drawable.indiannica_logo)
                    .networkPolicy(NetworkPolicy.OFFLINE).into(holder.noticeImage, new Callback() {
                @Override
                public void onSuccess() {
                    //picture loaded from the cache, load it again normally
                    Picasso.get().load(notice_model.getBackground_imageurl()).into(holder.noticeImage);

                }

                @Override
                public void onError(Exception e) {
                    //not in the cache, load it from the network
                    Picasso.get().load(notice_model.getBackground_imageurl()).placeholder(R.drawable.indiannica_logo).into(holder.noticeImage);

                }

            });
        }
        catch (Exception e){

        }

    }

    @NonNull
    @Override
    public NoticeBoardAdapter.NoticeBoardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are inflated with the adapter's stored context rather than the parent's, so that
        // context must be non-null before the first row is created.
        LayoutInflater layoutInflater = LayoutInflater.from ( context );
        View view = layoutInflater.inflate ( R.layout.noticeboard_itemview,parent,false );
        return new NoticeBoardViewHolder(view);
    }


    /**
     * Only the notice image is kept in the holder, since binding touches nothing else in the row.
     */
    public static class NoticeBoardViewHolder extends RecyclerView.ViewHolder{
        public ImageView noticeImage;

        public NoticeBoardViewHolder(@NonNull View itemView) {
            super(itemView);
            ImageView checkNow=itemView.findViewById ( R.id.checknowimage );
            noticeImage=itemView.findViewById ( R.id.fishfornotice );

        }
    }
}
