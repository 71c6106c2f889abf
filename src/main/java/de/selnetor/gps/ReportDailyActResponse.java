package de.selnetor.gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

//*******************************************************************************
//
//  Programm:    ReportDailyActResponse
//  Description: Inherited from AsyncTask. Shows a wait dialog, posts username, password,
//               imei, start and end date to the server's page /mobile_app/daily_report.php
//               and hands the JSON array of the reply and the dialog to the delegate's
//               dailyActReportFinish, which dismisses it.
//*******************************************************************************
public class ReportDailyActResponse extends AsyncTask<String, Void, String> {
	private Activity activity;
	public AsyncResponseDailyActReport delegate = null;
	private ProgressDialog dialog;

	public ReportDailyActResponse(AsyncResponseDailyActReport delegate, Activity activity) {
		this.delegate = delegate;
		this.activity = activity;
		dialog = new ProgressDialog(activity);
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage(activity.getResources().getString(R.string.progress_warning)); //wait dialog to loading screen
		dialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		return Server.post("/mobile_app/daily_report.php", "username", params[0], "password", params[1], "imei", params[2],
				"start_date", params[3], "end_date", params[4]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (delegate != null) {
			if (Server.isProblem(result)) {
				dialog.dismiss();
				delegate.responseProblem(result, activity);
			} else {
				delegate.dailyActReportFinish(Server.array(result), dialog);
			}
		}
	}
}
