/*
 * Lets the user pick a month and a vehicle, requests that vehicle's monthly activity report from a
 * background task, and shows the result as one pager page per route entry. onDateSet builds the
 * start and end timestamps and opens the vehicle list if no vehicle is set yet; setSelectedVehicle
 * is the way a vehicle is supplied. getMonthlyActReport starts the request only when the
 * timestamps and a vehicle are present. monthlyActReportFinish and responseProblem are this
 * fragment's AsyncResponseMonthlyActReport callbacks, and the pager adapter reads the arrays that
 * monthlyActReportFinish stores in fields.
 */
package de.selnetor.gps;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.selnetor.gps.adapter.PagerContainerAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsMonthlyActFragment extends Fragment implements DatePickerDialog.OnDateSetListener, AsyncResponseMonthlyActReport {

    /**
     * The pager container from the layout, also used as the Context and Resources source for the
     * credentials lookup and the toasts.
     */
    PagerContainerAdapter mContainer;
    private View monthlyActView;
    /**
     * startDate and endDate start empty, so getMonthlyActReport sends nothing until onDateSet
     * fills them; showDate is the label shown with the report or in the no-data toast.
     */
    private String showDate, startDate = "", endDate = "";
    /**
     * Null until setSelectedVehicle is called; its "imei" goes into the request and its "name"
     * into the plate label and the toast.
     */
    private JSONObject selectedVehicle = null, monthlyActReportItem;
    /**
     * Set by monthlyActReportFinish from the response and read by MyPagerAdapter.instantiateItem
     * when pages are built, so they must be set before the adapter is attached.
     */
    private JSONArray monthlyActReportPartial,monthlyActReportTotal;
    private LayoutInflater toastInflater;
    private View toastLayout;
    private TextView toastText;
    ReportsMonthlyActResponse asyncResponseMonthlyActReport;
    private AsyncResponseMonthlyActReport delegate;
    /**
     * Page count; MyPagerAdapter sizes its title array from this value when it is constructed, so
     * it must be updated before each new adapter is created.
     */
    private int routeCount = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_reports_monthly_activity, container, false);
        monthlyActView = rootView;

        // The toast view is inflated once here and reused for every no-data toast in
        // monthlyActReportFinish.
        toastInflater = inflater;
        toastLayout = toastInflater.inflate(R.layout.toast_view,
                (ViewGroup) container.findViewById(R.id.toast_layout_root));
        toastText = (TextView) toastLayout.findViewById(R.id.toastText);

        // The constructor receives the delegate field, which this class never assigns, so the
        // task's delegate is set to this fragment right after.
        asyncResponseMonthlyActReport = new ReportsMonthlyActResponse(delegate, getActivity());
        asyncResponseMonthlyActReport.delegate = this;

        mContainer = (PagerContainerAdapter) rootView.findViewById(R.id.monthlyActPagerContainer);

        ImageButton btnApprove = (ImageButton) rootView.findViewById(R.id.monthlyActApprove);
        btnApprove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMonthlyActReport();
            }

        });

        ImageButton btnReturn = (ImageButton) rootView.findViewById(R.id.reportReturnBackButton);
        btnReturn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ReportsActivity) getActivity()).openMainReportMenu();
            }
        });

        final ImageButton btnDate = (ImageButton) rootView.findViewById(R.id.monthlyActDate);
        // The picker opens on today's date; of the date chosen, onDateSet uses only the month and
        // year.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog dateDialog = new DatePickerDialog(container.getContext(), this, year, month, day);

        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateDialog.show();
            }
        });

        // The picker is shown as soon as the view is created, so choosing a month is the first
        // step; the date button reopens the same dialog.
        dateDialog.show();

        return rootView;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is 0-based, so it indexes getMonthName directly before being
        // incremented for the timestamps.
        showDate=getMonthName(monthOfYear)+" "+year;
        monthOfYear++;

        // Zero-pads one-digit months: picked index 2 becomes month 3, giving startDate year-03-01
        // 00:00:00 and endDate year-03-31 23:59:59, while index 10 becomes 11 with no padding.
        if (monthOfYear<10) {
            startDate=year+"-0"+monthOfYear+"-01 00:00:00";
            endDate=year+"-0"+monthOfYear+"-31 23:59:59";
        }
        else {
            startDate=year+"-"+monthOfYear+"-01 00:00:00";
            endDate=year+"-"+monthOfYear+"-31 23:59:59";
        }


        // The month's name in the default locale replaces getMonthName's; on ParseException
        // showDate keeps the latter.
        try {
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = inFormat.parse(startDate);

            SimpleDateFormat outFormat = new SimpleDateFormat("MMMM");
            showDate=outFormat.format(date)+" "+year;
        } catch (ParseException e) {
            e.printStackTrace();
        }



        // Picking a month before a vehicle sends the user to the vehicle list; the report itself
        // is fetched only when the approve button is pressed.
        if (selectedVehicle == null) {
            ((ReportsActivity) getActivity()).openVehicleList();
        }
    }

    public void setSelectedVehicle(JSONObject vehicleAttr) {
        selectedVehicle = vehicleAttr;
    }

    /**
     * A fresh task is built on each call because an AsyncTask can execute only once; the task
     * created in onCreateView is not executed here.
     */
    public void getMonthlyActReport() {
        Owner ownerFunctions = new Owner();
        // The first two entries of userPass are passed to the task ahead of the vehicle imei and
        // the two timestamps, in that order.
        final String[] userPass = ownerFunctions.getUsernamePassword(mContainer.getContext());
        ReportsMonthlyActResponse asyncResponseMonthlyActReport = new ReportsMonthlyActResponse(delegate, getActivity());
        asyncResponseMonthlyActReport.delegate = this;

        try {
            // No request is sent until a month has been picked in onDateSet and a vehicle set.
            if(startDate!="" && endDate!="" && selectedVehicle != null)
                asyncResponseMonthlyActReport.execute(userPass[0], userPass[1], selectedVehicle.getString("imei"), startDate,endDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void monthlyActReportFinish(JSONArray monthlyActReport, ProgressDialog dialog) {
        try {
            // Each response item replaces the stored arrays and gets a new adapter, so with
            // several items only the last one stays on screen.
            if(monthlyActReport != null) {
                for (int i = 0; i < monthlyActReport.length(); i++) {
                    monthlyActReportItem = monthlyActReport.getJSONObject(i);
                    monthlyActReportPartial = monthlyActReportItem.getJSONArray("partial");
                    monthlyActReportTotal = monthlyActReportItem.getJSONArray("total");
                    // One page per partial entry: a partial array of 12 routes gives 12 pages and
                    // an off-screen limit of 12, keeping every page alive.
                    routeCount = monthlyActReportPartial.length();
                    ViewPager pager = mContainer.getViewPager();
                    // Created after routeCount is set so that the adapter's title array has one
                    // slot per page.
                    PagerAdapter adapter = new MyPagerAdapter();
                    pager.setAdapter(adapter);
                    //Necessary or the pager will only have one extra page to show
                    // make this at least however many pages you can see
                    pager.setOffscreenPageLimit(adapter.getCount());
                    //A little space between pages
                    pager.setPageMargin(15);
                    //If hardware acceleration is enabled, you should also remove
                    // clipping on the pager for its children.
                    pager.setClipChildren(false);
                    TextView plateInfo = (TextView) monthlyActView.findViewById(R.id.plateInfo);
                    TextView dateInfo = (TextView) monthlyActView.findViewById(R.id.dateInfo);
                    plateInfo.setText(selectedVehicle.getString("name"));
                    dateInfo.setText(showDate);
                }
            }
            else {
                // A null report means no data for this vehicle and month: the toast text joins the
                // vehicle name, two string resources and showDate.
                toastText.setText(selectedVehicle.getString("name") + mContainer.getResources().getString(R.string.activity_your_car) + showDate + mContainer.getResources().getString(R.string.activity_doesnt_have_monthly));

                Toast toast = new Toast(mContainer.getContext());
                toast.setGravity(Gravity.BOTTOM, 0, 200);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastLayout);
                toast.show();
            }

            // The task's progress dialog is closed in both branches, but only if it is still
            // showing.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Maps a 0-based month index to a fixed Turkish month name; an index outside 0 to 11 throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getMonthName(int month){
        String[] monthName = { "Ocak", "Şubat", "Mart",
                "Nisan", "Mayıs", "Haziran", "Temmuz",
                "Ağustos", "Eylül", "Ekim", "Kasım",
                "Aralık" };
        return monthName[month];
    }

    @Override
    public void responseProblem(String result, Activity activity) {
        Structures structuralFunctions = new Structures();
        Owner ownerFunctions = new Owner();
        String toastString;

        switch (result) {
            case "problem":  case "\"problem\"":
                toastString = activity.getResources().getString(R.string.error_server_connection);
                break;
            case "notMatched":  case "\"notMatched\"":
                toastString = activity.getResources().getString(R.string.error_invalid_email_or_username);
                ownerFunctions.deleteUser(activity.getApplicationContext());

                break;
            default:  toastString = activity.getResources().getString(R.string.error_server_connection);
        }
        structuralFunctions.showToast(toastString,
                activity.getApplicationContext(),
                activity.getLayoutInflater());

        Intent intentHome = new Intent(activity.getApplicationContext(),
                HomeActivity.class);
        activity.startActivity(intentHome);
        activity.finish();
        activity.overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
    }

    /**
     * Builds each page from the outer fragment's fields as they are when the page is instantiated,
     * not as they were when the adapter was constructed.
     */
    private class MyPagerAdapter extends PagerAdapter {

        /**
         * Filled one page at a time in instantiateItem, so getPageTitle returns null for a
         * position whose page has not been built yet.
         */
        private String reportDate[] = new String[routeCount];

        public int getCount() {
            return routeCount;
        }

        public Object instantiateItem(ViewGroup collection, int position) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.reports_monthly_act_list, collection, false);

            try {
                JSONObject monthlyActReportRoute = monthlyActReportPartial.getJSONObject(position);

                // Every page shows the same totals, taken from the first entry of the total array.
                JSONObject monthlyActReportTotalInfo = monthlyActReportTotal.getJSONObject(0);

                TextView monthlyActStartCont = (TextView) v.findViewById(R.id.monthlyActStartCont);
                TextView monthlyActEndCont = (TextView) v.findViewById(R.id.monthlyActEndCont);
                TextView monthlyActDistCont = (TextView) v.findViewById(R.id.monthlyActDistCont);
                TextView monthlyActDrivCont = (TextView) v.findViewById(R.id.monthlyActDrivCont);
                TextView monthlyActParkCont = (TextView) v.findViewById(R.id.monthlyActParkCont);

                TextView monthlyTActDistCont = (TextView) v.findViewById(R.id.monthlyTActDistCont);
                TextView monthlyTActDrivCont = (TextView) v.findViewById(R.id.monthlyTActDrivCont);
                TextView monthlyTActParkCont = (TextView) v.findViewById(R.id.monthlyTActParkCont);


                // Partial dates arrive as dd.MM.yyyy; the page title is that string followed by "
                // - " and the weekday name in the default locale.
                SimpleDateFormat inFormat = new SimpleDateFormat("dd.MM.yyyy");
                Date date = inFormat.parse(monthlyActReportRoute.getString("date"));

                SimpleDateFormat outFormat = new SimpleDateFormat("EEEE");
                reportDate[position] = monthlyActReportRoute.getString("date") +" - "+ outFormat.format(date);
                monthlyActStartCont.setText(monthlyActReportRoute.getString("start"));
                monthlyActEndCont.setText(monthlyActReportRoute.getString("end"));
                monthlyActDistCont.setText(monthlyActReportRoute.getString("distance") + " km");
                monthlyActDrivCont.setText(monthlyActReportRoute.getString("drive"));
                monthlyActParkCont.setText(monthlyActReportRoute.getString("park"));

                monthlyTActDistCont.setText(monthlyActReportTotalInfo.getString("totDistance") + " km");
                monthlyTActDrivCont.setText(monthlyActReportTotalInfo.getString("totTrip"));
                monthlyTActParkCont.setText(monthlyActReportTotalInfo.getString("totPark"));
            } catch (JSONException e){
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Adding the view and returning it as the page key lets isViewFromObject match by
            // identity and destroyItem remove the same view.
            collection.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public CharSequence getPageTitle(int position) {
            return reportDate[position];
        }
    }
}
