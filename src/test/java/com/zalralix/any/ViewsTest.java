/*
 * Builds SlidingPanel and AspectRatioImageView directly from Robolectric attribute sets inside a
 * set-up Activity. The panel is checked by reading its private fields through reflection, and the
 * image view by measuring it with exact 300 px specs and checking the size it keeps from its
 * drawable's 2:1 ratio.
 */
package com.zalralix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Only fields declared on the object's own class are found, and primitive values come back
     * boxed, so assertEquals(500, ...) compares Integers.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void slidingPanelReadsItsDurationOrFallsBackAndLoadsTheFade() throws Exception {
        // With the duration attribute set to 500 that value is read; without it the panel falls
        // back to 300.
        SlidingPanel set = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        SlidingPanel unset = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());

        assertEquals(500, field(set, "duration"));
        assertEquals(300, field(unset, "duration"));
        // The fade animation is loaded even when no attributes are given.
        assertNotNull(field(unset, "fadeAnimation"));
    }

    /** Measures a view showing a 200x100 drawable in a 300x300 space. */
    private View measure(String flags, String widthRatio, String heightRatio, int parentWidth) {
        // parentViewId names the FrameLayout built below, the ancestor whose size the width and
        // height ratios are applied to.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioFlags, flags)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.parentViewId, "@+id/audio_download_notification")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.audio_download_notification);
        parent.addView(view);
        // The ancestor is parentWidth wide and 300 high; the view itself always gets exact 300 x
        // 300 specs.
        parent.setLayoutParams(new FrameLayout.LayoutParams(parentWidth, 300));
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        // Flags 3 and 1 both keep the 300 px width, and the 200x100 drawable gives a height of 300
        // * 100 / 200 = 150.
        View both = measure("3", "1", "1", 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        View widthOnly = measure("1", "1", "1", 300);
        assertEquals(300, widthOnly.getMeasuredWidth());
        assertEquals(150, widthOnly.getMeasuredHeight());

        // The ancestor's 300 px height with a height ratio of 0.5 leaves 150 px, so the width is 300.
        assertEquals(300, measure("2", "1", "0.5", 300).getMeasuredWidth());
        // With a height ratio of 1 the height stays 300, and the 2:1 drawable gives a width of
        // 600, beyond the 300 px spec.
        assertEquals(600, measure("2", "1", "1", 300).getMeasuredWidth());

        // The ancestor 400 px wide with a width ratio of 0.5 leaves 200 px of width.
        View shrunk = measure("3", "0.5", "1", 400);
        // A 200 px width on the 2:1 drawable gives a height of 100.
        assertEquals(200, shrunk.getMeasuredWidth());
        assertEquals(100, shrunk.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewInAWindowWithoutTheNamedAncestorKeepsItsSpace() {
        // No flags are given here, and the ancestor id matches nothing in the window.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentViewId, "@+id/audio_download_notification")
                .build());
        activity.setContentView(view);
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        // Without that ancestor the 0.5 width ratio is not applied, and the view keeps the full
        // 300 px spec.
        assertEquals(300, view.getMeasuredWidth());
    }
}
