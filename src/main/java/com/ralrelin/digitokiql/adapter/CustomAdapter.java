/*
 * Feeds a list of games into an AdapterView, one row per game showing only its image. getView
 * reuses recycled rows through a ViewHolder stored as the view's tag. It then loads the game's
 * image with Picasso, from the cache only first, then normally on a hit or from the network on a
 * miss. The list given to the constructor is kept by reference, so the caller's later changes to
 * it appear once the view refreshes.
 */
package com.ralrelin.digitokiql.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.model.GamesList;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapter extends BaseAdapter {
    public Context context;
    public List<GamesList> gamesLists;
    public CustomAdapter(Context context, ArrayList<GamesList> objects) {
        this.context = context;
        this.gamesLists = objects;
    }

    @Override
    public int getCount() {
        return gamesLists.size();
    }

    @Override
    public Object getItem(int position) {
        return gamesLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the game's own id, not its position in the list.
        return gamesLists.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final GamesList game = gamesLists.get(position);
        // A null convertView means no recycled row is available. A new one is inflated, and its
        // image view is looked up once and cached in a ViewHolder.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.listview_adapter, parent, false);

            TextView txtDate = convertView.findViewById(R.id.text_View_game);
            viewHolder = new ViewHolder();
           {
                viewHolder.gameImage = convertView.findViewById(R.id.image_View_game);

                RelativeLayout layout = convertView.findViewById(R.id.layout);
            }




            convertView.setTag(viewHolder);
        } else {
            // Recycled rows already carry their ViewHolder as a tag, so the findViewById lookups
            // are skipped.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A final copy is needed because the anonymous Callback can only capture effectively final
        // locals, and viewHolder is reassigned above.
        final ViewHolder imageHolder = viewHolder;
        try {

            Picasso.get().load(game.getImageSrc()).placeholder(R.drawable.logo_iql)
                    .networkPolicy(NetworkPolicy.OFFLINE).into(viewHolder.gameImage, new Callback() {
                @Override
                public void onSuccess() {
                    //picture loaded from the cache, load it again normally
                    Picasso.get().load(game.getImageSrc()).into(imageHolder.gameImage);

                }

                @Override
                public void onError(Exception e) {
                    //not in the cache, load it from the network
                    Picasso.get().load(game.getImageSrc()).placeholder(R.drawable.logo_iql).into(imageHolder.gameImage);

                }

            });

        }
        catch (Exception e){
            // If starting the load throws, for example for an empty image path, the launcher icon
            // is set as the background instead.
            viewHolder.gameImage.setBackgroundResource(R.mipmap.ic_launcher);

        }


        return convertView;
    }
    public static class ViewHolder {
        public ImageView gameImage;
    }
}
