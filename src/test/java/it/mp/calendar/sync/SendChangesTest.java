/*
 * Sends the user's own calendar changes to ExchangeStub and checks what arrives. Before each test
 * the account is saved and synced once, so the server's items and their ITEM_ID properties exist
 * locally. A send runs in one of two ways. One is the main screen's sync button with
 * sw_send_changes on. The other is SearchForOutlookEventModificationAsyncTask run directly once
 * STOP_SEARCH is false in DEFAULT_PREFERENCE. Created items are found with exchange.idOf, and the
 * meeting replies the app sends are listed in exchange.answers.
 */
package it.mp.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.widget.Switch;

import it.mp.calendar.sync.async.SearchForOutlookEventModificationAsyncTask;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/** Job 8: the user's own changes sent to Exchange. */
public class SendChangesTest extends AppTestBase {

    @Before
    public void setUpAndSync() {
        saveSettings(true, "Secret1", null);
        sync();
    }

    /** An event the user adds in the calendar app, as its organizer. */
    private long addEvent(String title) {
        // The event goes into the stored new calendar and starts 86400000 ms (one day) from now.
        // It ends 90000000 ms from now, so it lasts 3600000 ms, one hour.
        ContentValues values = new ContentValues();
        values.put("calendar_id", context.getSharedPreferences("DEFAULT_PREFERENCE", 0).getLong("ID_GOOGLE_CALENDAR_NEW", -1));
        values.put("title", title);
        values.put("dtstart", System.currentTimeMillis() + 86400000L);
        values.put("dtend", System.currentTimeMillis() + 90000000L);
        values.put("eventTimezone", "UTC");
        // The organizer is the account's own mailbox, which makes the user the organizer.
        values.put("organizer", "mario.rossi@example.com");
        values.put("availability", CalendarContract.Events.AVAILABILITY_BUSY);
        // The new row's id is the last segment of the URI that the insert returns.
        return Long.parseLong(resolver.insert(CalendarContract.Events.CONTENT_URI, values).getLastPathSegment());
    }

    private void sendChanges() {
        // The background work runs inline at execute, and idle then runs what it posted to the
        // main thread.
        new SearchForOutlookEventModificationAsyncTask(context).execute();
        idle();
    }

    @Test
    public void anOrganizedEventIsCreatedOnExchange() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Switch) main.findViewById(R.id.sw_send_changes)).setChecked(true);
        long id = addEvent("Lunch with Anna");

        // The switch was turned on before this click.
        main.findViewById(R.id.btn_sync).performClick();
        idle();

        String itemId = exchange.idOf("Lunch with Anna");
        assertNotNull(itemId);
        // The server's item id is written back onto the local event.
        assertEquals(itemId, properties(id).get("ITEM_ID"));
        assertNotNull(properties(id).get("CHANGE_KEY"));
        // No reply is sent for an event the user organizes.
        assertEquals(Arrays.asList(), exchange.answers);
    }

    @Test
    public void theSettingTurnedOnWhileASendRunsSendsNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        addEvent("Lunch with Anna");
        main.findViewById(R.id.btn_sync).performClick();
        ((Switch) main.findViewById(R.id.sw_send_changes)).setChecked(true);
        // The switch went on after the click, yet nothing is sent, so the setting counts as it
        // stood when the send began.
        idle();
        assertNull(exchange.idOf("Lunch with Anna"));
    }

    @Test
    public void nothingIsSentWhileTheSettingIsOffAndACreationRequestsASync() {
        Account account = AccountSettingsActivity.CreateSyncAccount(context);
        addEvent("Lunch with Anna");
        // With STOP_SEARCH left as the setup leaves it, the task sends nothing.
        sendChanges();
        assertNull(exchange.idOf("Lunch with Anna"));

        context.getSharedPreferences("DEFAULT_PREFERENCE", 0).edit().putBoolean("STOP_SEARCH", false).apply();
        // The true argument creates the status record if needed, so the count is taken before the
        // second send.
        int requests = ShadowContentResolver.getStatus(account, "it.mp.calendar.sync.provider", true).syncRequests;
        sendChanges();
        assertNotNull(exchange.idOf("Lunch with Anna"));
        // Sending the new event asks for exactly one more sync.
        assertEquals(requests + 1, ShadowContentResolver.getStatus(account, "it.mp.calendar.sync.provider").syncRequests);
    }

    @Test
    public void aChangedOrganizedEventIsUpdatedAndAnAnswerIsSentOnce() {
        context.getSharedPreferences("DEFAULT_PREFERENCE", 0).edit().putBoolean("STOP_SEARCH", false).apply();
        ContentValues title = new ContentValues();
        title.put("title", "Holiday at sea");
        // Renames the Holiday item that the setup synced from the server.
        resolver.update(CalendarContract.Events.CONTENT_URI, title, "title = ?", new String[]{"Holiday"});
        ContentValues accepted = new ContentValues();
        accepted.put("attendeeStatus", CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        // Accepts as the account's attendee, which applies to Project review.
        resolver.update(CalendarContract.Attendees.CONTENT_URI, accepted, "attendeeEmail = ?", new String[]{"mario.rossi@example.com"});

        sendChanges();
        assertEquals("Holiday at sea", exchange.get("AAMkHoliday", "t:Subject"));
        // The all-day flag stays true after the title change.
        assertEquals("true", exchange.get("AAMkHoliday", "t:IsAllDayEvent"));
        assertEquals(Arrays.asList("AAMkReview:Accept"), exchange.answers);

        sendChanges();
        // A second send with nothing new repeats no reply.
        assertEquals(Arrays.asList("AAMkReview:Accept"), exchange.answers);
    }
}
