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
//  Programm:    MapsRouteResponse
//  Description: Inherited from AsyncTask and with the help of delegates when background
//  	         work finished. This class contain constructor that assigns parameters
//				 to local variables to which the http request will be made. doInBackground
//				 function will contain the code that will be executed on background by taking the help of async task.
//*******************************************************************************
public class MapsRouteResponse extends AsyncTask<String, Void, String>
{
	private Activity activity;
	public AsyncResponseRoute delegateRoute = null;
	private ProgressDialog dialog;

	public MapsRouteResponse(AsyncResponseRoute delegateRoute, Activity activity)
	{
		this.delegateRoute = delegateRoute;
		this.activity = activity;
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
		this.dialog.setMessage(activity.getResources().getString(R.string.progress_warning)); //wait dialog to loading screen
		this.dialog.show(); //initiation of wait dialog starting the rotation
	}

	//*******************************************************************************
	// String doInBackground
	//
	// Description:
	//
	// It will assign the data to local variables on which the set parameters will be applied.
	// These parameters are passed in POST method so that they will be processed.
	//
	//*******************************************************************************
	@Override
	protected String doInBackground(String... params)
	{
		try
		{
			//Assigning params to the string variables
			String username = params[0];
			String password = params[1];
			String imei = params[2];
			String deviceName = params[3];
			String startDate = params[4];
			String endDate = params[5];
			String velocity = params[6];
			//Declaring link
			String link = Server.link("/mobile_app/routeGPX.php"); //web page on the server
			String data =  URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
			data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
			data += "&" + URLEncoder.encode("imei", "UTF-8") + "=" + URLEncoder.encode(imei, "UTF-8");
			data += "&" + URLEncoder.encode("device_name", "UTF-8") + "=" + URLEncoder.encode(deviceName, "UTF-8");
			data += "&" + URLEncoder.encode("start_date", "UTF-8") + "=" + URLEncoder.encode(startDate, "UTF-8");
			data += "&" + URLEncoder.encode("end_date", "UTF-8") + "=" + URLEncoder.encode(endDate, "UTF-8");
			data += "&" + URLEncoder.encode("velocity", "UTF-8") + "=" + URLEncoder.encode(velocity, "UTF-8");
			URL url = new URL(link); //making a url to connect to the server
			URLConnection conn = url.openConnection(); //making/opening a connecttion
			conn.setDoOutput(true); //enabling output so the POST data can be sent
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream()); //Object with an open stream
			wr.write( data ); //Data will be loaded onto the stream
			wr.flush();
			wr.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = reader.readLine(); //reading first line and storing in var line
			if(line != null) { // if response was not null
				sb.append(line);
			}
			reader.close();
			return sb.toString(); //string data of response
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return "problem";
		}
		catch (Exception e)
		{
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
		String routeResponse;
		//Detecting problem in file reading or so
		if (delegateRoute != null)
		{
			switch (result) {
				case "problem":
				case "\"problem\"":
					delegateRoute.responseProblem(result, activity);
					break;
				case "notMatched":
				case "\"notMatched\"":
					delegateRoute.responseProblem(result, activity);
					break;
				default:
					if (result.equals(null) || result.equals("") || result.equals("null")) {
						routeResponse = null;
					} else {
						routeResponse = result;
					}
					delegateRoute.routeFinish(routeResponse);
					break;
			}
		}
		if (dialog.isShowing())
		{
			dialog.dismiss();
		}
	}
}
