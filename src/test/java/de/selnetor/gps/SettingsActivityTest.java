/*
 * Tests the settings screen: the login tab shows and replaces the stored login, the password
 * change is sent to the server, and alarm thresholds are loaded and saved per vehicle.
 * serveSettings serves three fake pages that check the login against serverPassword, records the
 * change and set requests in posted, and opens the screen once its drawer is filled. A successful
 * change replaces serverPassword, so later requests must carry the new password.
 */
package de.selnetor.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 14 to 16: the stored login, the password change and the alarm thresholds. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTest {
    private final List<Map<String, String>> posted = Collections.synchronizedList(new ArrayList<>());
    /** The password the server holds for demo; a change replaces it. */
    private volatile String serverPassword = "demo1234";
    private SettingsActivity activity;

    @Before
    public void serveSettings() throws Exception {
        signedInWithFleet();
        // On success the page stores new_password as serverPassword and echoes it back; the test
        // expects the stored login to take that reply.
        server.page("/mobile_app/change_password.php", form -> {
            posted.add(form);
            if (!loginMatches(form)) {
                return "notMatched";
            }
            serverPassword = form.get("new_password");
            return serverPassword;
        });
        // A wrong login gets notMatched. Otherwise imei 351001 gets thresholds 250, 110, 240, 300
        // and 600 with ap_info true, and any other vehicle gets a second set.
        server.page("/mobile_app/get_breach.php", form -> !loginMatches(form) ? "notMatched"
                : "351001".equals(form.get("imei")) ? violation("250", "110", "240", "300", "600", "true")
                : violation("100", "50", "60", "80", "120", "false"));
        server.page("/mobile_app/set_breach.php", form -> {
            posted.add(form);
            return loginMatches(form) ? "done" : "notMatched";
        });
        activity = open(SettingsActivity.class);
        waitFor(() -> drawer(activity).getAdapter() != null);
    }

    private boolean loginMatches(Map<String, String> form) {
        return "demo".equals(form.get("username")) && serverPassword.equals(form.get("password"));
    }

    /**
     * Builds the thresholds as a JSON object, then escapes its quotes so the object sits as a
     * string inside the violation field of a one-element list.
     */
    private static String violation(String mileage, String velocity, String duration, String length, String parking,
            String apInfo) {
        String json = "{\"mileage\":\"" + mileage + "\",\"velocity\":\"" + velocity + "\",\"journey_duration\":\""
                + duration + "\",\"journey_length\":\"" + length + "\",\"parking\":\"" + parking
                + "\",\"ap_info\":\"" + apInfo + "\"}";
        return "[{\"violation\":\"" + json.replace("\"", "\\\"") + "\"}]";
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginTabShowsTheStoredLoginAndStoresAnother() throws Exception {
        assertEquals("demo", field(R.id.editTextUserName).getText().toString());
        assertEquals("demo", ((TextView) activity.findViewById(R.id.userNameSettings)).getText().toString());

        // Storing another login finishes settings and opens the home screen with the new pair.
        field(R.id.editTextUserName).setText("fahrer2");
        field(R.id.editTextPassword).setText("werk-77");
        click(R.id.buttonCreateAccount);
        assertArrayEquals(new String[] {"fahrer2", "werk-77"}, storedLogin());
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordChangeNeedsTwoEqualFieldsAndStoresTheReply() throws Exception {
        // With both password fields empty, a fill-in toast appears. A mismatch comes next, and
        // neither case reaches the server.
        click(R.id.approveUserSettings);
        assertTrue(toastShown(string(R.string.profil_fill_password)));

        field(R.id.userNamePasswordSettings).setText("neu-5678");
        field(R.id.userNamePasswordConfirmSettings).setText("neu-5679");
        click(R.id.approveUserSettings);
        assertTrue(toastShown(string(R.string.profil_password_not_match)));
        assertFalse(server.asked("/mobile_app/change_password.php"));

        field(R.id.userNamePasswordSettings).setText("neu-5678");
        field(R.id.userNamePasswordConfirmSettings).setText("neu-5678");
        click(R.id.approveUserSettings);
        waitFor(() -> toastShown(string(R.string.profil_password_match)));
        // The request signs in with the old password and carries the new one in new_password;
        // afterwards the stored login holds the new one.
        assertEquals("demo1234", posted.get(0).get("password"));
        assertEquals("neu-5678", posted.get(0).get("new_password"));
        assertArrayEquals(new String[] {"demo", "neu-5678"}, storedLogin());
    }

    @Test
    public void thresholdsOfAVehicleLoadAndAreSent() throws Exception {
        // Robolectric's TabHost shadow keeps the tabs without their views, so the tab is chosen on the host.
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Switching to the thresholds tab shows a dialog. Closing it with its button must open the
        // vehicle drawer.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.commDialogButton).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(drawerOpens(activity));
        // Approving before any vehicle is chosen sends nothing.
        click(R.id.approveBreachSettings);
        assertFalse(server.asked("/mobile_app/set_breach.php"));

        // Row 1 is not a single vehicle, so it is refused with a toast and no thresholds are
        // requested.
        pickRow(activity, 1);
        assertTrue(toastShown(string(R.string.breach_once_vehicle)));
        assertFalse(server.asked("/mobile_app/get_breach.php"));

        pickRow(activity, 2);
        // The fields fill only after the get_breach reply, so the test waits for mileage before
        // checking the rest. Enabled fields show they can be edited.
        waitFor(() -> field(R.id.breachMileage).getText().toString().equals("250"));
        assertEquals("110", field(R.id.breachVelocity).getText().toString());
        assertEquals("240", field(R.id.breachJourneyDuration).getText().toString());
        assertEquals("300", field(R.id.breachJourneyLength).getText().toString());
        assertEquals("600", field(R.id.breachParking).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.apInfo)).isChecked());
        assertTrue(field(R.id.breachVelocity).isEnabled());

        // Only velocity changes; the other values go out as they were loaded.
        field(R.id.breachVelocity).setText("90");
        click(R.id.approveBreachSettings);
        waitFor(() -> toastShown(string(R.string.set_breach_done)));
        Map<String, String> sent = posted.get(0);
        assertEquals("351001", sent.get("imei"));
        assertEquals("250", sent.get("mileage"));
        assertEquals("90", sent.get("velocity"));
        assertEquals("240", sent.get("journeyDuration"));
        assertEquals("300", sent.get("journeyLength"));
        assertEquals("600", sent.get("parking"));
        // A checked box is sent as "checked", while the unchecked apAll leaves its key out of the
        // form entirely.
        assertEquals("checked", sent.get("apInfo"));
        assertFalse(sent.containsKey("apAll"));

        CheckBox all = activity.findViewById(R.id.apAll);
        all.setChecked(true);
        click(R.id.approveBreachSettings);
        // After sending with apAll checked, the box is cleared again once the reply has arrived.
        waitFor(() -> posted.size() == 2 && !all.isChecked());
        assertEquals("checked", posted.get(1).get("apAll"));

        // The reply comes after the user has left the screen.
        CompletableFuture<String> lateReply = new CompletableFuture<>();
        // The handler blocks until lateReply is completed, so the reply arrives only after
        // leave(activity).
        server.page("/mobile_app/set_breach.php", form -> lateReply.join());
        click(R.id.approveBreachSettings);
        leave(activity);
        lateReply.complete("failed");
        // The failure toast still appears after the screen has been left.
        waitFor(() -> toastShown(string(R.string.set_breach_undone)));
    }
}
