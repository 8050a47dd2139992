package com.peltenor.nougatupdate.models;

import android.graphics.Bitmap;

/**
 * One wallpaper: its name (also the key of its cached files), the full image URL and the
 * thumbnail bitmap.
 */
public class ImageUrlModel {
    private String mName;
    private String mImageUrl;
    private Bitmap mThumb;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public Bitmap getThumb() {
        return mThumb;
    }

    public void setThumb(Bitmap thumb) {
        mThumb = thumb;
    }
}
