package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * MivorioActivity as Audio258180 uses it: the toolbar with its title and
 * toolbar_theme colors above the content view, the options menu, and the Up arrow only for a
 * reachable parent screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest
{
    private static final int WHITE = 0xFFFFFFFF;

    private List<ServiceController<? extends Service>> services;
    private ActivityController<? extends Audio258180> screen;

    @After
    public void tearDown()
    {
        TestHost.close(screen, services);
    }

    @Test
    public void screenShowsThemedToolbarAboveItsContentAndMenu()
    {
        Audio258180 activity = start(Audio258180.class);

        // The content view's root sits below the toolbar, which is the action bar.
        View content = (View) activity.findViewById(R.id.recycler).getParent();
        ViewGroup root = (ViewGroup) content.getParent();
        Toolbar toolbar = (Toolbar) root.getChildAt(0);
        assertSame(content, root.getChildAt(1));
        assertEquals(activity.getString(R.string.Audio258180_activity_title), toolbar.getTitle().toString());
        assertEquals(activity.getString(R.string.Audio258180_activity_title), activity.getSupportActionBar().getTitle().toString());

        // toolbar_theme (a dark overlay) colors the title; colorPrimary the background, which the
        // screen gets in onToolbarSwatchReady for its controls bar, whose text takes the theme's.
        int primary = activity.getResources().getColor(R.color.primary);
        assertEquals(primary, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(WHITE, titleView(toolbar).getCurrentTextColor());
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(WHITE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());

        // No parent screen is declared, so there is no Up arrow.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertNull(activity.getSupportParentActivityIntent());

        // The screen's menu, finished by onCreateOptionsMenu(inflater, menu, false).
        assertNotNull(toolbar.getMenu().findItem(R.id.share));
        assertNotNull(toolbar.getMenu().findItem(R.id.shuffle_mode));
    }

    @Test
    public void upArrowLeadsToTheReachableParentOfTheStyle()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, ClassicHome.class));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, MaterialHome.class));

        WithParents activity = start(WithParents.class);

        // ClassicHome is declared too, but is not of the "material" style Audio258180 asks for.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(MaterialHome.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    /**
     * Audio258180 with parent screens: one not declared, one of another style, one reachable.
     */
    public static class WithParents extends Audio258180
    {
        @Override
        public String[] getParentClassNamesArray()
        {
            return new String[]{"com.mivorio.dev698216.app739285.MaterialMissing", ClassicHome.class.getName(), MaterialHome.class.getName()};
        }
    }

    public static class ClassicHome extends Activity
    {
    }

    public static class MaterialHome extends Activity
    {
    }

    private <T extends Audio258180> T start(Class<T> screenClass)
    {
        services = TestHost.bindServices();
        ActivityController<T> started = Robolectric.buildActivity(screenClass).setup();
        screen = started;
        ShadowLooper.idleMainLooper();
        return started.get();
    }

    private static TextView titleView(Toolbar toolbar)
    {
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && toolbar.getTitle().equals(((TextView) child).getText()))
            {
                return (TextView) child;
            }
        }
        return null;
    }
}
