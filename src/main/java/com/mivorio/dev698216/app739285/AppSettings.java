package com.mivorio.dev698216.app739285;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide settings, one instance per process.
 */
public final class AppSettings
{
    private static final AppSettings instance = new AppSettings();

    /**
     * Whether each ad network may be used, by network name ("appbrain"). A network with no entry
     * counts as enabled.
     */
    public final Map<String, Boolean> adNetworkEnabled = new HashMap<String, Boolean>();

    private AppSettings()
    {
    }

    public static AppSettings getInstance()
    {
        return instance;
    }
}
