/*
 * Schedules the calendar sync when a broadcast arrives, using the account returned by
 * AccountSettingsActivity.CreateSyncAccount and the FREQUENCY value stored in the
 * DEFAULT_PREFERENCE shared preferences. Nothing is scheduled when the account is null or
 * STOP_SYNC is true.
 */
package it.mp.calendar.sync.receiver;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import it.mp.calendar.sync.AccountSettingsActivity;
import it.mp.calendar.sync.R;

public class AutoStart extends BroadcastReceiver {

    public AutoStart() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Autostart", "BOOT_COMPLETED broadcast received. Executing starter service.");

        // The same mode the sync adapter uses to open this file.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("DEFAULT_PREFERENCE", Context.MODE_MULTI_PROCESS);
        // Long.parseLong throws NumberFormatException if the default string resource is not a
        // plain integer.
        long frequency = prefs.getLong("FREQUENCY", Long.parseLong(context.getResources().getString(R.string.default_value_frequency)));

        //If the account exists sync the calendar
        Account account = AccountSettingsActivity.CreateSyncAccount(context);

        if (account != null) {
            boolean isStopSync = prefs.getBoolean("STOP_SYNC", false);
            if (!isStopSync) {
                // Automatic sync is switched on only while no sync is running for this account and
                // authority.
                if (!ContentResolver.isSyncActive(account, "it.mp.calendar.sync.provider")) {
                    ContentResolver.setSyncAutomatically(account, "it.mp.calendar.sync.provider", true);
                }
                // addPeriodicSync takes seconds, so a stored 3600000 becomes 3600; calling it
                // again with the same account, authority and empty extras updates the existing
                // period.
                ContentResolver.addPeriodicSync(
                        account,
                        "it.mp.calendar.sync.provider",
                        new Bundle(),
                        frequency / 1000);
            }
        }
    }
}
