/*
 * Enum naming two request types, LauncherApk and WallpaperApk, with no fields.
 */
package com.peltenor.nougatupdate.common.enums;

public enum RequestTypeEnum {
    LauncherApk,
    WallpaperApk;
}
