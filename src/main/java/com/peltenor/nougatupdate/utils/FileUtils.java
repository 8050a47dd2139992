package com.peltenor.nougatupdate.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltenor.nougatupdate.application.NougatApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Caches wallpaper images as PNG files in the app's internal storage, keyed by wallpaper name:
 * full images under files/wallpapers/images and thumbnails under files/wallpapers/thumbs.
 */
public class FileUtils {
    private static final String WALLPAPER_FOLDER = "wallpapers";
    private static final String IMAGE_FOLDER = "images";
    private static final String THUMB_FOLDER = "thumbs";

    //Utility class is not meant to be instantiated.
    private FileUtils() {

    }

    /**
     * Returns the cached full image, or null when none was saved under this name.
     */
    public static Bitmap getBitmapFromInternalDirectory(String name) {
        return readBitmap(getImageFile(IMAGE_FOLDER, name));
    }

    /**
     * Returns the cached thumbnail, or null when none was saved under this name.
     */
    public static Bitmap getBitmapThumbFromInternalDirectory(String name) {
        return readBitmap(getImageFile(THUMB_FOLDER, name));
    }

    public static void copyBitmapToInternalDirectory(Bitmap bitmap, String name) throws IOException {
        writeBitmap(bitmap, getImageFile(IMAGE_FOLDER, name));
    }

    public static void copyBitmapThumbToInternalDirectory(Bitmap bitmap, String name) throws IOException {
        writeBitmap(bitmap, getImageFile(THUMB_FOLDER, name));
    }

    /**
     * Deletes every cached full image and thumbnail.
     */
    public static void deleteAllImageFiles() {
        for (String folderName : new String[]{IMAGE_FOLDER, THUMB_FOLDER}) {
            // listFiles returns null when the folder does not exist yet.
            File[] files = getFolder(folderName).listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    private static File getFolder(String folderName) {
        File wallpaperFolder = new File(NougatApplication.getApplication().getFilesDir(), WALLPAPER_FOLDER);
        return new File(wallpaperFolder, folderName);
    }

    private static File getImageFile(String folderName, String name) {
        return new File(getFolder(folderName), name + ".png");
    }

    private static Bitmap readBitmap(File file) {
        return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private static void writeBitmap(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
