/*
 * Shows an adapter's item views in a horizontal scrolling row and tracks one selected position.
 * setAdapter builds every item view at once. It inserts each view at its index in the inner
 * LinearLayout, attaches a click handler and sets the view's checked state from mSelection. The
 * click handler then keeps that checked state and mSelection in step and forwards the click.
 * Checked state is only changed for item views that implement Checkable, and clicks only change it
 * while an item click listener is set.
 */
package com.peltenor.nougatupdate.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.peltenor.nougatupdate.R;

public class GalleryView extends HorizontalScrollView {

    public enum ChoiceMode
    {
        SingleChoice,
        MultipleChoice
    }

    private LinearLayout mGalleryContainer = null;
    private AdapterView.OnItemClickListener mOnItemClickListener = null;
    private Adapter mAdapter = null;
    private int mSelection = 0;
    private ChoiceMode mChoiceMode = null;
    /**
     * Last item view that was checked; in SingleChoice mode it is unchecked before the next
     * clicked item is checked.
     */
    private Checkable mCheckableView = null;

    public GalleryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(context, R.layout.gallery_view, this);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mGalleryContainer = (LinearLayout) findViewById(R.id.gallery_container);
    }

    public GalleryView(Context context)
    {
        this(context, null);
    }

    public Adapter getAdapter()
    {
        return mAdapter;
    }

    public void setAdapter(final Adapter adapter)
    {
        mAdapter = adapter;

        int itemCount = adapter.getCount();
        for(int i = 0 ; i < itemCount ; ++i)
        {
            final int position = i;
            View convertView = adapter.getView(position, null, this);

            convertView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(mOnItemClickListener != null)
                    {
                        // With no choice mode set, the earlier item stays checked and each clicked
                        // item is checked as well.
                        if(mCheckableView != null && mChoiceMode == ChoiceMode.SingleChoice)
                            mCheckableView.setChecked(false);

                        // MultipleChoice unchecks an item that is clicked while checked.
                        if(v instanceof Checkable)
                        {
                            mCheckableView = (Checkable) v;
                            mCheckableView.setChecked(mChoiceMode != ChoiceMode.MultipleChoice || !mCheckableView.isChecked());
                        }

                        mSelection = position;
                        // The listener receives null as the parent view, so it must not rely on
                        // that argument.
                        mOnItemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
                    }
                }
            });
            if(convertView instanceof Checkable)
            {
                Checkable checkableView = (Checkable) convertView;
                if(mSelection == position)
                {
                    mCheckableView = checkableView;
                    checkableView.setChecked(true);
                }
                else
                    checkableView.setChecked(false);
            }

            // Inserting at the item's index pushes any views left from an earlier adapter toward
            // the end.
            mGalleryContainer.addView(convertView, position);
        }

        // Drops the views left from an earlier adapter. Example: 3 old views and 2 new items give
        // 5 children, so 3 views are removed starting at index 2.
        if(itemCount < mGalleryContainer.getChildCount())
            mGalleryContainer.removeViews(itemCount, mGalleryContainer.getChildCount()-itemCount);
    }

    public int getSelection()
    {
        return mSelection;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
    {
        mOnItemClickListener = onItemClickListener;
    }

    public void setChoiceMode(ChoiceMode choiceMode)
    {
        mChoiceMode = choiceMode;
    }
}
