/*
 * Drives the map screen against fake server pages. The first sync runs after the web page has
 * loaded and fills the drawer with the fleet. Tests then check zooming, live tracking, a day's
 * route, geofences, locking a vehicle, map type, the screen switch and a rejected login. The
 * screen controls its web map by loading javascript: URLs, so lastScript reads the last loaded URL
 * to see what the map was told. Row clicks, context menus and date dialogs go through helpers that
 * idle the main looper so that work posted by a click runs before the asserts.
 */
package de.selnetor.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.selnetor.gps.model.NavDrawerItem;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 to 11 on the map screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsActivityTest extends AppTest {
    /**
     * Set by openMap, or directly by a test, before any helper that reads views is called.
     */
    private MapsActivity maps;

    /** Opens the map screen and lets its page finish loading, which starts the first sync. */
    private void openMap() throws Exception {
        maps = open(MapsActivity.class);
        // Before the page finishes loading, the last loaded URL is the https map page itself, not
        // a script.
        assertTrue(lastScript().startsWith("https://"));
        // The first sync starts only from here, so the drawer stays empty until this is called.
        pageFinished();
        // Six is the number of rows the fleet fixture yields; fleetFillsTheDrawerAndTheMap lists
        // them by title.
        waitFor(() -> drawer().getAdapter() != null && drawer().getChildCount() == 6);
    }

    /** The map page has loaded: the host's part. */
    private void pageFinished() {
        // Calls the WebViewClient by hand with the last loaded URL, because the test WebView does
        // not load pages or report their end on its own.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), shadowOf(webView()).getLastLoadedUrl());
    }

    private ListView drawer() {
        return maps.findViewById(R.id.list_slidermenu);
    }

    private WebView webView() {
        return maps.findViewById(R.id.webview);
    }

    private String lastScript() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private String text(int id) {
        return ((TextView) maps.findViewById(id)).getText().toString();
    }

    private void clickRow(int row) {
        // performItemClick needs the row view, the position and an id; the row index serves as
        // both position and id. Idling runs whatever the click posted.
        drawer().performItemClick(drawer().getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a drawer row and picks the context menu item, as the user does. */
    private void contextMenu(int row, int itemId) {
        // The assert makes sure a context menu was really created for the row before the latest
        // dialog is cast to it.
        assertTrue(drawer().showContextMenuForChild(drawer().getChildAt(row)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The menu's adapter holds MenuItem objects, so items are matched by id, which does
            // not depend on their order or title.
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when the row's menu does not hold the wanted item at all.
        throw new AssertionError("no such item in the context menu of row " + row);
    }

    private boolean menuHas(int row, int itemId) {
        // Unlike contextMenu, the result of opening is not asserted and the menu stays open; the
        // next dialog replaces it as the latest one.
        drawer().showContextMenuForChild(drawer().getChildAt(row));
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * month is zero-based, as in DatePicker. For example, pickDate(2026, 11, 5) picks 5 December
     * 2026, which the route page receives as start_date "2026-12-5 00:00:00".
     */
    private void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the GPX track only for imei 351001 on 5 December 2026, from 00:00:00 to 23:59:59.
     * The track's name is the posted device_name, and any other request gets "null". Both answers
     * are JSON strings, with quotes.
     */
    private void serveRoute() {
        server.page("/mobile_app/routeGPX.php", form -> form.get("start_date").equals("2026-12-5 00:00:00")
                && form.get("end_date").equals("2026-12-5 23:59:59") && form.get("imei").equals("351001")
                ? "\"<gpx><trk><name>" + form.get("device_name") + "</name></trk></gpx>\"" : "\"null\"");
    }

    @Test
    public void fleetFillsTheDrawerAndTheMap() throws Exception {
        signedInWithFleet();
        openMap();
        String[] titles = {"Alle Fahrzeuge", "Zustellung", "B-SN 1042", "B-SN 2217", "Service", "P-SN 318"};
        for (int row = 0; row < titles.length; row++) {
            View rowView = drawer().getChildAt(row);
            assertEquals(titles[row], ((TextView) rowView.findViewById(R.id.title)).getText().toString());
        }
        // The counter shows a vehicle's speed; the vehicle in row 2 drives at 55 km/h.
        TextView speed = drawer().getChildAt(2).findViewById(R.id.counter);
        assertEquals("55 km/h", speed.getText().toString());
        assertEquals(View.VISIBLE, speed.getVisibility());
        // Row 1 has no speed, so its counter is hidden with GONE rather than left empty.
        assertEquals(View.GONE, drawer().getChildAt(1).findViewById(R.id.counter).getVisibility());
        NavDrawerItem driving = (NavDrawerItem) drawer().getAdapter().getItem(2);
        NavDrawerItem parked = (NavDrawerItem) drawer().getAdapter().getItem(3);
        // Compares icon references: the moving and the parked vehicle must get different icons.
        assertFalse(driving.getIcon() == parked.getIcon());
        // After the first sync, boundBox fits the map around the whole fleet.
        assertEquals("javascript:boundBox();", lastScript());
        // The first request carries the stored password, so the sync signs in with the stored
        // login.
        assertTrue(server.requests.get(0).contains("password=demo1234"));
    }

    @Test
    public void drawerZoomsOnGroupOrVehicle() throws Exception {
        signedInWithFleet();
        openMap();
        // Rows 4 and 3 centre the map on a coordinate pair, while row 1 goes back to fitting the
        // whole fleet.
        clickRow(4);
        assertEquals("javascript:showOnMap(52.4,13.06);", lastScript());
        clickRow(3);
        assertEquals("javascript:showOnMap(52.5,13.3);", lastScript());
        clickRow(1);
        assertEquals("javascript:boundBox();", lastScript());
    }

    @Test
    public void trackingShowsSpeedDistancesAddressLimitAndDirection() throws Exception {
        // The login is put into storage directly, which skips the sign-in screen.
        new Owner().insertUser("demo", "demo1234", context);
        AtomicInteger syncs = new AtomicInteger();
        // The first sync returns the fixture unchanged. Every later sync moves 52.52,13.4 to
        // 52.53,13.401, a step mostly north, which the direction field must show after mainSync.
        server.page("/mobile_app/last_known.php", form -> syncs.incrementAndGet() == 1 ? fleet(0)
                : fleet(0).replace("52.52,\"longitude\":13.4", "52.53,\"longitude\":13.401"));
        // The geocoder has an address only for latitudes starting with 52.5 and returns an empty
        // result list for any other.
        server.page("/geocode/json", form -> form.get("latlng").startsWith("52.5")
                ? "{\"results\":[{\"formatted_address\":\"Alexanderplatz 1, 10178 Berlin\"}]}" : "{\"results\":[]}");
        // For imei 351001 the limit page returns velocity 80 as a JSON string inside the violation
        // field; any other imei gets "problem".
        server.page("/mobile_app/speed_limit.php", form -> form.get("imei").equals("351001")
                ? "[{\"violation\":\"{\\\"velocity\\\":\\\"80\\\"}\"}]" : "problem");
        openMap();
        contextMenu(2, R.id.contextTrack);
        assertTrue(toastShown(string(R.string.context_track)));
        // contextMenu has already idled the looper, so speed and distances are filled from the
        // synced data at once. The address and the limit come from their own requests, hence the
        // waits below.
        assertEquals("55 km/h", text(R.id.takipetVelocity));
        assertEquals("13 km", text(R.id.takipetDistance));
        assertEquals("48210 km", text(R.id.takipetTotalDistance));
        assertEquals("heute keine", text(R.id.takipetFirst));
        // 55 km/h selects the medium gauge. Drawables are compared by the resource id they were
        // created from, since they have no useful equality.
        assertEquals(R.drawable.gauge_med, shadowOf(((ImageView) maps.findViewById(R.id.takipetVelocityIcon))
                .getDrawable()).getCreatedFromResId());
        waitFor(() -> text(R.id.takipetAddress).equals("Alexanderplatz 1, 10178 Berlin"));
        waitFor(() -> server.asked("/mobile_app/speed_limit.php")
                && ((ImageView) maps.findViewById(R.id.takipetLimitIcon)).getDrawable() != null);
        // NATIVE graphics mode gives real bitmaps, so the drawn limit plate can be checked pixel
        // by pixel.
        Bitmap limit = ((BitmapDrawable) ((ImageView) maps.findViewById(R.id.takipetLimitIcon)).getDrawable()).getBitmap();
        int red = 0;
        for (int x = 0; x < limit.getWidth(); x++) {
            for (int y = 0; y < limit.getHeight(); y++) {
                int pixel = limit.getPixel(x, y);
                // A pixel counts as red when red is above 200, green is below 80 and alpha is
                // above 200. More than 50 such pixels show that red was drawn on the plate.
                red += Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.alpha(pixel) > 200 ? 1 : 0;
            }
        }
        assertTrue("the limit is drawn on the plate", red > 50);

        // mainSync runs the periodic refresh now. It is the second last_known request, so it gets
        // the moved coordinates, 0.01 further north.
        maps.mainSync();
        waitFor(() -> text(R.id.takipetDirection).equals("Norden"));

        // Tapping the navigation area starts a VIEW intent whose daddr is the vehicle's newest
        // position, 52.53,13.401 after the move.
        maps.findViewById(R.id.takipetNavigationLayout).performClick();
        Intent navigate = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals("http://maps.google.com/maps?daddr=52.53,13.401", navigate.getDataString());
    }

    @Test
    public void routeOfAPickedDay() throws Exception {
        signedInWithFleet();
        serveRoute();
        openMap();
        contextMenu(2, R.id.contextRoute);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the log lets the wait below see only a request made after the date was
        // cancelled.
        server.requests.clear();
        maps.mainSync(); // the 15 s refresh goes on after a cancelled date
        waitFor(() -> server.asked("/mobile_app/last_known.php"));

        contextMenu(2, R.id.contextRoute);
        // 5 December 2026 is the one day the route page has data for.
        pickDate(2026, 11, 5);
        waitFor(() -> toastShown(string(R.string.context_route)));
        // The GPX reply is handed to setRoute as a JSON string literal, which is why "/" in the
        // closing tags arrives as "\/".
        assertEquals("javascript:setRoute(\"<gpx><trk><name>B-SN 1042<\\/name><\\/trk><\\/gpx>\",0);", lastScript());

        contextMenu(2, R.id.contextRoute);
        pickDate(2026, 11, 6);
        // For 6 December the page answers "null". The toast then names the vehicle and the date as
        // d.M.yyyy without leading zeros, e.g. 6.12.2026.
        waitFor(() -> toastShown("B-SN 1042: am 6.12.2026" + string(R.string.activity_doesnt_have)));

        contextMenu(1, R.id.contextRoute);
        // Row 1 is not a single vehicle, so the refusal toast is there at once, without a request
        // or a wait.
        pickDate(2026, 11, 5);
        assertTrue(toastShown(string(R.string.route_only_once_vehicle)));
    }

    @Test
    public void areaShowsTheRouteAndTheGeofences() throws Exception {
        signedInWithFleet();
        serveRoute();
        // For imei 351001 the geofence field holds a FeatureCollection as a JSON string; any other
        // imei gets the string "null".
        server.page("/mobile_app/geofence.php", form -> form.get("imei").equals("351001")
                ? "[{\"geofence\":\"{\\\"type\\\":\\\"FeatureCollection\\\",\\\"features\\\":[{\\\"type\\\":\\\"Feature\\\"}]}\"}]"
                : "[{\"geofence\":\"null\"}]");
        openMap();
        contextMenu(2, R.id.contextArea);
        pickDate(2026, 11, 5);
        waitFor(() -> lastScript().startsWith("javascript:setGeofence("));
        // Only the collection's features array reaches setGeofence, not the whole
        // FeatureCollection.
        assertEquals("javascript:setGeofence([{\"type\":\"Feature\"}]);", lastScript());
        assertTrue(toastShown(string(R.string.context_area)));
    }

    @Test
    public void lockingAVehicleIsConfirmedAndReportedAMinuteLater() throws Exception {
        new Owner().insertUser("demo", "demo1234", context);
        // outputs is the relay state the fake server holds. Each last_known reply is built from
        // it, so the drawer's digital_outputs_bit follows what relay.php was last told.
        AtomicInteger outputs = new AtomicInteger(0);
        server.page("/mobile_app/last_known.php", form -> fleet(outputs.get()));
        // Any imei other than 351001 gets "false". For 351001 the handler stores
        // target_relay_state and answers activate for 1 and deactivate otherwise.
        server.page("/final/mobile_app/relay.php", form -> {
            if (!form.get("imei").equals("351001")) {
                return "false";
            }
            outputs.set(Integer.parseInt(form.get("target_relay_state")));
            return outputs.get() == 1 ? "activate" : "deactivate";
        });
        openMap();
        // With every output at 0, row 3 offers no locking and the unlocked row 2 offers no
        // unlocking.
        assertFalse(menuHas(3, R.id.contextRelayActivate));
        assertFalse(menuHas(2, R.id.contextRelayDeactivate));
        contextMenu(2, R.id.contextRelayActivate);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation asks, in German, whether the vehicle should be locked.
        assertEquals("Soll das Fahrzeug gesperrt werden?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // outputs becoming 1 shows that relay.php received target_relay_state 1.
        waitFor(() -> outputs.get() == 1);
        maps.mainSync(); // the 15 s refresh
        waitFor(() -> ((NavDrawerItem) drawer().getAdapter().getItem(2)).getAttr().optInt("digital_outputs_bit") == 1);
        // No toast yet right after the sync. It appears only once idleFor has moved the looper
        // clock on by 60 seconds.
        assertFalse(toastShown("Fahrzeug wurde gesperrt!"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(toastShown("Fahrzeug wurde gesperrt!"));
        // Once locked, row 2 offers unlocking.
        assertTrue(menuHas(2, R.id.contextRelayDeactivate));

        // From here on, an empty reply from relay.php must count as failure.
        server.page("/final/mobile_app/relay.php", form -> "");
        contextMenu(2, R.id.contextRelayDeactivate);
        // Merely opening the confirmation must not show the failure toast.
        assertFalse(toastShown(string(R.string.sync_undone)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> toastShown(string(R.string.sync_undone)));
        // The confirmation dialog is closed once the answer has been handled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mapTypeAndScreenSwitch() throws Exception {
        signedInWithFleet();
        openMap();
        // Each map-type menu item loads changeTile with its index: 1 for hybrid, 0 for normal.
        shadowOf(maps).clickMenuItem(R.id.action_m_hybrid);
        assertEquals("javascript:changeTile(1);", lastScript());
        shadowOf(maps).clickMenuItem(R.id.action_m_normal);
        assertEquals("javascript:changeTile(0);", lastScript());

        // Navigation index 0 is the map screen. Choosing index 2 starts the settings screen and
        // finishes this one.
        assertEquals(0, maps.getActionBar().getSelectedNavigationIndex());
        maps.getActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
        assertTrue(maps.isFinishing());
    }

    @Test
    public void rejectedLoginIsDeletedAndSignInShown() throws Exception {
        new Owner().insertUser("demo", "demo1234", context);
        // The quoted "notMatched" is the sync page's answer to a rejected login.
        server.page("/mobile_app/last_known.php", form -> "\"notMatched\"");
        maps = open(MapsActivity.class);
        // openMap is not used here, because the drawer never fills after a rejected login.
        pageFinished();
        waitFor(maps::isFinishing);
        assertTrue(toastShown(string(R.string.error_invalid_email_or_username)));
        // The rejected login is removed from storage, and the home screen is started in its place.
        assertEquals(null, storedLogin()[0]);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
    }
}
