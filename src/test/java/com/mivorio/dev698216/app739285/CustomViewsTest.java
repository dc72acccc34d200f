/*
 * Checks four custom views inside view trees built on a plain started Activity. These are
 * AspectRatioImageView's measuring, SlidingPanel's attributes and fade,
 * SelectiveDividerItemDecoration's offsets and drawing, and DetachingRecyclerView's release of its
 * adapter. Attributes come from Robolectric's attribute-set builder, and each image is a
 * ShapeDrawable whose intrinsic size gives the aspect ratio. Native graphics mode makes list.draw
 * paint real pixels into a bitmap, and field reads SlidingPanel's private fields by reflection.
 */
package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/**
 * The custom views offered to the app's layouts, each placed in a small
 * view tree of a started activity, with attributes as a layout gives them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest
{
    private Activity activity;

    @Before
    public void startActivity()
    {
        // setup takes the activity through create, start and resume, so views can attach to its
        // window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableWidthFirst()
    {
        // A 400 x 200 drawable, a 2:1 ratio, fitted to its width.
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "width"), 400, 200);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The width is exactly 300 and the height at most 1000, so the height follows the width:
        // 300 * 200 / 400 = 150.
        root.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewHeightBothAndAncestorCap()
    {
        // Fitted to height, exactly 300 high gives 300 * 400 / 200 = 600 wide, within the 1000
        // allowed.
        AspectRatioImageView byHeight = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "height"), 400, 200);
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(300));
        assertEquals(600, byHeight.getMeasuredWidth());

        AspectRatioImageView both = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "width|height"), 200, 100);
        // With both flags, a 200 x 100 drawable in an exact 300 x 300 space takes the width: 300
        // wide, 150 high, not 300.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Half the width of the ancestor with the named id, which is fixed at 200 px.
        AspectRatioImageView capped = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "width")
                .addAttribute(R.attr.ratioParent, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"), 400, 200);
        // The ancestor is never measured, so the 200 comes from its layout params. Half of that
        // caps the view at 100 wide, and its height follows: 100 * 200 / 400 = 50.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        // Puts the ancestor two levels up rather than as the direct parent.
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        middle.addView(capped);
        // The cap wins over the exact 300 the spec asks for.
        capped.measure(exactly(300), exactly(300));
        assertEquals(100, capped.getMeasuredWidth());
        assertEquals(50, capped.getMeasuredHeight());
        // A quarter of its height, 400 px.
        AspectRatioImageView cappedHeight = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "height")
                .addAttribute(R.attr.ratioParent, "@id/recycler").addAttribute(R.attr.heightRatio, "0.25"), 400, 200);
        middle.addView(cappedHeight);
        cappedHeight.measure(exactly(300), exactly(300));
        // A quarter of 400 caps the height at 100, and the width follows: 100 * 400 / 200 = 200.
        assertEquals(100, cappedHeight.getMeasuredHeight());
        assertEquals(200, cappedHeight.getMeasuredWidth());

        // Without a drawable the view measures as an ImageView.
        AspectRatioImageView empty = imageView(Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "width"), 0, 0);
        // With the drawable removed there is no ratio to keep, so the exact 40 height stands.
        empty.setImageDrawable(null);
        empty.measure(exactly(300), exactly(40));
        assertEquals(40, empty.getMeasuredHeight());
    }

    @Test
    public void slidingPanelReadsItsDurationAndFade() throws Exception
    {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "450").build());
        // The duration attribute gives 450; with no attributes the panel uses 300.
        assertEquals(450, field(panel, "duration"));
        assertEquals(300, field(new SlidingPanel(activity, null), "duration"));

        Animation fade = (Animation) field(panel, "fadeAnimation");
        assertTrue(fade instanceof AlphaAnimation);
        // The fade runs 300 ms even on a panel whose duration is 450.
        assertEquals(300, fade.getDuration());

        // The listener hides the panel when the animation ends.
        panel.hideOnEndListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void dividerDecorationOffsetsAndDrawsSelectableRows()
    {
        // Row 0 is the header; rows 1 and 3 are selectable, row 2 is not.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // One flag per row; Rows turns each flag into a view type.
        list.setAdapter(new Rows(false, true, false, true));
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayout.VERTICAL));
        list.measure(exactly(200), exactly(600));
        // Laid out so all four 50 px rows are on screen as children 0 to 3.
        list.layout(0, 0, 200, 600);

        // The divider height comes from the theme's listDivider drawable, and the padding from the
        // material_padding dimension.
        int divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        RecyclerView.LayoutManager layout = list.getLayoutManager();
        // Each entry is {top, bottom}. Row 1 gets the divider plus twice the padding on top. Row 3
        // gets the divider plus one padding on top and one padding below. Rows 0 and 2 get
        // nothing.
        int[][] expected = {{0, 0}, {divider + 2 * padding, 0}, {0, 0}, {divider + padding, padding}};
        for (int i = 0; i < expected.length; i++)
        {
            View row = list.getChildAt(i);
            assertEquals("top of row " + i, expected[i][0], layout.getTopDecorationHeight(row));
            assertEquals("bottom of row " + i, expected[i][1], layout.getBottomDecorationHeight(row));
        }

        // The dividers are drawn in the space above the selectable rows only, not over a row.
        Bitmap bitmap = Bitmap.createBitmap(200, 600, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        // A pixel value of 0 is fully transparent. The line just above row 1 is painted, but row
        // 1's own top line is not.
        assertNotEquals(0, bitmap.getPixel(100, list.getChildAt(1).getTop() - 1));
        assertEquals(0, bitmap.getPixel(100, list.getChildAt(1).getTop()));
        // Nothing is drawn above the non-selectable row 2, while the line above row 3 is painted.
        assertEquals(0, bitmap.getPixel(100, list.getChildAt(2).getTop() - 1));
        assertNotEquals(0, bitmap.getPixel(100, list.getChildAt(3).getTop() - 1));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow()
    {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        // Made the content view so the list is attached to the window.
        activity.setContentView(root);
        list.setAdapter(new Rows(false, false));

        // Removing the list from its parent takes it out of the window, which is when the adapter
        // is dropped.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    /**
     * Rows 50 px high, one per flag, selectable where the flag is set.
     */
    private static class Rows extends RecyclerView.Adapter<Holder>
    {
        private final boolean[] selectable;

        Rows(boolean... selectable)
        {
            this.selectable = selectable;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            // View type 1 marks a selectable row.
            return new Holder(row, viewType == 1);
        }

        /**
         * The rows carry no data, so there is nothing to bind.
         */
        @Override
        public void onBindViewHolder(Holder holder, int position)
        {
        }

        @Override
        public int getItemViewType(int position)
        {
            return selectable[position] ? 1 : 0;
        }

        @Override
        public int getItemCount()
        {
            return selectable.length;
        }
    }

    /**
     * Tells the decoration whether its row is selectable.
     */
    private static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable
    {
        private final boolean selectable;

        Holder(View view, boolean selectable)
        {
            super(view);
            this.selectable = selectable;
        }

        @Override
        public boolean isSelectable()
        {
            return selectable;
        }
    }

    private AspectRatioImageView imageView(org.robolectric.android.AttributeSetBuilder attrs, int width, int height)
    {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // The intrinsic size gives the view its aspect ratio.
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size)
    {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static Object field(Object object, String name) throws Exception
    {
        // getDeclaredField looks only in the object's own class, not in its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
