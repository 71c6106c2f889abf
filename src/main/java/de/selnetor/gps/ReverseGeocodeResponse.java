/*
 * Fetches a reverse-geocoding reply over HTTP off the main thread and hands the outcome to an
 * AsyncResponseReverseGeocode. doInBackground sends the latitude and longitude as a URL-encoded
 * latlng query to the address from Server.geocoder and reads the whole body as text, returning
 * "problem" on any exception. onPostExecute, on the main thread, routes "problem" and
 * "notMatched", bare or quoted, to responseProblem and parses anything else into a JSONObject for
 * reverseGeocodeFinish.
 */
package de.selnetor.gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocodeResponse extends AsyncTask<String, Void, String> {
    /**
     * Public so callers can replace it after construction; when it is null, onPostExecute drops
     * the result.
     */
    public AsyncResponseReverseGeocode delegateReverseGeocode = null;
    private ProgressDialog dialog;
    private Activity activity;

    public ReverseGeocodeResponse(AsyncResponseReverseGeocode delegate, Activity activity){
        this.delegateReverseGeocode = delegate;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        String result;
        try{
            String latitude = params[0];
            String longitude = params[1];
            // At least three parameters must be passed; fewer throw inside the try, and the result
            // becomes "problem".
            String extra = params[2];
            String latlngStr = latitude+","+longitude;
            String link=Server.geocoder();
            // Latitude 41.0 and longitude 29.0 give the query latlng=41.0%2C29.0, since the comma
            // is percent-encoded.
            String data = URLEncoder.encode("latlng", "UTF-8") + "=" + URLEncoder.encode(latlngStr, "UTF-8");

            URL url = new URL(link+"?"+data);

            URLConnection conn = url.openConnection();
            conn.setDoOutput(false);
            conn.setRequestProperty("Accept-Encoding", "identity");

            InputStream response = conn.getInputStream();
            // Decoded with the platform default charset, one char at a time until read returns -1.
            InputStreamReader responseReader=new InputStreamReader(response);
            int readerData=responseReader.read();

            StringBuilder sb= new StringBuilder();
            char current;
            while (readerData!=-1){
                current= (char)readerData;
                readerData=responseReader.read();
                sb.append(current);
            }
            responseReader.close();
            result=sb.toString();
        } catch (IOException e){
            e.printStackTrace();
            result="problem";
        } catch (Exception e) {
            e.printStackTrace();
            result="problem";
        }

        return result;
    }

    protected void onPostExecute(String result) {
        JSONObject coordinateInfo=null;

        try {
            if (delegateReverseGeocode != null){
                switch (result) {
                    case "problem":  case "\"problem\"":
                        delegateReverseGeocode.responseProblem(result, activity);
                        break;
                    case "notMatched":  case "\"notMatched\"":
                        delegateReverseGeocode.responseProblem(result, activity);
                        break;
                    default:
                        // An empty body or the literal text null leaves coordinateInfo null, so
                        // reverseGeocodeFinish receives null for an empty reply.
                        if (!result.equals(null) && !result.equals("") && !result.equals("null")) {
                            coordinateInfo = new JSONObject(result);
                        }

                        delegateReverseGeocode.reverseGeocodeFinish(coordinateInfo);
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
            delegateReverseGeocode.reverseGeocodeFinish(null); // an unreadable reply, as an empty one
        }
    }
}
