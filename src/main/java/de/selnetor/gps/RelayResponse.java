package de.selnetor.gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

//*******************************************************************************
//
//  Programm:    RelayResponse
//  Description: Inherited from AsyncTask and with the help of delegates when background
//  	         work finished. This class contain constructor that assigns parameters
//				 to local variables to which the http request will be made. doInBackground
//				 function will contain the code that will be executed on background by taking the help of async task.
//*******************************************************************************
public class RelayResponse extends AsyncTask<String, Void, String> {
	private Activity activity;
	public AsyncResponseRelay delegateRelay = null;
	private ProgressDialog dialog;

	public RelayResponse(AsyncResponseRelay delegateR, Activity activity)
	{
		delegateRelay = delegateR;
		this.activity = activity;
		if(this.activity.getClass().getSimpleName().equals("MapsActivity")) //if it is Map's view which we started
			dialog = new ProgressDialog(this.activity);
	}	

	//*******************************************************************************
	// void onPreExecute
	//
	// Description:
	//
	// Usage: A wait dialog until the background work is completed
	//*******************************************************************************
    @Override
    protected void onPreExecute()
    {
    	//setting the wait dialog to loading screen if we are on map's view
    	if(this.activity.getClass().getSimpleName().equals("MapsActivity"))
    	{  
           dialog.setMessage(activity.getResources().getString(R.string.progress_warning)); //wait dialog to loading screen
           dialog.show(); //initiation of wait dialog starting the rotation
    	}
    }

	//*******************************************************************************
	// String doInBackground
	//
	// Description:
	//
	// URLConnection object will be initialized and when data comes from the server
	// this function will return the server response to onPostExecute
	//
	//*******************************************************************************
	@Override
    protected String doInBackground(String... params) {        
		try {
            //Assigning params to the string variables
			String link, data, line, username, password, imei, target_relay_state, msisdn, cmd_immo_off, cmd_immo_on;
			BufferedReader reader;

			username = params[0];
			password = params[1];
			imei = params[2];
			target_relay_state = params[3];
			msisdn = params[4];
			cmd_immo_off = params[5];
			cmd_immo_on = params[6];

            //Declaring link
            link = Server.link("/final/mobile_app/relay.php"); //web page on the server
            data =  URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
            data += "&" + URLEncoder.encode("imei", "UTF-8") + "=" + URLEncoder.encode(imei, "UTF-8");
            data += "&" + URLEncoder.encode("target_relay_state", "UTF-8") + "=" + URLEncoder.encode(target_relay_state, "UTF-8");
            data += "&" + URLEncoder.encode("msisdn", "UTF-8") + "=" + URLEncoder.encode(msisdn, "UTF-8");
            data += "&" + URLEncoder.encode("cmd_immo_off", "UTF-8") + "=" + URLEncoder.encode(cmd_immo_off, "UTF-8");
            data += "&" + URLEncoder.encode("cmd_immo_on", "UTF-8") + "=" + URLEncoder.encode(cmd_immo_on, "UTF-8");
            URL url = new URL(link); //making a url to connect to the server
            URLConnection conn = url.openConnection(); //making/opening a connecttion                        
            conn.setDoOutput(true); //enabling output so the POST data can be sent
            conn.setRequestProperty("Accept-Encoding", "identity");       
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream()); //OBject with an open stream
		    wr.write( data ); //Data will be loaded onto the stream
		    wr.flush();                        
		    wr.close();
		    reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")); 
		    StringBuilder sb = new StringBuilder();
		    line = reader.readLine(); //reading first line and storing in var line
		    if(line != null) { // if response was not null
        	    sb.append(line);
            }
		    reader.close();
		    return sb.toString(); //string data of response
		    
		} catch(IOException e) {
			e.printStackTrace();
			return "problem";
		} catch (Exception e) {
			e.printStackTrace();
			return "problem";
		}
	}
	
	//*******************************************************************************
	// void onPostExecute
	//
	// Description:
	//
	// after doInBackground task compleltion, result will be processed
	//*******************************************************************************
    @Override
    protected void onPostExecute(String result) //string arg since onPostExecute is linked to doInBackGround
    {
    	String relayResponse;
    	//Detecting problem in file reading or so
		if (delegateRelay != null) {
			switch (result) {
				case "problem":
				case "\"problem\"":
					delegateRelay.responseProblem(result, activity);
					break;
				case "notMatched":
				case "\"notMatched\"":
					delegateRelay.responseProblem(result, activity);
					break;
				default:
					if (result.equals(null) || result.equals("") || result.equals("null")) {
						relayResponse = null;
					} else {
						relayResponse = result;
					}
					delegateRelay.relayFinish(relayResponse);
					break;
			}
		}
    	//the dialog only exists on map's view
    	if(this.activity.getClass().getSimpleName().equals("MapsActivity"))
        {
           if (dialog.isShowing()) 
               dialog.dismiss();          
        }
    }
}
