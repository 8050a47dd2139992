package com.peltenor.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Container for a native advanced ad; it stays empty until an ad is rendered into it.
 */
public class CustomNativeAdvancedAdView extends FrameLayout
{
    private TextView mHeadlineView = null;

    public CustomNativeAdvancedAdView(Context context)
    {
        this(context, null);
    }

    public CustomNativeAdvancedAdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void render(NativeContentAd ad)
    {
        showHeadline(ad.getHeadline());
    }

    public void render(NativeAppInstallAd ad)
    {
        showHeadline(ad.getHeadline());
    }

    /**
     * The headline view is added on the first render and reused, so a later ad replaces the
     * earlier headline.
     */
    private void showHeadline(CharSequence headline)
    {
        if(mHeadlineView == null)
        {
            mHeadlineView = new TextView(getContext());
            addView(mHeadlineView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        mHeadlineView.setText(headline);
    }
}
