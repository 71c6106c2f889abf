/*
 * Sends a set of limit values (mileage, velocity, journey duration and length, parking, two
 * optional flags) to the server, keyed by username, password and IMEI, and passes the reply to an
 * AsyncResponseSetBreach delegate. The constructor creates a progress dialog, which onPreExecute
 * shows on the UI thread. doInBackground form-encodes the positional parameters, writes them to
 * the connection and reads the first reply line. Any exception turns into "problem". onPostExecute
 * sends "problem" or "notMatched", plain or quoted, to responseProblem and any other reply to
 * setBreachFinish, then dismisses the dialog.
 */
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

public class SettingsSetBreachResponse extends AsyncTask<String, Void, String> {

    /**
     * When this is null, the result is dropped and only the dialog is dismissed.
     */
    public AsyncResponseSetBreach delegateBreach = null;

    private Activity activity;
    private ProgressDialog dialog;


    public SettingsSetBreachResponse(AsyncResponseSetBreach delegate, Activity activity) {
        this.delegateBreach = delegate;
        this.activity = activity;
        // Created here so that onPreExecute and onPostExecute work on the same dialog.
        dialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {

        dialog.setMessage(activity.getResources().getString(R.string.progress_warning));
        dialog.show();

    }

    @Override
    protected String doInBackground(String... params) {
        // the response from the server
        String response;
        try {
            // arguments of the call
            String username = params[0];
            String password = params[1];
            String mileage = params[2];
            String velocity = params[3];
            String journeyDuration = params[4];
            String journeyLength = params[5];
            String parking = params[6];
            String apInfo = params[7];
            String apAll = params[8];
            String imei = params[9];

            String link = Server.link("/mobile_app/set_breach.php");

            // Construct data, we use URLEncoder.encode to escape cases
            String data = URLEncoder.encode("username", "UTF-8") + "="
                    + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("password", "UTF-8") + "="
                    + URLEncoder.encode(password, "UTF-8");
            data += "&" + URLEncoder.encode("mileage", "UTF-8") + "="
                    + URLEncoder.encode(mileage, "UTF-8");
            data += "&" + URLEncoder.encode("velocity", "UTF-8") + "="
                    + URLEncoder.encode(velocity, "UTF-8");
            data += "&" + URLEncoder.encode("journeyDuration", "UTF-8") + "="
                    + URLEncoder.encode(journeyDuration, "UTF-8");
            data += "&" + URLEncoder.encode("journeyLength", "UTF-8") + "="
                    + URLEncoder.encode(journeyLength, "UTF-8");
            data += "&" + URLEncoder.encode("parking", "UTF-8") + "="
                    + URLEncoder.encode(parking, "UTF-8");
            // apInfo and apAll are sent only when they equal "checked". For example, apInfo
            // "checked" appends "&apInfo=checked", while any other value leaves the key out.
            if ("checked".equals(apInfo)) {
                data += "&" + URLEncoder.encode("apInfo", "UTF-8") + "="
                        + URLEncoder.encode(apInfo, "UTF-8");
            }
            if ("checked".equals(apAll)) {
                data += "&" + URLEncoder.encode("apAll", "UTF-8") + "="
                        + URLEncoder.encode(apAll, "UTF-8");
            }
            data += "&" + URLEncoder.encode("imei", "UTF-8") + "="
                    + URLEncoder.encode(imei, "UTF-8");


            // Send data
            URL url = new URL(link);
            URLConnection conn = url.openConnection();
            // With output enabled, the encoded data is sent as the request body.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
            // Get the server response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // Read only the first line of the server response
            while ((line = reader.readLine()) != null) {
                // Append server response
                sb.append(line);
                break;
            }
            reader.close();
            response = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // I/O failures and all other exceptions give the same "problem" result, which
            // onPostExecute routes to responseProblem.
            response = "problem";
        } catch (Exception e) {
            e.printStackTrace();
            response = "problem";
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if (this.delegateBreach != null) {
            // The quoted cases match the same replies wrapped in double quotes.
            switch (result) {
                case "problem":
                case "\"problem\"":
                    delegateBreach.responseProblem(result, activity);
                    break;
                case "notMatched":
                case "\"notMatched\"":
                    delegateBreach.responseProblem(result, activity);
                    break;
                default:
                    delegateBreach.setBreachFinish(result);
                    break;
            }
        }

        // Checked first so that a dialog that is already closed is not dismissed again.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
