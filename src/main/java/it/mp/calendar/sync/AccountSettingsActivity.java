/*
 * Runs the account settings screen, where the user enters a server name, user name, password and,
 * when auto-discovery is off, an email address. Stored values are loaded from two preference
 * stores: credentials and the auto-discover flag from the obscured "ACCOUNT" store, the email and
 * the last error from the plain "DEFAULT_PREFERENCE" store. Editing a field or toggling the switch
 * opens a contextual action mode whose close button is rewired to save. Saving validates the
 * fields, checks the network, writes the credentials and starts RetrieveAndCreateCalendarAsynTask.
 * A static handler, retargeted to the newest instance, reveals the email row when any message
 * reaches it.
 */
package it.mp.calendar.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import it.mp.calendar.sync.async.RetrieveAndCreateCalendarAsynTask;
import it.mp.calendar.sync.util.ObscuredSharedPreferences;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * The activity also offers a static helper that registers a sync account named after the stored
 * calendar name, and prompts for the calendar app when its launch activity cannot be resolved.
 */
public class AccountSettingsActivity extends ActionBarActivity {

    public static final String STATUS_ACCOUNT_SETTINGS   = "STATUS_ACCOUNT_SETTINGS";
    /**
     * Key in the plain store for an error text; onCreate blanks it and onResume shows it in place
     * of the saved status when it is not empty.
     */
    public static final String ERROR_ACCOUNT_SETTINGS    = "ERROR_ACCOUNT_SETTINGS";
    /**
     * Boolean in the obscured store; each save attempt sets it to false, and the status line shows
     * the platform "ok" string only while it is true, otherwise "ko".
     */
    public static final String SETTINGS_SAVED            = "SETTINGS";
    public static final String SERVER_NAME               = "SERVER_NAME";
    public static final String USER                      = "USER";
    public static final String PASSWORD                  = "PASSWORD";
    /**
     * Read from the plain store rather than the obscured one; it fills the email field and names
     * the account made by CreateSyncAccount.
     */
    public static final String CALENDAR_NAME             = "CALENDAR_NAME";
    public static final String EWS_ADDRESS               = "EWS_ADDRESS";
    public static final String EWS_VERSION               = "EWS_VERSION";
    public static final String ID_GOOGLE_CALENDAR        = "ID_GOOGLE_CALENDAR_NEW";
    /**
     * Defaults to true when nothing has been stored yet.
     */
    private static final String AUTO_DISCOVER            = "AUTO_DISCOVER";

    /**
     * Static, so it outlives any single activity instance; onCreate either creates it or points it
     * at the new instance.
     */
    public static EndsEventHandler mHandler;

    private ObscuredSharedPreferences oPrefs;
    private SharedPreferences prefs;
    /**
     * Non-null while the edit action mode is showing; every listener checks it so that a second
     * mode is never stacked on the first.
     */
    private ActionMode mActionMode;

    private EditText etServerName;
    private EditText etUser;
    private EditText etPassword;
    private EditText etOutlookEmail;
    private Switch   swAutoDiscover;
    private LinearLayout llOutlookEmail;
    private TextView    tvStatus;

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.help, menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after creation, so false reports that no update was
            // made.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_help:
                    final String url = "https://help.example/";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    return true;
                default:
                    return false;
            }
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the reference lets the next edit open the mode again.
            mActionMode = null;
        }
    };

    /**
     * Swaps the password field's input type between visible and masked text each time the checkbox
     * is toggled.
     */
    private CompoundButton.OnCheckedChangeListener occlShowHidePassword = new CompoundButton.OnCheckedChangeListener () {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    };

    /**
     * Attached to the action mode's close button by startPrivateActionMode, so closing the mode is
     * the save gesture.
     */
    private OnClickListener oclConfirm = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String serverName = etServerName.getText().toString();
            serverName = serverName.toLowerCase(Locale.getDefault()).replace("https://", "").replace("http://", "").replace("/", "");

            String user = etUser.getText().toString();
            String password = etPassword.getText().toString();
            // Lowercased with the default locale, as toLowerCase() without arguments uses it.
            String email = etOutlookEmail.getText().toString().toLowerCase();
            boolean isError = false;

            // Old error marks are cleared first so that only the fields failing this attempt show
            // one.
            etServerName.setError(null);
            etUser.setError(null);
            etPassword.setError(null);

            // Removes all spaces and backslashes as well, e.g. "mail .host\" becomes "mail.host";
            // a value made only of these characters ends up empty and fails the next check.
            serverName = serverName.replace(" ", "").replace("\\", "").replace("/", "").trim();
            if(serverName.trim().equals("")) {
                etServerName.setError(getResources().getString(R.string.error));
                isError = true;
            }
            if(user.trim().equals("")) {
                etUser.setError(getResources().getString(R.string.error));
                isError = true;
            }
            if(password.trim().equals("")) {
                etPassword.setError(getResources().getString(R.string.error));
                isError = true;
            }
            // The email is required only while its row is visible, which is when the switch is off
            // or after the handler has shown it.
            if(llOutlookEmail.getVisibility() == View.VISIBLE && email.trim().equals("")) {
                etOutlookEmail.setError(getResources().getString(R.string.error));
                isError = true;
            }


            // Every check runs before this test, so all empty fields are marked at once instead of
            // one per attempt.
            if (!isError){

                // Without an active connection nothing is stored and the action mode stays open,
                // so the user can retry.
                if(isNetworkAvailable()) {
                    final SharedPreferences.Editor editor;
                    editor = oPrefs.edit();
                    // The saved flag reads false from this point on, so the status shows "ko"
                    // until it is set to true again.
                    editor.putBoolean(SETTINGS_SAVED, false);
                    editor.putString(SERVER_NAME, serverName);
                    editor.putString(USER, user);
                    editor.putString(PASSWORD, password);
                    editor.putBoolean(AUTO_DISCOVER, swAutoDiscover.isChecked());
                    editor.apply();

                    // The visible email row decides whether the task gets the email as a fourth
                    // argument or only three.
                    if(llOutlookEmail.getVisibility() == View.VISIBLE) {
                        new RetrieveAndCreateCalendarAsynTask(AccountSettingsActivity.this, swAutoDiscover.isChecked()).execute(serverName, user, password, email);
                    } else {
                        new RetrieveAndCreateCalendarAsynTask(AccountSettingsActivity.this, swAutoDiscover.isChecked()).execute(serverName, user, password);
                    }

                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hiding the keyboard needs a window token, so it is skipped when no view has
                    // focus.
                    if (getCurrentFocus() !=null) {
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    tvStatus.setText("");
                    // Finishing the mode runs onDestroyActionMode, which clears mActionMode so
                    // later edits can reopen it.
                    if(mActionMode != null) {
                        mActionMode.finish();
                    }
                } else {

                    Toast.makeText(AccountSettingsActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * Opens the edit mode only when the text differs from the stored server name; because onCreate
     * fills the field with that stored value after adding this watcher, the fill matches and opens
     * nothing.
     */
    private TextWatcher tclServerName = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            if(mActionMode == null) {
                if(!s.toString().equals(oPrefs.getString(SERVER_NAME, ""))) {
                    startPrivateActionMode();
                }
            }
        }
    };

    private TextWatcher tclUser = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            if(mActionMode == null) {
                if(!s.toString().equals(oPrefs.getString(USER, ""))) {
                    startPrivateActionMode();
                }
            }
        }
    };

    private TextWatcher tclPassword = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            // onCreate disables the show-password checkbox when a stored password is loaded; only
            // after the field is emptied can the user reveal what they type.
            if (s.length() == 0) {
                findViewById(R.id.cb_show_password).setEnabled(true);
            }

            if(mActionMode == null) {
                if(!s.toString().equals(oPrefs.getString(PASSWORD, ""))) {
                    startPrivateActionMode();
                }
            }
        }
    };

    private TextWatcher tclOutlookEmail = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            if(mActionMode == null) {
                // Compares against the plain store's calendar name, unlike the other watchers,
                // which read the obscured store.
                if(!s.toString().equals(prefs.getString(CALENDAR_NAME, ""))) {
                    startPrivateActionMode();
                }
            }
        }
    };

    /**
     * hasFocus is ignored, so both gaining and losing focus open the edit mode if none is showing.
     */
    private OnFocusChangeListener ofclActiveModify = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(mActionMode == null) {
                startPrivateActionMode();
            }
        }
    };

    private OnCheckedChangeListener occlShowEmail = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(mActionMode == null) {
                startPrivateActionMode();
            }

            // Auto-discovery on hides the email row; off shows it, which makes the email mandatory
            // when saving.
            if (isChecked) {
                llOutlookEmail.setVisibility(View.GONE);
            } else {
                llOutlookEmail.setVisibility(View.VISIBLE);
            }
        }
    };



    @Override
    protected void onResume() {
        super.onResume();
        // A non-empty error from the plain store takes precedence over the saved flag in the
        // status line.
        String status = prefs.getString(ERROR_ACCOUNT_SETTINGS, "");

        if (status.isEmpty()) {
            tvStatus.setText(oPrefs.getBoolean(SETTINGS_SAVED, false) ? getResources().getString(android.R.string.ok) : "ko");
        } else {
            tvStatus.setText(status);
        }

        MainActivity.unlockScreenOrientation(getResources(), this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.settings_activity));

        // Retargeting instead of replacing keeps the same handler for anything already holding it,
        // while messages reach the live instance.
        if(mHandler == null) {
            mHandler = new EndsEventHandler(this);
        }else{
            mHandler.setTarget(this);
        }

        setContentView(R.layout.activity_account_settings);

        // Both stores use MODE_MULTI_PROCESS, so their values are reread across processes.
        oPrefs = ObscuredSharedPreferences.getPrefs(this,"ACCOUNT", MODE_MULTI_PROCESS);
        prefs = this.getApplicationContext().getSharedPreferences("DEFAULT_PREFERENCE", MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor;
        editor = prefs.edit();
        // Blanks any earlier error so onResume starts from the saved flag unless a new error is
        // written later.
        editor.putString(ERROR_ACCOUNT_SETTINGS, "");
        editor.apply();

        etServerName = (EditText)findViewById(R.id.et_server_name);
        etUser = (EditText)findViewById(R.id.et_user);
        etPassword = (EditText)findViewById(R.id.et_password);
        etOutlookEmail = (EditText)findViewById(R.id.et_outlook_email);
        llOutlookEmail =(LinearLayout) findViewById(R.id.ll_outlook_email);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        swAutoDiscover = (Switch) findViewById(R.id.sw_auto_discover);

        etServerName.addTextChangedListener(tclServerName);
        etUser.setOnFocusChangeListener(ofclActiveModify);
        etUser.addTextChangedListener(tclUser);
        etPassword.addTextChangedListener(tclPassword);
        etServerName.setOnFocusChangeListener(ofclActiveModify);
        swAutoDiscover.setOnCheckedChangeListener(occlShowEmail);
        etOutlookEmail.setOnFocusChangeListener(ofclActiveModify);
        // The email is filled before its watcher is attached, so this fill never reaches the
        // watcher.
        etOutlookEmail.setText(prefs.getString(CALENDAR_NAME, ""));
        etOutlookEmail.addTextChangedListener(tclOutlookEmail);
        // The email row always starts hidden, whatever the stored switch value; only unchecking
        // the switch or a handler message shows it.
        llOutlookEmail.setVisibility(View.GONE);
        etServerName.setText( oPrefs.getString(SERVER_NAME, ""));
        etUser.setText( oPrefs.getString(USER, ""));
        etPassword.setText(oPrefs.getString(PASSWORD, ""));
        swAutoDiscover.setChecked(oPrefs.getBoolean(AUTO_DISCOVER, true));
        ((CheckBox)findViewById(R.id.cb_show_password)).setOnCheckedChangeListener(occlShowHidePassword);


        // A password loaded from storage locks the show-password checkbox, so the stored value
        // cannot be revealed; the password watcher unlocks it once the field is empty.
        if (etPassword.getText().length() > 0) {
            findViewById(R.id.cb_show_password).setEnabled(false);
        } else {
            findViewById(R.id.cb_show_password).setEnabled(true);
        }

        tvStatus.setText(oPrefs.getBoolean(SETTINGS_SAVED, false) ? getResources().getString(android.R.string.ok) : "ko");

        // The returned dialog is not kept; it is shown and left to the user.
        if (!findGoogleCalendarAppPackage()) {
            showDownloadDialog();
        }

        // Lock devices smaller than large screens to portrait
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE &&
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // Sizes other than large and xlarge are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * Starts the support action mode, then finds its close button by id and replaces its click
     * handler with oclConfirm, so the close button saves instead of only dismissing; the cast
     * requires that button's parent to be an ActionBarContextView.
     */
    private void startPrivateActionMode() {
        mActionMode = startSupportActionMode(mActionModeCallback);
        View closeButton = findViewById(R.id.action_mode_close_button);
        closeButton.setOnClickListener(oclConfirm);

        // Get a reference to the ActionBarContextView.
        ActionBarContextView abv = (ActionBarContextView) closeButton.getParent();
        // Add a "save" label next to the close button of the action mode.
        TextView title = new TextView(this);
        // Each call adds a fresh "save" label of 22sp white text to the context bar of the mode
        // just started.
        title.setText(R.string.save);
        title.setTextColor(getResources().getColor(android.R.color.white));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        abv.addView(title);
    }

    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Returns null and registers nothing when no calendar name is stored; otherwise it builds an
     * account of that name with a fixed type and adds it with no password or user data.
     */
    public static Account CreateSyncAccount(Context context) {
        // Create the account named after the stored calendar name
        String email = context.getApplicationContext().getSharedPreferences("DEFAULT_PREFERENCE", MODE_MULTI_PROCESS).getString(CALENDAR_NAME, "");

        Account newAccount = null;

        if (!email.isEmpty()) {
            newAccount = new Account(email, "it.mp.calendar.sync.datasync");

            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

            // Add the account and account type, no password or user data

            accountManager.addAccountExplicitly(newAccount, null, null);
        }

        // The Account is returned whether or not addAccountExplicitly succeeded, as its boolean
        // result is not checked.
        return newAccount;
    }

    /**
     * Resolves an explicit intent for the calendar app's launch activity and returns true when the
     * query yields at least one match; the first match returns at once.
     */
    private boolean findGoogleCalendarAppPackage() {
        Intent intent = new Intent();
        String packageName = "com.google.android.calendar";
        String className = "com.android.calendar.LaunchActivity";
        ComponentName cn = new ComponentName(packageName, className);
        intent.setComponent(cn);
        final List<ResolveInfo> availableApps = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (availableApps != null ) {
            for ( ResolveInfo availableApp : availableApps) {
                if( availableApp.activityInfo.packageName.contains("") ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The positive button opens the store page through a market URI and logs a warning when no
     * activity can handle it; the negative button only dismisses.
     */
    private AlertDialog showDownloadDialog() {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
        downloadDialog.setTitle(getString(R.string.dialog_download_title));
        downloadDialog.setMessage(getString(R.string.dialog_download_message));
        downloadDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://details?id=com.google.android.calendar");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w("MainActivity", "Google Play is not installed; cannot install ");
                }
            }
        });
        downloadDialog.setNegativeButton(getString(R.string.no), null);
        downloadDialog.setCancelable(true);
        return downloadDialog.show();
    }

    /******************************** NESTED CLASS  *************************************/


    private static class EndsEventHandler extends Handler {
        /**
         * A weak reference, so the static handler does not keep a destroyed activity and its views
         * alive.
         */
        private WeakReference<AccountSettingsActivity> mTarget;

        EndsEventHandler(AccountSettingsActivity target) {
            mTarget = new WeakReference<AccountSettingsActivity>(target);
        }

        public void setTarget(AccountSettingsActivity target) {
            // The old reference is cleared before it is replaced, so it can no longer resolve to
            // the previous instance.
            mTarget.clear();
            mTarget = new WeakReference<AccountSettingsActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountSettingsActivity activity = mTarget.get();
            // Any message, whatever its content, reveals the email row and makes it focusable,
            // unless the screen is already gone.
            if (activity == null) return;
            activity.llOutlookEmail.setVisibility(View.VISIBLE);
            activity.llOutlookEmail.setFocusable(true);
        }
    }

}
