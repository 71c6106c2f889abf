package de.selnetor.gps;

import android.content.Context;

import de.selnetor.gps.adapter.LoginDataBaseAdapter;

//*******************************************************************************
//
//  Programm:    Owner
//  Description: This class is the template for the owner.
//*******************************************************************************
public class Owner {
	public Owner(){

	}

	//*******************************************************************************
	// String[] getUsernamePassword
	//
	// Description:
	//
	// This method is used to get user credentials from local sqlite database.
	//*******************************************************************************
	public String[] getUsernamePassword(Context context){
		LoginDataBaseAdapter mLoginDataBaseAdapter = new LoginDataBaseAdapter(context);
		mLoginDataBaseAdapter = mLoginDataBaseAdapter.open();
		String [] credentials = mLoginDataBaseAdapter.getUserInfo();
		mLoginDataBaseAdapter.close();
		return credentials;
	}

	//*******************************************************************************
	// void insertUser
	//
	// Description:
	//
	// This method is used to insert user credentials into local sqlite database.
	//*******************************************************************************
	public void insertUser(String username, String password, Context context){
		LoginDataBaseAdapter mLoginDataBaseAdapter = new LoginDataBaseAdapter(context);
		mLoginDataBaseAdapter = mLoginDataBaseAdapter.open();
		mLoginDataBaseAdapter.insertEntry(username, password);
		mLoginDataBaseAdapter.close();
	}

	//*******************************************************************************
	// void deleteUser
	//
	// Description:
	//
	// This method is used to delete user credentials from local sqlite database.
	//*******************************************************************************
	public void deleteUser(Context context){
		LoginDataBaseAdapter mLoginDataBaseAdapter = new LoginDataBaseAdapter(context);
		mLoginDataBaseAdapter = mLoginDataBaseAdapter.open();
		mLoginDataBaseAdapter.deleteRows();
		mLoginDataBaseAdapter.close();
	}
}
