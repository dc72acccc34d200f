package com.mivorio.dev698216.app739285;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Base of the app's screens. The subclass sets its content in setContentView(); when
 * isToolbarEnabled, a support Toolbar themed by the theme's toolbar_theme is put above it as the
 * action bar, with the Up arrow only when a parent screen is reachable. onDelayedAdLoad is called
 * a short while after the screen shows.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Milliseconds from onStart to onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    private Toolbar toolbar;
    /**
     * The toolbar's background color; -1 while the base has not colored it.
     */
    private int toolbarColor = -1;
    /**
     * The parent screen ParentChecker found reachable; Up goes there.
     */
    private String parentClassName;

    /**
     * Finds the parent screens that can be reached from a screen.
     */
    public static class ParentChecker
    {
        /**
         * True when the app declares one of activity's parent screens (getParentClassNamesArray)
         * in the style asked for, i.e. whose class name contains style, ignoring case. The first
         * such screen becomes activity's Up target.
         */
        public boolean isReachable(MivorioActivity activity, String style)
        {
            String wanted = style.toLowerCase(Locale.ROOT);
            activity.parentClassName = null;
            for (String className : activity.getParentClassNamesArray())
            {
                if (className.toLowerCase(Locale.ROOT).contains(wanted))
                {
                    try
                    {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        activity.parentClassName = className;
                        break;
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        // Not a screen of this app
                    }
                }
            }
            return activity.parentClassName != null;
        }
    }

    /**
     * The screen's name for analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The screen's kind for analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen has the toolbar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether a parent screen can be reached; the Up arrow shows only then.
     */
    protected abstract boolean isParentReachable();

    /**
     * True when the screen colors its toolbar itself; otherwise the base gives the toolbar the
     * toolbar theme's colorPrimary and reports it in onToolbarSwatchReady.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screen's possible parent screens.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's content view; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * True for a screen opened from another to show a detail; Up then just closes it.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Called a short while after the screen shows; screens with ads load them here.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Tells the screen the toolbar's color (toolbarSwatchColor) and a color picked for its content
     * (paletteSwatchColor); -1 for a color that is not known, where the theme's colors apply.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int paletteSwatchColor)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AdManager.setActivity(this);
        setContentView();
        if (isToolbarEnabled())
        {
            addToolbar();
        }
    }

    /**
     * Puts a Toolbar above the content view and makes it the action bar. Its theme is the one
     * toolbar_theme names, so title and icons take that theme's colors.
     */
    private void addToolbar()
    {
        Context toolbarContext = this;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            toolbarContext = ThemeUtils.createThemedContext(this, themeResId);
        }
        toolbar = new Toolbar(toolbarContext);
        if (!getHandleCustomWindowColor())
        {
            toolbarColor = ThemeUtils.getAttrColor(toolbarContext, R.attr.colorPrimary);
            toolbar.setBackgroundColor(toolbarColor);
        }

        // The content goes below the toolbar and takes the rest of the height.
        ViewGroup contentParent = (ViewGroup) findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        contentParent.addView(root);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The screen has found its views by now; it may color them to match the toolbar.
        if (toolbarColor != -1)
        {
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        AdManager.setActivity(this);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onStop()
    {
        handler.removeCallbacks(delayedAdLoad);

        super.onStop();
    }

    /**
     * Sets the title the toolbar shows.
     */
    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Finishes creating a menu the screen has inflated.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The parent screen found reachable, for Up.
     */
    @Override
    public Intent getSupportParentActivityIntent()
    {
        return parentClassName != null ? new Intent().setClassName(this, parentClassName) : null;
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        if (isDetailActivity())
        {
            finish();
            return true;
        }
        return super.onSupportNavigateUp();
    }
}
