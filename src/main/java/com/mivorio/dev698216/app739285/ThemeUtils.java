package com.mivorio.dev698216.app739285;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id a theme attribute refers to (a style for R.attr.toolbar_theme), or 0 when
     * the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr)
    {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int resId = array.getResourceId(0, 0);
        array.recycle();
        return resId;
    }

    /**
     * The color a theme attribute gives, the default color of a color state list; 0 when the
     * theme does not set it.
     */
    public static int getAttrColor(Context context, int attr)
    {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * context with themeResId laid over its theme.
     */
    public static Context createThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text color, the color the Toolbar's title takes.
     */
    public static int getForegroundColor(Context context)
    {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color, for controls that are switched off; activeColor when the
     * theme sets none.
     */
    public static int getInactiveColor(Context context, int activeColor)
    {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = array.getColor(0, activeColor);
        array.recycle();
        return color;
    }
}
