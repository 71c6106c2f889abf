package de.selnetor.gps;

import android.app.Activity;
import android.app.ProgressDialog;

import org.json.JSONArray;

//*******************************************************************************
//
//  Programm:    AsyncResponseMonthlyActReport
//  Description: interface for a class which needs AsyncTasks to
//				 make requests to server for monthly activity report.
//				 AsyncTasks will be used to get the data and onPostExecute
//				 we got a delegate interface.
//*******************************************************************************
public interface AsyncResponseMonthlyActReport {

	//*******************************************************************************
	// void monthlyActReportFinish
	//
	// Description:
	//
	// interface for processing the request answer from async task after
	// execution to delegate
	//*******************************************************************************
	void monthlyActReportFinish(JSONArray output, ProgressDialog pd);

	//*******************************************************************************
	// void responseProblem
	//
	// Description:
	//
	// interface for processing the server response problem to delegate
	//*******************************************************************************
	void responseProblem(String output, Activity activity);
}
