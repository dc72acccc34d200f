package com.mivorio.dev698216.app739285;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the cache tests share: running the services the app started, waiting for the worker
 * threads, and a log of the local broadcasts.
 */
final class CacheTestKit extends BroadcastReceiver
{
    static final String P = "com.mivorio.dev698216.app739285.";
    final List<Intent> received = new ArrayList<>();

    /**
     * Logs the local broadcasts with the given actions (full names or P-relative).
     */
    CacheTestKit(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        received.add(intent);
    }

    void close()
    {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    int count(String action)
    {
        int n = 0;
        for (Intent intent : received)
        {
            n += (P + action).equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    Intent await(String action)
    {
        await(() -> count(action) > 0);
        for (Intent intent : received)
        {
            if ((P + action).equals(intent.getAction()))
            {
                return intent;
            }
        }
        return null;
    }

    /**
     * Robolectric keeps LocalBroadcastManager's one instance from test to test, with the receivers
     * of every cache service and screen an earlier test left undestroyed; such a stale service
     * would take a loaded map out of the registry before this test's service sees it. A new
     * instance starts with no receivers.
     */
    static void dropStaleReceivers() throws ReflectiveOperationException
    {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, while worker threads go on.
     */
    static void await(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
            {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The next intent the app started for the given service class; others before it are dropped.
     */
    static Intent nextStarted(Class<?> type)
    {
        String className = type.getName();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName()))
            {
                return intent;
            }
        }
        fail("not started: " + className);
        return null;
    }

    /**
     * Starts the service the app asked for, with the intent it gave.
     */
    static <T extends Service> ServiceController<T> runNext(Class<T> type)
    {
        return Robolectric.buildService(type, nextStarted(type)).create().startCommand(0, 1);
    }
}
