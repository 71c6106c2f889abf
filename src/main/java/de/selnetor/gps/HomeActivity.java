package de.selnetor.gps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

//*******************************************************************************
//
//  Programm:    HomeActivity
//  Description: Inherited from Activity and AsyncResponseLogin. This class 
//				 initialize user credentials and perform auto sign in if user is 
//				 already logged in. Sign-in button on this screen will process
//  			 user input credentials on server and sign in process will happen.
//*******************************************************************************
public class HomeActivity extends Activity implements AsyncResponseLogin{

	private String [] userPass = new String[2]; //Array for username at [0] and password at [1]
	public static String username; //Static String will contain username of Owner
	public static String password; //Static String will contain password of Owner
	SignInResponse.CheckUser asyncTask;
	SignInResponse outerClass = new SignInResponse();
	Button btnSignIn; //Button for signing in


	private AsyncResponseLogin delegate = null;

	//*******************************************************************************
	// void onCreate
	//
	// Description:
	//
	// After app creation time, the HomeActivity will be called.
	//*******************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Owner ownerFunctions = new Owner(); //Owner class reference for username,password fetch
		userPass = ownerFunctions.getUsernamePassword(getApplicationContext()); //Get credentials from the SQLite DB and assign it to userPass
		asyncTask = outerClass.new CheckUser(getApplicationContext(), delegate, HomeActivity.this); //object for the async login task
		asyncTask.delegate = this; //making this class delegate to the async task

		if((userPass[0] == null || userPass[0].isEmpty()) || (userPass[1] == null || userPass[1].isEmpty()))
		{
			setContentView(R.layout.activity_login); //Set the login screen so that a new user can sign in and sign up
			btnSignIn = (Button) findViewById(R.id.entranceSignIn); //Reference to button sign in
		}
		else
		{
			setContentView(R.layout.fragment_auto_entrance); //Setting rotating loading screen for auto signin user
			username = userPass[0]; //the stored credentials, which processFinish stores again
			password = userPass[1];

			SignInResponse outer = new SignInResponse();
			SignInResponse.CheckUser inner = outer.new CheckUser(getApplicationContext(), asyncTask.delegate, HomeActivity.this);
			inner.execute(new String[] {userPass[0], userPass[1]}); //sending username and password to execute function of async task as a list of string
		}
	}

	//*******************************************************************************
	// void signIn
	//
	// Description:
	//
	// This function is invoked when user click on login button in the login layout
	// this function assign values of the edit text values in username and password to the static variables.
	//*******************************************************************************
	public void signIn(View view) {
		EditText editTextUserName = (EditText) findViewById(R.id.loginUserName); //reference to edit text username promoting
		EditText editTextPassword = (EditText) findViewById(R.id.loginPassword); //reference to edit text password promoting

		//Assigning the username and password to static strings
		username = editTextUserName.getText().toString();
		password = editTextPassword.getText().toString();


		SignInResponse outer = new SignInResponse(); //outer class object to call inner class
		SignInResponse.CheckUser inner = outer.new CheckUser(getApplicationContext(), asyncTask.delegate, HomeActivity.this); //create an async task var
		inner.execute(new String[]{username, password}); //sending username and password to execute function of async task as a list of string		
	}

	//*******************************************************************************
	// void onDestroy
	//
	// Description:
	//
	// closes the current window after ending app or opening another window
	//*******************************************************************************
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish(); //closes the window(single app on foreground), after ending app.
	}

	//*******************************************************************************
	// void processFinish
	//
	// Description:
	//
	// interface for processing the signin response from async task after
	// execution to delegate
	//*******************************************************************************
	@Override
	public void processFinish(Boolean output, int resId) { //this function is executed when the async task is completed
		Structures structuralFunctions = new Structures();
		String showToast = getResources().getString(resId);
		structuralFunctions.showToast(showToast, getApplicationContext(), getLayoutInflater());
		Owner ownerFunctions = new Owner();
		if (output) { //if output is true
			ownerFunctions.insertUser(username, password, getApplicationContext()); //inserting credentials to SqLite DB
			Intent intentSignUP = new Intent(getApplicationContext(), MapsActivity.class); //intent to go to MapsActivity
			startActivity(intentSignUP); //start maps activity
			finish(); //closing the current activity
			overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave); //for cool animations
		}
		else if(!output && (userPass[0] != null && !userPass[0].isEmpty()) && (userPass[1] != null && !userPass[1].isEmpty())){ //if output is false and stored credentials were used
			ownerFunctions.deleteUser(getApplicationContext()); //delete user credentials from SqLite DB
			setContentView(R.layout.activity_login);//go to the login activity
		}
	}
}
