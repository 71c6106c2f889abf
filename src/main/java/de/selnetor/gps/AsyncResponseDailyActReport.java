package de.selnetor.gps;

import android.app.Activity;
import android.app.ProgressDialog;

import org.json.JSONArray;

//*******************************************************************************
//
//  Programm:    AsyncResponseDailyActReport
//  Description: interface for a class which needs AsyncTasks to 
//               get the routes of the daily activity report
//				 from the server. AsyncTasks will be used to get the data
//				 and onPostExecute we got a delegate interface.
//*******************************************************************************
public interface AsyncResponseDailyActReport {

	//*******************************************************************************
	// void dailyActReportFinish                                            
	//
	// Description: 
	//
	// interface for processing the request answer from async task after
    // execution to delegate
	//*******************************************************************************
    void dailyActReportFinish(JSONArray output, ProgressDialog pd);

	//*******************************************************************************
	// void responseProblem
	//
	// Description: 
	//
    // interface for processing the server response problem to delegate
	//*******************************************************************************
    void responseProblem(String output, Activity activity);
}
