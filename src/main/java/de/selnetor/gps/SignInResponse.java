package de.selnetor.gps;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

//*******************************************************************************
//
//  Programm:    SignInResponse
//  Description: Holds CheckUser, the AsyncTask that signs the owner in on the server.
//*******************************************************************************
public class SignInResponse {

	//*******************************************************************************
	//
	//  Programm:    CheckUser
	//  Description: Posts username and password to the server's sign-in page and tells
	//               the delegate whether the owner is signed in, with the string
	//               resource of the message to show.
	//*******************************************************************************
	public class CheckUser extends AsyncTask<String, Void, String> {
		public AsyncResponseLogin delegate = null;

		public CheckUser(Context context, AsyncResponseLogin delegate, Activity activity) {
			this.delegate = delegate;
		}

		@Override
		protected String doInBackground(String... params) {
			return Server.post("/mobile_app/login.php", "username", params[0], "password", params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (delegate != null) {
				switch (result) {
					case "matched":
					case "\"matched\"":
						delegate.processFinish(true, R.string.login_success);
						break;
					case "notMatched":
					case "\"notMatched\"":
						delegate.processFinish(false, R.string.error_invalid_email_or_username);
						break;
					default:
						delegate.processFinish(false, R.string.error_server_connection);
						break;
				}
			}
		}
	}
}
