package com.mivorio.dev698216.app739285;

import android.content.Context;

/**
 * What the app tells of itself: its name and its theme's accent color.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The theme's colorAccent.
     */
    public static int getAccentColor(Context context)
    {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label from its manifest. The name is plain text, so accentColor plays no part in
     * it.
     */
    public static String getAppName(Context context, int accentColor)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
