package de.selnetor.gps;

//*******************************************************************************
//
//  Programm:    AsyncResponseLogin
//  Description: interface for a class which needs AsyncTasks to connect to server
//				 AsyncTasks will be used to get the sign in response and onPostExecute
//               we got a delegate interface.
//*******************************************************************************
public interface AsyncResponseLogin {
	
	//*******************************************************************************
	// void processFinish
	//
	// Description: 
	//
	// interface for processing the signin response from async task after
    // execution to delegate
	//*******************************************************************************
    void processFinish(Boolean output, int resId);
}
