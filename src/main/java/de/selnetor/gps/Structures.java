/*
 * Shows a short toast with a custom look: it inflates toast_view, puts the text into its toastText
 * view and places the toast at the bottom of the screen, offset 200 pixels upward.
 */
package de.selnetor.gps;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Structures extends Activity {

	private String[] userPass = new String[2];

	public void showToast(String toastString, Context context, LayoutInflater toastInflater){
		// Setting up toaster
		Toast toast = new Toast(context);
		View toastLayout = toastInflater.inflate(R.layout.toast_view, null);
		TextView toastText = (TextView) toastLayout.findViewById(R.id.toastText);
		toastText.setText(toastString);
		toast.setGravity(Gravity.BOTTOM, 0, 200);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastLayout);
		toast.show();
	}
}
