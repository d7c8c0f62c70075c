/*
 * Runs one sync pass for an account through OutlookEventsSyncAdapterData, then reports the outcome
 * through shared preferences, a broadcast and a notification. The sync step and the Throwable
 * handler write STATUS_LAST_REFRESH into DEFAULT_PREFERENCE. postExecuteSaveEventsOnGoogleCalendar
 * then reads that value to decide the result. Each run cancels the notification whose id was kept
 * in ID_NOTIFY by an earlier run. A new notification is posted only when the platform has stopped
 * retrying or access was denied.
 */
package it.mp.calendar.sync.syncadpter;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import it.mp.calendar.sync.MainActivity;
import it.mp.calendar.sync.R;

import java.io.IOException;
import java.util.Calendar;

public class OutlookEventsSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "OutlookEventsSyncAdapt";
    private NotificationManager mNotifyMgr;
    /**
     * Field initializers run after the superclass constructor, so getContext() already returns the
     * context here.
     */
    private Resources mResources = getContext().getResources();
    /**
     * Assigned at the start of each onPerformSync; postExecuteSaveEventsOnGoogleCalendar reads it,
     * so it must run after that assignment.
     */
    private SharedPreferences prefs;

    /**
     * Set up the sync adapter
     */
    public OutlookEventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs the Outlook events sync for the given account.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d(TAG, "onPerformSync start");
        prefs = getContext().getApplicationContext().getSharedPreferences("DEFAULT_PREFERENCE", Context.MODE_MULTI_PROCESS);
        try {
            OutlookEventsSyncAdapterData outlookEventsSyncAdapterData = new OutlookEventsSyncAdapterData(getContext(), account);
            outlookEventsSyncAdapterData.execute();

        } catch (IOException e) {
            // STATUS_LAST_REFRESH is left as the failed step stored it. The error is counted, so
            // the platform sees a failed run and retries it.
            syncResult.stats.numIoExceptions++;
            Log.e(TAG, "onPerformSync IOException->", e);
        } catch (Throwable throwable) {
            // store the new Status Refresh
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("STATUS_LAST_REFRESH", getContext().getString(R.string.network_error));
            editor.putString("DATE_LAST_REFRESH", String.valueOf(Calendar.getInstance().getTime()));
            editor.apply();
            Log.e(TAG, "onPerformSync Throwable->", throwable);
        } finally {
            // always executed, also after an error
            postExecuteSaveEventsOnGoogleCalendar(syncResult);
            Log.d(TAG, "onPerformSync end");
        }
    }

    private void postExecuteSaveEventsOnGoogleCalendar(SyncResult syncResult) {
        getContext().sendBroadcast(new Intent("BROADCAST_REFRESH"));
        // A missing status defaults to an empty string, which never equals the ok string, so the
        // run counts as failed.
        boolean actualStatus = prefs.getString("STATUS_LAST_REFRESH", "").equals(mResources.getString(android.R.string.ok));
        int idNotify = prefs.getInt("ID_NOTIFY", -1);
        // -1 means no earlier notification is recorded; otherwise it is cancelled and forgotten,
        // whatever this run's outcome.
        if (idNotify != -1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("ID_NOTIFY");
            editor.apply();
            mNotifyMgr.cancel(idNotify);
        }
        if (actualStatus) {
            syncResult.stats.numEntries++;
        } else {
            // Falls back to generic_error when no status was stored at all.
            String errorStatus = prefs.getString("STATUS_LAST_REFRESH", mResources.getString(R.string.generic_error));
            if (syncResult.tooManyRetries || errorStatus.equals(mResources.getString(R.string.access_denied))) {
                Intent resultIntent = new Intent(getContext(), MainActivity.class);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext())
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(mResources.getString(R.string.notification_title))
                        .setContentText(errorStatus)
                        .setContentIntent(resultPendingIntent);
                // The id is the current milliseconds modulo 10000, so it lies between 0 and 9999
                // and is never -1; for example 123456789 gives 6789.
                idNotify = (int) (Calendar.getInstance().getTimeInMillis() % 10000);
                mNotifyMgr.notify(idNotify, mBuilder.build());
                SharedPreferences.Editor editor = prefs.edit();
                // Saved so the next run can cancel this notification.
                editor.putInt("ID_NOTIFY", idNotify);
                editor.apply();
            }
        }
    }
}
