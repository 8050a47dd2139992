/*
 * Abstract fragment base holding an enabled flag and requiring subclasses to accept a
 * FragmentUpdateListener.
 */
package com.peltenor.nougatupdate.fragments;

import android.support.v4.app.Fragment;

import com.peltenor.nougatupdate.interfaces.FragmentUpdateListener;

public abstract class BaseFragment extends Fragment {
    /**
     * Defaults to false, so a subclass shows disabled controls until setEnabled(true) is called.
     */
    private boolean mEnabled;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public abstract void setOnFragmentUpdateListener(FragmentUpdateListener fragmentUpdateListener);
}
