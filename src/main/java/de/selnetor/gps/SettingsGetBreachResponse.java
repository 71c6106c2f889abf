package de.selnetor.gps;

import android.app.Activity;
import android.os.AsyncTask;

//*******************************************************************************
//
//  Programm:    SettingsGetBreachResponse
//  Description: Inherited from AsyncTask. Posts username, password and imei to the server's
//               page /mobile_app/get_breach.php in the background and hands the JSON array of the
//               reply to the delegate's violationFinish.
//*******************************************************************************
public class SettingsGetBreachResponse extends AsyncTask<String, Void, String> {
	private Activity activity;
	public AsyncResponseViolation delegateViolation = null;

	public SettingsGetBreachResponse(AsyncResponseViolation delegateViolation, Activity activity) {
		this.delegateViolation = delegateViolation;
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		return Server.post("/mobile_app/get_breach.php", "username", params[0], "password", params[1], "imei", params[2]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (delegateViolation != null) {
			if (Server.isProblem(result)) {
				delegateViolation.responseProblem(result, activity);
			} else {
				delegateViolation.violationFinish(Server.array(result));
			}
		}
	}
}
