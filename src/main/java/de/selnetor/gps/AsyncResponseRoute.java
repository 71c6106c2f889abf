package de.selnetor.gps;

import android.app.Activity;

//*******************************************************************************
//
//  Programm:    AsyncResponseRoute
//  Description: interface for a class which needs AsyncTasks to
//				 get a route from the server in GPX format so it can be
//				 drawn onto the map. AsyncTasks will be used
//				 to get the GPX data and onPostExecute we got a delegate interface.
//*******************************************************************************
public interface AsyncResponseRoute {

	//*******************************************************************************
	// void routeFinish
	//
	// Description:
	//
	// interface for processing the request answer from async task after
    // execution to delegate
	//*******************************************************************************
    void routeFinish(String output);

	//*******************************************************************************
	// void responseProblem
	//
	// Description:
	//
    // interface for processing the server response problem to delegate
	//*******************************************************************************
    void responseProblem(String output, Activity activity);
}
