package de.selnetor.gps;

import android.app.Activity;
import android.os.AsyncTask;

//*******************************************************************************
//
//  Programm:    LastKnownResponse
//  Description: Inherited from AsyncTask. Posts username and password to the server's
//               page /mobile_app/last_known.php in the background and hands the JSON array of the
//               reply to the delegate's lastKnownFinish.
//*******************************************************************************
public class LastKnownResponse extends AsyncTask<String, Void, String> {
	private Activity activity;
	public AsyncResponseLastKnown delegate = null;

	public LastKnownResponse(AsyncResponseLastKnown delegate, Activity activity) {
		this.delegate = delegate;
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		return Server.post("/mobile_app/last_known.php", "username", params[0], "password", params[1]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (delegate != null) {
			if (Server.isProblem(result)) {
				delegate.responseProblem(result, activity);
			} else {
				delegate.lastKnownFinish(Server.array(result));
			}
		}
	}
}
