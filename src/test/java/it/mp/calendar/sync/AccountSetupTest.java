package it.mp.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CalendarContract;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AccountSetupTest extends AppTestBase {

    @Test
    public void autodiscoverCreatesTheMailboxCalendar() {
        ActivityController<AccountSettingsActivity> controller = saveSettings(true, "Secret1", null);

        SharedPreferences prefs = context.getSharedPreferences("DEFAULT_PREFERENCE", 0);
        assertEquals("https://localhost/EWS/Exchange.asmx", prefs.getString("EWS_ADDRESS", null));
        assertEquals("Exchange2010_SP2", prefs.getString("EWS_VERSION", null));
        assertEquals("mario.rossi@example.com", prefs.getString("CALENDAR_NAME", null));
        Cursor calendar = resolver.query(CalendarContract.Calendars.CONTENT_URI, null, "account_name = ?",
                new String[]{"mario.rossi@example.com"}, null);
        assertTrue(calendar.moveToFirst());
        assertEquals(prefs.getLong("ID_GOOGLE_CALENDAR_NEW", -1), calendar.getLong(calendar.getColumnIndex("_id")));
        assertTrue(controller.get().isFinishing());
    }
}
