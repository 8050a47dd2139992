package com.peltenor.nougatupdate.interfaces;

import com.peltenor.nougatupdate.fragments.BaseFragment;

/**
 * this interface is for updating containing activity fragment stack
 */
public interface FragmentUpdateListener {
    /**
     * Adds f to the containing activity's stack; removeFragment is its counterpart.
     */
    void addFragment(BaseFragment f);
    void removeFragment(BaseFragment fragment);
}
