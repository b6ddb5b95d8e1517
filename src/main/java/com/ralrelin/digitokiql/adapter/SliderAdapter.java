/*
 * Supplies pages for a ViewPager from an array of drawable resource ids, one image page per entry.
 * instantiateItem inflates a page, adds it to the container and returns the view itself as the
 * page's key. That is why isViewFromObject can compare by identity, and why destroyItem can cast
 * the key back to a View to remove it.
 */
package com.ralrelin.digitokiql.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.ralrelin.digitokiql.R;

public class SliderAdapter extends PagerAdapter {

    public Context context;
    public int[] images;
    public LayoutInflater layoutInflater;
    public SliderAdapter(int[] images,Context context){
        this.images = images;
        layoutInflater = LayoutInflater.from ( context );
        this.context=context;
    }
    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view==object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        View view = layoutInflater.inflate ( R.layout.slide_images,container,false );

        ImageView imageView = view.findViewById ( R.id.imageview );
        // images[position] must be a drawable resource id that is valid for this context. The
        // pager passes positions from 0 to getCount() - 1.
        imageView.setImageDrawable( context.getDrawable(images[position] ));

        // The page must be added to the container here, because the pager does not attach the
        // returned object itself.
        container.addView ( view );

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
              container.removeView ( (View)object);
    }
}
