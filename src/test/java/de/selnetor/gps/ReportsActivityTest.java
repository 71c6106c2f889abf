/*
 * Tests the daily and monthly report screens against fake report pages. The pages record every
 * posted form and answer with trips only for imei 351001 with start 14 March 2023 (daily) or 1
 * March 2023 (monthly). openReport presses a report button, picks the date and chooses vehicle row
 * 2 in the drawer that opens. Each test then approves and waits for the plate to appear before
 * checking what was posted and the pages built, one per trip or day. Further tests cover needing
 * exactly one vehicle, recreating the screen mid-flow, the switch to settings and a login rejected
 * on the report.
 */
package de.selnetor.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import de.selnetor.gps.adapter.PagerContainerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 13 from the reports screen: daily and monthly report, screen switch, rejected login. */
@RunWith(RobolectricTestRunner.class)
public class ReportsActivityTest extends AppTest {
    /**
     * Every form the report pages received, in arrival order; lastPosted reads the newest.
     */
    private final List<Map<String, String>> posted = Collections.synchronizedList(new ArrayList<>());
    /** The password the report pages accept; another one is answered with notMatched. */
    private volatile String serverPassword = "demo1234";
    private ReportsActivity activity;

    @Before
    public void serveReports() {
        // The report fixtures reuse the signed-in login and the fleet, in which row 2 is B-SN 1042
        // with imei 351001.
        signedInWithFleet();
        // B-SN 1042 drove twice on 14.03.2023 and on two days of March 2023; nothing else has data.
        server.page("/mobile_app/daily_report.php", form -> report(form, "2023-03-14 00:00:00",
                trip(null, "06:05", "07:10", "41.2", "01:05", "00:40") + ","
                        + trip(null, "16:30", "17:05", "22.8", "00:35", "14:10"), "64.0", "01:40", "14:50"));
        // The monthly page has two days, 02.03 and 09.03, with totals of 218.6 km, 05:45 driving
        // and 14:00 parked.
        server.page("/mobile_app/monthly_report.php", form -> report(form, "2023-03-01 00:00:00",
                trip("02.03.2023", "07:00", "18:10", "120.5", "03:10", "08:00") + ","
                        + trip("09.03.2023", "06:45", "15:20", "98.1", "02:35", "06:00"), "218.6", "05:45", "14:00"));
    }

    /**
     * The login is checked before the vehicle and the date, so a rejected login is reported even
     * for a request without data. Any other imei or start date gets "null". Otherwise the answer
     * is one object holding the partial list and a single total; for the daily page that is 64.0
     * km, 01:40 and 14:50.
     */
    private String report(Map<String, String> form, String startWithData, String partial, String km, String trip,
            String park) {
        posted.add(form);
        if (!"demo".equals(form.get("username")) || !serverPassword.equals(form.get("password"))) {
            return "notMatched";
        }
        // Only start_date is compared, so end_date has no effect on the answer.
        if (!"351001".equals(form.get("imei")) || !startWithData.equals(form.get("start_date"))) {
            return "null";
        }
        return "[{\"partial\":[" + partial + "],\"total\":[{\"totDistance\":\"" + km + "\",\"totTrip\":\"" + trip
                + "\",\"totPark\":\"" + park + "\"}]}]";
    }

    /**
     * Daily trips pass a null date and leave the date key out; monthly trips carry it as
     * dd.MM.yyyy.
     */
    private static String trip(String date, String start, String end, String km, String drive, String park) {
        return "{" + (date == null ? "" : "\"date\":\"" + date + "\",") + "\"start\":\"" + start + "\",\"end\":\""
                + end + "\",\"distance\":\"" + km + "\",\"drive\":\"" + drive + "\",\"park\":\"" + park + "\"}";
    }

    private void start() throws Exception {
        activity = open(ReportsActivity.class);
        // The drawer gets its adapter once the vehicle list is loaded, so waiting on it waits for
        // the first load.
        waitFor(() -> drawer(activity).getAdapter() != null);
    }

    /** Picks the date in the report's date dialog. */
    private static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Fails early if the button did not open a date dialog, instead of casting some older
        // dialog.
        assertTrue(dialog.isShowing());
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a report from the menu, picks the date and, in the drawer it opens, the vehicle B-SN 1042. */
    private void openReport(int menuButton, int year, int month, int day) throws Exception {
        start();
        activity.findViewById(menuButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickDate(year, month, day);
        // Picking the date must open the vehicle drawer.
        assertTrue(drawerOpens(activity));
        // Row 2 is B-SN 1042, the only vehicle the fake pages have data for.
        pickRow(activity, 2);
    }

    private Map<String, String> lastPosted() {
        return posted.get(posted.size() - 1);
    }

    /** The report's pages, in order, without the pager's title strip. */
    private List<View> pages(int containerId, int fieldId) {
        // The container view is a PagerContainerAdapter, which exposes its ViewPager.
        ViewPager pager = ((PagerContainerAdapter) activity.findViewById(containerId)).getViewPager();
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Children without the field are the title strip and are skipped. The assert below
            // then checks that every adapter page has a view.
            if (pager.getChildAt(i).findViewById(fieldId) != null) {
                pages.add(pager.getChildAt(i));
            }
        }
        assertEquals(pages.size(), pager.getAdapter().getCount());
        return pages;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String latestToastText() {
        // Toasts use a custom layout, so the text is read from its toastText view.
        return text(ShadowToast.getLatestToast().getView(), R.id.toastText);
    }

    @Test
    public void dailyReportShowsOnePagePerTripWithTheDaysTotals() throws Exception {
        openReport(R.id.appDailyAct, 2023, 2, 14);
        activity.findViewById(R.id.dailyActApprove).performClick();
        // The plate in the header means the reply was parsed and the pages were built.
        waitFor(() -> "B-SN 1042".equals(text(activity.getWindow().getDecorView(), R.id.plateInfo)));

        // Only the start of dateInfo, up to the dash, is checked.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.dateInfo).startsWith("14.03.2023-"));
        assertEquals("351001", lastPosted().get("imei"));
        assertEquals("2023-03-14 00:00:00", lastPosted().get("start_date"));
        // The daily request covers the whole picked day, from 00:00:00 to 23:59:59.
        assertEquals("2023-03-14 23:59:59", lastPosted().get("end_date"));
        // Two trips give two pages. Every page also shows the day's totals, which are checked on
        // the second page.
        List<View> pages = pages(R.id.dailyActPagerContainer, R.id.dailyActStartCont);
        assertEquals(2, pages.size());
        View second = pages.get(1);
        assertEquals("16:30", text(second, R.id.dailyActStartCont));
        assertEquals("17:05", text(second, R.id.dailyActEndCont));
        assertEquals("22.8 km", text(second, R.id.dailyActDistCont));
        assertEquals("00:35", text(second, R.id.dailyActDrivCont));
        assertEquals("14:10", text(second, R.id.dailyActParkCont));
        assertEquals("64.0 km", text(second, R.id.dailyTActDistCont));
        assertEquals("01:40", text(second, R.id.dailyTActDrivCont));
        assertEquals("14:50", text(second, R.id.dailyTActParkCont));
        assertEquals("06:05", text(pages.get(0), R.id.dailyActStartCont));

        // Another day without trips.
        activity.findViewById(R.id.dailyActDate).performClick();
        pickDate(2023, 2, 15);
        // The toast count is taken before approving, so the wait needs a new toast rather than an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.dailyActApprove).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // 15 March is not the start with data, so the page answers "null". The toast then combines
        // the plate with the no-trips text.
        assertEquals("2023-03-15 00:00:00", lastPosted().get("start_date"));
        assertTrue(latestToastText().startsWith("B-SN 1042"));
        assertTrue(latestToastText().endsWith(string(R.string.activity_doesnt_have_daily)));

        // Going back shows the report menu again: the daily button is there and the approve button
        // is gone.
        activity.findViewById(R.id.reportReturnBackButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.appDailyAct));
        assertNull(activity.findViewById(R.id.dailyActApprove));
    }

    @Test
    public void monthlyReportShowsOnePagePerDayUnderTheMonthsName() throws Exception {
        openReport(R.id.appMonthlyAct, 2023, 2, 20);
        activity.findViewById(R.id.monthlyActApprove).performClick();
        waitFor(() -> "B-SN 1042".equals(text(activity.getWindow().getDecorView(), R.id.plateInfo)));

        assertEquals("351001", lastPosted().get("imei"));
        // The monthly request starts on the first of the picked month, so 20 March gives
        // 2023-03-01 00:00:00.
        assertEquals("2023-03-01 00:00:00", lastPosted().get("start_date"));
        // The month name is formatted in the default locale, like the screen's header, so the
        // expectation holds in any test machine language.
        String march = new SimpleDateFormat("MMMM").format(new GregorianCalendar(2023, 2, 20).getTime());
        assertEquals(march + " 2023", text(activity.getWindow().getDecorView(), R.id.dateInfo));
        List<View> pages = pages(R.id.monthlyActPagerContainer, R.id.monthlyActStartCont);
        assertEquals(2, pages.size());
        View first = pages.get(0);
        assertEquals("07:00", text(first, R.id.monthlyActStartCont));
        assertEquals("18:10", text(first, R.id.monthlyActEndCont));
        assertEquals("120.5 km", text(first, R.id.monthlyActDistCont));
        assertEquals("03:10", text(first, R.id.monthlyActDrivCont));
        assertEquals("08:00", text(first, R.id.monthlyActParkCont));
        assertEquals("218.6 km", text(first, R.id.monthlyTActDistCont));
        assertEquals("05:45", text(first, R.id.monthlyTActDrivCont));
        assertEquals("14:00", text(first, R.id.monthlyTActParkCont));
        assertEquals("06:45", text(pages.get(1), R.id.monthlyActStartCont));
    }

    @Test
    public void aReportNeedsOneVehicle() throws Exception {
        start();
        activity.findViewById(R.id.appDailyAct).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickDate(2023, 2, 14);
        // Row 1 is not a single vehicle. The screen refuses it with a toast, and the approve that
        // follows has no vehicle to report on.
        pickRow(activity, 1);
        assertTrue(toastShown(string(R.string.report_only_once_vehicle)));
        activity.findViewById(R.id.dailyActApprove).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The monthly report with the vehicle list left without a choice.
        activity.findViewById(R.id.reportReturnBackButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.appMonthlyAct).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickDate(2023, 2, 20);
        activity.findViewById(R.id.monthlyActApprove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither approve without a vehicle reached a report page.
        assertTrue(posted.isEmpty());
    }

    @Test
    public void aReportKeepsTakingTheVehicleWhenTheScreenIsRecreated() throws Exception {
        start();
        activity.findViewById(R.id.appDailyAct).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the screen between the report button and the date pick checks that the new
        // instance still opens the drawer and reports on B-SN 1042. activity is reassigned because
        // the old instance is gone.
        activity = recreate(activity);
        waitFor(() -> drawer(activity).getAdapter() != null);
        pickDate(2023, 2, 14);
        assertTrue(drawerOpens(activity));
        pickRow(activity, 2);
        activity.findViewById(R.id.dailyActApprove).performClick();
        waitFor(() -> "B-SN 1042".equals(text(activity.getWindow().getDecorView(), R.id.plateInfo)));
    }

    @Test
    public void actionBarShowsReportsAndSwitchesToSettings() throws Exception {
        start();
        // Index 1 is the reports screen in the action-bar navigation; index 2 is settings.
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
        activity.getActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedLoginOnTheReportIsDeletedAndTheLoginShown() throws Exception {
        openReport(R.id.appMonthlyAct, 2023, 2, 20);
        // After the report is opened, the pages stop accepting the stored password, so the next
        // approve is answered with notMatched.
        serverPassword = "changed-elsewhere";
        activity.findViewById(R.id.monthlyActApprove).performClick();
        waitFor(activity::isFinishing);
        assertTrue(toastShown(string(R.string.error_invalid_email_or_username)));
        // The rejected login is deleted, and the home screen is started.
        assertNull(storedLogin()[0]);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
