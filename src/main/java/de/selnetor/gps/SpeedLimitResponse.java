package de.selnetor.gps;

import android.app.Activity;
import android.os.AsyncTask;

//*******************************************************************************
//
//  Programm:    SpeedLimitResponse
//  Description: Inherited from AsyncTask. Posts username, password and imei to the server's
//               page /mobile_app/speed_limit.php in the background and hands the JSON array of the
//               reply to the delegate's speedLimitFinish.
//*******************************************************************************
public class SpeedLimitResponse extends AsyncTask<String, Void, String> {
	private Activity activity;
	public AsyncResponseSpeedLimit delegateSpeedLimit = null;

	public SpeedLimitResponse(AsyncResponseSpeedLimit delegateSpeedLimit, Activity activity) {
		this.delegateSpeedLimit = delegateSpeedLimit;
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		return Server.post("/mobile_app/speed_limit.php", "username", params[0], "password", params[1], "imei", params[2]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (delegateSpeedLimit != null) {
			if (Server.isProblem(result)) {
				delegateSpeedLimit.responseProblem(result, activity);
			} else {
				delegateSpeedLimit.speedLimitFinish(Server.array(result));
			}
		}
	}
}
