/*
 * Backs a pager with one page per drawable resource id. instantiateItem builds an ImageView for
 * the id at that position and adds it to the container, destroyItem removes it again, and
 * isViewFromObject matches a page to its key by identity. The array is kept as given, so its
 * length is the page count.
 */
package com.peltenor.nougatupdate.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages through drawable resources, one ImageView per resource id.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private Context mContext = null;
    private Integer[] mResIds = null;

    public ImagePagerAdapter(Context context, Integer[] resIds) {
        mContext = context;
        mResIds = resIds;
    }

    @Override
    public int getCount() {
        return mResIds.length;
    }

    /**
     * The page key returned by instantiateItem is the ImageView itself.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(mResIds[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because every object instantiateItem hands out is an ImageView.
        container.removeView((View) object);
    }
}
