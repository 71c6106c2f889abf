/*
 * Shows the daily activity report for one vehicle on one day. onCreateView opens a date picker at
 * once. onDateSet turns the chosen day into a display string and a start and end timestamp, and
 * asks ReportsActivity to open the vehicle list if none is set; the activity then calls
 * setSelectedVehicle. The approve button sends the report request through getDailyActReport.
 * dailyActReportFinish fills a ViewPager through MyPagerAdapter, which reads the route and total
 * arrays the fragment stores in its fields.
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

public class ReportsDailyActFragment extends Fragment implements DatePickerDialog.OnDateSetListener, AsyncResponseDailyActReport {

	private LayoutInflater toastInflater;
	private View toastLayout, dailyActView;
	private TextView toastText;
	/**
	 * Stays null until ReportsActivity passes a drawer item's object; "imei" is read for the
	 * request and "name" for display.
	 */
	private JSONObject selectedVehicle = null, dailyActReportItem;
	/**
	 * Shared with MyPagerAdapter: "partial" holds one JSON object per route page, and "total"
	 * holds the day's totals.
	 */
	private JSONArray dailyActReportPartial, dailyActReportTotal;
	/**
	 * startDate and endDate stay empty until onDateSet runs; getDailyActReport sends nothing
	 * before then.
	 */
	private String showDate, startDate = "", endDate = "";
	/**
	 * Read by MyPagerAdapter.getCount as the number of pages.
	 */
	private int routeCount = 1;
	PagerContainerAdapter mContainer;
	ReportDailyActResponse asyncResponseDailyActReport;
	private AsyncResponseDailyActReport delegate;

	public ReportsDailyActFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_reports_daily_activity, container, false);
		dailyActView = view;

		asyncResponseDailyActReport = new ReportDailyActResponse(delegate, getActivity());
		asyncResponseDailyActReport.delegate = this;

		toastInflater = inflater;
		// The custom toast view is inflated once here and reused for the "no report" message in
		// dailyActReportFinish.
		toastLayout = toastInflater.inflate(R.layout.toast_view, (ViewGroup)container.findViewById(R.id.toast_layout_root));
		toastText = (TextView)toastLayout.findViewById(R.id.toastText);

		mContainer = (PagerContainerAdapter)view.findViewById(R.id.dailyActPagerContainer);

		ImageButton btnApprove = (ImageButton) view.findViewById(R.id.dailyActApprove);
		btnApprove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getDailyActReport();

			}

		});

		ImageButton btnReturn = (ImageButton) view.findViewById(R.id.reportReturnBackButton);
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				((ReportsActivity)getActivity()).openMainReportMenu();

			}

		});

		ImageButton btnDate = (ImageButton) view.findViewById(R.id.dailyActDate);

		// The picker starts on the current day.
		Calendar calendar = Calendar.getInstance();
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);

		final DatePickerDialog dateDialog = new DatePickerDialog(container.getContext(), this, year, month, day);

		btnDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dateDialog.show();

			}

		});

		// Shown right away, so a day is chosen before anything else; btnDate can reopen the dialog
		// later.
		dateDialog.show();

		return view;

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		String monthString, dayString;

		// DatePicker months start at 0. For example, monthOfYear 2 and dayOfMonth 5 give showDate
		// "05.03.<year>", startDate "<year>-03-05 00:00:00" and endDate "<year>-03-05 23:59:59".
		monthOfYear ++;
		monthString = (monthOfYear < 10) ? "0" + monthOfYear : monthOfYear + "";
		dayString = (dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth + "";

		showDate = dayString + "." + monthString + "." + year; // UI date view
		startDate = year + "-" + monthString + "-" + dayString + " " + "00:00:00"; // real starting date
		endDate = year + "-" + monthString + "-" + dayString +  " " + "23:59:59"; // real ending date

		SimpleDateFormat fm1;
		Date date;

		try {

			// Parses the display string back into a Date only to format its weekday name. "EEEE"
			// uses the default locale, giving for example "05.03.<year>-<weekday>". If parsing
			// fails, showDate keeps no suffix.
			fm1 = new SimpleDateFormat("dd.MM.yyyy");
			date = fm1.parse(showDate);

			SimpleDateFormat fm2 = new SimpleDateFormat("EEEE");
			showDate = showDate + "-" + fm2.format(date); // UI date view with day extension

		} catch (ParseException e) {

			e.printStackTrace();

		}

		// Without a vehicle the drawer is opened so one can be picked. The drawer is unlocked
		// because this fragment only appears after ReportsActivity has unlocked it.
		if(selectedVehicle == null){

			((ReportsActivity)getActivity()).openVehicleList();

		}

	}

	public void setSelectedVehicle(JSONObject vehicleAttr){

		selectedVehicle =  vehicleAttr;

	}

	/**
	 * Builds a new response object on each press and sends the request only when both dates and a
	 * vehicle are set; otherwise the press does nothing.
	 */
	public void getDailyActReport(){

		Owner ownerFunctions = new Owner();
		String[] userPass = ownerFunctions.getUsernamePassword(mContainer.getContext());
		ReportDailyActResponse asyncResponseDailyActReport = new ReportDailyActResponse(delegate, getActivity());
		asyncResponseDailyActReport.delegate = this;

		try {
			if(startDate != "" && endDate != "" && selectedVehicle != null)
				asyncResponseDailyActReport.execute(userPass[0], userPass[1], selectedVehicle.getString("imei"), startDate, endDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void dailyActReportFinish(JSONArray dailyActReport, ProgressDialog dialog) {

		ViewPager pager;
		PagerAdapter adapter;
		TextView plateInfo, dateInfo;

		try {

			if(dailyActReport != null){

				for(int i = 0; i < dailyActReport.length(); i++){
					
					dailyActReportItem = dailyActReport.getJSONObject(i);
					dailyActReportPartial = dailyActReportItem.getJSONArray("partial");
					dailyActReportTotal = dailyActReportItem.getJSONArray("total");
					// Set before the adapter is created, because getCount reads it while the pager
					// is being attached.
					routeCount = dailyActReportPartial.length();

					pager = mContainer.getViewPager();
					adapter = new MyPagerAdapter();
					pager.setAdapter(adapter);
					// Keeps every route page alive instead of only its neighbours.
					pager.setOffscreenPageLimit(adapter.getCount());
					pager.setPageMargin(15);
					// With a 15 px margin and clipping off, parts of the neighbouring pages can
					// show beside the current one.
					pager.setClipChildren(false);
					
					plateInfo = (TextView)dailyActView.findViewById(R.id.plateInfo);
					dateInfo = (TextView)dailyActView.findViewById(R.id.dateInfo);
					
					plateInfo.setText(selectedVehicle.getString("name"));
					dateInfo.setText(showDate);

				}

			}else{

				// Message built from the vehicle name, two string resources and showDate.
				toastText.setText(selectedVehicle.getString("name") + mContainer.getResources().getString(R.string.activity_your_car) + showDate + mContainer.getResources().getString(R.string.activity_doesnt_have_daily));
				Toast toast = new Toast(mContainer.getContext());
				toast.setGravity(Gravity.BOTTOM, 0, 200);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(toastLayout);
				toast.show();

			}

			if(dialog.isShowing())
				dialog.dismiss();

		} catch (JSONException e) {

			e.printStackTrace();

		}

	}

	/**
	 * Builds one page per route from the fragment's current arrays; the arrays are read when a
	 * page is created, not when the adapter is built.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.reports_daily_act_list, container, false);

			try {

				JSONObject dailyActReportRoute = dailyActReportPartial.getJSONObject(position);
				// Every page shows the same totals, taken from the first element of "total".
				JSONObject dailyActReportTot = dailyActReportTotal.getJSONObject(0);

				TextView dailyActStartCont = (TextView) view.findViewById(R.id.dailyActStartCont),
						dailyActEndCont = (TextView) view.findViewById(R.id.dailyActEndCont),
						dailyActDistCont = (TextView) view.findViewById(R.id.dailyActDistCont),
						dailyActDrivCont = (TextView) view.findViewById(R.id.dailyActDrivCont),
						dailyActParkCont = (TextView) view.findViewById(R.id.dailyActParkCont),
						dailyTActDistCont = (TextView) view.findViewById(R.id.dailyTActDistCont),
						dailyTActDrivCont = (TextView) view.findViewById(R.id.dailyTActDrivCont),
						dailyTActParkCont = (TextView) view.findViewById(R.id.dailyTActParkCont);

				dailyActStartCont.setText(dailyActReportRoute.getString("start"));
				dailyActEndCont.setText(dailyActReportRoute.getString("end"));
				dailyActDistCont.setText(dailyActReportRoute.getString("distance") + " km");
				dailyActDrivCont.setText(dailyActReportRoute.getString("drive"));
				dailyActParkCont.setText(dailyActReportRoute.getString("park"));

				dailyTActDistCont.setText(dailyActReportTot.getString("totDistance") + " km");
				dailyTActDrivCont.setText(dailyActReportTot.getString("totTrip"));
				dailyTActParkCont.setText(dailyActReportTot.getString("totPark"));

			} catch (JSONException e) {

				e.printStackTrace();

			}

			// The page view itself is the key object, which is why isViewFromObject compares
			// identity and destroyItem removes that view.
			container.addView(view);

			return view;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {

			container.removeView((View)view);

		}

		@Override
		public int getCount() {

			return routeCount;

		}

		@Override
		public boolean isViewFromObject(View view, Object o) {

			return view == o;

		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Page titles are numbered from 1: position 0 gets the report_tour string followed by
			// "1".
			return getResources().getString(R.string.report_tour) + (position + 1);

		}

	}

	/**
	 * Same handling as ReportsActivity.responseProblem, but it works through the activity passed
	 * in, not through this fragment.
	 */
	@Override
	public void responseProblem(final String result, final Activity activity) {

		Structures structuralFunctions = new Structures();
		Owner ownerFunctions = new Owner();
		String toastString = "";

		switch (result) {

			case "problem":
			case "\"problem\"":
				toastString = activity.getResources().getString(R.string.error_server_connection);
				break;
			case "notMatched":
			case "\"notMatched\"":
				toastString = activity.getResources().getString(R.string.error_invalid_email_or_username);
				ownerFunctions.deleteUser(activity.getApplicationContext());
				break;
			default:
				toastString = activity.getResources().getString(R.string.error_server_connection);
				break;

		}

		structuralFunctions.showToast(toastString, activity.getApplicationContext(), activity.getLayoutInflater());

		Intent intentHome = new Intent(activity.getApplicationContext(), HomeActivity.class);
		activity.startActivity(intentHome);
		activity.finish();
		activity.overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);

	}

}
