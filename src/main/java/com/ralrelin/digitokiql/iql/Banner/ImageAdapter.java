/*
 * Supplies one full-size, centre-cropped ImageView per banner, whose image Picasso fetches from
 * the banner's URL in the background. The view itself is the key object the pager tracks, which is
 * why isViewFromObject compares by identity and destroyItem removes that same object from the
 * container.
 */
package com.ralrelin.digitokiql.iql.Banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.ralrelin.digitokiql.iql.iql_model.Banner_Model;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Pager of banner images, each loaded with Picasso from its banner URL.
 */
public class ImageAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Banner_Model> banners;

    public ImageAdapter(Context context, ArrayList<Banner_Model> banners) {
        this.context = context;
        this.banners = banners;
    }

    @Override
    public int getCount() {
        // Pages follow the banner list passed in, in its order.
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Picasso.get().load(banners.get(position).getUrl()).into(imageView);
        container.addView(imageView);
        // Returning the view makes it the page's key, matched in isViewFromObject.
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
