package de.selnetor.gps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What the app's tests share: their own server, the stored login, waiting for the app's server
 * tasks and reading the app's custom toasts.
 */
public abstract class AppTest {
    protected TestServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's tasks talk to the server. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected static boolean toastShown(String text) {
        return ShadowToast.showedCustomToast(text, R.id.toastText);
    }

    protected String string(int resId) {
        return context.getString(resId);
    }

    protected String[] storedLogin() {
        return new Owner().getUsernamePassword(context);
    }
}
