package de.selnetor.gps;

import android.app.Activity;

//*******************************************************************************
//
//  Programm:    AsyncResponsePasswordChange
//  Description: interface for a class which needs AsyncTasks to
//               change the password of the user in the server.
//               AsyncTasks will be used to make the request to change the password
//               and onPostExecute we got a delegate interface.
//*******************************************************************************
public interface AsyncResponsePasswordChange {

	//*******************************************************************************
	// void passChangeFinish
	//
	// Description:
	//
	// interface for processing the password change request from async task after
    // execution to delegate
	//*******************************************************************************
    void passChangeFinish(String output);

	//*******************************************************************************
	// void responseProblem
	//
	// Description:
	//
    // interface for processing the server response problem to delegate
	//*******************************************************************************
    void responseProblem(String output, Activity activity);
}
