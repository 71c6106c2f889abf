/*
 * Runs the reports screen: a host for the report menu and the daily or monthly report fragments,
 * plus a side drawer that lists vehicles. onCreate fills the action-bar dropdown and starts a
 * last-known-position request with the stored credentials. lastKnownFinish rebuilds the drawer
 * from each reply, and while the activity is resumed a Timer repeats that request every 15
 * seconds. fragmentType records which fragment fills the container and is kept in step with the
 * drawer lock. onReportSelected and openMainReportMenu change both, and displayView uses
 * fragmentType to pass the tapped vehicle to the right fragment. Server errors go to
 * responseProblem, which returns to HomeActivity.
 */
package de.selnetor.gps;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.selnetor.gps.adapter.NavDrawerListAdapter;
import de.selnetor.gps.adapter.TitleNavigationAdapter;
import de.selnetor.gps.model.NavDrawerItem;
import de.selnetor.gps.model.SpinnerNavItem;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Acts as the callback target for three sources: the action-bar dropdown, LastKnownResponse and
 * ReportsMenuFragment's report choice.
 */
public class ReportsActivity extends FragmentActivity implements ActionBar.OnNavigationListener, AsyncResponseLastKnown, ReportsMenuFragment.ReportTypeSelectedListener {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private ArrayList<SpinnerNavItem> navSpinner;
	private ArrayList<NavDrawerItem> navDrawerItems;
	/**
	 * Filled from Owner.getUsernamePassword; elements 0 and 1 are passed, in that order, as the
	 * first two arguments of every last-known request.
	 */
	private String[] userPass = new String[2];
	
	/**
	 * Created in onResume; onPause, onStop and onDestroy each cancel them and set them to null, so
	 * whichever runs first stops the sync and the later null checks skip the rest.
	 */
	private Timer timer;
	private TimerTask timerTask;
	
	LastKnownResponse asyncLastKnown;
	private AsyncResponseLastKnown delegate;
	/**
	 * -1 while ReportsMenuFragment is shown, 0 for the daily report and 1 for the monthly report,
	 * as set by onReportSelected. displayView casts the container's fragment according to this
	 * value, and onSaveInstanceState stores it.
	 */
	private int fragmentType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports);
		
		asyncLastKnown = new LastKnownResponse(delegate, ReportsActivity.this);
		asyncLastKnown.delegate = this;

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		navSpinner = new ArrayList<SpinnerNavItem>();
		// Titles and icons are paired by index; getResourceId returns -1 for a title that has no
		// matching icon entry.
		String navSpinnerTitles[] = getResources().getStringArray(R.array.dropdown_strings);
		TypedArray navSpinnerIcons = getResources().obtainTypedArray(R.array.dropdown_icons);

        for(int spinnerCounter = 0; spinnerCounter < navSpinnerTitles.length; spinnerCounter ++){
        	navSpinner.add(new SpinnerNavItem(navSpinnerTitles[spinnerCounter], navSpinnerIcons.getResourceId(spinnerCounter, -1)));
        }
        // A TypedArray must be recycled once its values have been read.
        navSpinnerIcons.recycle();

    	final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setIcon(null);
        // setDisplayOptions(int) replaces the whole option set, so after this line only home-as-up
        // and the title are shown, and the drawer toggle's indicator can appear.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        TitleNavigationAdapter navAdapter = new TitleNavigationAdapter(getApplicationContext(), navSpinner);
        // Selections in the dropdown arrive in onNavigationItemSelected.
        actionBar.setListNavigationCallbacks(navAdapter, this);

		// Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
		// again.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.device_menu, R.string.device_menu) {

			@Override
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Preselects the spinner entry titled "Berichte" so the list navigation shows this screen.
		// onNavigationItemSelected treats that title as a no-op.
		for(int i = 0; i < navSpinner.size(); i ++){
			switch(navSpinner.get(i).getTitle()){
				case "Berichte":
					actionBar.setSelectedNavigationItem(i);
					break;
			}
		}

		setTitle(R.string.device_menu);

		// First sync: the reply comes back through lastKnownFinish, or through responseProblem on
		// failure, because delegate is set to this.
		Owner ownerFunctions = new Owner();
		userPass = ownerFunctions.getUsernamePassword(getApplicationContext());
		LastKnownResponse asyncLastKnown = new LastKnownResponse(delegate, ReportsActivity.this);
        asyncLastKnown.delegate = this;

        asyncLastKnown.execute(userPass[0], userPass[1]);
        
        // The vehicle list stays shut until a report type is chosen: onReportSelected unlocks it
        // and openMainReportMenu locks it again.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        
        if (findViewById(R.id.reportsFragmentContainer) != null) {
        	 // On recreation the fragment manager restores the previous fragment, and adding the
        	 // menu again would put a second one in the container; the report type and the
        	 // drawer's lock come back with it.
        	 if (savedInstanceState != null) {
        		 fragmentType = savedInstanceState.getInt("fragmentType", -1);
        		 if (fragmentType != -1) {
        			 mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        		 }
                 return;
             }
        	 // First creation only: the menu fragment goes into the empty container and
        	 // fragmentType stays -1.
        	 FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	 ft.add(R.id.reportsFragmentContainer, new ReportsMenuFragment());
        	 ft.commit();
        }

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate, so the drawer is unlocked again when a report fragment comes back.
		outState.putInt("fragmentType", fragmentType);
	}

	/**
	 * Repeats the request from onCreate with freshly read credentials and a new response object.
	 * The timer in onResume calls it.
	 */
	public void mainSync(){

		Owner ownerFunctions = new Owner();
		userPass = ownerFunctions.getUsernamePassword(getApplicationContext());
		LastKnownResponse asyncLastKnown = new LastKnownResponse(delegate, ReportsActivity.this);
        asyncLastKnown.delegate = this;

        asyncLastKnown.execute(userPass[0], userPass[1]);

	}
	
	@Override
	protected void onResume() {

		super.onResume();
		
		timer = new Timer();
		// A TimerTask runs on the Timer's own thread, so the work is posted to the main looper and
		// mainSync runs on the UI thread.
		final Handler mHandler = new Handler(Looper.getMainLooper());
		timerTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mainSync();
					}
				});
			}
		};

		// The first sync comes 15 s after resume and then every 15 s. scheduleAtFixedRate keeps to
		// that grid even if a run is delayed.
		long delay = 15 * 1000L;
		long period = 15 * 1000L;
		timer.scheduleAtFixedRate(timerTask, delay, period);
		
	}
	
	@Override
	public void onReportSelected(int position){

		fragmentType = position;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Structures structuralFunctions = new Structures();
		String toastString = "";
		
		switch(position){
			
		case 0:
			ft.replace(R.id.reportsFragmentContainer, new ReportsDailyActFragment());
			toastString = getResources().getString(R.string.daily_act_opened);
			break;
		case 1:
			ft.replace(R.id.reportsFragmentContainer, new ReportsMonthlyActFragment());
			toastString = getResources().getString(R.string.monthly_act_opened);
			break;
		
		}
		
		ft.commit();
		
		// A report fragment needs a vehicle, so the drawer becomes usable from here on.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		structuralFunctions.showToast(toastString, getApplicationContext(), getLayoutInflater());

	}
	
	/***
	 * Called when invalidateOptionsMenu() is triggered
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		mDrawerLayout.isDrawerOpen(mDrawerList);
		return super.onPrepareOptionsMenu(menu);
	
	}

	private class SlideMenuClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			displayView(position);
		}

	}

	/**
	 * Handles a tap in the vehicle drawer according to the item's type. Types 0 and 2 cannot be
	 * chosen: the item is unchecked and a toast explains why. Type 1 is checked, and its attribute
	 * object is handed to the report fragment currently in the container, then the drawer closes.
	 * When fragmentType is -1 no fragment is told.
	 */
	private void displayView(int position){

		FragmentManager fm = getSupportFragmentManager();
		Structures structuralFunctions = new Structures();
		String toastString;
		
		switch(navDrawerItems.get(position).getItemType()){
		
			case 0:
				mDrawerList.setItemChecked(position, false);
				toastString = getResources().getString(R.string.report_only_once_vehicle);
				structuralFunctions.showToast(toastString, getApplicationContext(), getLayoutInflater());
								
				break;
				
			case 1:
				mDrawerList.setItemChecked(position, true);
				mDrawerList.setSelection(position);
				
				// The cast below only matches because fragmentType is set in the same step that
				// puts that fragment class in the container.
				switch(fragmentType){
					case 0 : 
						ReportsDailyActFragment dailyFragment = (ReportsDailyActFragment)fm.findFragmentById(R.id.reportsFragmentContainer);
						dailyFragment.setSelectedVehicle(navDrawerItems.get(position).getAttr());
						break;
					case 1 :
						ReportsMonthlyActFragment monthlyFragment = (ReportsMonthlyActFragment)fm.findFragmentById(R.id.reportsFragmentContainer);
						monthlyFragment.setSelectedVehicle(navDrawerItems.get(position).getAttr());
						break;
					default: break;
				}
				
				mDrawerLayout.closeDrawer(mDrawerList);
				
				break;
				
			case 2:
				mDrawerList.setItemChecked(position, false);
				toastString = getResources().getString(R.string.report_only_once_vehicle);
				structuralFunctions.showToast(toastString, getApplicationContext(), getLayoutInflater());
				break;
			
		}

		setTitle(R.string.device_menu);

	}

	@Override
	public void setTitle(CharSequence title) {

		getActionBar().setTitle(title);
	
	}

	/**
	 * override the onPostCreate() So that the state of the drawer indicator can be set after onRestoreInstanceState was called.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
		
	}

	/**
	 * override the onConfigurationChanged() to propagate configuration
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {

		super.onConfigurationChanged(config);
		
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(config);
	
	}

	/**
	 * Called with each reply to the last-known request. It rebuilds the drawer's items and adapter
	 * from the array while keeping the checked row index. A null array only shows the sync_undone
	 * toast, and the old list stays.
	 */
	@Override
	public void lastKnownFinish(JSONArray lastKnownArray) {

		Structures structuralFunctions = new Structures();

		if(lastKnownArray != null){

			// preserve selection border
		    int listSelectedPosition = mDrawerList.getCheckedItemPosition();

			// load slide menu items
			TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

			Vehicles vehicleFunctions = new Vehicles();
			navDrawerItems = vehicleFunctions.setNavDrawerVehicles(lastKnownArray, navMenuIcons);

			// recycling the array
			navMenuIcons.recycle();

			// setting the nav drawer list item click listener
			mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

			// setting the nav drawer list adapter
			NavDrawerListAdapter adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
			mDrawerList.setAdapter(adapter);
			
			// preserve selection border
		    mDrawerList.setItemChecked(listSelectedPosition, true); 

		}else{
		
			String toastString = getResources().getString(R.string.sync_undone);
			structuralFunctions.showToast(toastString, getApplicationContext(), getLayoutInflater());
		
		}

	}
	
	/**
	 * Called by a report fragment after a date is picked while no vehicle is selected yet.
	 */
	public void openVehicleList(){
		
		mDrawerLayout.openDrawer(mDrawerList);
		
	}
	
	/**
	 * Returns to the report menu and restores the state that onCreate sets for it: drawer locked
	 * closed, fragmentType -1 and no checked vehicle.
	 */
	public void openMainReportMenu(){
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.reportsFragmentContainer, new ReportsMenuFragment());
		ft.commit();
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		fragmentType = -1;
		mDrawerList.setItemChecked(mDrawerList.getCheckedItemPosition(), false);
		
	}
	
	@Override
	public void onPause() {

		super.onPause();
		
		// The null checks matter because all three lifecycle methods run this same teardown.
		if (timer != null){
			timer.cancel();
			timer = null;
		}
		
		if(timerTask != null){
			timerTask.cancel();
			timerTask = null;
		}
		
	}


	@Override
	public void onStop() {

		super.onStop();
		
		if (timer != null){
			timer.cancel();
			timer = null;
		}
		
		if(timerTask != null){
			timerTask.cancel();
			timerTask = null;
		}
		
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		if (timer != null){
			timer.cancel();
			timer = null;
		}
		
		if(timerTask != null){
			timerTask.cancel();
			timerTask = null;
		}
		
		if (isFinishing()) {
		    finish();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean keepItem;
		Structures structuralFunctions = new Structures();
		String toastString;
		
		// Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			switch(mDrawerLayout.getDrawerLockMode(mDrawerList)){
			
				case DrawerLayout.LOCK_MODE_UNLOCKED:
					break;
				case DrawerLayout.LOCK_MODE_LOCKED_CLOSED:
					mDrawerLayout.closeDrawer(mDrawerList);
					toastString = getResources().getString(R.string.report_vehicle_list_warning);
					structuralFunctions.showToast(toastString, getApplicationContext(), getLayoutInflater());
					break;
					
			}
				
			keepItem = true;
			
		} else {
			
			keepItem = super.onOptionsItemSelected(item);
			
		}

	    return keepItem;
	    
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		// The entry is looked up by itemId and chosen by its title. The two other titles start
		// their activity and finish this one. The title of this screen does nothing, so the
		// preselection made in onCreate does not navigate away.
		switch(navSpinner.get((int)itemId).getTitle()){
			case "Kartenansicht":
				Intent intentMaps = new Intent(getApplicationContext(), MapsActivity.class);
				startActivity(intentMaps);
				finish();
				overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
				break;
			case "Berichte":
				break;
			case "Einstellungen":
				Intent intentSettings = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intentSettings);
				finish();
				overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
				break;
		}
		  
		  return true;
		  
	}
	
	@Override
	public void responseProblem(final String result, final Activity activity) {
		
		Structures structuralFunctions = new Structures();
		Owner ownerFunctions = new Owner();
		String toastString = "";

		// Each result is matched both bare and wrapped in double quotes. Only "notMatched" also
		// deletes the stored user. Every case then shows a toast and goes to HomeActivity.
		switch(result){
			case "problem":
			case "\"problem\"":
				toastString = getResources().getString(R.string.error_server_connection);
				break;
			case "notMatched":
			case "\"notMatched\"":
				toastString = getResources().getString(R.string.error_invalid_email_or_username);
				ownerFunctions.deleteUser(getApplicationContext());
				break;
			default:
				toastString = getResources().getString(R.string.error_server_connection);
				break;
		}

		structuralFunctions.showToast(toastString, getApplicationContext(), getLayoutInflater());

		Intent intentHome = new Intent(getApplicationContext(), HomeActivity.class);
		startActivity(intentHome);
		finish();
		overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
		
	}

}
