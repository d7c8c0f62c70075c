/*
 * Stand-in for the platform's Calendar Provider (authority com.android.calendar), which
 * Robolectric does not have: a plain ContentProvider on SQLite with the tables and columns that
 * the app uses. The tests and the start register it with Robolectric.setupContentProvider.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
                + " ownerAccount TEXT, sync_events INTEGER, allowedReminders TEXT, allowedAvailability TEXT,"
                + " allowedAttendeeTypes TEXT, visible INTEGER, canOrganizerRespond INTEGER, canModifyTimeZone INTEGER)");
        db.execSQL("CREATE TABLE colors (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " color INTEGER, color_index TEXT, color_type INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER,"
                + " eventTimezone TEXT, availability INTEGER, eventColor_index TEXT, hasAlarm INTEGER,"
                + " hasAttendeeData INTEGER, hasExtendedProperties INTEGER, organizer TEXT, eventStatus INTEGER,"
                + " accessLevel INTEGER, guestsCanInviteOthers INTEGER, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT,"
                + " attendeeEmail TEXT, attendeeType INTEGER, attendeeRelationship INTEGER, attendeeStatus INTEGER)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
        db.execSQL("CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, name TEXT, value TEXT)");
        // As on the platform, removing an event removes what hangs on it.
        db.execSQL("CREATE TRIGGER events_cleanup DELETE ON events BEGIN"
                + " DELETE FROM attendees WHERE event_id = old._id; DELETE FROM reminders WHERE event_id = old._id;"
                + " DELETE FROM extendedproperties WHERE event_id = old._id; END");
        // The platform derives these two: the organizer is the calendar's owner, and the user's
        // status is that of the owner's attendee row.
        db.execSQL("CREATE VIEW view_events AS SELECT events.*, events.organizer = calendars.ownerAccount AS isOrganizer,"
                + " IFNULL((SELECT attendeeStatus FROM attendees WHERE attendees.event_id = events._id"
                + " AND attendeeEmail = calendars.ownerAccount), 0) AS selfAttendeeStatus"
                + " FROM events LEFT JOIN calendars ON calendars._id = events.calendar_id");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** events/<id> narrows the selection to that row. */
    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(uri.getLastPathSegment());
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the six tables made in onCreate exist, so a URI such as instances, which the
        // platform provider answers, fails here in SQLite.
        String table = "events".equals(table(uri)) ? "view_events" : table(uri);
        return db.query(table, projection, selection(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Values are stored as given, without the checks the platform makes on a new event, such
        // as requiring a calendar id, a start time and a time zone.
        long id = db.insertOrThrow(table(uri), null, values);
        return Uri.parse("content://com.android.calendar/" + table(uri) + "/" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An update leaves dirty as it is, where the platform marks an event dirty when the caller
        // isn't its sync adapter.
        return db.update(table(uri), values, selection(uri, selection), selectionArgs);
    }

    /** An event deleted by anyone but its sync adapter is only marked deleted, as the platform does. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if ("events".equals(table(uri)) && !"true".equals(uri.getQueryParameter("caller_is_syncadapter"))) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            return db.update("events", deleted, selection(uri, selection), selectionArgs);
        }
        return db.delete(table(uri), selection(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
