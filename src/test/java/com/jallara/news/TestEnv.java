package com.jallara.news;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

import com.android.vending.billing.StoreStandIn;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for the app in tests: the API server stand-in reached through the JVM's proxy
 * settings, and the store stand-in bound for the billing intent.
 */
public final class TestEnv {
    private static ApiServer server;

    private TestEnv() {}

    /**
     * Starts the API server stand-in once per JVM, points the proxy settings at it and sets its
     * clock right. A test that wants the server unreachable points http.proxyPort elsewhere; the
     * next call here points it back.
     */
    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        server.setClockOffsetMs(0);
        return server;
    }

    /** Registers a new unpaid store for the app's billing intent. */
    public static StoreStandIn store() {
        Application app = RuntimeEnvironment.getApplication();
        StoreStandIn store = new StoreStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                StoreStandIn.bindIntent(), StoreStandIn.COMPONENT, store);
        return store;
    }

    /** Runs the main looper until the condition holds, failing after thirty seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
