/*
 * Saves a working account before each test, then runs the sync adapter through sync() and checks
 * the calendar provider. The first case copies the items of the sync window with their attendees,
 * reminders and extended properties. Others check the day of all-day items, updates found by
 * modification time or by content, and deletion of items gone from the server. The rest cover the
 * stored status and notification on a refusal, the error reported when a later run fails, and the
 * periodic sync set at boot.
 */
package it.mp.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import it.mp.calendar.sync.syncadpter.OutlookEventsSyncService;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 5 and 6: the sync from Exchange into the account's calendar, and at boot. */
public class SyncTest extends AppTestBase {

    @Before
    public void setUpAccount() {
        saveSettings(true, "Secret1", null);
    }

    /**
     * Returns the first non-deleted event with that title as ContentValues. The title becomes the
     * failure message when no such event exists.
     */
    private ContentValues event(String title) {
        Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, null, "title = ? and deleted = 0", new String[]{title}, null);
        assertTrue(title, cursor.moveToFirst());
        ContentValues values = new ContentValues();
        android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
        cursor.close();
        return values;
    }

    private static long utcMidnight(int days) {
        // The start of the UTC day that lies the given number of days from today, in epoch ms; 2
        // gives midnight UTC two days ahead.
        return LocalDate.now(ZoneOffset.UTC).plusDays(days).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    @Test
    public void syncCopiesTheItemsOfTheWindow() {
        // The service binds and hands back a non-null binder.
        assertNotNull(Robolectric.buildService(OutlookEventsSyncService.class).create().get().onBind(new Intent()));

        sync();

        // Ordered by dtstart: the review is two days ahead and the holiday five.
        assertEquals(Arrays.asList("Project review", "Holiday"), titles());
        ContentValues review = event("Project review");
        // Compared after trimming, since the stored description may carry whitespace around the
        // text.
        assertEquals("Agenda: budget", review.getAsString("description").trim());
        assertEquals("Room 1", review.getAsString("eventLocation"));
        assertEquals("Europe/Berlin", review.getAsString("eventTimezone"));
        // The start is 09:00 UTC two days ahead, which is utcMidnight(2) plus 9 times 3600000 ms.
        // dtstart stays in epoch ms whatever the event's zone.
        assertEquals(utcMidnight(2) + 9 * 3600000L, (long) review.getAsLong("dtstart"));
        long id = review.getAsLong("_id");
        Cursor attendees = resolver.query(CalendarContract.Attendees.CONTENT_URI, null, "event_id = ?",
                new String[]{String.valueOf(id)}, "_id");
        // Three attendees in _id order, with the organizer first and an optional attendee last.
        assertEquals(3, attendees.getCount());
        attendees.moveToFirst();
        assertEquals("anna.bianchi@example.com", attendees.getString(attendees.getColumnIndex("attendeeEmail")));
        assertEquals(CalendarContract.Attendees.RELATIONSHIP_ORGANIZER, attendees.getInt(attendees.getColumnIndex("attendeeRelationship")));
        attendees.moveToLast();
        assertEquals(CalendarContract.Attendees.TYPE_OPTIONAL, attendees.getInt(attendees.getColumnIndex("attendeeType")));
        attendees.close();
        Cursor reminders = resolver.query(CalendarContract.Reminders.CONTENT_URI, null, "event_id = ?", new String[]{String.valueOf(id)}, null);
        assertTrue(reminders.moveToFirst());
        // A 15-minute reminder is stored.
        assertEquals(15, reminders.getInt(reminders.getColumnIndex("minutes")));
        reminders.close();
        Map<String, String> properties = properties(id);
        assertEquals("AAMkReview", properties.get("ITEM_ID"));
        assertEquals("CKReview1", properties.get("CHANGE_KEY"));
        // Later syncs compare these values to find changed items.
        assertTrue(properties.keySet().containsAll(Arrays.asList("HASH", "HASH_LIGHT", "LAST_MODIFIED_TIME")));

        assertEquals("OK", context.getSharedPreferences("DEFAULT_PREFERENCE", 0).getString("STATUS_LAST_REFRESH", null));
        // The last broadcast is the refresh that MainActivity listens for.
        assertEquals("BROADCAST_REFRESH", shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void allDayItemsKeepTheirDayInTheirZone() {
        sync();

        ContentValues holiday = event("Holiday");
        assertEquals(1, (int) holiday.getAsInteger("allDay"));
        assertEquals("GMT", holiday.getAsString("eventTimezone"));
        // Starts at 23:00 UTC the day before, which is midnight in W. Europe.
        assertEquals(utcMidnight(5), (long) holiday.getAsLong("dtstart"));
        // The all-day event spans one UTC midnight to the next, 86400000 ms, and keeps its day.
        assertEquals(utcMidnight(6), (long) holiday.getAsLong("dtend"));
        // The all-day item is stored as free time.
        assertEquals(CalendarContract.Events.AVAILABILITY_FREE, (int) holiday.getAsInteger("availability"));
    }

    @Test
    public void serverChangesAreUpdatedAndVanishedItemsDeleted() {
        sync();
        // Kept to show that the later update edits the same row rather than adding a new one.
        long reviewId = event("Project review").getAsLong("_id");

        // A newer modification time updates the event.
        exchange.edit("AAMkReview", "t:Subject", "Project review (moved)");
        exchange.edit("AAMkReview", "t:LastModifiedTime", LocalDate.now(ZoneOffset.UTC) + "T08:00:00Z");
        // The same time but other content updates it through the light hash.
        exchange.edit("AAMkHoliday", "t:Location", "Beach");
        sync();
        assertEquals(reviewId, (long) event("Project review (moved)").getAsLong("_id"));
        assertEquals("Beach", event("Holiday").getAsString("eventLocation"));

        exchange.remove("AAMkHoliday");
        sync();
        // An item removed from the server is gone from the non-deleted titles after the next sync.
        assertEquals(Arrays.asList("Project review (moved)"), titles());
    }

    @Test
    public void aRefusedSyncStoresAccessDeniedAndNotifies() {
        // The stored credentials no longer match ExchangeStub, so the run is refused.
        exchange.password = "changed";
        sync();

        assertEquals("Access denied", context.getSharedPreferences("DEFAULT_PREFERENCE", 0).getString("STATUS_LAST_REFRESH", null));
        NotificationManager manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's content intent opens the main screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Nothing is written on a refused run.
        assertTrue(titles().isEmpty());
    }

    @Test
    public void aRunThatFailsAfterAGoodOneReportsItsError() {
        sync();
        exchange.outOfService = true;
        // A 503 on a later run counts as a soft error in SyncResult, which lets the platform retry
        // later.
        assertTrue(sync().hasSoftError());
    }

    @Test
    public void bootSetsTheAccountToSyncEveryFrequency() {
        Account account = AccountSettingsActivity.CreateSyncAccount(context);
        // Saving the settings alone doesn't turn on automatic sync.
        assertFalse(ContentResolver.getSyncAutomatically(account, "it.mp.calendar.sync.provider"));

        // The boot broadcast reaches the app's receiver, and idle runs it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertTrue(ContentResolver.getSyncAutomatically(account, "it.mp.calendar.sync.provider"));
        // The period is in seconds, so 3600 is one hour.
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, "it.mp.calendar.sync.provider").get(0).period);
    }
}
