/*
 * Holds a screen brightness level and mode, so DozeService can save the current brightness, apply
 * its own, and later restore the saved pair.
 */
package com.peltenor.nougatupdate.models;

public class BrightnessModel {
    private int mBrightnessLevel;
    private int mBrightnessMode;

    public int getBrightnessLevel() {
        return mBrightnessLevel;
    }

    public void setBrightnessLevel(int brightnessLevel) {
        mBrightnessLevel = brightnessLevel;
    }

    public int getBrightnessMode() {
        return mBrightnessMode;
    }

    public void setBrightnessMode(int brightnessMode) {
        mBrightnessMode = brightnessMode;
    }
}
