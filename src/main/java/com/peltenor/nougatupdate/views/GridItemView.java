/*
 * Image tile that can serve as a Checkable gallery item, keeping its checked state as the view's
 * selected state so drawables that react to the selected state can show it.
 */
package com.peltenor.nougatupdate.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.peltenor.nougatupdate.R;

public class GridItemView extends FrameLayout implements Checkable
{
    private ImageView mImageView = null;

    public GridItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The inflated layout must contain an ImageView with id image_view, which is looked up
        // right after.
        inflate(context, R.layout.gallery_item_view, this);

        mImageView = (ImageView) findViewById(R.id.image_view);
        // Padding is in pixels, 5 on every side, so the background shows around the image.
        setPadding(5,5,5,5);
        setBackground(getResources().getDrawable(R.drawable.gallery_check_view_selector));
    }

    public GridItemView(Context context)
    {
        this(context, null);
    }

    public void setImageResource(int resId)
    {
        mImageView.setImageResource(resId);
    }

    public void setImageResource(Bitmap bitmap)
    {
        mImageView.setImageBitmap(bitmap);
    }

    @Override
    public void setChecked(boolean checked)
    {
        setSelected(checked);
    }

    @Override
    public boolean isChecked()
    {
        return isSelected();
    }

    @Override
    public void toggle()
    {
        setChecked(!isChecked());
    }
}
