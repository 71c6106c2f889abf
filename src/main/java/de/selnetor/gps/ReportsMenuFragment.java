/*
 * Shows a menu of two buttons and reports which one was tapped to the hosting activity, which is
 * expected to implement ReportTypeSelectedListener. onAttach stores the activity as the listener
 * before onCreateView wires the buttons, and each click passes a fixed position: 0 for the daily
 * button, 1 for the monthly one.
 */
package de.selnetor.gps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ReportsMenuFragment extends Fragment {

    public ReportsMenuFragment() {}

    public interface ReportTypeSelectedListener {
        public void onReportSelected(int position);
    }

    /**
     * Set only in onAttach, from the host activity, and read by both click handlers.
     */
    ReportTypeSelectedListener mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_reports_menu, container, false);
        Button appDailyAct = (Button) rootView.findViewById(R.id.appDailyAct);
        Button appMonthlyAct = (Button) rootView.findViewById(R.id.appMonthlyAct);

        appDailyAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onReportSelected(0);
            }
        });
        appMonthlyAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onReportSelected(1);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement the interface, the cast throws ClassCastException,
            // which is printed and leaves mCallback unchanged.
            mCallback = (ReportTypeSelectedListener) activity;
        } catch (ClassCastException e){
            e.printStackTrace();
        }
    }
}
