/*
 * Shows a fleet of vehicles on a map page hosted in a WebView and drives that page only by loading
 * javascript: URLs that call its functions, such as addVehicleIcon, setRoute, setGeofence and
 * clearMap. Background requests report back through the callback interfaces this activity
 * implements; lastKnownFinish rebuilds the navigation drawer and pushes every vehicle to the map,
 * and it is reached on each page load and on a 15-second timer. The shared field contextType
 * chooses the active function: 0 none, 1 tracking, 2 to 4 a day's route drawn in different modes,
 * 5 and 6 switching a vehicle's relay. A long press on a drawer entry sets contextType and
 * contextID, and the date-based modes then run through the date picker, onDateSet,
 * displayFunctionView, showRoute and finally routeFinish.
 */
package de.selnetor.gps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import de.selnetor.gps.adapter.NavDrawerListAdapter;
import de.selnetor.gps.adapter.TitleNavigationAdapter;
import de.selnetor.gps.model.NavDrawerItem;
import de.selnetor.gps.model.SpinnerNavItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the six response interfaces so each background request can call back into this
 * activity, plus the action bar list navigation and the date picker listener.
 */
public class MapsActivity extends FragmentActivity implements ActionBar.OnNavigationListener,
		AsyncResponseSpeedLimit, AsyncResponseGeofence, AsyncResponseRelay,
		AsyncResponseReverseGeocode, AsyncResponseLastKnown,
		AsyncResponseRoute, DatePickerDialog.OnDateSetListener {
	/** Global str array for username and password. */
	private String[] userPass = new String[2];
	/*
	 * Global contextType var for the active function. Active functions
	 * autoreplaces the bottom informations div with the right informations from
	 * the selected vehicle. Active functions also selects different icons for
	 * trailing vehicle. SET TO 0, 1, 2, 3, 4, 5 OR 6
	 */
	private int contextType = 0;
	/*
	 * Global contextID var contains the ID (same icon array in NavDrawer) for
	 * the selected vehicle for context menu.
	 */
	private int contextID;
	// Async Response Delegates
	private AsyncResponseLastKnown delegate = null;
	/**
	 * These delegate fields are never assigned here and stay null; each is handed to a response
	 * constructor, and right after that the response's own delegate field is set to this activity,
	 * which is where its results arrive.
	 */
	private AsyncResponseRoute delegateRoute = null;
	private AsyncResponseReverseGeocode delegateReverseGeocode = null;
	private AsyncResponseGeofence delegateGeofence = null;
	private AsyncResponseRelay delegateRelay = null;
	private AsyncResponseSpeedLimit delegateSpeedLimit = null;
	// Async response variables
	LastKnownResponse asyncLastKnown;
	/**
	 * A new instance is created before each execute call, in mainSync, routeFinish,
	 * displayFunctionView, reverseGeocodeFinish and setTakipetInfoContent, so these fields only
	 * hold the latest request.
	 */
	MapsRouteResponse asyncRoute;
	ReverseGeocodeResponse asyncReverseGeocode;
	GeofenceResponse asyncGeofence;
	RelayResponse asyncRelay;
	SpeedLimitResponse asyncSpeedLimit;
	// Global var for Google Maps
	private GoogleMap mMap;
	// Global timer var for auto refresh
	private Timer timer;
	/**
	 * Created in onResume and cancelled and cleared in onPause, onStop and onDestroy, so a resume
	 * starts from a fresh timer.
	 */
	private TimerTask timerTask;
	// Global variables for date picker (route)
	private DatePickerDialog dateDialog;
	/**
	 * Holds the last date picked in onDateSet; showRoute and routeFinish build their date strings
	 * from these three fields.
	 */
	private int pickerYear;
	/**
	 * Stored as 1 to 12, because onDateSet adds one to the picker's zero-based month.
	 */
	private int pickerMonthOfYear;
	private int pickerDayOfMonth;
	/*
	 * Global array for saving the last vehicle objects. Used for trail effect.
	 * Old vehicle positions can be checked for direction or trail.
	 */
	private JSONArray oldLastKnownArray;
	// Global Nav Drawer vars
	private DrawerLayout mDrawerLayout;
	/**
	 * The drawer list; its checked position marks the vehicle or group that the active function
	 * works on, and several methods read it through getCheckedItemPosition.
	 */
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	// slide menu items
	private ArrayList<NavDrawerItem> navDrawerItems;
	// Global for ActionBar DropDown-Menu
	private ArrayList<SpinnerNavItem> navSpinner;
	// Global bool var to see if map is intialized
	private boolean setupMap = false;
	// Global variables for tracking WebView page loading and redirects
	private boolean loadingFinished = true;
	/**
	 * Together with loadingFinished, lets the WebViewClient in onStart tell a redirect from a
	 * finished page, so mainSync runs once per real page load instead of once per hop.
	 */
	private boolean redirect = false;

	/**
	 * Hosts the map page; every map change in this class is a loadUrl call with a javascript: URL.
	 */
	private WebView myWebView;

	/**
	 * Zero means no relay switch is pending; a confirmed relay dialog stores the vehicle's imei
	 * here, setUpMap then captures the matching vehicle into relayVehicleObject on each refresh,
	 * and relayFinish reads that object after its delay and resets this to zero.
	 */
	private int relayVehicleImei = 0;
	private JSONObject relayVehicleObject;

	/**
	 * Builds the response objects, the action bar dropdown and the drawer, then starts loading the
	 * map page; no request is executed here, because the first data load is triggered by
	 * onPageFinished calling mainSync.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps_takipet);
		// Get last known vehicles
		asyncLastKnown = new LastKnownResponse(delegate, this);
		// Set an async response for this activity
		asyncLastKnown.delegate = this;
		// Get route of vehicles
		asyncRoute = new MapsRouteResponse(delegateRoute, this);
		// The delegate must be set after construction, since the constructor only received the
		// null field.
		asyncRoute.delegateRoute = this;
		// Get reverse geocode information
		asyncReverseGeocode = new ReverseGeocodeResponse(
				delegateReverseGeocode, this);
		asyncReverseGeocode.delegateReverseGeocode = this;
		// Relay start or stop function
		asyncRelay = new RelayResponse(delegateRelay, this);
		asyncRelay.delegateRelay = this;
		// Geofence
		asyncGeofence = new GeofenceResponse(delegateGeofence, this);
		asyncGeofence.delegateGeofence = this;
		// Speed Limit
		asyncSpeedLimit = new SpeedLimitResponse(delegateSpeedLimit, this);
		asyncSpeedLimit.delegateSpeedLimit = this;
		// Nav Drawer starts
		// Set array for nav drawer
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		// ActionBar DropDown-Menu starts
		navSpinner = new ArrayList<SpinnerNavItem>();
		// Titles and icons are paired by index, so both resource arrays must list entries in the
		// same order; a missing icon index yields -1 from getResourceId.
		String[] navSpinnerTitles = getResources().getStringArray(
				R.array.dropdown_strings);
		TypedArray navSpinnerIcons = getResources().obtainTypedArray(
				R.array.dropdown_icons);
		for (int spinnerCounter = 0; spinnerCounter < navSpinnerTitles.length; spinnerCounter++) {
			// Add item to array
			// Strings to be used, and icon
			navSpinner.add(new SpinnerNavItem(navSpinnerTitles[spinnerCounter],
					navSpinnerIcons.getResourceId(spinnerCounter, -1)));
		}
		// A TypedArray must be recycled once its values have been read.
		navSpinnerIcons.recycle();
		// Begin setting ActionBar Title and DropDown-Menu to the layout
		final ActionBar actionBar = getActionBar();
		// Hide back-arrow and icon
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setIcon(null);
		// Enabling Spinner dropdown navigation
		// ActionBar will display a drop down list navigation instead of title
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
		// In list mode the action bar shows navAdapter's entries as a dropdown, and each selection
		// calls onNavigationItemSelected.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Setting the dropdown adapter to the ActionBar
		TitleNavigationAdapter navAdapter = new TitleNavigationAdapter(
				getApplicationContext(), navSpinner);
		// Registering the callbacks can already report a selection, so onNavigationItemSelected
		// must tolerate the map entry without leaving this activity.
		actionBar.setListNavigationCallbacks(navAdapter, this);
		// The toggle ties the drawer icon in the action bar to the drawer's open and closed state;
		// onPostCreate and onConfigurationChanged keep it in sync.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, // nav menu toggle icon
				R.string.device_menu, // nav drawer open - description for
										// accessibility
				R.string.device_menu // nav drawer close - description for
										// accessibility
		) {
			@Override
			public void onDrawerClosed(View view) {
				// Opening or closing the drawer rebuilds the options menu so it can reflect the
				// drawer state.
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
		};
		// Set nav drawer toggle
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// registers a context menu to be shown for the given view (ListView)
		registerForContextMenu(mDrawerList);
		// Preselects the dropdown entry titled Kartenansicht, the map view;
		// onNavigationItemSelected has no case for that title, so selecting it keeps this activity
		// open.
		for (int i = 0; i < navSpinner.size(); i++) {
			switch (navSpinner.get(i).getTitle()) {
			case "Kartenansicht":
				actionBar.setSelectedNavigationItem(i);
				break;
			}
		}
		// Webview starts
		myWebView = (WebView) findViewById(R.id.webview);
		// Using JS
		WebSettings webSettings = myWebView.getSettings();
		// JavaScript has to be on because every map action is run as a javascript: URL against the
		// loaded page.
		webSettings.setJavaScriptEnabled(true);
		// Clear WebView Cache
		myWebView.clearCache(true);
		// Wait for page finished
		myWebView.loadUrl("https://maps.fleet-tracker.example/mobile_app/main.html");
	}
	
	/**
	 * Installs the WebViewClient on every start; a new client replaces the previous one, so the
	 * redirect flags below stay the only tracking state.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		myWebView.setWebViewClient(new WebViewClient() {
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
		        // A new URL arriving while the previous load is unfinished counts as a redirect,
		        // so the next onPageFinished is skipped.
		        if (!loadingFinished) {
		            redirect = true;
		        }
		        loadingFinished = false;
		        // Loading the URL here and returning true keeps navigation inside this WebView
		        // instead of handing it to another app.
		        view.loadUrl(urlNewString);
		        return true;
		    }
			
			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        // Marks the page as loading so a following shouldOverrideUrlLoading call is seen
		        // as a redirect.
		        loadingFinished = false;
		    }
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Trace of page A redirecting to B: onPageStarted(A) clears loadingFinished, the
				// override for B sets redirect, onPageFinished(A) only resets redirect, and
				// onPageFinished(B) finally sets loadingFinished and syncs.
				if (!redirect) {
		            loadingFinished = true;
		        }

		        if (loadingFinished && !redirect) {
		        	// Route modes 2 to 4 skip the sync so the drawn route is not overlaid with
		        	// fresh vehicle icons; mainSync repeats the same check.
		        	if (contextType != 2 && contextType != 3 && contextType != 4) mainSync();
		        } else{
		            redirect = false;
		        }
			}
		});
		
		// Webview ends
    }
    
    /**
     * Starts the auto refresh while the activity is in the foreground.
     */
    @Override
	protected void onResume() {
		super.onResume();
		// Creating timer
		timer = new Timer();
		// Initializing timer task
		timerTask = new TimerTask() {
			// Timer runs its tasks on its own background thread, so each tick is posted to the
			// main looper, where mainSync may touch views and the WebView.
			private Handler mHandler = new Handler(Looper.getMainLooper());
			@Override
			public void run() {
				// RUN MAIN SYNC METHOD (AUTOREFRESH)
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mainSync();
					}
				});
			}
		};
		// Setting timer schedule every 15s
		long delay = 15000;
		long period = 15000;
		// First tick after 15000 ms and then one every 15000 ms; ticks during route modes still
		// fire but mainSync ignores them.
		timer.scheduleAtFixedRate(timerTask, delay, period);
	}

	/**
	 * Stopping the timer here pairs with onResume creating a new one, so pause and resume cycles
	 * do not stack timers.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// When the activity is closing, the active function is dropped.
		if (isFinishing())
			contextType = 0;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Repeats the onPause cleanup; the null checks make a second cancel a no-op.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (isFinishing()) {
			contextType = 0;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Same timer cleanup as onPause, for the case where earlier callbacks were skipped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (isFinishing()) {
			contextType = 0;
			finish();
		}
	}

	/**
	 * Builds the long-press menu for a drawer entry, using info.id as the index into
	 * navDrawerItems; item type 0 is a group and type 1 a single vehicle, and other types get no
	 * menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// showing context menu
		switch (navDrawerItems.get((int) info.id).getItemType()) {
		// Groups get the group menu and a header made of the group title plus a suffix string.
		case 0:
			getMenuInflater().inflate(R.menu.contextmenugroup, menu);
			menu.setHeaderTitle(navDrawerItems.get((int) info.id).getTitle()
					+ getResources().getString(R.string.context_departman_menu));
			break;
		// Vehicles get the plain menu unless the relay attribute is set, in which case output bit
		// 0 decides between the deactivate and activate relay menus.
		case 1:
			try {
				/*
				 * First check if the requested vehicle has the
				 * digital_outputs_bit value.
				 */
				int context_digital_outputs_bit = navDrawerItems
						.get((int) info.id).getAttr()
						.getInt("digital_outputs_bit");
				/*
				 * Secondly, check the attribute keys if there are already
				 * these values. Check if the value is not empty and not equals
				 * "null"
				 */
				if ((navDrawerItems.get((int) info.id).getAttr()
						.getString("relay") == null)
						|| (navDrawerItems.get((int) info.id).getAttr()
								.getString("relay").isEmpty())
						|| (navDrawerItems.get((int) info.id).getAttr()
								.getString("relay").equals("null"))) {
					/*
					 * This method will be called when there are no relay or
					 * digital_outputs attributes and so the vehicle does not
					 * have these functions like stopping the vehicle.
					 */
					getMenuInflater().inflate(R.menu.contextmenu, menu);
				} else {
					/*
					 * Now it is possible to request the values of
					 * digital_outputs_bit, number_of_digital_outputs and relay
					 */
					// Check if relay is not 0
					if ((navDrawerItems.get((int) info.id).getAttr()
							.getString("relay") == "0")
							|| (navDrawerItems.get((int) info.id).getAttr()
									.getInt("relay") == 0)) {
						getMenuInflater().inflate(R.menu.contextmenu, menu);
					} else if ((navDrawerItems.get((int) info.id).getAttr()
							.getString("relay") == "1")
							|| (navDrawerItems.get((int) info.id).getAttr()
									.getInt("relay") == 1)) {
						// The loop runs once per digital output, but only index 0 is tested; no
						// outputs means no relay menu at all. Example: digital_outputs_bit 5
						// (binary 101) gives 5 & 1 = 1, so the deactivate menu; a value of 4 gives
						// 4 & 1 = 0, so the activate menu.
						for (int i = 0; i < navDrawerItems.get((int) info.id)
								.getAttr().getInt("no_of_digital_outputs"); i++) {
							/*
							 * Check if the selected vehicle has digital
							 * outputs, if not, the loop does not run, if
							 * true, check what the status of the digital
							 * outputs are and set the context menus.
							 */
							int context_check_bit = (int) Math.pow(2, i);
							if (i == 0) {
								if ((context_digital_outputs_bit & context_check_bit) == context_check_bit) {
									getMenuInflater().inflate(
											R.menu.contextmenurelaydeactivate,
											menu);
								} else { /** if main relay is deactivated */
									getMenuInflater().inflate(
											R.menu.contextmenurelayactivate,
											menu);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				// Any missing key, such as digital_outputs_bit, lands here and falls back to the
				// plain vehicle menu.
				getMenuInflater().inflate(R.menu.contextmenu, menu);
				e.printStackTrace();
			}
			// The vehicle title plus a suffix string becomes the menu header in every vehicle
			// case, including the fallback.
			menu.setHeaderTitle(navDrawerItems.get((int) info.id).getTitle()
					+ getResources().getString(R.string.context_vehicle_menu));
			break;
		}
	}

	/**
	 * Sets contextType and contextID for the chosen function; tracking and relay items continue
	 * straight into displayFunctionView, while route and area first open a date picker.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.contextTrack:
			// Leaving a route mode clears the drawn route and re-adds all vehicle icons from the
			// list held by drawer entry 0.
			if (contextType == 2 || contextType == 3 || contextType == 4) {
				// Clear map
				myWebView.loadUrl("javascript:clearMap();");
				// Update vehicles
				setUpMapIfNeeded(navDrawerItems.get(0).getAllVehicles());
			}
			// contextType: 1-CurrentTracking
			TextView takipetDirectionText = (TextView) findViewById(R.id.takipetDirection);
			ImageView compassIcon = (ImageView) findViewById(R.id.takipetDirectionIcon);
			// Placeholder text stays until setDirection sees the vehicle move.
			takipetDirectionText.setText("Bitte warten");
			// Reset the direction icon until the direction changes
			compassIcon.setImageResource(R.drawable.arrow);
			contextType = 1;
			contextID = (int) info.id;
			// Inserting selected item in NavDrawer
			displayFunctionView((int) info.id, 0);
			break;
		case R.id.contextRoute:
			// contextType: 2-CurrentRoute
			// Get Current Date
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			dateDialog = new DatePickerDialog(this, this, year, month, day);
			// The cancel listener captures contextType before the next line changes it, so
			// cancelling the picker restores the function that was active before.
			dateDialog.setOnCancelListener(restoreContextType(contextType));
			dateDialog.show();
			// The dialog does not block, so contextType is set after show and is already 2 by the
			// time onDateSet runs.
			contextType = 2;
			contextID = (int) info.id;
			break;
		case R.id.contextArea:
			// contextType: 4-Area
			// Get Current Date
			final Calendar ca = Calendar.getInstance();
			int yearA = ca.get(Calendar.YEAR);
			int monthA = ca.get(Calendar.MONTH);
			int dayA = ca.get(Calendar.DAY_OF_MONTH);
			dateDialog = new DatePickerDialog(this, this, yearA, monthA, dayA);
			dateDialog.setOnCancelListener(restoreContextType(contextType));
			dateDialog.show();
			// Area mode uses the same date flow as the route, with contextType 4.
			contextType = 4;
			contextID = (int) info.id;
			break;
		case R.id.contextRelayActivate:
			// Relay items skip the date picker; displayFunctionView shows the confirmation dialog
			// for 5 (lock) and 6 (unlock).
			contextType = 5;
			contextID = (int) info.id;
			// Inserting selected item in NavDrawer
			displayFunctionView((int) info.id, 0);
			break;
		case R.id.contextRelayDeactivate:
			contextType = 6;
			contextID = (int) info.id;
			// Inserting selected item in NavDrawer
			displayFunctionView((int) info.id, 0);
			break;
		default:
			break;
		}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}

	// A cancelled date picker leaves the function that was shown before it
	private DialogInterface.OnCancelListener restoreContextType(final int type) {
		// Only a cancel runs this listener; picking a date goes to onDateSet instead.
		return new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				contextType = type;
			}
		};
	}

	/**
	 * Receives the route text for the picked day; the strings null and "null" mean no data for
	 * that day, anything else is parsed as JSON and drawn according to contextType.
	 */
	@Override
	public void routeFinish(String route) {
		/*
		 * Loaded JavaScript functions: setRoute on GoogleMaps Toast: Show
		 * Datepicker info
		 */
		Structures structuralFunctions = new Structures();
		String toastString = "";
		if (route != null) {
			switch (route) {
			case "null":
			case "\"null\"":
				// Route modes clear the map, drop back to mode 0 and resync the vehicles; any
				// other mode is just reset to 0.
				switch (contextType) {
				case 2:
				case 3:
				case 4:
					myWebView.loadUrl("javascript:clearMap();");
					contextType = 0;
					mainSync();
					break;
				default:
					contextType = 0;
					break;
				}
				String startDate;
				// Builds the toast date as day.month.year, zero-padding only the month; for
				// example day 5 and month 3 give "5.03." followed by the year.
				if (pickerMonthOfYear < 10) {
					startDate = pickerDayOfMonth + ".0" + pickerMonthOfYear
							+ "." + pickerYear;
				} else {
					startDate = pickerDayOfMonth + "." + pickerMonthOfYear
							+ "." + pickerYear;
				}
				// The checked drawer position was set by displayFunctionView, so it names the
				// vehicle that had no activity that day.
				toastString = navDrawerItems.get(
						mDrawerList.getCheckedItemPosition()).getTitle()
						+ ": am "
						+ startDate
						+ getResources().getString(
								R.string.activity_doesnt_have);
				mDrawerList.setItemChecked(mDrawerList.getCheckedItemPosition(), false);
				structuralFunctions.showToast(toastString,
						getApplicationContext(), getLayoutInflater());
				break;
			default:
				// Clears the previous drawing before the new route is painted.
				myWebView.loadUrl("javascript:clearMap();");
				String routeLiteral;
				try {
					// The parsed value is turned back into a JavaScript literal; unparsable text
					// becomes the literal null.
					routeLiteral = jsLiteral(new JSONTokener(route).nextValue());
				} catch (JSONException e) {
					routeLiteral = "null";
					e.printStackTrace();
				}
				// Modes 2 and 4 call setRoute with 0, mode 3 with 1, matching the flag showRoute
				// sent to the server.
				switch (contextType) {
				case 2:
					toastString = getResources().getString(
							R.string.context_route);
					myWebView.loadUrl("javascript:setRoute(" + routeLiteral
							+ ",0);");
					break;
				case 3:
					toastString = getResources().getString(
							R.string.context_velocity);
					myWebView.loadUrl("javascript:setRoute(" + routeLiteral
							+ ",1);");
					break;
				case 4:
					toastString = getResources().getString(
							R.string.context_area);
					myWebView.loadUrl("javascript:setRoute(" + routeLiteral
							+ ",0);");
					// Area mode also requests the geofences of the checked vehicle by its imei;
					// they are drawn later in geofenceFinish.
					try {
						// Get geofences of vehicles
						asyncGeofence = new GeofenceResponse(delegateGeofence, this);
						asyncGeofence.delegateGeofence = this;
						asyncGeofence.execute(userPass[0], userPass[1], navDrawerItems
								.get(mDrawerList.getCheckedItemPosition()).getAttr()
								.getString("imei"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				structuralFunctions.showToast(toastString,
						getApplicationContext(), getLayoutInflater());
				System.gc();
				break;
			}
		}
	}

	/**
	 * Stores the picked date and continues the pending function; this only reacts while
	 * contextType is 2, 3 or 4.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		/*
		 * Get route information from server
		 */
		pickerYear = year;
		pickerMonthOfYear = monthOfYear + 1; // 0 means January
		pickerDayOfMonth = dayOfMonth;
		// Maps contextType 2, 3 and 4 to displayFunctionView types 1, 2 and 3; displayFunctionView
		// itself branches on contextType.
		if (contextType == 2) {
			displayFunctionView(contextID, 1);
		} else if (contextType == 3) {
			displayFunctionView(contextID, 2);
		} else if (contextType == 4) {
			displayFunctionView(contextID, 3);
		}
	}

	/**
	 * Adds the map tile menu to the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The drawer toggle gets the first chance at the item, so the home icon opens or closes the
	 * drawer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activate the navigation drawer toggle
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action buttons
		switch (item.getItemId()) {
		case R.id.action_m_normal:
			// Tile index 0 is the normal map and 1 the hybrid map, as passed to the page's
			// changeTile.
			myWebView.loadUrl("javascript:changeTile(0);");
			break;
		case R.id.action_m_hybrid:
			myWebView.loadUrl("javascript:changeTile(1);");
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mDrawerLayout.isDrawerOpen(mDrawerList);
		return super.onPrepareOptionsMenu(menu);
	}

	/* ActionBar DropDown-Menu starts */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Uses itemId as the index into navSpinner and switches on the title; Berichte and
		// Einstellungen open the reports or settings activity and finish this one, and any other
		// title keeps this activity.
		switch (navSpinner.get((int) itemId).getTitle()) {
		case "Berichte":
			Intent intentReports = new Intent(getApplicationContext(),
					ReportsActivity.class);
			startActivity(intentReports);
			finish();
			overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
			break;
		case "Einstellungen":
			Intent intentSettings = new Intent(getApplicationContext(),
					SettingsActivity.class);
			startActivity(intentSettings);
			finish();
			overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
			break;
		}
		return true;
	}
	
	/**
	 * Handles a plain tap on a drawer entry: zooms the map to it, hides the info rows, leaves any
	 * active function and closes the drawer.
	 */
	private void displayView(int position) {
		// Type 0 is a group, 1 a single vehicle and 2 the entry holding all vehicles; each is
		// passed into a different slot of showOnMap.
		switch (navDrawerItems.get(position).getItemType()) {
		case 0:
			// Zoom in on group
			showOnMap(null, navDrawerItems.get(position).getGroup(), null);
			break;
		case 1:
			// Zoom in on specific Vehicle
			showOnMap(null, null, navDrawerItems.get(position).getAttr());
			break;
		case 2:
			// Zoom in all Vehicles
			showOnMap(navDrawerItems.get(position).getAllVehicles(), null, null);
			break;
		}
		// Type 0 gives the whole height to the map and collapses the info rows.
		setTakipetContentView(0);
		// A drawn route is replaced by the current vehicle icons before the mode resets.
		if (contextType == 2 || contextType == 3 || contextType == 4) {
			// Clear map
			myWebView.loadUrl("javascript:clearMap();");
			// Update vehicles
			setUpMapIfNeeded(navDrawerItems.get(0).getAllVehicles());
		}
		contextType = 0;
		// The tapped entry is unchecked, so later getCheckedItemPosition calls do not pick it up.
		mDrawerList.setItemChecked(position, false);
		setTitle(R.string.device_menu);
		mDrawerLayout.closeDrawer(mDrawerList);
	}
	
	/**
	 * Runs the active function for a drawer entry; checking the entry first matters because
	 * setTakipetBounds, the relay dialog, routeFinish and geofence requests find the target
	 * through getCheckedItemPosition.
	 */
	private void displayFunctionView(int position, int type) {
		mDrawerList.setItemChecked(position, true);
		mDrawerList.setSelection(position);
		Structures structuralFunctions = new Structures();
		String toastString = "";
		// Branches on contextType; the type argument is not read in this body.
		switch (contextType) {
		case 1:
			// Tracking a group only fits the map to its vehicles, while tracking one vehicle also
			// opens the info rows and fills them.
			switch (navDrawerItems.get(position).getItemType()) {
			case 0:
				setTakipetBounds();
				setTakipetContentView(0);
				toastString = getResources().getString(R.string.context_track);
				break;
			case 1:
				setTakipetBounds();
				setTakipetContentView(1);
				toastString = getResources().getString(R.string.context_track);
				break;
			}
			structuralFunctions.showToast(toastString, getApplicationContext(),
					getLayoutInflater());
			contextType = 1;
			break;
		case 2:
			// Routes are only requested for single vehicles; groups and the all-vehicles entry get
			// an explanatory toast instead.
			switch (navDrawerItems.get(position).getItemType()) {
			case 0:
				toastString = getResources().getString(
						R.string.route_only_once_vehicle);
				structuralFunctions.showToast(toastString,
						getApplicationContext(), getLayoutInflater());
				break;
			case 1:
				showRoute(navDrawerItems.get(position).getAttr());
				break;
			case 2:
				toastString = getResources().getString(
						R.string.route_only_once_vehicle);
				structuralFunctions.showToast(toastString,
						getApplicationContext(), getLayoutInflater());
				break;
			}
			setTakipetContentView(0);
			contextType = 2;
			break;
		case 3:
			// Velocity mode follows the same single-vehicle rule; showRoute reads contextType 3
			// and asks for the velocity variant.
			switch (navDrawerItems.get(position).getItemType()) {
			case 0:
				toastString = getResources().getString(
						R.string.velocity_only_once_vehicle);
				structuralFunctions.showToast(toastString,
						getApplicationContext(), getLayoutInflater());
				break;
			case 1:
				showRoute(navDrawerItems.get(position).getAttr());
				break;
			case 2:
				toastString = getResources().getString(
						R.string.velocity_only_once_vehicle);
				structuralFunctions.showToast(toastString,
						getApplicationContext(), getLayoutInflater());
				break;
			}
			setTakipetContentView(0);
			contextType = 3;
			break;
		case 4:
			// Area mode likewise; routeFinish later adds the vehicle's geofences.
			switch (navDrawerItems.get(position).getItemType()) {
			case 0:
				toastString = getResources().getString(
						R.string.area_only_once_vehicle);
				structuralFunctions.showToast(toastString,
						getApplicationContext(), getLayoutInflater());
				break;
			case 1:
				showRoute(navDrawerItems.get(position).getAttr());
				break;
			case 2:
				toastString = getResources().getString(
						R.string.area_only_once_vehicle);
				structuralFunctions.showToast(toastString,
						getApplicationContext(), getLayoutInflater());
				break;
			}
			setTakipetContentView(0);
			contextType = 4;
			break;
		case 5:
			// With attributes present, a confirmation dialog opens and the break leaves
			// contextType at 5 until it is answered; without them the mode drops to 0.
			if (navDrawerItems.get(mDrawerList.getCheckedItemPosition())
					.getAttr() != null) {
				final JSONObject relayVehicle = navDrawerItems.get(
						mDrawerList.getCheckedItemPosition()).getAttr();
				// Relay start or stop function
				asyncRelay = new RelayResponse(delegateRelay, this);
				asyncRelay.delegateRelay = this;
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								// Sends the credentials, imei, "1" for locking, the vehicle's
								// msisdn and both command strings; the answer arrives in
								// relayFinish.
								asyncRelay.execute(userPass[0],
										userPass[1], relayVehicle.getString("imei"), "1",
										relayVehicle.getString("msisdn"),
										relayVehicle.getString("cmd_immo_off"),
										relayVehicle.getString("cmd_immo_on"));
								setTakipetBounds();
								setTakipetContentView(1);
								// Remembering the imei lets the next setUpMap refresh capture this
								// vehicle's latest state for relayFinish.
								relayVehicleImei = relayVehicle.getInt("imei");
								// After confirming, the screen switches to tracking this vehicle
								// so its outputs keep refreshing.
								contextType = 1;
							} catch (JSONException e) {
							    // A missing attribute before the request is sent ends in mode 0
							    // with no relay request.
							    contextType = 0;
								e.printStackTrace();
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Soll das Fahrzeug gesperrt werden?").setNegativeButton("Nein", dialogClickListener)
						.setPositiveButton("Ja", dialogClickListener).show();
				break;
			}
			contextType = 0;
			break;
		case 6:
			// Same flow as case 5, for unlocking.
			if (navDrawerItems.get(mDrawerList.getCheckedItemPosition())
					.getAttr() != null) {
				final JSONObject relayVehicle = navDrawerItems.get(
						mDrawerList.getCheckedItemPosition()).getAttr();
				// Relay start or stop function
				asyncRelay = new RelayResponse(delegateRelay, this);
				asyncRelay.delegateRelay = this;
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								// "0" requests unlocking; everything else matches the lock
								// request.
								asyncRelay.execute(userPass[0],
										userPass[1], relayVehicle.getString("imei"), "0",
										relayVehicle.getString("msisdn"),
										relayVehicle.getString("cmd_immo_off"),
										relayVehicle.getString("cmd_immo_on"));
								setTakipetBounds();
								setTakipetContentView(1);
								relayVehicleImei = relayVehicle.getInt("imei");
								contextType = 1;
							} catch (JSONException e) {
							    contextType = 0;
								e.printStackTrace();
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Soll das Fahrzeug entsperrt werden?").setNegativeButton("Nein", dialogClickListener)
						.setPositiveButton("Ja", dialogClickListener).show();
				break;
			}
			contextType = 0;
			break;
		}
		// Both paths end with the default title and the drawer closed.
		setTitle(R.string.device_menu);
		mDrawerLayout.closeDrawer(mDrawerList);
	}
	
	/**
	 * Writes straight to the action bar title, which shows next to the dropdown.
	 */
	@Override
	public void setTitle(CharSequence title) {
		getActionBar().setTitle(title);
	}

	/* Slidebar functions */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The toggle's indicator is synced only after the restored drawer state is in place.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The toggle must be told about configuration changes such as rotation to redraw its
		// indicator.
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Requests the last known vehicle positions unless a route mode is showing; credentials are
	 * reread on every call, and the result goes to lastKnownFinish or, on failure, to
	 * responseProblem.
	 */
	public void mainSync() {
		if (contextType != 2 && contextType != 3 && contextType != 4) {
			// Get its user credentials method
			Owner ownerFunctions = new Owner();
			// Get user credentials
			userPass = ownerFunctions
					.getUsernamePassword(getApplicationContext());
			// Get last known vehicles
			asyncLastKnown = new LastKnownResponse(delegate, this);
			// Set an async response for this activity
			asyncLastKnown.delegate = this;
			// Start the class method
			asyncLastKnown.execute(userPass[0], userPass[1]);
		}
	}

	/**
	 * For each geofence entry, parses its geofence string as a JSON object and sends its features
	 * array to the page's setGeofence; empty or "null" strings are skipped, and a broken entry is
	 * skipped without stopping the loop.
	 */
	@Override
	public void geofenceFinish(JSONArray geofenceArray) {
		if (geofenceArray != null) {
			// Sends geofence for vehicle with vehicle ID (imei)
			for (int i = 0; i < geofenceArray.length(); i++) {
				try {
					String thisGeofence = geofenceArray.getJSONObject(i)
							.getString("geofence");
					if (!thisGeofence.equals(null) && !thisGeofence.equals("")
							&& !thisGeofence.equals("null")) {
						JSONArray geofenceFeatures = new JSONObject(
								thisGeofence).getJSONArray("features");
						// Set geofence in WebView GoogleMaps
						myWebView.loadUrl("javascript:setGeofence("
								+ jsLiteral(geofenceFeatures) + ");");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows the first result's formatted_address in the address line and, once that succeeds,
	 * chains a speed limit request for the checked vehicle; a null response only shows the sync
	 * error toast.
	 */
	@Override
	public void reverseGeocodeFinish(JSONObject coordinateInfo) {
		Structures structuralFunctions = new Structures();
		if (coordinateInfo != null) {
			String revGeocodedAddress = "";
			try {
				String formattedAddress = coordinateInfo.getJSONArray(
						"results").getJSONObject(0)
						.getString("formatted_address");
				revGeocodedAddress += formattedAddress;
				// Get Speed Limit Violation
				asyncSpeedLimit = new SpeedLimitResponse(delegateSpeedLimit, this);
				asyncSpeedLimit.delegateSpeedLimit = this;
				try {
					asyncSpeedLimit.execute(userPass[0], userPass[1], navDrawerItems
							.get(mDrawerList.getCheckedItemPosition())
							.getAttr().getString("imei"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// An empty results array throws before the address is set, so the waiting text is
			// shown instead.
			if (revGeocodedAddress.isEmpty())
				revGeocodedAddress = "Adresse wird abgefragt";
			TextView addressText = (TextView) findViewById(R.id.takipetAddress);
			addressText.setText(revGeocodedAddress);
		} else {
			String toastString = getResources().getString(
					R.string.sync_undone);
			structuralFunctions.showToast(toastString, getApplicationContext(),
					getLayoutInflater());
		}
	}
	
	/**
	 * The first entry's violation field holds JSON as a string, which is parsed again to read
	 * velocity; -1 marks that nothing was read, so the limit icon is left unchanged.
	 */
	@Override
	public void speedLimitFinish(JSONArray speedLimitInfo) {
		Structures structuralFunctions = new Structures();
		if (speedLimitInfo != null) {
			int velocityLimit = -1;
			try {
				String speedLimitSTR = speedLimitInfo.getJSONObject(0).getString("violation");
				JSONObject speedLimitOBJ = new JSONObject(speedLimitSTR);
				velocityLimit = Integer.parseInt(speedLimitOBJ.getString("velocity"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (velocityLimit != -1)
				setVelocityLimitIcon(velocityLimit);
		} else {
			String toastString = getResources().getString(
					R.string.sync_undone);
			structuralFunctions.showToast(toastString, getApplicationContext(),
					getLayoutInflater());
		}
	}

	/**
	 * Shows a progress dialog; for "activate" or "deactivate" it waits 60000 ms and then reads
	 * output bit 0 of relayVehicleObject, which setUpMap refreshed in the meantime, to decide
	 * whether the switch took effect, while "false" and any other status end at once with an error
	 * toast.
	 */
	@Override
	public void relayFinish(String status) {
		final Structures structuralFunctions = new Structures();
		// Single-element arrays let the delayed Runnable write these values while the captured
		// references stay final.
		final String[] toastString = {""};
        final ProgressDialog dialog = new ProgressDialog(this);
        final int[] context_digital_outputs_bit = {0};
        dialog.setMessage("Bitte warten. Es wird mit dem Fahrzeug kommuniziert.");
        dialog.show();
		// String.valueOf turns a null status into "null", which reaches the default branch instead
		// of failing in the switch.
		switch (String.valueOf(status)) {
		case "deactivate":
		case "\"deactivate\"":
		    toastString[0] = "Es ist ein Fehler aufgetreten. Bitte nochmal versuchen.";
            // With refreshes every 15000 ms, about four vehicle updates arrive during the 60000 ms
            // wait before the state is checked.
            new Handler(Looper.getMainLooper()).postDelayed(
				new Runnable(){
					@Override
					public void run() {
						try {
							context_digital_outputs_bit[0] = relayVehicleObject.getInt("digital_outputs_bit");
							for (int i = 0; i < relayVehicleObject.getInt("no_of_digital_outputs"); i++) {
									/*
									 * Check if the selected vehicle has digital
									 * outputs, if not, the loop does not run, if
									 * true, check what the status of the digital
									 * outputs are and set the toast message.
									 */
								int context_check_bit = (int) Math.pow(2, i);
							if (i == 0) {
								// For unlocking, bit 0 still set means failure; for example
								// digital_outputs_bit 2 gives 2 & 1 = 0, so unlocked.
								if ((context_digital_outputs_bit[0] & context_check_bit) == context_check_bit) {
									toastString[0] = "Fahrzeug konnte nicht entsperrt werden. Bitte nochmal versuchen.";
								} else {
									toastString[0] = "Fahrzeug wurde entsperrt!";
								}
							    if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
							}
						}
						structuralFunctions.showToast(toastString[0],
								getApplicationContext(), getLayoutInflater());
						// Clearing the imei stops setUpMap from updating relayVehicleObject.
						relayVehicleImei = 0;	
						} catch (JSONException e) {
						    if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
							toastString[0] = "Es ist ein Fehler aufgetreten!";
							structuralFunctions.showToast(toastString[0],
									getApplicationContext(), getLayoutInflater());
							relayVehicleImei = 0;
							e.printStackTrace();
						}
					}}, 60000);
			break;
		case "activate":
		case "\"activate\"":
			toastString[0] = "Es ist ein Fehler aufgetreten. Bitte nochmal versuchen.";
			new Handler(Looper.getMainLooper()).postDelayed(
				new Runnable(){
					@Override
					public void run() {
						try {
							context_digital_outputs_bit[0] = relayVehicleObject.getInt("digital_outputs_bit");
							for (int i = 0; i < relayVehicleObject.getInt("no_of_digital_outputs"); i++) {
									/*
									 * Check if the selected vehicle has digital
									 * outputs, if not, the loop does not run, if
									 * true, check what the status of the digital
									 * outputs are and set the toast message.
									 */
							int context_check_bit = (int) Math.pow(2, i);
								if (i == 0) {
									// For locking the test is reversed: bit 0 set means locked,
									// for example 3 & 1 = 1.
									if ((context_digital_outputs_bit[0] & context_check_bit) == context_check_bit) {
										toastString[0] = "Fahrzeug wurde gesperrt!";
									} else {
										toastString[0] = "Fahrzeug konnte nicht gesperrt werden. Bitte nochmal versuchen.";
									}
								    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
								}
							}
							structuralFunctions.showToast(toastString[0],
									getApplicationContext(), getLayoutInflater());
							relayVehicleImei = 0;	
						} catch (JSONException e) {
						    if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
							toastString[0] = "Es ist ein Fehler aufgetreten!";
							structuralFunctions.showToast(toastString[0],
									getApplicationContext(), getLayoutInflater());
							relayVehicleImei = 0;
							e.printStackTrace();
						}
					}}, 60000);
			break;
		// The server reports failure directly, so the dialog closes without waiting.
		case "false":
		case "\"false\"":
		    if (dialog.isShowing()) {
                dialog.dismiss();
            }
			toastString[0] = "Es ist ein Fehler aufgetreten. Bitte nochmal versuchen.";
			structuralFunctions.showToast(toastString[0], getApplicationContext(), getLayoutInflater());
			relayVehicleImei = 0;
			break;
		// Any other status, including null, counts as a failed sync.
		default:
		    if (dialog.isShowing()) {
                dialog.dismiss();
            }
			toastString[0] = getResources().getString(R.string.sync_undone);
			structuralFunctions.showToast(toastString[0], getApplicationContext(), getLayoutInflater());
			relayVehicleImei = 0;
			break;
		}
	}

	/**
	 * Rebuilds the drawer from the new positions and redraws the vehicles; the map is updated
	 * before oldLastKnownArray is replaced, so setDirection, reached through setUpMap while
	 * tracking, still compares against the previous refresh.
	 */
	@Override
	public void lastKnownFinish(JSONArray lastKnownArray) {
		Vehicles vehiclesFunctions = new Vehicles();
		Structures structuralFunctions = new Structures();
		// Call return from NavDrawer update
		if (lastKnownArray != null) {
			// Save listview state
			Parcelable state = mDrawerList.onSaveInstanceState();
			// Insert list items
			TypedArray navMenuIcons = getResources().obtainTypedArray(
					R.array.nav_drawer_icons);
			// Get vehicles in views
			navDrawerItems = vehiclesFunctions.setNavDrawerVehicles(
					lastKnownArray, navMenuIcons);
			navMenuIcons.recycle();
			// A new listener is set on every refresh; it only forwards taps to displayView.
			mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
			// Setting the nav drawer list adapter
			NavDrawerListAdapter adapter = new NavDrawerListAdapter(
					getApplicationContext(), navDrawerItems);
			mDrawerList.setAdapter(adapter);
			// Restore listview state
			mDrawerList.onRestoreInstanceState(state);
			// Set up map with vehicles
			setUpMapIfNeeded(vehiclesFunctions
					.getAllVehiclesPure(lastKnownArray));
			// Insert last known vehicles into the oldLastKnownArray
			oldLastKnownArray = vehiclesFunctions
					.getAllVehiclesPure(lastKnownArray);
		} else {
			String toastString = getResources().getString(
					R.string.sync_undone);
			structuralFunctions.showToast(toastString, getApplicationContext(),
					getLayoutInflater());
		}
	}
	
	/**
	 * Plain taps go to displayView; long presses reach the context menu registered in onCreate.
	 */
	private class SlideMenuClickListener implements
    AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
			// display view for selected nav drawer item
			displayView(position);
		}
	}

	/**
	 * The first call fits the map around all vehicles; later calls only update icons and, while
	 * tracking, follow the tracked entry.
	 */
	private void setUpMapIfNeeded(JSONArray allVehicles) {
		// First call sets up the map, later calls update it
		if (!setupMap) {
			setupMap = true;
			setUpMap(allVehicles, 0);
		} else {
			setUpMap(allVehicles, 1); // Update Map
		}
	}

	/**
	 * Sends each vehicle object to the page's addVehicleIcon as a JavaScript literal; an entry
	 * that fails is skipped without stopping the rest.
	 */
	private void setUpMap(JSONArray allVehicles, int prepareType) {
		// Add marker for every vehicle
		for (int i = 0; i < allVehicles.length(); i++) {
			try {
				JSONObject vehiclesAttrOBJ = allVehicles.getJSONObject(i);
				// Set vehicle icon in WebView GoogleMaps
				myWebView.loadUrl("javascript:addVehicleIcon("
						+ jsLiteral(vehiclesAttrOBJ) + ");");
				// Remember the vehicle whose relay was switched
				if (!(relayVehicleImei == 0)
						&& relayVehicleImei == vehiclesAttrOBJ
								.getInt("imei")) {
					relayVehicleObject = vehiclesAttrOBJ;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// prepareType 0 fits the view to all icons; 1 while tracking recenters on the tracked
		// entry and refreshes its info rows.
		if (prepareType == 0) {
			myWebView.loadUrl("javascript:boundBox();");
		} else if (prepareType == 1 && contextType == 1) {
			setTakipetBounds();
		}
	}

	/**
	 * Moves the map to the checked drawer entry and, for a single vehicle, fills the info rows.
	 */
	private void setTakipetBounds() {
		try {
			if (contextType == 2 || contextType == 3 || contextType == 4) {
				// Clear map
				myWebView.loadUrl("javascript:clearMap();");
			}
			switch (navDrawerItems
					.get(mDrawerList.getCheckedItemPosition())
					.getItemType()) {
			case 0:
				if (navDrawerItems.get(mDrawerList.getCheckedItemPosition())
						.getGroup() != null) {
					JSONArray showChildren = navDrawerItems.get(
							mDrawerList.getCheckedItemPosition()).getGroup();
					// Several vehicles extend the bounds one by one with calculateBound and then
					// boundBox fits them; one vehicle is simply centered. An empty group throws at
					// index 0 and the catch leaves the map unchanged.
					if (showChildren.length() > 1) { // Group has more devices
						for (int j = 0; j < showChildren.length(); j++) {
							JSONObject showVehicle = showChildren
									.getJSONObject(j);
							// Extend the bounds by this vehicle
							myWebView.loadUrl("javascript:calculateBound("
									+ showVehicle.getDouble("latitude") + "," + showVehicle.getDouble("longitude") + ");");
						}
						myWebView.loadUrl("javascript:boundBox();");
					} else { // Group has single device
						JSONObject showVehicle = showChildren.getJSONObject(0);
						// Center on the vehicle
						myWebView.loadUrl("javascript:showOnMap("
								+ showVehicle.getDouble("latitude") + "," + showVehicle.getDouble("longitude") + ");");
					}
				}
				break;
			case 1:
				if (navDrawerItems.get(mDrawerList.getCheckedItemPosition())
						.getAttr() != null) {
					JSONObject showVehicle = navDrawerItems.get(
							mDrawerList.getCheckedItemPosition()).getAttr();
					// Set vehicle check
					myWebView.loadUrl("javascript:showOnMap("
							+ showVehicle.getDouble("latitude") + "," + showVehicle.getDouble("longitude") + ");");
					// Filling the info rows also starts the reverse geocode and updates the
					// direction arrow.
					setTakipetInfoContent(showVehicle);
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only one argument is used, checked in the order allVehicles, group, vehicle; if all are
	 * null, only the route clearing can happen.
	 */
	private void showOnMap(JSONArray allVehicles, JSONArray group, JSONObject vehicle) {
		try {
			if (contextType == 2 || contextType == 3 || contextType == 4) {
				// Clear map
				myWebView.loadUrl("javascript:clearMap();");
			}
			if (allVehicles != null) {
				for (int i = 0; i < allVehicles.length(); i++) {
					JSONObject vehicleAttrAll = allVehicles.getJSONObject(i);
					// Extend the bounds by this vehicle
					myWebView.loadUrl("javascript:calculateBound("
							+ vehicleAttrAll.getDouble("latitude") + "," + vehicleAttrAll.getDouble("longitude") + ");");
				}
				myWebView.loadUrl("javascript:boundBox();");
			} else if (group != null) {
				if (group.length() > 1) { // Group has more devices
					for (int j = 0; j < group.length(); j++) {
						JSONObject vehicleAttrGroup = group.getJSONObject(j);
						// Extend the bounds by this vehicle
						myWebView.loadUrl("javascript:calculateBound("
								+ vehicleAttrGroup.getDouble("latitude") + "," + vehicleAttrGroup.getDouble("longitude") + ");");
					}
					myWebView.loadUrl("javascript:boundBox();");
				} else { // Group has single device
					JSONObject vehicleAttrGroup = group.getJSONObject(0);
					// Center on the vehicle
					myWebView.loadUrl("javascript:showOnMap("
							+ vehicleAttrGroup.getDouble("latitude") + "," + vehicleAttrGroup.getDouble("longitude") + ");");
				}
			} else if (vehicle != null) {
				// Center on the vehicle
				myWebView.loadUrl("javascript:showOnMap("
						+ vehicle.getDouble("latitude") + "," + vehicle.getDouble("longitude") + ");");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the info rows for one vehicle: rounded speed, daily and total mileage, first activity
	 * today, speed icon, direction and a navigation click handler, and starts the address lookup.
	 */
	private void setTakipetInfoContent(JSONObject showVehicle)
			throws JSONException {
		TextView velocityText = (TextView) findViewById(R.id.takipetVelocity);
		ImageView velocityIcon = (ImageView) findViewById(R.id.takipetVelocityIcon);
		TextView distanceText = (TextView) findViewById(R.id.takipetDistance);
		TextView totalDistanceText = (TextView) findViewById(R.id.takipetTotalDistance);
		TextView firstActivityText = (TextView) findViewById(R.id.takipetFirst);
		RelativeLayout navigateCar = (RelativeLayout) findViewById(R.id.takipetNavigationLayout);
		final Double latitude = showVehicle.getDouble("latitude");
		final Double longitude = showVehicle.getDouble("longitude");
		// Insert velocity to the velocity TextView and Image
		int velocity = (int) Math.round(showVehicle.getDouble("velocity"));
		// Math.round rounds half up, so 49.5 km/h shows as 50.
		velocityText.setText(velocity + " km/h");
		// Insert distance to the distance TextView
		int distance = (int) Math.round(showVehicle
				.getDouble("daily_mileage"));
		distanceText.setText(distance + " km");
		// Insert total distance to the totalDistance TextView
		int totalDistance = (int) Math.round(showVehicle.getDouble("mileage"));
		totalDistanceText.setText(totalDistance + " km");
		/* Insert first activity to the TextView for today (first_activity_at) */
		// Get Current Date
		final Calendar c = Calendar.getInstance();
		// Today's midnight is the cutoff for counting the first activity as today's.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date today = c.getTime();
		// Get the TimeStamp
		String dateSpecified = showVehicle.getString("first_activity_at");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date first_activity_at = format.parse(dateSpecified);
			// An activity before midnight shows the none-today text; otherwise only its time is
			// shown as HH:mm. An unparsable timestamp leaves the previous text in place.
			if (first_activity_at.before(today)) { // Set TextView
				firstActivityText.setText("heute keine");
			} else { // Set TextView
				c.setTime(first_activity_at);
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
				firstActivityText.setText("heute " + timeFormat.format(first_activity_at));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The icon uses the unrounded speed with upper bounds 50, 80 and 110 included; for example
		// 50.4 shows "50 km/h" but the medium icon, and 80 still shows medium.
		if (showVehicle.getDouble("velocity") <= 50) {
			// Slow velocity icon
			velocityIcon.setImageResource(R.drawable.gauge_slow);
		} else if (showVehicle.getDouble("velocity") <= 80
				&& showVehicle.getDouble("velocity") > 50) {
			// Medium velocity icon
			velocityIcon.setImageResource(R.drawable.gauge_med);
		} else if (showVehicle.getDouble("velocity") <= 110
				&& showVehicle.getDouble("velocity") > 80) {
			// High velocity icon
			velocityIcon.setImageResource(R.drawable.gauge_high);
		} else if (showVehicle.getDouble("velocity") > 110) {
			// Highest velocity icon
			velocityIcon.setImageResource(R.drawable.gauge_highest);
		}
		// Start the method to get the reverse geocode information
		asyncReverseGeocode = new ReverseGeocodeResponse(delegateReverseGeocode, this);
		asyncReverseGeocode.delegateReverseGeocode = this;
		// The answer goes to reverseGeocodeFinish, which also starts the speed limit request.
		asyncReverseGeocode.execute(showVehicle.getString("latitude"),
				showVehicle.getString("longitude"), "50");
		// Get direction
		setDirection(showVehicle.getInt("imei"),
				showVehicle.getDouble("latitude"),
				showVehicle.getDouble("longitude"),
				showVehicle.getDouble("velocity"));
		// Tapping the navigation row opens a maps directions intent to the coordinates captured
		// when the rows were filled.
		navigateCar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?daddr=" + String.valueOf(latitude) + "," + String.valueOf(longitude)));
				startActivity(intent);
			}
		});
	}

	private static String jsLiteral(Object value) {
		String literal;
		if (value instanceof JSONObject || value instanceof JSONArray
				|| value instanceof Number || value instanceof Boolean) {
			literal = value.toString();
		} else {
			literal = JSONObject.quote(String.valueOf(value));
		}
		// javascript: URLs are percent-decoded before they run
		return literal.replace("%", "\\u0025");
	}

	/**
	 * Returns the heading in whole degrees counterclockwise from east, from north offset x and
	 * east offset y; atan2(x, y) gives -180 to 180, and negative results are shifted by 360.
	 * Example: due south, x = -1 and y = 0, gives -90 and so 270; no movement gives 0.
	 */
	private int compass(double direction_x, double direction_y) {
		int direction_fi;
		if ((direction_x == 0) && (direction_y == 0)) {
			direction_fi = 0;
		} else if (direction_x < 0) {
			direction_fi = (int) (Math.toDegrees(Math.atan2(direction_x,
					direction_y)) + 360);
		} else
			direction_fi = (int) Math.toDegrees(Math.atan2(direction_x,
					direction_y));
		return direction_fi;
	}

	// Set direction of the vehicle
	private void setDirection(int imei, double latestLatitude,
			double latestLongitude, double velocity) {
		TextView takipetDirectionText = (TextView) findViewById(R.id.takipetDirection);
		ImageView compassIcon = (ImageView) findViewById(R.id.takipetDirectionIcon);
		// Looks for the same imei in the previous refresh and only updates the arrow and text when
		// both latitude and longitude changed.
		for (int i = 0; i < oldLastKnownArray.length(); i++) {
			try {
				JSONObject oldAttrOBJ = oldLastKnownArray.getJSONObject(i);
				// Find the same vehicle by imei in oldLastKnownArray and
				// check that its position has changed.
				if ((imei == oldAttrOBJ.getInt("imei"))
						&& ((latestLatitude != oldAttrOBJ
								.getDouble("latitude")) && (latestLongitude != oldAttrOBJ
								.getDouble("longitude")))) {
					// Degrees become rough kilometres: 111 per degree of latitude and 67 per
					// degree of longitude. Example: both change by 0.001, giving x 0.111 and y
					// 0.067; atan2 gives about 58.9, cast to 58, which falls in the 22 to 67
					// sector.
					double direction_x = (latestLatitude - oldAttrOBJ
							.getDouble("latitude")) * 111; // 1 Grad ~ 111 km
					double direction_y = (latestLongitude - oldAttrOBJ
							.getDouble("longitude")) * 67; // 1 Grad ~ 67 km
					double direction_fi = compass(direction_x, direction_y);
					// Eight sectors of about 45 degrees each, starting at east and going
					// counterclockwise through north, west and south.
					if ((direction_fi <= 22) || (direction_fi >= 337)) {
						// Osten
						takipetDirectionText.setText("Osten");
					} else if (direction_fi > 22 && direction_fi < 67) {
						// Nordost
						takipetDirectionText.setText("Nordost");
					} else if ((direction_fi >= 67) && (direction_fi <= 112)) {
						// Norden
						takipetDirectionText.setText("Norden");
					} else if (direction_fi > 112 && direction_fi < 157) {
						// Nordwest
						takipetDirectionText.setText("Nordwest");
					} else if ((direction_fi >= 157) && (direction_fi <= 202)) {
						// Westen
						takipetDirectionText.setText("Westen");
					} else if (direction_fi > 202 && direction_fi < 247) {
						// Suedwest
						takipetDirectionText.setText("S\u00fcdwest");
					} else if ((direction_fi >= 247) && (direction_fi <= 292)) {
						// Sueden
						takipetDirectionText.setText("S\u00fcden");
					} else if (direction_fi > 292 && direction_fi < 337) {
						// Suedost
						takipetDirectionText.setText("S\u00fcdost");
					}
					// Negate the direction for matrix rotate
					direction_fi = direction_fi * (-1);
					// Original bitmap for later use
					Bitmap directionIconSrc = BitmapFactory.decodeResource(
							getApplicationContext().getResources(),
							R.drawable.arrow);
					// Mutable copy of the arrow bitmap
					Bitmap direction = Bitmap.createBitmap(directionIconSrc);
					// The decoded resource may be immutable, so a mutable ARGB_8888 copy is drawn
					// on.
					Bitmap directionIcon = direction.copy(
							Bitmap.Config.ARGB_8888, true);
					// Create matrix instance and rotate it
					Matrix localMatrix = new Matrix();
					// Set the center point of translation
					float centerX = directionIcon.getWidth() / 2;
					// Rotating about the bitmap's center: move the center to the origin, rotate,
					// then move back.
					float centerY = directionIcon.getHeight() / 2;
					// Translate before rotating
					localMatrix.postTranslate(
							(-directionIcon.getWidth() / 2),
							(-directionIcon.getHeight() / 2));
					// Rotate the matrix
					localMatrix.postRotate((float) direction_fi);
					// Translate after rotating
					localMatrix.postTranslate(centerX, centerY);
					// The heading is negated because a positive matrix rotation turns clockwise on
					// screen, while the heading counts counterclockwise.
					directionIcon = Bitmap.createBitmap(directionIcon, 0, 0,
							directionIcon.getWidth(),
							directionIcon.getHeight(), localMatrix, true);
					Canvas tempCanvas = new Canvas(directionIcon);
					tempCanvas.drawBitmap(directionIcon, 0, 0, null);
					// Set Takipet Direction Icon
					compassIcon.setImageBitmap(directionIcon);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Draws the limit number in bold red at the center of the plate image. The baseline (height -
	 * ascent - descent) / 2 centers the text vertically; with height 100, ascent -45 and descent
	 * 10 it is (100 + 45 - 10) / 2 = 67.5.
	 */
	private void setVelocityLimitIcon(int velocityLimit) {
		ImageView velocityLimitIcon = (ImageView) findViewById(R.id.takipetLimitIcon);
		/* Create velocity limit icon */
		// Original bitmap for later use
		Bitmap limitPlate = BitmapFactory.decodeResource(
				getApplicationContext().getResources(), R.drawable.limit);
		// Mutable copy of the limit plate
		Bitmap plate = Bitmap.createBitmap(limitPlate);
		Bitmap limitIcon = plate.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(limitIcon);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setTextSize(48f);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(String.valueOf(velocityLimit), limitIcon.getWidth() / 2f,
				(limitIcon.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
		/* Set the velocity limit icon */
		velocityLimitIcon.setImageBitmap(limitIcon);
	}

	/**
	 * Splits the vertical space by layout weight: type 0 gives the map weight 100 and the three
	 * info rows 0, so the map fills the screen; any other type gives 68, 10, 11 and 11, a total of
	 * 100.
	 */
	private void setTakipetContentView(int type) {
		if (type == 0) {
			LinearLayout linear1 = (LinearLayout) findViewById(R.id.takipetAddressId);
			LinearLayout linear2 = (LinearLayout) findViewById(R.id.takipetFirstRowId);
			LinearLayout linear3 = (LinearLayout) findViewById(R.id.takipetSecondRowId);
			myWebView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 100));
			linear1.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
			linear2.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
			linear3.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
		} else {
			LinearLayout linear1 = (LinearLayout) findViewById(R.id.takipetAddressId);
			LinearLayout linear2 = (LinearLayout) findViewById(R.id.takipetFirstRowId);
			LinearLayout linear3 = (LinearLayout) findViewById(R.id.takipetSecondRowId);
			myWebView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 68));
			linear1.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 10));
			linear2.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 11));
			linear3.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 11));
		}
	}

	/**
	 * Requests the picked day's route for one vehicle, from 00:00:00 to 23:59:59; only the month
	 * is zero-padded, so month 3 and day 5 give the year followed by "-03-5".
	 */
	private void showRoute(JSONObject vehicleRoute) {
		// Set the owner functions
		Owner ownerFunctions = new Owner();
		userPass = ownerFunctions.getUsernamePassword(getApplicationContext());
		// Get route, contextType: 2-CurrentRoute
		MapsRouteResponse asyncRoute = new MapsRouteResponse(delegateRoute, this);
		// Set an async response for route activity
		asyncRoute.delegateRoute = this;
		// Date and time range covering the whole picked day
		String startDate, endDate;
		if (pickerMonthOfYear < 10) {
			startDate = pickerYear + "-0" + pickerMonthOfYear + "-"
					+ pickerDayOfMonth + " 00:00:00";
			endDate = pickerYear + "-0" + pickerMonthOfYear + "-"
					+ pickerDayOfMonth + " 23:59:59";
		} else {
			startDate = pickerYear + "-" + pickerMonthOfYear + "-"
					+ pickerDayOfMonth + " 00:00:00";
			endDate = pickerYear + "-" + pickerMonthOfYear + "-"
					+ pickerDayOfMonth + " 23:59:59";
		}
		try {
			// The last argument is "1" only for velocity mode 3, matching the flag routeFinish
			// passes to setRoute.
			if (contextType == 4) {
				asyncRoute.execute(userPass[0], userPass[1], vehicleRoute
						.getString("imei"), vehicleRoute
						.getString("name"), startDate, endDate, "0");
			} else if (contextType == 3) {
				asyncRoute.execute(userPass[0], userPass[1], vehicleRoute
						.getString("imei"), vehicleRoute
						.getString("name"), startDate, endDate, "1");
			} else { // Default funktion
				asyncRoute.execute(userPass[0], userPass[1], vehicleRoute
						.getString("imei"), vehicleRoute
						.getString("name"), startDate, endDate, "0");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles a failed request: "problem" and any unknown result show the server connection error,
	 * while "notMatched" also deletes the stored user; in every case it moves to the home screen
	 * and finishes this activity.
	 */
	@Override
	public void responseProblem(String result, Activity activity) {
		Structures structuralFunctions = new Structures();
		Owner ownerFunctions = new Owner();
		String toastString;
		switch (result) {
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
