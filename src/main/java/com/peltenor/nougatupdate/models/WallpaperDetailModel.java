/*
 * Holds a wallpaper set's version, a count and its image list as separately set values.
 */
package com.peltenor.nougatupdate.models;

import java.util.List;

/**
 * wallpaper details enclosing version, count and wallpaper list
 */
public class WallpaperDetailModel {
    private int mVersion;
    /**
     * Set independently of mWallpaperList, so nothing here keeps it equal to the list's size.
     */
    private int mCount;
    private List<ImageUrlModel> mWallpaperList;

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public List<ImageUrlModel> getWallpaperList() {
        return mWallpaperList;
    }

    public void setWallpaperList(List<ImageUrlModel> wallpaperList) {
        this.mWallpaperList = wallpaperList;
    }
}
