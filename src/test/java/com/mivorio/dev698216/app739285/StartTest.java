/*
 * Starts the launcher activity with the player and cache services already bound. It then checks
 * that the toolbar title matches the title string resource and that the list shows one laid-out
 * row per entry of the track files array, printing the title and each row. Finally it draws the
 * decor view into a bitmap and saves it as a PNG. TestHost.close at the end tears down the
 * activity before the services.
 */
package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the launcher screen as the app starts it, prints what it shows (the toolbar title and
 * each row of the list) and writes the screen to target/start.png. The README's start command runs
 * this test alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest
{
    @Test
    public void launcherScreenListsOneRowPerTrack() throws Exception
    {
        // Must run before setup, because the screen binds its services while it starts and needs
        // their binders to be registered by then.
        List<ServiceController<? extends Service>> services = TestHost.bindServices();
        ActivityController<Audio258180> controller = Robolectric.buildActivity(Audio258180.class).setup();
        Audio258180 activity = controller.get();
        // Runs whatever the screen posted to the main thread while starting, before any view is
        // inspected.
        ShadowLooper.idleMainLooper();

        // The toolbar is found by walking the decor view's tree rather than by an id.
        Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
        assertNotNull(toolbar);
        System.out.println("Toolbar title: " + toolbar.getTitle());
        assertEquals(activity.getString(R.string.Audio258180_activity_title), toolbar.getTitle().toString());

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] files = activity.getResources().getStringArray(R.array.Audio258180_track_files);
        assertEquals(files.length, list.getAdapter().getItemCount());
        // getChildCount counts only rows that are laid out, so this also requires every row to fit
        // on the 360x640dp screen set by @Config.
        assertEquals(files.length, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            TextView description = (TextView) row.findViewById(R.id.description);
            // A row whose description view is not visible prints its title alone, as "Row 1:
            // <title>".
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.title)).getText()
                    + (description.getVisibility() == View.VISIBLE ? " - " + description.getText() : ""));
        }
        assertTrue(activity.findViewById(R.id.play).isShown());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at xhdpi a 360x640dp screen is 720x1280
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
        TestHost.close(controller, services);
    }

    /**
     * Depth-first, pre-order search: a view that is itself a Toolbar wins over its children, the
     * first match in child order is returned, and null comes back when the tree holds none.
     */
    private static Toolbar findToolbar(View view)
    {
        if (view instanceof Toolbar)
        {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null)
                {
                    return toolbar;
                }
            }
        }
        return null;
    }
}
