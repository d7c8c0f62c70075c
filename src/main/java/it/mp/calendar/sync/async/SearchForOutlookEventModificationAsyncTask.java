/*
 * Finds events in the configured device calendar that start between today and the same day next
 * month, and sends the ones that changed, or that were never sent, to the server at the saved EWS
 * address. The constructor loads credentials and settings from two preference stores.
 * doInBackground then calls findMyOwnEvent and sends each event through the organizer updater or
 * the attendee-response updater. The results gathered in mEventsCreated and mEventsUpdated are
 * written back as extended properties in onPostExecute on the main thread. Both phases do nothing
 * unless STOP_SEARCH has been set to false, since it defaults to true.
 */
package it.mp.calendar.sync.async;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Toast;

import it.mp.calendar.sync.AccountSettingsActivity;
import it.mp.calendar.sync.R;
import it.mp.calendar.sync.util.ObscuredSharedPreferences;
import it.mp.calendar.sync.webservice.CalendarItem;
import it.mp.calendar.sync.webservice.OutlookCalendarUpdateEvent;
import it.mp.calendar.sync.webservice.OutlookCalendarUpdateEventOrganizer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The Boolean result is false only when the background phase threw; it is true when the work was
 * skipped or finished.
 */
public class SearchForOutlookEventModificationAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "S4OutlookEventModAsync";
    private Context mContext;
    private SharedPreferences prefs;
    /**
     * Both phases check this for null before doing any work.
     */
    private Account mAccount=null;

    private String mUser = "";
    private String mPassword = "";
    private String mEwsAddress = "";
    private String mEwsVersion = "";
    /**
     * Defaults to -1 when no calendar has been chosen, and is used as the calendar_id filter in
     * findMyOwnEvent.
     */
    private long mIdGoogleCalendar;
    private Locale mLocale;
    /**
     * These two lists are filled in doInBackground and read in onPostExecute, which AsyncTask runs
     * only after the background phase has returned.
     */
    private ArrayList<CalendarItem> mEventsCreated = new ArrayList<CalendarItem>();
    private ArrayList<CalendarItem> mEventsUpdated = new ArrayList<CalendarItem>();

    public SearchForOutlookEventModificationAsyncTask(final Context context) {
        this.mContext = context;

        ObscuredSharedPreferences oPrefs;

        // Both stores are opened with MODE_MULTI_PROCESS, so values written by other processes of
        // the app are seen here.
        prefs = this.mContext.getApplicationContext().getSharedPreferences("DEFAULT_PREFERENCE", Context.MODE_MULTI_PROCESS);
        oPrefs = ObscuredSharedPreferences.getPrefs(this.mContext, "ACCOUNT", Context.MODE_MULTI_PROCESS);

        mIdGoogleCalendar = prefs.getLong("ID_GOOGLE_CALENDAR_NEW", -1);
        // A value such as DOM\name or DOM/name is cut after the first separator and becomes name;
        // a backslash is checked before a slash.
        mUser = oPrefs.getString("USER", "");
        //se contiene domain correggo
        if (mUser.contains("\\")) mUser = mUser.substring(mUser.indexOf("\\") + 1);
        else if (mUser.contains("/")) mUser = mUser.substring(mUser.indexOf("/") + 1);

        mPassword = oPrefs.getString("PASSWORD", "");
        mEwsAddress = prefs.getString("EWS_ADDRESS", "");
        mEwsVersion = prefs.getString("EWS_VERSION", "");
        mAccount = AccountSettingsActivity.CreateSyncAccount(mContext);
        // This locale is passed to every CalendarItem built in findMyOwnEvent.
        mLocale = context.getResources().getConfiguration().locale;

    }


    @Override
    protected Boolean doInBackground(Void... params) {

        // With the default of true, a missing key means no search is run and the task still
        // reports success.
        boolean isStopSearch = prefs.getBoolean("STOP_SEARCH", true);
        if (!isStopSearch && mAccount != null) {
            try {
                mEventsCreated = new ArrayList<CalendarItem>();
                mEventsUpdated = new ArrayList<CalendarItem>();
                ArrayList<CalendarItem> alEventiModificati = findMyOwnEvent();
                boolean isInsert = false;
                OutlookCalendarUpdateEventOrganizer ocueo = new OutlookCalendarUpdateEventOrganizer(mEwsAddress, mUser, mPassword, mEwsVersion);
                OutlookCalendarUpdateEvent ocue = new OutlookCalendarUpdateEvent(mEwsAddress, mUser, mPassword, mEwsVersion);
                for (CalendarItem calendarItem : alEventiModificati) {
                    // An event with no stored ITEM_ID has not been sent yet, so a successful send
                    // puts it in the created list rather than the updated list.
                    isInsert = calendarItem.getItemId() == null;
                    if (calendarItem.isOrganizer()) { //se organizer
                        // Only successful calls are recorded, and what is stored is the item that
                        // ocueo.getCalendarItem returns after the call.
                        if (ocueo.execute(calendarItem)) {
                            if (isInsert) mEventsCreated.add(ocueo.getCalendarItem());
                            else mEventsUpdated.add(ocueo.getCalendarItem());
                        }
                    } else {
                        // se non organizer
                        if (!prefs.contains(calendarItem.getOutlookKey() + calendarItem.getMyResponseType())) {
                            // The key joins the event's outlook key with its current response
                            // type, so each response is sent only once. A change of response makes
                            // a new key and is sent again. The timestamp is saved only if ocue
                            // succeeds, so a failed send is tried again on the next run.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong(calendarItem.getOutlookKey() + calendarItem.getMyResponseType(), Calendar.getInstance().getTimeInMillis());
                            if(ocue.execute(calendarItem)) editor.apply();
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any Throwable ends the loop. Items already added to the lists are ignored,
                // because onPostExecute writes nothing when the result is false.
                Log.e(TAG, "doInBackground", ex);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        // A false result only shows a toast and writes nothing to the calendar provider.
        if(!result)
            Toast.makeText(mContext, mContext.getText(R.string.outlook_not_updated), Toast.LENGTH_LONG).show();
        else {
            // STOP_SEARCH is read again, so setting it to true while the background work runs also
            // skips the write-back.
            boolean isStopSearch = prefs.getBoolean("STOP_SEARCH", true);
            if (!isStopSearch && mAccount != null) {

                ContentResolver cr = mContext.getContentResolver();

                // Newly sent events get a CHANGE_KEY row and an ITEM_ID row, keyed by their local
                // event id.
                for (CalendarItem item : mEventsCreated) {
                    cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI, mAccount), item.getContentValueChangeKey(item.getIdGoogle()));
                    cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI, mAccount), item.getContentValueItemID(item.getIdGoogle()));
                }

                for (CalendarItem item : mEventsUpdated) {
                    // For updated events, each ITEM_ID and CHANGE_KEY row is deleted by event_id
                    // and name before it is inserted again, so every event keeps one row per name.
                    String where = "event_id = ? and name = ? ";
                    String[] args = new String[]{String.valueOf(item.getIdGoogle()), "ITEM_ID"};
                    cr.delete(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI, mAccount), where, args);
                    cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI, mAccount), item.getContentValueItemID(item.getIdGoogle()));
                    args = new String[]{String.valueOf(item.getIdGoogle()), "CHANGE_KEY"};
                    cr.delete(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI, mAccount), where, args);
                    cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI, mAccount), item.getContentValueChangeKey(item.getIdGoogle()));
                }

                // A sync is requested only when events were created; updates alone do not start
                // one.
                if ((mEventsCreated.size() > 0 ) ) {
                    Bundle settingsBundle = new Bundle();
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    // The extras ask for a manual, expedited sync on this authority for the sync
                    // account.
                    ContentResolver.requestSync(mAccount, "it.mp.calendar.sync.provider", settingsBundle);
                }

            }
        }
    }

    /**
     * Marks the URI as coming from a sync adapter for the given account; CalendarContract needs
     * the account name and type whenever CALLER_IS_SYNCADAPTER is true.
     */
    private Uri asSyncAdapter(Uri uri, Account account) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type).build();
    }


    /**
     * Returns the events in the window that need sending: those whose stored HASH differs from the
     * current one, plus organizer events that have no HASH yet. Invited events with no HASH are
     * left out.
     */
    private ArrayList<CalendarItem> findMyOwnEvent() {

        ArrayList<CalendarItem> result = new ArrayList<CalendarItem>();

        // Run query
        ContentResolver cr = mContext.getContentResolver();

        Calendar cal = Calendar.getInstance();
        // The start is today at 00:00:00. The end adds one month and sets 23:59:59. If today is
        // the 31st and next month has 30 days, Calendar.add clamps to the 30th.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Date start = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        Date end = cal.getTime();
        //restrizioni
        String selection = CalendarContract.Instances.DTSTART + " >= ? AND " + CalendarContract.Instances.DTSTART + "<= ? and " + CalendarContract.Events.CALENDAR_ID + "= ?";
        String selectionArgs[] = {Long.toString(start.getTime()),
                Long.toString(end.getTime()), String.valueOf(mIdGoogleCalendar)};

        // The query goes through the sync-adapter URI and is sorted by start time, so events are
        // checked in start order.
        Cursor eventCursor = cr.query(asSyncAdapter(CalendarContract.Events.CONTENT_URI, mAccount), null, selection, selectionArgs, CalendarContract.Events.DTSTART);
        // Use the cursor to step through the returned records
        while (eventCursor.moveToNext()) {
            long idEvent = eventCursor.getLong(eventCursor
                    .getColumnIndex(CalendarContract.Events._ID));
            String title = eventCursor
                    .getString(eventCursor
                            .getColumnIndex(CalendarContract.Events.TITLE));
            String description = eventCursor
                    .getString(eventCursor
                            .getColumnIndex(CalendarContract.Events.DESCRIPTION));
            long dateStart = eventCursor
                    .getLong(eventCursor
                            .getColumnIndex(CalendarContract.Events.DTSTART));
            long dateEnd = eventCursor
                    .getLong(eventCursor
                            .getColumnIndex(CalendarContract.Events.DTEND));
            String location = eventCursor
                    .getString(eventCursor
                            .getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
            boolean isOrganizer = eventCursor
                    .getInt(eventCursor
                            .getColumnIndex(CalendarContract.Events.IS_ORGANIZER)) == 1;
            boolean isAllDay = eventCursor
                    .getInt(eventCursor
                            .getColumnIndex(CalendarContract.Events.ALL_DAY)) == 1;
            int myResponseType = eventCursor
                    .getInt(eventCursor
                            .getColumnIndex(CalendarContract.Events.SELF_ATTENDEE_STATUS));
            int availability = eventCursor
                    .getInt(eventCursor
                            .getColumnIndex(CalendarContract.Events.AVAILABILITY));
            int eventColorKey = eventCursor
                    .getInt(eventCursor
                            .getColumnIndex(CalendarContract.Events.EVENT_COLOR_KEY));
            String eventTimezone = eventCursor
                    .getString(eventCursor
                            .getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE));

            // se c'è recupero le proprieta aggiuntive
            Cursor cursorProperties = cr.query(CalendarContract.ExtendedProperties.CONTENT_URI, null, "event_id=?", new String[]{String.valueOf(idEvent)}, CalendarContract.ExtendedProperties._ID);
            String itemID = null;
            String changeKey = null;
            String hash = null;
            // Stays 0 when no LAST_MODIFIED_TIME row exists.
            long lastModifiedTime = 0;

            while (cursorProperties.moveToNext()) {
                String name = cursorProperties.getString(cursorProperties.getColumnIndex(CalendarContract.ExtendedProperties.NAME));
                switch (name) {
                    case "ITEM_ID":
                        itemID = cursorProperties
                                .getString(cursorProperties
                                        .getColumnIndex(CalendarContract.ExtendedProperties.VALUE));
                        break;
                    case "HASH":
                        hash = cursorProperties
                                .getString(cursorProperties
                                        .getColumnIndex(CalendarContract.ExtendedProperties.VALUE));
                        break;
                    case "CHANGE_KEY":
                        changeKey = cursorProperties
                                .getString(cursorProperties
                                        .getColumnIndex(CalendarContract.ExtendedProperties.VALUE));
                        break;
                    case "LAST_MODIFIED_TIME":
                        lastModifiedTime = cursorProperties
                                .getLong(cursorProperties
                                        .getColumnIndex(CalendarContract.ExtendedProperties.VALUE));
                        break;
                }
            }

            if (!cursorProperties.isClosed()) cursorProperties.close();

            CalendarItem ci = new CalendarItem(mLocale, idEvent, itemID, changeKey, title, dateStart, dateEnd, location,
                    description, lastModifiedTime, isOrganizer, myResponseType, isAllDay, availability, eventColorKey, eventTimezone);

            // Only required attendees are collected; the relationship and type constants are
            // joined into the SQL as literal integers, and only the event id is bound.
            cursorProperties = cr.query(CalendarContract.Attendees.CONTENT_URI, null, CalendarContract.Attendees.EVENT_ID + "= ? and " + CalendarContract.Attendees.ATTENDEE_RELATIONSHIP + " = " + CalendarContract.Attendees.RELATIONSHIP_ATTENDEE + " and " + CalendarContract.Attendees.ATTENDEE_TYPE + " = " + CalendarContract.Attendees.TYPE_REQUIRED, new String[]{String.valueOf(idEvent)}, CalendarContract.Attendees._ID);
            while (cursorProperties.moveToNext()) {
                ci.addAttendee(cursorProperties.getString(cursorProperties
                        .getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME)), cursorProperties.getString(cursorProperties
                        .getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL)));
            }

            if (!cursorProperties.isClosed()) cursorProperties.close();

            // Optional attendees are read with the same filter, but with TYPE_OPTIONAL in place of
            // TYPE_REQUIRED.
            cursorProperties = cr.query(CalendarContract.Attendees.CONTENT_URI, null, CalendarContract.Attendees.EVENT_ID + "= ? and " + CalendarContract.Attendees.ATTENDEE_RELATIONSHIP + " = " + CalendarContract.Attendees.RELATIONSHIP_ATTENDEE + " and " + CalendarContract.Attendees.ATTENDEE_TYPE + " = " + CalendarContract.Attendees.TYPE_OPTIONAL, new String[]{String.valueOf(idEvent)}, CalendarContract.Attendees._ID);
            while (cursorProperties.moveToNext()) {
                ci.addOptionalAttendee(cursorProperties.getString(cursorProperties
                        .getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME)), cursorProperties.getString(cursorProperties
                        .getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL)));
            }

            if (!cursorProperties.isClosed()) cursorProperties.close();


            // The hash is compared only after all attendees are added, so it covers them too.
            if (hash != null) {
                try {

                    if (!hash.equals(ci.toHash())) {
                        Log.i(TAG, "Evento Diverso->" + ci.toString());
                        result.add(ci);
                    } else {
                        Log.i(TAG, "Evento Uguale->" + ci.toString());
                    }

                } catch (Exception e) {
                    // A hashing failure drops only this event; the loop goes on with the next one.
                    Log.e(TAG, "findMyOwnEvent->MD5", e);
                }
            } else if (ci.isOrganizer()) {

                // No hash means the event was never sent; only organizer events are queued for
                // creation.
                result.add(ci);
                Log.i(TAG, "Evento Nuovo->" + title);

            }

        }

        // The event cursor is closed only here, after the loop.
        if (!eventCursor.isClosed()) eventCursor.close();

        return result;
    }



}
