/*
 * Tests the sign-in screen against a fake login page. A correct login is stored and leads to the
 * map screen. A wrong login or an unreachable server leaves nothing stored and keeps the form on
 * screen. A stored login signs in by itself on the next start, or is deleted when the server
 * rejects it. serveLogin sets the page's answer and signIn fills in and submits the form; each
 * test then waits for the screen to finish or for a toast before it checks the stored login and
 * the next started activity.
 */
package de.selnetor.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: sign in by hand and automatically with the stored login. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTest {

    /**
     * The fake page answers "matched" only when both posted fields equal the given pair and
     * "notMatched" otherwise. A missing field comes back from the form as null, and equals(null)
     * is false, so it also gets "notMatched".
     */
    private void serveLogin(String username, String password) {
        server.page("/mobile_app/login.php", form ->
                username.equals(form.get("username")) && password.equals(form.get("password")) ? "matched" : "notMatched");
    }

    private HomeActivity signIn(String username, String password) {
        HomeActivity home = open(HomeActivity.class);
        ((EditText) home.findViewById(R.id.loginUserName)).setText(username);
        ((EditText) home.findViewById(R.id.loginPassword)).setText(password);
        // The click only starts the request, so callers wait for its outcome before asserting
        // anything.
        home.findViewById(R.id.entranceSignIn).performClick();
        return home;
    }

    @Test
    public void rightLoginIsStoredAndOpensTheMap() throws Exception {
        serveLogin("demo", "demo1234");
        HomeActivity home = signIn("demo", "demo1234");
        // isFinishing turns true when the home screen hands over to the map screen, so waiting on
        // it covers the whole server round trip.
        waitFor(home::isFinishing);
        assertEquals(true, toastShown(string(R.string.login_success)));
        // storedLogin gives the username first and the password second.
        assertArrayEquals(new String[] {"demo", "demo1234"}, storedLogin());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongLoginStoresNothingAndStays() throws Exception {
        serveLogin("demo", "demo1234");
        HomeActivity home = signIn("demo", "wrong");
        waitFor(() -> toastShown(string(R.string.error_invalid_email_or_username)));
        // A null first entry means no username is stored.
        assertNull(storedLogin()[0]);
        assertNull(shadowOf(home).getNextStartedActivity());
        // The sign-in button still being found shows that the login form is still displayed.
        assertNotNull(home.findViewById(R.id.entranceSignIn));
    }

    @Test
    public void unreachableServerSaysSo() throws Exception {
        // With the fake server stopped, the request cannot connect. The screen must then show the
        // connection message, not the invalid-login one.
        server.stop();
        signIn("demo", "demo1234");
        waitFor(() -> toastShown(string(R.string.error_server_connection)));
        assertNull(storedLogin()[0]);
    }

    @Test
    public void storedLoginSignsInByItselfAndStaysStored() throws Exception {
        serveLogin("demo", "demo1234");
        HomeActivity first = signIn("demo", "demo1234");
        waitFor(first::isFinishing);
        // Clearing the static fields leaves the second start only the stored login to sign in
        // with.
        HomeActivity.username = null;
        HomeActivity.password = null;

        HomeActivity home = open(HomeActivity.class);
        waitFor(home::isFinishing);
        assertEquals(MapsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(new String[] {"demo", "demo1234"}, storedLogin());
        // Every LOGIN row must hold demo, so the automatic sign-in has not stored a different
        // username beside it.
        try (Cursor rows = context.openOrCreateDatabase("login.db", 0, null).rawQuery("select USERNAME from LOGIN", null)) {
            while (rows.moveToNext()) {
                assertEquals("demo", rows.getString(0));
            }
        }
    }

    @Test
    public void rejectedStoredLoginIsDeletedAndTheLoginShown() throws Exception {
        // The server now expects another password, so the stored demo/demo1234 pair put in below
        // gets rejected.
        serveLogin("demo", "new-password");
        new Owner().insertUser("demo", "demo1234", context);
        HomeActivity home = open(HomeActivity.class);
        // The sign-in button appearing means the login form is shown after the rejection.
        waitFor(() -> home.findViewById(R.id.entranceSignIn) != null);
        assertNull(storedLogin()[0]);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
