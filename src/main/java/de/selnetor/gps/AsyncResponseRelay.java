package de.selnetor.gps;

import android.app.Activity;

//*******************************************************************************
//
//  Programm:    AsyncResponseRelay
//  Description: interface for a class which needs AsyncTasks to
//               make requests to server to immobilize or demobilize car. 
//               	AsyncTasks will be used to get the relay response 
//               	and onPostExecute we got a delegate interface.
//*******************************************************************************
public interface AsyncResponseRelay {

	//*******************************************************************************
	// void relayFinish                                            
	//
	// Description: 
	//
	// interface for processing the request answer from async task after
    // execution to delegate
	//*******************************************************************************
    void relayFinish(String output);

	//*******************************************************************************
	// void responseProblem
	//
	// Description: 
	//
    // interface for processing the server response problem to delegate
	//*******************************************************************************
    void responseProblem(String output, Activity activity);
}
