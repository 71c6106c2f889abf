/*
 * Shows the stored username and password on a settings screen, lets the user overwrite that stored
 * login, and requests a password change from the server. onCreateView reads the stored pair
 * through Owner into userPass, fills the fields and wires two buttons. The save button replaces
 * the stored login and reopens HomeActivity. The change button checks the two new-password fields
 * and calls setNewPass, which runs a SettingsProfilPassResponse task with this fragment as its
 * delegate. The outcome comes back through passChangeFinish, which updates storage and userPass,
 * or through responseProblem, which shows an error and returns to HomeActivity.
 */
package de.selnetor.gps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Settings fragment for the stored login and for changing the password.
 */
public class SettingsLoginFragment extends Fragment implements AsyncResponsePasswordChange{
    /**
     * setNewPass replaces this with a new task on every call, because an AsyncTask instance can be
     * executed only once.
     */
    SettingsProfilPassResponse asyncPasswordChange;
    private AsyncResponsePasswordChange delegatePassword;
    /**
     * Index 0 holds the username and index 1 the password. Index 1 is updated after a successful
     * change, so the next request sends the current password as the old one.
     */
    private String[] userPass = new String[2];
    /**
     * Kept so the callbacks, which run after onCreateView, can still reach a Context and an
     * inflater for toasts.
     */
    private LayoutInflater loginInflater;
    private LayoutInflater toastInflater;
    private View toastLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_login, container, false);

		/*
		 * for users profil
		 */
        loginInflater = inflater;
        // This instance is never executed. Each change request builds its own task in setNewPass.
        asyncPasswordChange = new SettingsProfilPassResponse(delegatePassword, getActivity());
        asyncPasswordChange.delegatePassword = this;
        Owner ownerFunctions = new Owner();
        userPass = ownerFunctions.getUsernamePassword(getActivity().getApplicationContext());
        toastInflater = inflater;
        toastLayout = toastInflater.inflate(R.layout.toast_view,
                (ViewGroup) container.findViewById(R.id.toast_layout_root));

		/*
		 * New users profil
		 */
        final EditText editTextUserName = (EditText) rootView
                .findViewById(R.id.editTextUserName);
        final EditText editTextPassword = (EditText) rootView
                .findViewById(R.id.editTextPassword);
        TextView userNameSettings = (TextView) rootView
                .findViewById(R.id.userNameSettings);
        // Set data
        editTextUserName.setText(userPass[0]);
        editTextPassword.setText(userPass[1]);
        // The header label shows the username as stored, not as it is being edited.
        userNameSettings.setText(userPass[0]);


        // Store the entered login
        Button btnSignIn = (Button) rootView.findViewById(R.id.buttonCreateAccount);
        // Login button click listener
        btnSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The stored login is deleted first and the typed username and password are then
                // inserted.
                Owner ownerFunctions = new Owner();
                ownerFunctions.deleteUser(loginInflater.getContext());
                ownerFunctions.insertUser(editTextUserName.getText().toString(), editTextPassword.getText().toString(), loginInflater.getContext());

                Intent intentSignUP = new Intent(loginInflater.getContext(), HomeActivity.class);
                startActivity(intentSignUP);
                // Close the current activity
                SettingsLoginFragment.this.getActivity().finish();
                // Placed right after startActivity and finish so that the custom animation applies
                // to this switch of activities.
                SettingsLoginFragment.this.getActivity().overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
            }

        });

		/*
		 * Change password
		 */
        final EditText editTextNewPassword = (EditText) rootView
                .findViewById(R.id.userNamePasswordSettings);
        final EditText editTextConfirmPassword = (EditText) rootView
                .findViewById(R.id.userNamePasswordConfirmSettings);
        Button btnChangePassword = (Button) rootView.findViewById(R.id.approveUserSettings);
        // Change password button click listener
        btnChangePassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Structures structuralFunctions = new Structures();

                // For example, "abc" and "abc" call setNewPass(stored user, stored password,
                // "abc"). "abc" and "abd" clear both fields and show the mismatch toast. An empty
                // field shows the fill-password toast and leaves the fields as they are.
                String newPassword = editTextNewPassword.getText().toString();
                String confirmPassword = editTextConfirmPassword.getText().toString();
                String toastString;
                // Check if both passwords are not empty
                if (!newPassword.equals("") && !newPassword.equals(null)
                        && !confirmPassword.equals("") && !confirmPassword.equals(null)) {
                    // Check if both password fields are simillar
                    if (newPassword.equals(confirmPassword)) {
                        // Setting new password
                        setNewPass(userPass[0], userPass[1],
                                newPassword);
                        // The fields are cleared at once, before the server has answered.
                        editTextNewPassword.setText("");
                        editTextConfirmPassword.setText("");
                    } else { // Passwords didn't match
                        editTextNewPassword.setText("");
                        editTextConfirmPassword.setText("");
                        toastString = getResources().getString(R.string.profil_password_not_match);
                        structuralFunctions.showToast(toastString, getActivity().getApplicationContext(), getActivity().getLayoutInflater());
                    }
                } else {
                    toastString = getResources().getString(R.string.profil_fill_password);
                    structuralFunctions.showToast(toastString, getActivity().getApplicationContext(), getActivity().getLayoutInflater());
                }
            }

        });
        return rootView;
    }

    @Override
    public void passChangeFinish(String password) {
        Structures structuralFunctions = new Structures();
        String toastString;
        // The empty string and the literal strings "null" and "problem" count as failure. Any
        // other value is taken as the new password.
        if (password.equals(null) || password.equals("")
                || password.equals("null") || password.equals("problem")) {
            toastString = loginInflater.getContext().getResources().getString(R.string.profil_cant_change_password);
        } else {
            // Set new password
            Owner ownerFunctions = new Owner();
            // The stored login and userPass[1] are both replaced. A later change request therefore
            // sends this password as the old one.
            ownerFunctions.deleteUser(loginInflater.getContext());
            ownerFunctions.insertUser(userPass[0], password, loginInflater.getContext());
            userPass[1] = password;
            toastString = loginInflater.getContext().getResources().getString(R.string.profil_password_match);
        }
        structuralFunctions.showToast(toastString, loginInflater.getContext().getApplicationContext(), loginInflater);
    }

    /**
     * The task receives its parameters in the order username, old password, new password.
     */
    public void setNewPass(String uName, String oldPass, String newPass) {
        asyncPasswordChange = new SettingsProfilPassResponse(
                delegatePassword, getActivity());
        asyncPasswordChange.delegatePassword = this;
        asyncPasswordChange.execute(uName, oldPass, newPass);
    }

    @Override
    public void responseProblem(String result, Activity activity) {
        // "problem", in plain or quoted form, and any unknown value show the connection-error
        // toast. "notMatched" shows the invalid-credentials toast and also deletes the stored
        // login. In every case HomeActivity is then opened and the given activity is finished.
        Structures structuralFunctions = new Structures();
        Owner ownerFunctions = new Owner();
        String toastString;
        switch (result) {
            case "problem":
            case "\"problem\"":
                toastString = activity.getResources().getString(R.string.error_server_connection);
                break;
            case "notMatched":
            case "\"notMatched\"":
                toastString = activity.getResources().getString(R.string.error_invalid_email_or_username);
                ownerFunctions.deleteUser(activity.getApplicationContext());
                break;
            default:
                toastString = activity.getResources().getString(R.string.error_server_connection);
                break;
        }
        structuralFunctions.showToast(toastString, activity.getApplicationContext(), activity.getLayoutInflater());

        Intent intentHome = new Intent(activity.getApplicationContext(), HomeActivity.class);
        activity.startActivity(intentHome);
        activity.finish();
        activity.overridePendingTransition(R.anim.anim_enter,
                R.anim.anim_leave);
    }

}
