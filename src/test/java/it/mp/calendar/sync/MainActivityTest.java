/*
 * Checks that MainActivity shows the stored status and date of the last refresh and redraws them
 * when a BROADCAST_REFRESH intent arrives. It also checks that the account is set to sync
 * automatically when the settings screen returns RESULT_OK after a save.
 */
package it.mp.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the launcher shows the last refresh. */
public class MainActivityTest extends AppTestBase {

    /**
     * Joins the two texts with one space, so OK and the date read as "OK" followed by the date.
     */
    private String lastRefresh(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_status_last_refresh)).getText() + " "
                + ((TextView) activity.findViewById(R.id.tv_date_last_refresh)).getText();
    }

    @Test
    public void startShowsTheLastRefreshAndFollowsTheSync() {
        // Stored before the activity is built, so that creating it reads them.
        context.getSharedPreferences("DEFAULT_PREFERENCE", 0).edit()
                .putString("STATUS_LAST_REFRESH", "OK").putString("DATE_LAST_REFRESH", "Tue Dec 15 10:00:00 UTC 2026").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("OK Tue Dec 15 10:00:00 UTC 2026", lastRefresh(activity));

        // After a sync run the adapter's broadcast refreshes what is shown.
        context.getSharedPreferences("DEFAULT_PREFERENCE", 0).edit().putString("STATUS_LAST_REFRESH", "Access denied").apply();
        // Only the status changed and the date part stays the same, hence the startsWith check.
        context.sendBroadcast(new Intent("BROADCAST_REFRESH"));
        idle();
        assertTrue(lastRefresh(activity).startsWith("Access denied"));
    }

    @Test
    public void aSavedAccountIsSetToSyncAtOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_account_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AccountSettingsActivity.class.getName(), settings.getComponent().getClassName());

        saveSettings(true, "Secret1", null);
        // Delivers the result for the intent the main screen started, after saveSettings has
        // stored a working account.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        // CreateSyncAccount yields the account the main screen set to sync.
        Account account = AccountSettingsActivity.CreateSyncAccount(context);
        assertTrue(ContentResolver.getSyncAutomatically(account, "it.mp.calendar.sync.provider"));
    }
}
