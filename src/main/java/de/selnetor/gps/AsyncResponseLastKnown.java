package de.selnetor.gps;

import android.app.Activity;

import org.json.JSONArray;

//*******************************************************************************
//
//  Programm:    AsyncResponseLastKnown
//  Description: interface for a class which needs AsyncTasks to
//				 make requests to server to get the last known location 
//				 ,last timestamp and other cars info.
//				 AsyncTasks will be used to get the data	and onPostExecute 
//				 we got a delegate interface.
//*******************************************************************************
public interface AsyncResponseLastKnown {

	//*******************************************************************************
	// void lastKnownFinish
	//
	// Description:
	//
	// interface for processing the request answer from async task after
    // execution to delegate
	//*******************************************************************************
    void lastKnownFinish(JSONArray output);

	//*******************************************************************************
	// void responseProblem
	//
	// Description:
	//
    // interface for processing the server response problem to delegate
	//*******************************************************************************
    void responseProblem(String output, Activity activity);
}
