package de.selnetor.gps;

import android.app.Activity;

import org.json.JSONArray;

//*******************************************************************************
//
//  Programm:    AsyncResponseSpeedLimit
//  Description: interface for a class which needs AsyncTasks to
//               talk to server to get the speed limit of the cars.
//               AsyncTasks will be used to get the data and onPostExecute
//				 we got a delegate interface.
//*******************************************************************************
public interface AsyncResponseSpeedLimit {

	//*******************************************************************************
	// void speedLimitFinish                                            
	//
	// Description: 
	//
	// interface for processing the request answer from async task after
    // execution to delegate
	//*******************************************************************************
    void speedLimitFinish(JSONArray output);

	//*******************************************************************************
	// void responseProblem
	//
	// Description: 
	//
    // interface for processing the server response problem to delegate
	//*******************************************************************************
    void responseProblem(String output, Activity activity);
}
