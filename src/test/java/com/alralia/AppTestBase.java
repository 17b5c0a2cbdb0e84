package com.alralia;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.alralia.activity.UnificadaActivity;
import com.alralia.config.AppState;
import com.alralia.model.AccountUrls;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;

import stubs.ApiServer;
import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The host's part for the tests: the stand-in API server, and the app's static state cleared
 * between tests (Robolectric keeps static fields across the tests of one sandbox).
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;

    @Before
    public void startHost() throws Exception {
        server = ApiServer.start();
        AndroidKeyStoreProvider.register();
        server.reset();
        resetAppState();
        UnificadaActivity.autoLogin = false;
    }

    protected static void resetAppState() throws Exception {
        Field appContext = AppState.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, null);
        AppState.chainCode = -1;
        AppState.baseUrl = null;
        AppState.count = 0;
        AppState.centers = null;
        AppState.installationIdCache = 0;
        AppState.installationId = -1;
        AppState.installationName = null;
        AppState.accountUrls = new AccountUrls();
        AppState.password = null;
        AppState.configVersion = "0";
        AppState.serverConfig = null;
        AppState.loggedUser = null;
    }

    /** Runs the main looper until the AsyncTasks started so far have ended, then their results. */
    protected static void waitForTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting background work go on, until the condition holds (30 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("condition not reached in 30 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
