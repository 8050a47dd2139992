/*
 * Entry screen with two buttons that open the schedule or configure screen by handing a new
 * fragment to the FragmentUpdateListener, plus a native ad loaded through the host activity. Both
 * buttons follow the shared enabled flag.
 */
package com.peltenor.nougatupdate.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.activities.BaseActivity;
import com.peltenor.nougatupdate.interfaces.FragmentUpdateListener;
import com.peltenor.shared.view.CustomNativeAdvancedAdView;

public class DozeMainFragment extends BaseFragment implements View.OnClickListener {
    private Button mBtnScheduleDoze = null;
    private Button mBtnConfigureDoze = null;
    private FragmentUpdateListener mFragmentUpdateListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_doze_main, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBtnScheduleDoze = (Button) view.findViewById(R.id.btn_schedule_doze);
        mBtnConfigureDoze = (Button) view.findViewById(R.id.btn_configure_doze);
        mBtnScheduleDoze.setOnClickListener(this);
        mBtnConfigureDoze.setOnClickListener(this);
        // The buttons take the stored enabled flag now, since setEnabled may have run before these
        // views existed.
        mBtnConfigureDoze.setEnabled(isEnabled());
        mBtnScheduleDoze.setEnabled(isEnabled());

        // The host activity must be a BaseActivity, which loads the ad into the view found here.
        CustomNativeAdvancedAdView nativeAdView = (CustomNativeAdvancedAdView) view.findViewById(R.id.adView);
        ((BaseActivity)getActivity()).loadAd(nativeAdView);
    }

    @Override
    public void onClick(View view) {
        // A fresh fragment is made per click; setOnFragmentUpdateListener must have been called
        // first, as the listener is used without a null check.
        if (view.getId() == R.id.btn_schedule_doze) {
            mFragmentUpdateListener.addFragment(new DozeScheduleFragment());
        } else if (view.getId() == R.id.btn_configure_doze) {
            mFragmentUpdateListener.addFragment(new DozeConfigureFragment());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Null until onViewCreated runs; until then only the flag is stored, and onViewCreated
        // applies it.
        if (mBtnConfigureDoze != null) {
            mBtnConfigureDoze.setEnabled(enabled);
            mBtnScheduleDoze.setEnabled(enabled);
        }
    }

    @Override
    public void setOnFragmentUpdateListener(FragmentUpdateListener fragmentUpdateListener) {
        mFragmentUpdateListener = fragmentUpdateListener;
    }
}
