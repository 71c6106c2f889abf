package de.selnetor.gps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts a screen as the system does, to be stopped with the test. */
    protected <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        started.add(controller);
        return controller.get();
    }

    /** Ends a screen as the system does once the user has left it. */
    protected void leave(Activity screen) {
        ActivityController<?> controller = controllerOf(screen);
        controller.pause().stop().destroy();
        started.remove(controller);
    }

    /** Recreates a screen as the system does, after a rotation for one; gives the new screen. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T screen) {
        return (T) controllerOf(screen).recreate().get();
    }

    private ActivityController<?> controllerOf(Activity screen) {
        return started.stream().filter(controller -> controller.get() == screen).findFirst().get();
    }

    /** Lets the app's tasks end and stops its screens' refresh timers, then the server. */
    @After
    public void stopApp() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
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

    /** The screen's drawer of vehicles. */
    protected static ListView drawer(Activity screen) {
        return screen.findViewById(R.id.list_slidermenu);
    }

    /** Picks a row of the screen's drawer, as the user does. */
    protected static void pickRow(Activity screen, int row) {
        ListView list = drawer(screen);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric draws no frames, so the drawer's slide is run as drawing would: clock on, computeScroll. */
    protected static boolean drawerOpens(Activity screen) {
        DrawerLayout layout = screen.findViewById(R.id.drawer_layout);
        for (int frame = 0; frame < 20 && !layout.isDrawerOpen(drawer(screen)); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            layout.computeScroll();
        }
        return layout.isDrawerOpen(drawer(screen));
    }

    protected static boolean toastShown(String text) {
        return ShadowToast.showedCustomToast(text, R.id.toastText);
    }

    protected String string(int resId) {
        return context.getString(resId);
    }

    /** A vehicle's attributes as last_known.php sends them. */
    protected static String vehicle(int imei, String name, double lat, double lng, String velocity, int ignition,
            int relay, int outputs) {
        return "{\"name\":\"" + name + "\",\"attr\":{\"imei\":" + imei + ",\"name\":\"" + name
                + "\",\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"velocity\":\"" + velocity
                + "\",\"digital_inputs_bit\":\"" + ignition + "\",\"digital_outputs_bit\":" + outputs
                + ",\"no_of_digital_outputs\":1,\"relay\":" + relay + ",\"msisdn\":\"4915100\""
                + ",\"cmd_immo_off\":\"OFF\",\"cmd_immo_on\":\"ON\",\"daily_mileage\":12.6"
                + ",\"mileage\":48210.4,\"first_activity_at\":\"2000-01-01 06:05:00\"}}";
    }

    /**
     * The fleet: group Zustellung with B-SN 1042 (driving, relay fitted, unlocked) and B-SN 2217
     * (parked, no relay), group Service with P-SN 318. Drawer rows: 0 all, 1 Zustellung, 2 B-SN
     * 1042, 3 B-SN 2217, 4 Service, 5 P-SN 318.
     */
    protected static String fleet(int relayOutputs) {
        return "[{\"name\":\"Zustellung\",\"children\":["
                + vehicle(351001, "B-SN 1042", 52.52, 13.40, "54.6", 1, 1, relayOutputs) + ","
                + vehicle(351002, "B-SN 2217", 52.50, 13.30, "0", 0, 0, 0) + "]},"
                + "{\"name\":\"Service\",\"children\":["
                + vehicle(351003, "P-SN 318", 52.40, 13.06, "0", 0, 0, 0) + "]}]";
    }

    /** Stores the login and serves the fleet to it. */
    protected void signedInWithFleet() {
        new Owner().insertUser("demo", "demo1234", context);
        server.page("/mobile_app/last_known.php", form -> fleet(0));
    }

    protected String[] storedLogin() {
        return new Owner().getUsernamePassword(context);
    }
}
