package de.selnetor.gps;

import android.app.Activity;

import org.json.JSONObject;

//*******************************************************************************
//
//  Programm:    AsyncResponseReverseGeocode
//  Description: interface for a class which needs AsyncTasks to
//				 make requests to geocoder to reverse geocode and get
//				 address from geo location. AsyncTasks will be used to get the
//			     JSON and onPostExecute we got a delegate interface.
//*******************************************************************************
public interface AsyncResponseReverseGeocode {

	//*******************************************************************************
	// void reverseGeocodeFinish                                            
	//
	// Description: 
	//
	// interface for processing the request answer from async task after
    // execution to delegate
	//*******************************************************************************
    void reverseGeocodeFinish(JSONObject output);

	//*******************************************************************************
	// void responseProblem
	//
	// Description: 
	//
    // interface for processing the server response problem to delegate
	//*******************************************************************************
    void responseProblem(String output, Activity activity);
}
