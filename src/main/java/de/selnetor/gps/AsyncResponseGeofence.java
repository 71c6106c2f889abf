package de.selnetor.gps;

import android.app.Activity;

import org.json.JSONArray;

//*******************************************************************************
//
//  Programm:    AsyncResponseGeofence
//  Description: interface for a class which needs AsyncTasks for communication to
//				 the server for geofences assigned to the car, take the geofence
//				 area corners e.g. from the server. AsyncTasks will be used to
//				 get the geofence data and onPostExecute we got a delegate interface.
//*******************************************************************************
public interface AsyncResponseGeofence {
	
	//*******************************************************************************
	// void geofenceFinish                                            
	//
	// Description: 
	//
	// interface for processing the request answer from async task after
    // execution to delegate
	//*******************************************************************************
    void geofenceFinish(JSONArray output);

	//*******************************************************************************
	// void responseProblem
	//
	// Description: 
	//
    // interface for processing the server response problem to delegate
	//*******************************************************************************
    void responseProblem(String output, Activity activity);
}
