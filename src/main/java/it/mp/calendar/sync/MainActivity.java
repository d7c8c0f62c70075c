package it.mp.calendar.sync;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import it.mp.calendar.sync.async.SearchForOutlookEventModificationAsyncTask;
import it.mp.calendar.sync.receiver.AutoStart;

/**
 * The launcher: shows the last refresh and opens the other screens.
 */
public class MainActivity extends ActionBarActivity {

    private static final int REQUEST_ACCOUNT_SETTINGS = 1;

    private SharedPreferences prefs;
    private TextView tvStatusLastRefresh;
    private TextView tvDateLastRefresh;

    // The sync adapter sends BROADCAST_REFRESH after each run.
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLastRefresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getApplicationContext().getSharedPreferences("DEFAULT_PREFERENCE", MODE_MULTI_PROCESS);
        tvStatusLastRefresh = (TextView) findViewById(R.id.tv_status_last_refresh);
        tvDateLastRefresh = (TextView) findViewById(R.id.tv_date_last_refresh);

        findViewById(R.id.btn_account_settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, AccountSettingsActivity.class), REQUEST_ACCOUNT_SETTINGS);
            }
        });
        findViewById(R.id.btn_old_events).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RetrieveOldEventsActivity.class));
            }
        });

        // The user's changes are sent to Exchange only while STOP_SEARCH is false.
        Switch swSendChanges = (Switch) findViewById(R.id.sw_send_changes);
        swSendChanges.setChecked(!prefs.getBoolean("STOP_SEARCH", true));
        swSendChanges.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("STOP_SEARCH", !isChecked).apply();
            }
        });

        // Sends the user's changes, then fetches the server's.
        findViewById(R.id.btn_sync).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new SearchForOutlookEventModificationAsyncTask(MainActivity.this).execute();
                Account account = AccountSettingsActivity.CreateSyncAccount(MainActivity.this);
                if (account != null) {
                    Bundle settingsBundle = new Bundle();
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    ContentResolver.requestSync(account, "it.mp.calendar.sync.provider", settingsBundle);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mRefreshReceiver, new IntentFilter("BROADCAST_REFRESH"));
        showLastRefresh();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mRefreshReceiver);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new account syncs as it does after a boot, without waiting for one.
        if (requestCode == REQUEST_ACCOUNT_SETTINGS && resultCode == RESULT_OK) {
            new AutoStart().onReceive(this, data);
        }
    }

    private void showLastRefresh() {
        tvStatusLastRefresh.setText(prefs.getString("STATUS_LAST_REFRESH", ""));
        tvDateLastRefresh.setText(prefs.getString("DATE_LAST_REFRESH", ""));
    }

    /**
     * Undoes the portrait lock of AccountSettingsActivity on large and extra large screens.
     */
    public static void unlockScreenOrientation(Resources resources, Activity activity) {
        int size = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
