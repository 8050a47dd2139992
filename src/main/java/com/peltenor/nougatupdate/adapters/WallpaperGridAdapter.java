/*
 * Backs a grid with a list of ImageUrlModel. getCount and getItem read the held list directly,
 * item ids are plain positions, and getView fills one GridItemView per cell with that model's
 * thumbnail, reusing cells the grid passes back. The list is kept by reference, so later changes
 * to it are seen by the next getCount or getView call.
 */
package com.peltenor.nougatupdate.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peltenor.nougatupdate.models.ImageUrlModel;
import com.peltenor.nougatupdate.views.GridItemView;

import java.util.List;

/**
 * Shows each wallpaper's thumbnail in a checkable GridItemView.
 */
public class WallpaperGridAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<ImageUrlModel> mImageUrlModels = null;

    public WallpaperGridAdapter(Context context, List<ImageUrlModel> imageUrlModels) {
        mContext = context;
        mImageUrlModels = imageUrlModels;
    }

    @Override
    public int getCount() {
        return mImageUrlModels.size();
    }

    @Override
    public ImageUrlModel getItem(int position) {
        return mImageUrlModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridItemView gridItemView;
        // Only a recycled GridItemView is reused; any other view gets a new cell.
        if (convertView instanceof GridItemView) {
            gridItemView = (GridItemView) convertView;
        } else {
            gridItemView = new GridItemView(mContext);
        }
        // Every call rebinds the thumbnail, so a reused cell shows this position's image and not
        // the one it last held.
        gridItemView.setImageResource(getItem(position).getThumb());
        return gridItemView;
    }
}
