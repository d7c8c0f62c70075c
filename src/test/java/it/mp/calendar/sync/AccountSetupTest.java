/*
 * Saves the settings screen through AppTestBase.saveSettings against ExchangeStub and reads back
 * what the save leaves behind. In DEFAULT_PREFERENCE that is the EWS address, version and calendar
 * name. In the calendar provider it is the calendar and its colors, and in the obscured ACCOUNT
 * file the SETTINGS flag and the password. Tests change fields of exchange before saving to steer
 * the server's answers, such as turning basic off, turning outOfService on or emptying the mailbox
 * email. A success finishes the activity, while a refusal leaves it open with a status text and
 * creates no calendar.
 */
package it.mp.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.mp.calendar.sync.util.ObscuredSharedPreferences;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 3 and 4: the account set up from the settings screen, with and without autodiscover. */
public class AccountSetupTest extends AppTestBase {

    /**
     * The plain preference file where the screen stores the server results, unlike the obscured
     * ACCOUNT file.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("DEFAULT_PREFERENCE", 0);
    }

    /**
     * Counts the rows of any provider table that has an account_name column, so it serves both
     * Calendars and Colors. The cursor is closed before returning.
     */
    private int count(android.net.Uri uri, String email) {
        Cursor cursor = resolver.query(uri, null, "account_name = ?", new String[]{email}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The text the screen shows in tv_status after a save, such as Access denied or
     * http_error:503.
     */
    private String status(ActivityController<AccountSettingsActivity> controller) {
        return ((TextView) controller.get().findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void autodiscoverCreatesTheCalendarOfTheResolvedMailbox() {
        ActivityController<AccountSettingsActivity> controller = saveSettings(true, "Secret1", null);

        // With autodiscover on, the address comes from the autodiscover reply, not from the server
        // name as typed.
        assertEquals("https://localhost/EWS/Exchange.asmx", prefs().getString("EWS_ADDRESS", null));
        assertEquals("Exchange2010_SP2", prefs().getString("EWS_VERSION", null));
        // The calendar takes the mailbox email that autodiscover resolved.
        assertEquals("mario.rossi@example.com", prefs().getString("CALENDAR_NAME", null));
        Cursor calendar = resolver.query(CalendarContract.Calendars.CONTENT_URI, null, "account_name = ?",
                new String[]{"mario.rossi@example.com"}, null);
        assertTrue(calendar.moveToFirst());
        // The stored calendar id must equal the _id of the single calendar row created for that
        // email.
        assertEquals(prefs().getLong("ID_GOOGLE_CALENDAR_NEW", -1), calendar.getLong(calendar.getColumnIndex("_id")));
        assertEquals(1, calendar.getCount());
        // Five color rows are written for the account.
        assertEquals(5, count(CalendarContract.Colors.CONTENT_URI, "mario.rossi@example.com"));
        assertTrue(ObscuredSharedPreferences.getPrefs(context, "ACCOUNT", 0).getBoolean("SETTINGS", false));
        assertEquals("Secret1", ObscuredSharedPreferences.getPrefs(context, "ACCOUNT", 0).getString("PASSWORD", null));
        assertTrue(controller.get().isFinishing());

        // The user and the password stay obscured in their file.
        String stored = context.getSharedPreferences("ACCOUNT", 0).getAll().toString();
        assertFalse(stored, stored.contains("Secret1") || stored.contains("mario"));
    }

    @Test
    public void withBasicTurnedOffAutodiscoverFallsBackToNtlm() {
        // With basic authentication refused by ExchangeStub, the save still resolves the same
        // address, so autodiscover carries on with NTLM.
        exchange.basic = false;
        ActivityController<AccountSettingsActivity> controller = saveSettings(true, "Secret1", null);

        assertEquals("https://localhost/EWS/Exchange.asmx", prefs().getString("EWS_ADDRESS", null));
        assertEquals(1, count(CalendarContract.Calendars.CONTENT_URI, "mario.rossi@example.com"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutAutodiscoverTheEwsAddressIsCheckedAndTheEmailGivenNamesTheCalendar() {
        ActivityController<AccountSettingsActivity> controller = saveSettings(false, "Secret1", "mario@example.org");

        // Without autodiscover, the address is built from the server name with a lower-case
        // ews/exchange.asmx path, and the typed email names the calendar.
        assertEquals("https://localhost/ews/exchange.asmx", prefs().getString("EWS_ADDRESS", null));
        assertEquals("Exchange2010_SP2", prefs().getString("EWS_VERSION", null));
        assertEquals("mario@example.org", prefs().getString("CALENDAR_NAME", null));
        assertEquals(1, count(CalendarContract.Calendars.CONTENT_URI, "mario@example.org"));
        assertTrue(prefs().getLong("ID_GOOGLE_CALENDAR_NEW", -1) > 0);
        assertTrue(ObscuredSharedPreferences.getPrefs(context, "ACCOUNT", 0).getBoolean("SETTINGS", false));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void refusalsShowTheirMessageAndKeepTheScreen() {
        ActivityController<AccountSettingsActivity> controller = saveSettings(true, "wrong", null);
        assertEquals("Access denied", status(controller));
        assertFalse(controller.get().isFinishing());
        // With a default of true, this passes only when a false value was stored.
        assertFalse(ObscuredSharedPreferences.getPrefs(context, "ACCOUNT", 0).getBoolean("SETTINGS", true));

        // Without autodiscover, a wrong password shows the same text.
        controller = saveSettings(false, "wrong", "mario@example.org");
        assertEquals("Access denied", status(controller));

        // When ExchangeStub answers 503, the status shows the code after http_error: and no
        // calendar is created.
        exchange.outOfService = true;
        controller = saveSettings(false, "Secret1", "mario@example.org");
        assertEquals("http_error:503", status(controller));
        assertFalse(controller.get().isFinishing());
        assertEquals(0, count(CalendarContract.Calendars.CONTENT_URI, "mario@example.org"));
    }

    @Test
    public void anUnresolvedMailboxAsksForTheEmailThenUsesTheOneGiven() {
        // An empty email in the autodiscover reply makes the screen show the email row and ask for
        // it instead of finishing.
        exchange.email = "";
        ActivityController<AccountSettingsActivity> controller = saveSettings(true, "Secret1", null);
        AccountSettingsActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_outlook_email).getVisibility());
        assertEquals(context.getString(R.string.write_email), status(controller));
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.et_outlook_email)).setText("mario@example.org");
        // A second save with the email filled in completes the setup and names the calendar after
        // that email; idle runs the queued work.
        activity.findViewById(R.id.action_mode_close_button).performClick();
        idle();

        assertEquals("mario@example.org", prefs().getString("CALENDAR_NAME", null));
        assertEquals(1, count(CalendarContract.Calendars.CONTENT_URI, "mario@example.org"));
        assertTrue(activity.isFinishing());
    }
}
