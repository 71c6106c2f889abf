package de.selnetor.gps;

import android.app.Activity;

//*******************************************************************************
//
//  Programm:    AsyncResponseSetBreach
//  Description: interface for a class which needs AsyncTasks to talk
//               to server to set a breach of speed limit or geo violation. AsyncTasks will be used to
//               make the request and onPostExecute we got a delegate interface.
//*******************************************************************************
public interface AsyncResponseSetBreach {

	//*******************************************************************************
	// void setBreachFinish
	//
	// Description:
	//
	// interface for processing the request answer from async task after
	// execution to delegate
	//*******************************************************************************
	void setBreachFinish(String output);

	//*******************************************************************************
	// void responseProblem
	//
	// Description:
	//
	// interface for processing the server response problem to delegate
	//*******************************************************************************
	void responseProblem(String output, Activity activity);
}
