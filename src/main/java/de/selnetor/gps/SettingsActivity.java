/*
 * Hosts a two-page settings screen where a tab host and a view pager are kept in step. Page 0
 * locks the vehicle drawer closed, and page 1 unlocks it and asks the user to pick a vehicle. The
 * drawer's vehicle list comes from a last-known request. That request is started once in onCreate
 * and then every 15 seconds while the activity is resumed, and lastKnownFinish rebuilds the drawer
 * items and adapter from each reply. Picking a vehicle hands its attributes to the breach fragment
 * and requests that vehicle's breach settings, which violationFinish writes into the form fields.
 * Error replies go through responseProblem, which returns to the home screen.
 */
package de.selnetor.gps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import de.selnetor.gps.adapter.NavDrawerListAdapter;
import de.selnetor.gps.adapter.TabsPagerAdapter;
import de.selnetor.gps.adapter.TitleNavigationAdapter;
import de.selnetor.gps.model.NavDrawerItem;
import de.selnetor.gps.model.SpinnerNavItem;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own delegate for both the last-known and the violation tasks, so their results
 * arrive in lastKnownFinish and violationFinish.
 */
public class SettingsActivity extends FragmentActivity implements ActionBar.OnNavigationListener,AsyncResponseLastKnown,AsyncResponseViolation {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Username at index 0 and password at index 1. Each request started here reloads them from
	 * Owner first and passes them in that order.
	 */
	private String[] userPass= new String[2];
	private ArrayList<SpinnerNavItem> navSpinner;
	/**
	 * Drawer position of the vehicle whose breach settings were last requested, or -1 until one is
	 * picked. violationFinish reads it to build the form title, and refused clicks check it again.
	 */
	private int lastSelectedDrawerPosition = -1;

    /**
     * Created in onResume, then cancelled and cleared in onPause, onStop and onDestroy, so a timer
     * exists only while the activity is resumed.
     */
    private Timer timer;
    private TimerTask timerTask;

	LastKnownResponse asyncLastKnown;
	SettingsGetBreachResponse asyncViolation;
    private AsyncResponseLastKnown delegate;
	private AsyncResponseViolation delegateViolation;
	
	/**
	 * Replaced by each non-null last-known reply and stays null until the first one arrives.
	 * displayView and violationFinish index into it, so they depend on that reply having come in.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;

	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// The constructor gets the delegate field, which is still null at this point. Assigning
		// the task's own delegate field to this activity afterwards is what routes the result to
		// lastKnownFinish.
		asyncLastKnown = new LastKnownResponse(delegate,this);
		asyncLastKnown.delegate=this;
		asyncViolation = new SettingsGetBreachResponse(delegateViolation,this);
		asyncViolation.delegateViolation=this;
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		navSpinner = new ArrayList<SpinnerNavItem>();
		String[] navSpinnerTitles = getResources().getStringArray(R.array.dropdown_strings);// get the titles
		TypedArray navSpinnerIcons = getResources().obtainTypedArray(R.array.dropdown_icons);// get the icons according to the titles
		// Builds one spinner entry per title and takes the icon at the same index, or -1 when the
		// icon array has no resource there.
		for (int spinnerCounter = 0; spinnerCounter < navSpinnerTitles.length; spinnerCounter ++ )// get the total number of drawer list items
		{
			navSpinner.add(new SpinnerNavItem(
					navSpinnerTitles[spinnerCounter],
					navSpinnerIcons.getResourceId(spinnerCounter, -1)));
		}
		// The typed array is released as soon as the icon ids have been read, and it is not used
		// after this.
		navSpinnerIcons.recycle();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);// display navigational context and provides an option that can be activated for navigation (see the Home icon in the upper left corner)
		actionBar.setHomeButtonEnabled(false);// set whether the Home affordance on the action bar responds to click, icon on the left of the action bar
		actionBar.setIcon(null);
		// Replaces the whole option set, so only home-as-up and the title are shown, whatever the
		// calls above set.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE); // display options for the action bar
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);// list navigation mode

		TitleNavigationAdapter navAdapter = new TitleNavigationAdapter(
				getApplicationContext(), navSpinner);
		// Spinner selections arrive in onNavigationItemSelected.
		actionBar.setListNavigationCallbacks(navAdapter, this);
		// enabling action bar app icon and behaving it as toggle button
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.device_menu, R.string.device_menu) {
			// Redraws the action bar menu on each close and open, so onPrepareOptionsMenu runs
			// again.
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		/*
		 * TabHeaderTitles and respective adapters
		 */
		final String[] tabsTitles = {"Zugangsdaten", "Alarmierung"};
		
		// The TabHost is taken from the layout by id, so setup must run before any tab is added.
		final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
	    tabHost.setup();
	    TabHost.TabSpec spec;
	    /*
	     * Set tabs dynamically as the same name given above
	     */
	    for(int i = 0; i < tabsTitles.length; i++){
	    	String tabName = tabsTitles[i];
	    	// The tab's tag and label are both the title, which the tab listener matches back to a
	    	// page index. Every tab shares one placeholder content view because the pager shows
	    	// the real pages.
	    	spec = tabHost.newTabSpec(tabName);
	        spec.setContent(R.id.fakeTabContent);
	        spec.setIndicator(tabName);
	    	tabHost.addTab(spec);
	    }
	    /*
	     * Set View pager for adapter and change page according to tab click
	     */
		viewPager = (ViewPager) findViewById(R.id.pager);
		// The pager gets one page per tab title, so tab index and page index always match.
		TabsPagerAdapter mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), tabsTitles.length);
		viewPager.setAdapter(mAdapter);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {  

		      public void onTabChanged(String tabId) {  
		    	  // Maps the tag back to its index. For example, "Alarmierung" gives 1 and moves
		    	  // the pager to page 1, while a tag not in the list leaves the pager where it is.
		    	  for(int i = 0; i < tabsTitles.length; i++){
		    		  if(tabId.equals(tabsTitles[i])){
		    			  viewPager.setCurrentItem(i);
		    			  break;
		    		  }
		    	  }
		      }  
		    });  

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Keeps the tabs in step on swipes. Changing the tab fires onTabChanged, which
				// then asks for the page already shown.
				tabHost.setCurrentTab(position);
	        	switch(position){
	        	case 0:
	        		/*
					 * Slider is locked when Zugangsdaten is open
					 */
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					/*
					 * Setting of the selected list item
					 */


					EditText breachMileage = (EditText) findViewById(R.id.breachMileage);
					EditText breachVelocity = (EditText) findViewById(R.id.breachVelocity);
					EditText breachJourneyDuration = (EditText) findViewById(R.id.breachJourneyDuration);
					EditText breachJourneyLength = (EditText) findViewById(R.id.breachJourneyLength);
					EditText breachParking = (EditText) findViewById(R.id.breachParking);
					CheckBox apInfo = (CheckBox) findViewById(R.id.apInfo);

					// Disables the breach fields found in the activity's view tree and unchecks
					// the drawer's current entry, so returning to page 0 leaves no vehicle picked
					// in the list. They are enabled again only when violationFinish fills them.
					breachMileage.setEnabled(false);
					breachVelocity.setEnabled(false);
					breachJourneyDuration.setEnabled(false);
					breachJourneyLength.setEnabled(false);
					breachParking.setEnabled(false);
					apInfo.setSelected(false);

					mDrawerList.setItemChecked(mDrawerList.getCheckedItemPosition(),false);

	        		break;
	        	case 1:
	        		/*
					 * Slider is unlocked when Alarmierung is open
					 */
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					/*
					 * Show dialog
					 */
					final Dialog dialog = new Dialog(SettingsActivity.this);

					// An untitled dialog built from the shared commercial layout prompts for a
					// vehicle. Its button opens the now unlocked drawer before dismissing, and the
					// dialog shows again each time page 1 is selected.
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.commercial_dialog);

					TextView dialogTxt = (TextView) dialog.findViewById(R.id.commTextView);
					dialogTxt.setText(getResources().getString(R.string.breach_vehicle_select));

					ImageView image = (ImageView) dialog.findViewById(R.id.commDialogImage);
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));

					Button approveButton = (Button) dialog.findViewById(R.id.commDialogButton);
					approveButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mDrawerLayout.openDrawer(mDrawerList);
							dialog.dismiss();
						}
					});
					dialog.show();
	        		break;
	        	}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// Selection of the settings spinner item
        for(int i=0; i < navSpinner.size(); i++){
        	// Preselects the entry titled "Einstellungen" so the spinner shows this screen. That
        	// title matches no case in onNavigationItemSelected, so no other screen is opened.
        	switch(navSpinner.get(i).getTitle()){
        	case "Einstellungen":
        		actionBar.setSelectedNavigationItem(i);
        	}
        }

		// Goes through the setTitle override below, which writes the action bar title.
		setTitle(R.string.device_menu);
		
		/*
		 * Owner info and sync
		 */
		Owner ownerFunctions = new Owner();
		// First drawer fill, with its reply landing in lastKnownFinish. Like mainSync, it builds a
		// fresh local task rather than starting the field created at the top of onCreate.
		userPass = ownerFunctions.getUsernamePassword(getApplicationContext());
		LastKnownResponse asyncLastKnown = new LastKnownResponse(delegate,this);
		asyncLastKnown.delegate = this; 
		asyncLastKnown.execute(userPass[0],userPass[1]);
		/*
		 * Drawer set according to current view pager
		 */
		switch (viewPager.getCurrentItem()) {
		// Applies the lock rule for whichever page is showing now, because onPageSelected runs
		// only on later page changes.
		case 0:
			/*
			 * Slider is locked when Zugangsdaten is open
			 */
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			break;
		default:
			/*
			 * Slider is unlocked when Zugangsdaten is not open
			 */
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			break;
		}
	}

	/**
	 * Fills the breach form from the first element of the reply, whose "violation" field is itself
	 * a JSON string and gets parsed a second time. Any missing key or malformed string throws
	 * JSONException. Fields already set stay as they are, and the sync-failed toast is shown.
	 */
	@Override
	public void violationFinish(JSONArray violationARR) {
		/*
		 * Setting of vehicle attributes and checking of checkboxes
		 */

		try {
			/*
			  * Creating of a new JSON object
			  */
			String violationSTR = violationARR.getJSONObject(0).getString("violation");
			JSONObject violation = new JSONObject(violationSTR);

			TextView breachTitle = (TextView) findViewById(R.id.appBreachSettings);
			EditText breachMileage = (EditText) findViewById(R.id.breachMileage);
			EditText breachVelocity = (EditText) findViewById(R.id.breachVelocity);
			EditText breachJourneyDuration = (EditText) findViewById(R.id.breachJourneyDuration);
			EditText breachJourneyLength = (EditText) findViewById(R.id.breachJourneyLength);
			EditText breachParking = (EditText) findViewById(R.id.breachParking);

			CheckBox apInfo = (CheckBox) findViewById(R.id.apInfo);
			/*
			 * Checkboxes are reseted in the beginning, then checked according to server inputs
			 */
			apInfo.setChecked(false);

		    /*
		     * Edittexts get server inputs
		     */
			breachMileage.setEnabled(true);
			breachVelocity.setEnabled(true);
			breachJourneyDuration.setEnabled(true);
			breachJourneyLength.setEnabled(true);
			breachParking.setEnabled(true);
			
			// The title is the vehicle at lastSelectedDrawerPosition plus a fixed suffix, for
			// example the second vehicle when position 1 was picked.
			breachTitle.setText(navDrawerItems.get(lastSelectedDrawerPosition).getTitle()+ getResources().getString(R.string.breach_vehicle_in_day));

			breachMileage.setText(violation.getString("mileage"));
			breachVelocity.setText(violation.getString("velocity"));
			breachJourneyDuration.setText(violation.getString("journey_duration"));
			breachJourneyLength.setText(violation.getString("journey_length"));
			breachParking.setText(violation.getString("parking"));


			// When ap_info is null or absent, the box keeps the unchecked state set above.
			// Otherwise only the exact string "true" checks it.
			if (violation.isNull("ap_info")) {
				// Do nothing
			} else {
				if(violation.getString("ap_info").equals("true")){
				 			apInfo.setChecked(true);
				 		}else{
				 			apInfo.setChecked(false);
				 		}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			new Structures().showToast(getResources().getString(R.string.sync_undone), getApplicationContext(), getLayoutInflater());
		}
	}
	/**
	 * Maps an error reply, with or without surrounding quotes, to a toast. "notMatched" also
	 * deletes the stored credentials, and any other value shows the connection-error text. Every
	 * case then starts the home screen, finishes this activity and plays the transition.
	 */
	public void responseProblem(String result, Activity activity) {
		Structures structuralFunctions = new Structures();
		Owner ownerFunctions = new Owner();
		String toastString;		
		switch(result){
		case "problem":
		case "\"problem\"":
			toastString = getResources().getString(R.string.error_server_connection);
			break;
		case "notMatched":
		case "\"notMatched\"":
			toastString = getResources().getString(R.string.error_invalid_email_or_username);
			/*
			 * Username and Password is deleted from device
			 */
			ownerFunctions.deleteUser(getApplicationContext());
			break;
		default:
			toastString = getResources().getString(R.string.error_server_connection);
			break;
		}
		structuralFunctions.showToast(toastString,getApplicationContext(),getLayoutInflater());
		Intent intentHome = new Intent(getApplicationContext(),HomeActivity.class);
		startActivity(intentHome);
		finish();
		overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }
 
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Structures structuralFunctions = new Structures();
        // toggle nav drawer on selecting action bar app icon/title
        if (mDrawerToggle.onOptionsItemSelected(item)) {
	    	// Runs only when the toggle consumed the click. On page 0 the drawer is forced shut, a
	    	// toast says the list is closed, and false is returned. On page 1 the toggle's
	    	// handling stands and true is returned.
	    	switch (viewPager.getCurrentItem()) {
			case 0:
	    		mDrawerLayout.closeDrawer(mDrawerList);
	    		String toastString = getResources().getString(R.string.profile_vehicle_list_closed);
	    		structuralFunctions.showToast(toastString,getApplicationContext(),getLayoutInflater());
				break;
			case 1:
				/*
				 * Action Bar is unlocked when Alarmierung is open
				 */
    			return true;
			}
            return false;
        }
        // Handle action bar actions click
        switch (item.getItemId()) {
        // Nothing is handled here, so every other item goes to the superclass.
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Switches on the title of the entry at itemId, so the adapter's ids must match list indices.
	 * "Kartenansicht" and "Berichte" open their activity and finish this one, and any other title
	 * stays here. Always returns true.
	 */
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
       switch(navSpinner.get((int) itemId).getTitle()){
       case "Profil":
    	   break;
       case "Alarmierung":
   		   break;
       case "Kartenansicht":
   		Intent intentMaps = new Intent(getApplicationContext(),MapsActivity.class);
		startActivity(intentMaps);
		finish();
		overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
   		   break;
       case "Berichte":
    	   Intent intentReports = new Intent(getApplicationContext(),ReportsActivity.class);
   		   startActivity(intentReports);
   		   finish();
		overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
   		   break;
       }
       return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }
	 
	/**
	 * Attached in lastKnownFinish each time the drawer list is rebuilt.
	 */
	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			displayView(position);
		}
	}
	
	/**
	 * Displaying fragment view for selected nav drawer list item
	 * */
	private void displayView(int position) {
		Structures structuralFunctions = new Structures();
		/*
		 * Drawer selection depends on the current page of the view pager
		 */
		switch (viewPager.getCurrentItem()) {
		// Page 0 keeps the list free of checks, so clicks there select nothing.
		case 0:
			mDrawerList.setItemChecked(position, false);
			break;
		case 1:
			String toastString;
			/*
			 * Methods for specific selected drawer item
			 */
			switch(navDrawerItems.get(position).getItemType()){
			// Types 0 and 2 take the same steps: uncheck the click, re-check the last picked
			// vehicle if there is one, and show the one-vehicle toast. No request is made.
			case 0:
				mDrawerList.setItemChecked(position, false);
				if(lastSelectedDrawerPosition!=-1){
					mDrawerList.setItemChecked(lastSelectedDrawerPosition, true);
				}
				toastString = getResources().getString(R.string.breach_once_vehicle);
				structuralFunctions.showToast(toastString,getApplicationContext(),getLayoutInflater());
				
				break;
			case 1:
				
				// The fragment is found by the pager's container id and cast. It keeps the
				// vehicle, so its own send button posts settings for that vehicle.
				SettingsBreachFragment breachFragment = (SettingsBreachFragment)
				getSupportFragmentManager().findFragmentById(R.id.pager);
		
				breachFragment.setSelectedVehicle(navDrawerItems.get(position).getAttr());

				Owner ownerFunctions = new Owner();
				userPass = ownerFunctions.getUsernamePassword(getApplicationContext());

				/*
				 * Requesting the breach settings of the selected vehicle
				 */
				SettingsGetBreachResponse asyncViolation = new SettingsGetBreachResponse(delegateViolation,this);
				asyncViolation.delegateViolation=this;
				try {
					// If the attributes have no imei, the request is not started, but the item is
					// still checked and recorded below.
					asyncViolation.execute(userPass[0],userPass[1],navDrawerItems.get(position).getAttr().getString("imei"));
				} catch (JSONException e) {
					e.printStackTrace();
				}


				mDrawerList.setItemChecked(position, true);
				mDrawerList.setSelection(position);
				
				setTitle(R.string.device_menu);
				mDrawerLayout.closeDrawer(mDrawerList);
				// Recorded for type-1 picks only, so violationFinish titles the form with this
				// vehicle when the reply arrives.
				lastSelectedDrawerPosition = position;
				break;
			case 2:
				mDrawerList.setItemChecked(position, false);
				if(lastSelectedDrawerPosition!=-1){
					mDrawerList.setItemChecked(lastSelectedDrawerPosition, true);
				}
				toastString = getResources().getString(R.string.breach_once_vehicle);
				structuralFunctions.showToast(toastString,getApplicationContext(),getLayoutInflater());
				break;
			}
			break;
		}
	}
	 
	@Override
	public void setTitle(CharSequence title) {
		// Writes straight to the action bar title.
		getActionBar().setTitle(title);
	}
	 
	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 * */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

    /**
     * Repeats the onCreate request with freshly loaded credentials and a new task instance. It is
     * run on the main thread by the timer set up in onResume.
     */
    public void mainSync(){

        Owner ownerFunctions = new Owner();
        userPass = ownerFunctions.getUsernamePassword(getApplicationContext());
        LastKnownResponse asyncLastKnown = new LastKnownResponse(delegate, this);
        asyncLastKnown.delegate = this;
        asyncLastKnown.execute(userPass[0], userPass[1]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        timer = new Timer();
        timerTask = new TimerTask() {
            // Timer runs tasks on its own thread, so each tick is posted to the main looper and
            // mainSync creates and starts its request on the UI thread.
            private Handler mHandler = new Handler(Looper.getMainLooper());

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
        // The first sync runs 15 seconds after resume and then every 15 seconds. At a fixed rate,
        // late runs are caught up back to back.
        long delay = 15000L;
        long period = 15000L;
        timer.scheduleAtFixedRate(timerTask, delay, period);
    }

    /**
     * A null array means the sync failed: only a toast is shown and the old list stays. Otherwise
     * the items, click listener and adapter are replaced. The previously checked index is then
     * re-checked, which selects the same vehicle only if the reply keeps the same order.
     */
    @Override
	public void lastKnownFinish(JSONArray lastKnownArray) {
		Structures structuralFunctions = new Structures();
		if (lastKnownArray != null) {
			int listSelectedPosition = mDrawerList.getCheckedItemPosition();
			/*
			 * New device icons
			 */
			TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
			
	        Vehicles vehicleFunctions = new Vehicles();
	        navDrawerItems = vehicleFunctions.setNavDrawerVehicles(lastKnownArray, navMenuIcons);
	        
	        // Recycle the typed array
		    navMenuIcons.recycle();
            
		    mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
    
		    NavDrawerListAdapter adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		    mDrawerList.setAdapter(adapter);

			/*
			 * Restoring of the drawer list view state
			 */
	        mDrawerList.setItemChecked(listSelectedPosition,true);
		}else{
		    String toastString = getResources().getString(R.string.sync_undone);
			structuralFunctions.showToast(toastString,getApplicationContext(),getLayoutInflater());
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot be scheduled again, which is why onResume builds a new timer
        // and task each time.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Repeats the onPause cleanup, and the null checks make it a no-op when onPause has
        // already run.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Same cleanup again for the case where the activity is destroyed without the earlier
        // callbacks having cleared the timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (isFinishing()) {
            finish();
        }

    }

}
