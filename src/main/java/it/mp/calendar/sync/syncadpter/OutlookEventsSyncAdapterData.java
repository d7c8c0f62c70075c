/*
 * Mirrors Exchange calendar events for a date window into one Android calendar-provider calendar,
 * in two passes. execute() first fetches event summaries through OutlookCalendarEvent, then
 * compares them with the provider rows in the same window by the ITEM_ID extended property. It
 * deletes rows whose item vanished, rewrites rows that are older or differ, and inserts the rest.
 * Only the items it rewrote or inserted are then sent to OutlookCalendarBodyEvent. The returned
 * bodies, attendees, LAST_MODIFIED_TIME and HASH are written back onto the matching rows.
 * Credentials, endpoint, target calendar id and the window strings are all loaded by init(), which
 * both constructors call before anything else runs.
 */
package it.mp.calendar.sync.syncadpter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import it.mp.calendar.sync.R;
import it.mp.calendar.sync.util.ObscuredSharedPreferences;
import it.mp.calendar.sync.webservice.CalendarItem;
import it.mp.calendar.sync.webservice.OutlookCalendarBodyEvent;
import it.mp.calendar.sync.webservice.OutlookCalendarEvent;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.ksoap2.transport.HttpResponseException;

public class OutlookEventsSyncAdapterData {
    private static final String TAG = "OutLEventsSyncAdaptData";

    private Context mContext;
    private SharedPreferences prefs;
    private SharedPreferences oPrefs;

    private String mUser;
    private String mPassword;
    private String mEwsAddress;
    private String mEwsVersion;
    /**
     * Read from ID_GOOGLE_CALENDAR_NEW, with -1 when unset; it bounds every provider query and is
     * written as CALENDAR_ID on each inserted or updated row.
     */
    private long mIdGoogleCalendar;
    /**
     * Holds text like yyyy-MM-ddT00:00:00.000 (and T23:59:59.999 for the end), so the window
     * always covers whole days; it is sent as-is to the service and parsed back to millis for
     * provider queries.
     */
    private String mStartDate;
    private String mEndDate;
    private Resources mResources;
    private Locale mLocale;
    /**
     * Set to the account name, the same value as mAccountName, and passed as the owner to every
     * toContentValue call.
     */
    private String mOwnerCalendar;
    private String mAccountType = null;
    private String mAccountName = null;

    /**
     * Takes the window as epoch millis; only the calendar date of each bound survives, since init
     * formats them as yyyy-MM-dd.
     */
    public OutlookEventsSyncAdapterData(Context context, Account account, long startDate,
                                        long endDate) {
        init(context, account, startDate, endDate);
    }

    public OutlookEventsSyncAdapterData(Context context, Account account) {
        // Needed here only to read MONTH_FUTURE before init runs; init assigns prefs again with
        // the same file.
        prefs = context.getApplicationContext().getSharedPreferences(
                "DEFAULT_PREFERENCE", Context.MODE_MULTI_PROCESS);

        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        // The window runs from today to MONTH_FUTURE calendar months ahead, falling back to the
        // default_value_month resource parsed as an int; with a value of 3, the end date is three
        // months after today, clamped to the month's last day when needed.
        endDate.add(Calendar.MONTH, prefs.getInt("MONTH_FUTURE", Integer.parseInt(context
                .getString(R.string.default_value_month))));

        init(context, account, startDate.getTimeInMillis(), endDate.getTimeInMillis());
    }

    private void init(Context context, Account account, long startDate, long endDate) {
        mContext = context;

        mLocale = context.getResources().getConfiguration().locale;
        mResources = context.getResources();

        prefs = mContext.getApplicationContext().getSharedPreferences(
                "DEFAULT_PREFERENCE", Context.MODE_MULTI_PROCESS);
        // The obscured ACCOUNT preferences hold USER, PASSWORD and the SETTINGS flag that gates
        // every sync.
        oPrefs = ObscuredSharedPreferences.getPrefs(mContext, "ACCOUNT", Context.MODE_MULTI_PROCESS);

        mIdGoogleCalendar = prefs.getLong("ID_GOOGLE_CALENDAR_NEW", -1);

        mUser = oPrefs.getString("USER", "");

        if (mUser.contains("\\"))
            mUser = mUser.substring(mUser.indexOf("\\") + 1);
        else if (mUser.contains("/"))
            mUser = mUser.substring(mUser.indexOf("/") + 1);

        mPassword = oPrefs.getString("PASSWORD", "");
        mEwsAddress = prefs.getString("EWS_ADDRESS", "");

        mEwsVersion = prefs.getString("EWS_VERSION", "");

        // Formats in the device's default time zone, so the day boundaries below are local days.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", mLocale);

        // For example, any millis falling on a given local day becomes that date plus
        // T00:00:00.000; the end bound gets T23:59:59.999 so the last day is fully included.
        mStartDate = dateFormat.format(startDate) + "T00:00:00.000";
        mEndDate = dateFormat.format(endDate) + "T23:59:59.999";

        mOwnerCalendar = account.name;
        mAccountName = account.name;
        mAccountType = account.type;

    }

    public void execute() throws java.io.IOException,
            ParseException, GeneralSecurityException {

        // With no connection, or with the SETTINGS flag off, execute returns without writing any
        // status or touching the calendar.
        if (isNetworkAvailable()) {

            // get eventi da exchange
            ArrayList<CalendarItem> al = getExchangeCalendarEvents();

            // save Google Calendar
            ArrayList<CalendarItem> alEventsToRetrieveBody = saveEventsOnGoogleCalendar(al);

            // The body pass must follow the save pass, because it finds provider rows through the
            // ITEM_ID properties written there; it is skipped when nothing was updated or
            // inserted.
            if (alEventsToRetrieveBody.size() > 0) {

                // get all body event
                ArrayList<CalendarItem> alEventsBody = getExchangeCalendarEventsBody(alEventsToRetrieveBody);

                // set all body event on Google Calendar
                if (alEventsBody != null && alEventsBody.size() > 0)
                    updateEventsBodyOnGoogleCalendar(alEventsBody);
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true only when an active network is connected and the account's SETTINGS flag is
        // true, so a disabled account is skipped as if offline.
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected() && oPrefs.getBoolean("SETTINGS", false);
    }

    // da 1
    private ArrayList<CalendarItem> getExchangeCalendarEvents() throws IOException {

        // On failure, records a status message and the current time (Date.toString) in prefs,
        // logs, and rethrows so execute stops before any calendar write.
        OutlookCalendarEvent service = new OutlookCalendarEvent(mLocale, mEwsAddress, mUser,
                mPassword, mEwsVersion);

        try {
            return service.execute(prefs, mResources, mStartDate, mEndDate);
        } catch (HttpResponseException e) {
            SharedPreferences.Editor editor = prefs.edit();
            // An HTTP response error is reported as access denied; any other I/O failure, caught
            // below, is reported as a network error.
            editor.putString("STATUS_LAST_REFRESH", mResources.getString(R.string.access_denied));
            editor.putString("DATE_LAST_REFRESH", String.valueOf(Calendar.getInstance()
                    .getTime()));
            editor.apply();
            Log.e(TAG, "getExchangeCalendarEvents", e);
            throw e;
        } catch (IOException e) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("STATUS_LAST_REFRESH", mResources.getString(R.string.network_error));
            editor.putString("DATE_LAST_REFRESH", String.valueOf(Calendar.getInstance()
                    .getTime()));
            editor.apply();
            Log.e(TAG, "getExchangeCalendarEvents", e);
            throw e;
        }

    }

    // da 2
    // salva gli eventi dal item_id senza il body, cosi da nn zavorrare troppo il
    // db di google
    private ArrayList<CalendarItem> saveEventsOnGoogleCalendar(ArrayList<CalendarItem> items)
            throws ParseException, IOException, GeneralSecurityException {

        // eventi degli aggiornamenti eventi su google
        ArrayList<CalendarItem> alEventsToComplete = new ArrayList<CalendarItem>();
        // formato data
        String sFormat = "yyyy-MM-dd HH:mm:ss.SSS";
        // Parses the window strings back after the T is swapped for a space, which matches this
        // pattern exactly.
        SimpleDateFormat dateFormat = new SimpleDateFormat(sFormat, mLocale);

        // hashmap con i item_id della response exchange
        HashMap<String, Integer> hmOutlookItems = new HashMap<String, Integer>();
        // Maps Exchange item id to list index; if two items share an id, the later index wins.
        // Matched ids are removed as rows are found, so whatever is left afterwards needs
        // inserting.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            hmOutlookItems.put(items.get(i).getItemId(), i);
        }

        // set ora inizio e fine
        ContentResolver cr = mContext.getContentResolver();
        Date startDate;
        // Both bounds are parsed in the local zone, giving epoch millis that compare directly with
        // DTSTART; both ends of the range are inclusive.
        startDate = dateFormat.parse(mStartDate.replace("T", " "));
        Date endDate;
        endDate = dateFormat.parse(mEndDate.replace("T", " "));
        String selection = CalendarContract.Events.DTSTART + " >= ? AND "
                + CalendarContract.Events.DTSTART + "<= ? and "
                + CalendarContract.Events.DELETED + " = 0 and "
                + CalendarContract.Events.CALENDAR_ID + "= ?";
        String[] selectionArgs = new String[]{Long.toString(startDate.getTime()),
                Long.toString(endDate.getTime()), String.valueOf(mIdGoogleCalendar)};
        // Selects only non-deleted rows of the target calendar whose start lies in the window,
        // ordered by start; rows outside the window are neither deleted nor matched here.
        Cursor eventCursor = cr.query(CalendarContract.Events.CONTENT_URI, null, selection,
                selectionArgs, CalendarContract.Events.DTSTART);

        // array contenente i id degli eventi da annullare
        ArrayList<Integer> eventsToDelete = new ArrayList<Integer>();

        // hashmap con gli eventi id e item_id da modificare
        HashMap<Integer, CalendarItem> eventsToUpdate = new HashMap<Integer, CalendarItem>();

        // popolo l'arraylist eventsToDelete con i item_id che non esistono in outlook
        // (quindi
        // da annullare) ed eventsToUpdate con i item_id da aggiornare
        if (eventCursor.getCount() > 0) {
            CalendarItem googleItem;
            // Each provider row ends up updated, deleted, or left unchanged.
            while (eventCursor.moveToNext()) {
                googleItem = getItemSummaryOnGoogleCalendar(eventCursor, cr);
                if (hmOutlookItems.containsKey(googleItem.getItemId())) {
                    CalendarItem ci = items.get(hmOutlookItems.get(googleItem.getItemId()));
                    // An older stored LAST_MODIFIED_TIME forces an update. A row with no such
                    // property reads as 0, so any positive Exchange time updates it.
                    if (googleItem.getLastModifiedTime() < ci.getLastModifiedTime()) {
                        Log.d(TAG, "googleItem.getLastModifiedTime() < ci.getLastModifiedTime()"
                                + ci.getSubject());
                        eventsToUpdate.put(
                                eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events._ID)),
                                ci);
                    } else {
                        // Even when the times agree, a difference in the light hash of the summary
                        // fields forces an update.
                        if (!ci.toHashLight().equals(googleItem.toHashLight())) {
                            Log.d(TAG, "HASH_LIGHT MODIFICATO" + ci.getSubject());
                            eventsToUpdate.put(
                                    eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events._ID)),
                                    ci);
                        }
                    }
                    // Removing the id marks the item as present; if two rows carry the same id,
                    // the second finds no key and falls into the delete branch.
                    hmOutlookItems.remove(googleItem.getItemId());
                } else {
                    // Rows without an ITEM_ID property read as null and are never deleted here, so
                    // events this sync did not create are left alone.
                    if (googleItem.getItemId() != null) {
                        Log.d(TAG, "delete item" + googleItem.getSubject());
                        eventsToDelete.add(
                                eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events._ID)));
                    }
                }

            }

        }
        if (!eventCursor.isClosed()) {
            eventCursor.close();
        }

        Uri deleteUri;
        // annullo gli eventi
        for (Integer eventID : eventsToDelete) {
            // Deletes go through the plain events URI, not the sync-adapter form.
            deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
            cr.delete(deleteUri, null, null);
        }

        CalendarItem item;
        String[] args;
        int eventID;

        // One ContentValues is reused for every reminder; EVENT_ID and MINUTES are overwritten
        // before each insert, and METHOD stays as an alert.
        ContentValues valuesReminders = new ContentValues();
        valuesReminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

        // aggiorno gli eventi per item_id presi dal servizio exchange con
        // quelli nel db android - solo se il ci.getLastModifiedTime() > del db o il contenuto hash_light è differente

        for (Integer key : eventsToUpdate.keySet()) {
            item = eventsToUpdate.get(key);

            args = new String[]{String.valueOf(key)};
            // Added before the writes so the body pass fetches full data for this item.
            alEventsToComplete.add(item);
            // Rewrites the summary columns by _ID through the sync-adapter URI so that account
            // fields are accepted.
            cr.update(asSyncAdapter(CalendarContract.Events.CONTENT_URI),
                    item.toContentValue(String.valueOf(mIdGoogleCalendar), mOwnerCalendar),
                    CalendarContract.Events._ID + "= ? ", args);

            // set dettagli dell'item outlook
            cr.delete(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI),
                    "event_id= ? ", args);
            cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI),
                    item.getContentValueChangeKey(key));
            cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI),
                    item.getContentValueItemID(key));
            cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI),
                    item.getContentValueHashLight(key));

            // annullo promemoria
            cr.delete(CalendarContract.Reminders.CONTENT_URI, "event_id=?", args);
            if (item.hasReminders()) {
                valuesReminders.put(CalendarContract.Reminders.EVENT_ID, key);
                valuesReminders.put(CalendarContract.Reminders.MINUTES, item.getMinutesBeforeStart());
                cr.insert(CalendarContract.Reminders.CONTENT_URI, valuesReminders);
            }
        }

        // aggiungo gli eventi outlook on data mancanti
        for (String s : hmOutlookItems.keySet()) {
            item = items.get(hmOutlookItems.get(s));

            // controllo se un evento outlook è cambiato rispetto ad exchage che ha
            // avuto degli influssi con
            // la timezon rispetto al server. ad esempio se prima ero in inghilterra
            // (gmtOffset 0) è ora sono in
            // italia (gmtOffset +1) l'evento manterrà l'ora di prima, quindi le 11 invece
            // che 10, quando subentra il problema trovo l'evento in questione
            eventID = isTimezonProblems(item, cr);

            // se c'è stato un problema con la timezon elimino l'item vecchio dal db e
            // inserisco il nuovo. è il miglior
            // modo che ho trovato per superare il problema in cui dopo aver cambiato
            // timezon, l'evento di default
            // nn è alla sua ora attuale (basta guardare la comparsa di google ma mettere
            // l'ora predefinita a nn usare il fuso)
            if (eventID != -1) {
                // The old row is deleted and a fresh one inserted, instead of updating it in
                // place.
                deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                cr.delete(deleteUri, null, null);
            }
            // end //

            // aggiungo elementi
            alEventsToComplete.add(item);
            ContentValues cv = item.toContentValue(String.valueOf(mIdGoogleCalendar), mOwnerCalendar);
            // Guests may invite others is set only on insert; updates keep whatever the row
            // already had.
            cv.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, true);
            // Inserted through the sync-adapter URI; the new row id is read from the returned
            // URI's last path segment.
            Uri uri = cr.insert(asSyncAdapter(CalendarContract.Events.CONTENT_URI), cv);
            // end //

            // add promemoria //
            long idInsert = Long.parseLong(uri.getLastPathSegment());

            // Clears any reminders under the new id before adding the one from Exchange.
            cr.delete(CalendarContract.Reminders.CONTENT_URI, "event_id=?",
                    new String[]{String.valueOf(idInsert)});

            if (item.hasReminders()) {
                valuesReminders.put(CalendarContract.Reminders.EVENT_ID, idInsert);
                valuesReminders.put(CalendarContract.Reminders.MINUTES, item.getMinutesBeforeStart());
                cr.insert(CalendarContract.Reminders.CONTENT_URI, valuesReminders);
            }
            // end //

            // set dettagli dell'item outlook
            cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI),
                    item.getContentValueChangeKey(idInsert));
            cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI),
                    item.getContentValueItemID(idInsert));
            cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI),
                    item.getContentValueHashLight(idInsert));
        }
        // Holds the updated items first, in HashMap key order, then the inserted ones.
        return alEventsToComplete;
    }

    // controllo se un evento outlook è cambiato rispetto ad exchage che ha avuto
    // degli influssi con
    // la timezon rispetto al server. ad esempio se prima ero in inghilterra (gmtOffset
    // 0) è ora sono in
    // italia (gmtOffset +1) l'evento manterrà l'ora di prima, quindi le 11 invece che
    // 10, quando subentra il problema
    // trovo l'evento in questione
    private int isTimezonProblems(CalendarItem item, ContentResolver cr) {
        // Matches ITEM_ID properties whose value is this item's id, ordered by property _ID, so
        // the oldest matching property decides which event is returned.
        Cursor extendedCursor = cr.query(CalendarContract.ExtendedProperties.CONTENT_URI, null,
                "value= ? and name= ?",
                new String[]{String.valueOf(item.getItemId()), "ITEM_ID"}, CalendarContract.ExtendedProperties._ID);
        int eventID;
        // nessun evento con lo stesso item_id nel db: -1
        if (extendedCursor.getCount() == 0) {
            eventID = -1;
        } else {
            extendedCursor.moveToFirst();
            // Only the first match is used; any other rows sharing the id are left in place.
            eventID = extendedCursor
                    .getInt(extendedCursor.getColumnIndex(CalendarContract.ExtendedProperties.EVENT_ID));
        }
        if (!extendedCursor.isClosed()) {
            extendedCursor.close();
        }
        return eventID;
    }

    /**
     * Rebuilds a CalendarItem from the cursor's current row and its extended properties, without
     * body or attendees, for comparison with the Exchange version; the caller owns the cursor and
     * its position.
     */
    private CalendarItem getItemSummaryOnGoogleCalendar(Cursor eventCursor, ContentResolver cr) {

        long eventId = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events._ID));
        String subject = eventCursor
                .getString(eventCursor.getColumnIndex(CalendarContract.Events.TITLE));
        String description = eventCursor.getString(eventCursor
                .getColumnIndex(CalendarContract.Events.DESCRIPTION));
        long start = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.DTSTART));
        long end = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.DTEND));
        boolean isOrganizer;
        // The provider stores flags as integers; only 1 means true.
        if (eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events.IS_ORGANIZER)) == 1) {
            isOrganizer = true;
        } else {
            isOrganizer = false;
        }
        boolean isAllDayEvent;
        if (eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events.ALL_DAY)) == 1) {
            isAllDayEvent = true;
        } else {
            isAllDayEvent = false;
        }
        int myResponseType = eventCursor.getInt(eventCursor
                .getColumnIndex(CalendarContract.Events.SELF_ATTENDEE_STATUS));
        int availability = eventCursor.getInt(eventCursor
                .getColumnIndex(CalendarContract.Events.AVAILABILITY));

        // The color key column is read as an int and passed on as the availability color.
        int colorAvailability = eventCursor.getInt(eventCursor
                .getColumnIndex(CalendarContract.Events.EVENT_COLOR_KEY));

        String timeZone = eventCursor
                .getString(eventCursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE));

        String location = eventCursor.getString(eventCursor
                .getColumnIndex(CalendarContract.Events.EVENT_LOCATION));

        // EXTENDPROPERITES //
        Cursor extendedCursor = cr.query(CalendarContract.ExtendedProperties.CONTENT_URI, null,
                "event_id=?", new String[]{String.valueOf(eventId)},
                CalendarContract.ExtendedProperties._ID);

        String key;
        String itemId = null;
        String changeKey = null;
        long lastModifiedTime = 0;

        // Collects the three known property names; any other name, such as HASH, is ignored. A
        // repeated name keeps its last value.
        while (extendedCursor.moveToNext()) {
            key = extendedCursor.getString(extendedCursor.getColumnIndex(CalendarContract.ExtendedProperties.NAME));
            switch (key) {
                case ("CHANGE_KEY"):
                    changeKey = (extendedCursor.getString(extendedCursor
                            .getColumnIndex(CalendarContract.ExtendedProperties.VALUE)));
                    break;
                case ("ITEM_ID"):
                    itemId = (extendedCursor.getString(extendedCursor
                            .getColumnIndex(CalendarContract.ExtendedProperties.VALUE)));
                    break;
                case ("LAST_MODIFIED_TIME"):
                    // Stays 0 when the row has no LAST_MODIFIED_TIME, which the caller treats as
                    // older than any Exchange time.
                    lastModifiedTime = (extendedCursor.getLong(extendedCursor
                            .getColumnIndex(CalendarContract.ExtendedProperties.VALUE)));
                    break;
            }
        }

        // Fallback for rows that carry the marker in their description: the change key is
        // everything after the marker, so "notes EVENTS BY OUTLOOK SYNC:abc" gives "abc".
        if (changeKey == null && description != null && (description.contains("EVENTS BY OUTLOOK SYNC:"))) {
            changeKey = (description.substring(description.indexOf("EVENTS BY OUTLOOK SYNC:")
                    + ("EVENTS BY OUTLOOK SYNC:").length()));
        }

        if (!extendedCursor.isClosed()) {
            extendedCursor.close();
        }
        // end EXTENDPROPERITES //

        return new CalendarItem(mLocale, eventId, itemId, changeKey, subject, start, end, location,
                description, lastModifiedTime, isOrganizer, myResponseType, isAllDayEvent, availability,
                colorAvailability, timeZone);
    }

    // da 3
    private ArrayList<CalendarItem> getExchangeCalendarEventsBody(
            ArrayList<CalendarItem> al) throws IOException {

        // retrieve body outlook event
        OutlookCalendarBodyEvent os = new OutlookCalendarBodyEvent(mLocale, mEwsAddress,
                mUser, mPassword, mEwsVersion, al);
        // The result may be null or empty; execute checks for both before calling the update pass.
        ArrayList<CalendarItem> alEventsBody = os.execute();

        return alEventsBody;
    }

    // da 4
    // aggiorno gli eventi gia presenti nel db con il body completo
    private void updateEventsBodyOnGoogleCalendar(ArrayList<CalendarItem> items)
            throws ParseException {

        // put in hashmap itemId and index
        HashMap<String, Integer> hmOutlookItems = new HashMap<String, Integer>();

        int size = items.size();
        for (int i = 0; i < size; i++) {
            // Maps body item id to index, as in the save pass; for a duplicated id the later index
            // wins.
            hmOutlookItems.put(items.get(i).getItemId(), i);
        }

        // query init
        String sFormat = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat formatSimple = new SimpleDateFormat(sFormat, mLocale);

        Date startDate;
        startDate = formatSimple.parse(mStartDate.replace("T", " "));
        Date endDate;
        endDate = formatSimple.parse(mEndDate.replace("T", " "));
        // Same window and calendar as the save pass, so rows inserted there are found again; here
        // the calendar id is placed inline rather than bound as an argument.
        String selection = CalendarContract.Events.DTSTART + " >= ? AND "
                + CalendarContract.Events.DTSTART + "<= ? and " + CalendarContract.Events.DELETED
                + " = 0 and " + CalendarContract.Events.CALENDAR_ID + "= " + mIdGoogleCalendar;

        String[] selectionArgs = new String[]{Long.toString(startDate.getTime()),
                Long.toString(endDate.getTime())};

        ContentResolver cr = mContext.getContentResolver();
        Cursor eventCursor = cr.query(CalendarContract.Events.CONTENT_URI, null, selection,
                selectionArgs, CalendarContract.Events.DTSTART);

        // end query //

        // create hashmap to update //
        // k=eventID, v=item
        HashMap<Integer, CalendarItem> eventsToUpdate = new HashMap<Integer, CalendarItem>();

        // get itemid for google events //
        if (eventCursor.getCount() > 0) {
            String itemId;
            String description;

            // Each row's item id comes from the description marker if present, otherwise from its
            // ITEM_ID extended property; a row with neither stays null and is skipped.
            while (eventCursor.moveToNext()) {
                itemId = null;

                description = eventCursor.getString(eventCursor
                        .getColumnIndex(CalendarContract.Events.DESCRIPTION));
                // check if is a dinamic event or a write calendar outlook event on android
                // database
                if (description != null && (description.contains("EVENTS BY OUTLOOK SYNC:"))) {
                    // As in the change-key fallback above, the text after the marker is taken.
                    itemId = (description.substring(description.indexOf("EVENTS BY OUTLOOK SYNC:")
                            + ("EVENTS BY OUTLOOK SYNC:").length()));

                } else {
                    String selection1 = "event_id = ?";
                    String[] selectionArgs1 = new String[]{eventCursor.getString(eventCursor
                            .getColumnIndex(CalendarContract.Events._ID))};

                    // get itemid
                    Cursor extendPropertiesCursor = cr.query(
                            CalendarContract.ExtendedProperties.CONTENT_URI, null, selection1,
                            selectionArgs1, null);

                    // Stops at the first ITEM_ID property; the other properties of the event are
                    // not read.
                    if (extendPropertiesCursor.getCount() > 0) {
                        while (extendPropertiesCursor.moveToNext()) {
                            if (extendPropertiesCursor
                                    .getString(extendPropertiesCursor
                                            .getColumnIndex(CalendarContract.ExtendedProperties.NAME))
                                    .equals("ITEM_ID")) {
                                itemId = (extendPropertiesCursor.getString(extendPropertiesCursor
                                        .getColumnIndex(CalendarContract.ExtendedProperties.VALUE)));

                                break;
                            }
                        }
                    }
                    if (!extendPropertiesCursor.isClosed()) {
                        extendPropertiesCursor.close();
                    }
                }
                // add on hashmap evento da aggiornare
                if (hmOutlookItems.containsKey(itemId))
                    eventsToUpdate.put(
                            eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events._ID)),
                            items.get(hmOutlookItems.get(itemId)));

            }
        }
        if (!eventCursor.isClosed()) {
            eventCursor.close();
        }
        // end get google event //

        CalendarItem item;
        // update all event with all body //
        for (int eventID : eventsToUpdate.keySet()) {
            item = eventsToUpdate.get(eventID);

            // aggiorno corpo messaggio tabella events
            cr.update(CalendarContract.Events.CONTENT_URI,
                    item.toContentValue(String.valueOf(mIdGoogleCalendar), mOwnerCalendar),
                    CalendarContract.Events._ID + "= ? ",
                    new String[]{String.valueOf(eventID)});

            // Attendees are replaced wholesale: the organizer is inserted first, then required and
            // then optional attendees, each with the account name and the user's response type.
            cr.delete(CalendarContract.Attendees.CONTENT_URI, "event_id= ? ",
                    new String[]{String.valueOf(eventID)});


            cr.insert(CalendarContract.Attendees.CONTENT_URI,
                    item.getOrganizer().toContentValue(eventID, mAccountName, item.getMyResponseType()));

            for (CalendarItem.MailBox attendee : item.getAttendees()) {
                cr.insert(CalendarContract.Attendees.CONTENT_URI,
                        attendee.toContentValue(eventID, mAccountName, item.getMyResponseType()));
            }

            for (CalendarItem.MailBox attendee : item.getOptAttendees()) {
                cr.insert(CalendarContract.Attendees.CONTENT_URI,
                        attendee.toContentValue(eventID, mAccountName, item.getMyResponseType()));
            }

            // ExtendedProperities
            cr.delete(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI),
                    "event_id= ? and name = 'LAST_MODIFIED_TIME'",
                    new String[]{String.valueOf(eventID)});
            cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI),
                    item.getContentValueLastModifiedTime(eventID));

            // HASH is replaced the same way; the other extended properties written in the save
            // pass are kept.
            cr.delete(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI),
                    "event_id= ? and name = 'HASH'",
                    new String[]{String.valueOf(eventID)});

            // A failing hash insert is logged and skipped, so the remaining events in the loop are
            // still updated.
            try {
                cr.insert(asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI),
                        item.getContentValueHash(eventID));
            } catch (Exception e) {
                Log.e(TAG, "updateEventsBodyOnGoogleCalendar->HASH", e);
            }
        }
    }


    /**
     * Marks the caller as the sync adapter for the account. Extended-property writes go through
     * this URI, with the account's name and type.
     */
    private Uri asSyncAdapter(Uri contentUri) {
        // Used for event inserts and updates in the save pass and for every extended-property
        // write; event deletes, reminders, attendees and the body-pass update use plain URIs.
        return contentUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", mAccountName)
                .appendQueryParameter("account_type", mAccountType).build();
    }

}
