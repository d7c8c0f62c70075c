/*
 * Sets up each Robolectric test of the app with a fresh ExchangeStub built from the mailbox.xml
 * resource. It also has CalendarProviderStub answer the calendar authority and makes AsyncTasks
 * run inline. A click followed by idle() then carries a whole flow to its end on the test thread.
 * The helpers act as a user or the platform would: saveSettings fills and saves the settings
 * screen, and sync calls the sync adapter directly. properties and titles read the provider back.
 * Any activity that may show a ProgressDialog needs useSandboxClassLoader before it does.
 */
package it.mp.calendar.sync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.content.SyncResult;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.Switch;

import it.mp.calendar.sync.syncadpter.OutlookEventsSyncAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.CalendarProviderStub;
import stubs.ExchangeStub;

/** Starts the Exchange stand-in and registers the calendar stand-in, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new instance for each test; tests change its fields before acting, to steer its answers.
     */
    protected ExchangeStub exchange;
    protected Application context;
    protected ContentResolver resolver;

    @Before
    public void startHosts() throws Exception {
        exchange = ExchangeStub.start(AppTestBase.class.getResourceAsStream("/stubs/mailbox.xml"));
        // com.android.calendar is the authority behind the CalendarContract URIs, so every
        // calendar query in the tests reaches CalendarProviderStub.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        // AsyncTasks run their background work at once, on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /** Fills in and saves the settings screen as a user does; email null leaves it empty. */
    protected ActivityController<AccountSettingsActivity> saveSettings(boolean autoDiscover, String password, String email) {
        // setup() takes the activity through create, start and resume, so its views exist.
        ActivityController<AccountSettingsActivity> controller = Robolectric.buildActivity(AccountSettingsActivity.class).setup();
        AccountSettingsActivity activity = controller.get();
        // Applied before the save click below, which is where a dialog can appear.
        useSandboxClassLoader(activity);
        ((EditText) activity.findViewById(R.id.et_server_name)).setText("https://localhost/");
        ((EditText) activity.findViewById(R.id.et_user)).setText("mario");
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((Switch) activity.findViewById(R.id.sw_auto_discover)).setChecked(autoDiscover);
        // A null email leaves the field as the layout starts it.
        if (email != null) {
            ((EditText) activity.findViewById(R.id.et_outlook_email)).setText(email);
        }
        // Editing the fields above opened the save bar, whose close button is the save action.
        activity.findViewById(R.id.action_mode_close_button).performClick();
        // Runs what the save posted back to the main thread.
        idle();
        return controller;
    }

    /**
     * Robolectric gives an activity's Resources the JVM's class loader, where the framework's
     * drawable classes (the ProgressDialog's spinner) are not the sandbox's; this points them back.
     */
    protected static void useSandboxClassLoader(android.app.Activity activity) {
        try {
            // Uses reflection on the hidden mClassLoader and mDrawableInflater fields of
            // Resources. The cached inflater is set to null together with the loader change.
            java.lang.reflect.Field field = android.content.res.Resources.class.getDeclaredField("mClassLoader");
            field.setAccessible(true);
            field.set(activity.getResources(), activity.getClassLoader());
            field = android.content.res.Resources.class.getDeclaredField("mDrawableInflater");
            field.setAccessible(true);
            field.set(activity.getResources(), null);
        } catch (ReflectiveOperationException e) {
            // If either field is missing, the test fails at once instead of running with the JVM's
            // loader.
            throw new IllegalStateException(e);
        }
    }

    protected static void idle() {
        // Runs every task queued on the main looper, which stays paused otherwise.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sync run as the platform runs it. */
    protected SyncResult sync() {
        // The same account the app creates, so the adapter works on the saved settings.
        Account account = AccountSettingsActivity.CreateSyncAccount(context);
        SyncResult result = new SyncResult();
        // Called as the platform would call it, with the app's sync authority and no provider
        // client. The returned SyncResult lets tests check for errors.
        new OutlookEventsSyncAdapter(context, true).onPerformSync(account, new Bundle(), "it.mp.calendar.sync.provider", null, result);
        return result;
    }

    /** An event's extended properties, by name. */
    protected Map<String, String> properties(long eventId) {
        // A name that appears twice keeps its last value.
        Map<String, String> properties = new HashMap<String, String>();
        Cursor cursor = resolver.query(CalendarContract.ExtendedProperties.CONTENT_URI, null, "event_id = ?",
                new String[]{String.valueOf(eventId)}, null);
        while (cursor.moveToNext()) {
            properties.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("value")));
        }
        cursor.close();
        return properties;
    }

    /** The titles of the calendar's events that are not deleted, by start. */
    protected List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // Reads the events of every calendar. deleted = 0 drops rows that are only marked as
        // deleted, and the dtstart order puts the earliest first.
        Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, null, "deleted = 0", null, "dtstart");
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE)));
        }
        cursor.close();
        return titles;
    }
}
