package android.app.wallpaper;

/** API 36 class that Robolectric 4.18.1's ShadowWallpaperManager names; android-all 35 lacks it. */
public final class WallpaperDescription {
}
