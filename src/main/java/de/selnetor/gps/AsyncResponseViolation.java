package de.selnetor.gps;

import android.app.Activity;

import org.json.JSONArray;

//*******************************************************************************
//
//  Programm:    AsyncResponseViolation
//  Description: interface for a class which needs AsyncTasks for communication to
//				 the server for violation states. AsyncTasks will be used to
//				 get the violation status data and onPostExecute we got a delegate interface.
//*******************************************************************************
public interface AsyncResponseViolation {

	//*******************************************************************************
	// void violationFinish                                            
	//
	// Description: 
	//
	// interface for processing the request answer from async task after
    // execution to delegate
	//*******************************************************************************
	void violationFinish(JSONArray output);

	//*******************************************************************************
	// void responseProblem
	//
	// Description: 
	//
    // interface for processing the server response problem to delegate
	//*******************************************************************************
	void responseProblem(String output, Activity activity);
}
