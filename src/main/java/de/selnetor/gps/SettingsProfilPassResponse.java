package de.selnetor.gps;

import android.app.Activity;
import android.os.AsyncTask;

//*******************************************************************************
//
//  Programm:    SettingsProfilPassResponse
//  Description: Inherited from AsyncTask. Posts username, old and new password to the
//               server's password page in the background and hands the reply, as it
//               comes, to the delegate's passChangeFinish.
//*******************************************************************************
public class SettingsProfilPassResponse extends AsyncTask<String, Void, String> {
	private Activity activity;
	public AsyncResponsePasswordChange delegatePassword = null;

	public SettingsProfilPassResponse(AsyncResponsePasswordChange delegatePassword, Activity activity) {
		this.delegatePassword = delegatePassword;
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		return Server.post("/mobile_app/change_password.php", "username", params[0], "password", params[1],
				"new_password", params[2]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (delegatePassword != null) {
			if (Server.isProblem(result)) {
				delegatePassword.responseProblem(result, activity);
			} else {
				delegatePassword.passChangeFinish(result);
			}
		}
	}
}
