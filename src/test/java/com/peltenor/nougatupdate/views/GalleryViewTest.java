/*
 * Robolectric test of GalleryView's choice handling. Setting an adapter fills the
 * gallery_container row with one GridItemView per item and checks the first. In single choice, a
 * click checks only the clicked item, reports its position to the item click listener and sets the
 * selection. In multiple choice, a click toggles only the clicked item.
 */
package com.peltenor.nougatupdate.views;

import android.content.Context;
import android.widget.*;
import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.adapters.WallpaperGridAdapter;
import com.peltenor.nougatupdate.models.ImageUrlModel;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest {
    @Test public void singleAndMultipleChoice() {
        Context c = RuntimeEnvironment.getApplication();
        GalleryView g = new GalleryView(c);
        LinearLayout row = g.findViewById(R.id.gallery_container);
        g.setAdapter(new WallpaperGridAdapter(c, Arrays.asList(new ImageUrlModel(), new ImageUrlModel(), new ImageUrlModel())));
        // Taken from the three-item adapter to show that the next setAdapter replaces the row's
        // children rather than adding to them: 2 children, not 5, and this one gone.
        android.view.View old = row.getChildAt(0);
        g.setAdapter(new WallpaperGridAdapter(c, Arrays.asList(new ImageUrlModel(), new ImageUrlModel())));
        assertEquals(2, row.getChildCount());
        GridItemView first = (GridItemView) row.getChildAt(0), second = (GridItemView) row.getChildAt(1);
        assertEquals(-1, row.indexOfChild(old));
        assertTrue(first.isChecked());
        List<Integer> clicks = new ArrayList<>();
        g.setChoiceMode(GalleryView.ChoiceMode.SingleChoice);
        g.setOnItemClickListener((p, v, pos, id) -> clicks.add(pos));
        second.performClick();
        assertTrue(second.isChecked());
        assertFalse(first.isChecked());
        assertEquals(1, g.getSelection());
        assertEquals(Arrays.asList(1), clicks);
        // In single choice, a click on the item already checked leaves it checked.
        second.performClick();
        assertTrue(second.isChecked());

        // Multiple choice: a click on a checked item unchecks it; the others keep their state.
        g.setChoiceMode(GalleryView.ChoiceMode.MultipleChoice);
        // first was unchecked by the single-choice click, so this click checks it, and the click
        // on second then unchecks second.
        first.performClick();
        second.performClick();
        assertTrue(first.isChecked());
        assertFalse(second.isChecked());
    }
}
