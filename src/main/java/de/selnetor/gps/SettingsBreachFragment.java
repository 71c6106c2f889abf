/*
 * Fragment holding the breach settings form for one vehicle. The send button reads five text
 * fields and two checkboxes, turns each box into "checked" or "nonChecked", and posts them with
 * the stored credentials and the selected vehicle's IMEI. The activity supplies the vehicle
 * through setSelectedVehicle, and sends are dropped until it does. The result comes back in
 * setBreachFinish, which shows a custom toast and unchecks the apAll box.
 */
package de.selnetor.gps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsBreachFragment extends Fragment implements AsyncResponseSetBreach {

	/**
	 * Kept from onCreateView to reach a Context later, both for loading credentials and for
	 * building the toast.
	 */
	LayoutInflater breachInflater = null;
	/*
	 * Data of the selected vehicle
	 */
	private JSONObject selectedVehicle = null;
    private LayoutInflater toastInflater;
    /**
     * Inflated once in onCreateView and reused as the view of every result toast, with toastText
     * holding its message.
     */
    private View toastLayout;
    private TextView toastText;
	private View rootView;
	SettingsSetBreachResponse asyncSetBreach;
	private AsyncResponseSetBreach delegateBreach;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings_breach, container, false);
		breachInflater = inflater;
		// The constructor gets the still-null delegate field, and the assignment after it routes
		// results to setBreachFinish.
		asyncSetBreach = new SettingsSetBreachResponse(delegateBreach, getActivity());
		asyncSetBreach.delegateBreach = this;
        /*
         * Custom toast layout
         */
        toastInflater = inflater;
		toastLayout = toastInflater.inflate(R.layout.toast_view, (ViewGroup) container.findViewById(R.id.toast_layout_root));
		
		toastText = (TextView) toastLayout.findViewById(R.id.toastText);
		/*
		 * Breach data
		 */
		final EditText breachMileage = (EditText) rootView.findViewById(R.id.breachMileage);
		final EditText breachVelocity = (EditText) rootView.findViewById(R.id.breachVelocity);
		final EditText breachJourneyDuration = (EditText) rootView.findViewById(R.id.breachJourneyDuration);
		final EditText breachJourneyLength = (EditText) rootView.findViewById(R.id.breachJourneyLength);
		final EditText breachParking = (EditText) rootView.findViewById(R.id.breachParking);
		final CheckBox breachInfo = (CheckBox) rootView.findViewById(R.id.apInfo);
		final CheckBox breachAll = (CheckBox) rootView.findViewById(R.id.apAll);
		
		Button sendBreach = (Button) rootView.findViewById(R.id.approveBreachSettings);
		sendBreach.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mileage = breachMileage.getText().toString();
				String velocity = breachVelocity.getText().toString();
				String journeyDuration = breachJourneyDuration.getText().toString();
				String journeyLength = breachJourneyLength.getText().toString();
				String parking = breachParking.getText().toString();
				String apInfo;
				String apAll;
				// Checkbox states are sent as the strings "checked" or "nonChecked", not as
				// booleans.
				if(breachInfo.isChecked()){
					apInfo = "checked";
				}else{
					apInfo = "nonChecked";
				}
				if(breachAll.isChecked()){
					apAll = "checked";
				}else{
					apAll = "nonChecked";
				}
				
				setBreach(mileage, velocity, journeyDuration, journeyLength, parking, apInfo, apAll);
			}
		});
		
		return rootView;
	}

	public void setSelectedVehicle(JSONObject vehicleAttr){
		selectedVehicle = vehicleAttr;
	}
	
	private void setBreach(String mileage, String velocity, String journeyDuration, String journeyLength, String parking, String apInfo, String apAll){
		// Nothing is sent until a vehicle is picked
		if (selectedVehicle == null) {
			return;
		}
		
		// If the vehicle has no imei, vehicleID stays null and the request still goes out with it
		// as the last argument.
		String vehicleID = null;
		try {
			vehicleID = selectedVehicle.getString("imei");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		/*
		 * Owner info and sync
		 */
		Owner ownerFunctions = new Owner();
		String[] userPass = ownerFunctions.getUsernamePassword(breachInflater.getContext());
		// A new task is built for each send, and the argument order is credentials, the five field
		// values, the two box strings, and then the vehicle id.
		asyncSetBreach = new SettingsSetBreachResponse(delegateBreach, getActivity());
		asyncSetBreach.delegateBreach = this;
		asyncSetBreach.execute(userPass[0], userPass[1], mileage, velocity, journeyDuration, journeyLength, parking, apInfo, apAll, vehicleID);
	}
	
	@Override
	public void setBreachFinish(String result) {
		// Any result other than the exact string "done" shows the failure text.
		if(result.equals("done")){
			/*
			 * Show Toast
			 */
			toastText.setText(rootView.getResources().getString(R.string.set_breach_done));
			
		}else{
			/*
			 * Show Toast
			 */
			toastText.setText(rootView.getResources().getString(R.string.set_breach_undone));
		}
			Toast toast = new Toast(breachInflater.getContext());
			// Shown near the bottom, offset 200 pixels upward, with the shared custom toast
			// layout.
			toast.setGravity(Gravity.BOTTOM, 0, 200);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(toastLayout);
			toast.show();

        /*
         * Reseting CheckBox "All" to unchecked
         */
        CheckBox breachAll = (CheckBox) rootView.findViewById(R.id.apAll);
        breachAll.setChecked(false);
	}

	/**
	 * Same mapping as the activity's version, but it works through the passed activity, which it
	 * finishes after starting the home screen.
	 */
	public void responseProblem(String result, Activity activity) {
		Structures structuralFunctions = new Structures();
		Owner ownerFunctions = new Owner();
		String toastString;		
		switch(result){
		case "problem":
		case "\"problem\"":
			toastString = activity.getResources().getString(R.string.error_server_connection);
			break;
		case "notMatched":
		case "\"notMatched\"":
			toastString = activity.getResources().getString(R.string.error_invalid_email_or_username);
			/*
			 * Username and Password is deleted from device
			 */
			ownerFunctions.deleteUser(activity.getApplicationContext());
			break;
		default:
			toastString = activity.getResources().getString(R.string.error_server_connection);
			break;
		}
		structuralFunctions.showToast(toastString,activity.getApplicationContext(),activity.getLayoutInflater());
		Intent intentHome = new Intent(activity.getApplicationContext(),HomeActivity.class);
		activity.startActivity(intentHome);
		activity.finish();
		activity.overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
	}
}
