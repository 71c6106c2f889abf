package de.selnetor.gps;

import android.app.Activity;
import android.os.AsyncTask;

//*******************************************************************************
//
//  Programm:    GeofenceResponse
//  Description: Inherited from AsyncTask. Posts username, password and imei to the server's
//               page /mobile_app/geofence.php in the background and hands the JSON array of the
//               reply to the delegate's geofenceFinish.
//*******************************************************************************
public class GeofenceResponse extends AsyncTask<String, Void, String> {
	private Activity activity;
	public AsyncResponseGeofence delegateGeofence = null;

	public GeofenceResponse(AsyncResponseGeofence delegateGeofence, Activity activity) {
		this.delegateGeofence = delegateGeofence;
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		return Server.post("/mobile_app/geofence.php", "username", params[0], "password", params[1], "imei", params[2]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (delegateGeofence != null) {
			if (Server.isProblem(result)) {
				delegateGeofence.responseProblem(result, activity);
			} else {
				delegateGeofence.geofenceFinish(Server.array(result));
			}
		}
	}
}
