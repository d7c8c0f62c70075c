/*
 * Opens RetrieveOldEventsActivity from the main screen and sets its two date pickers to days
 * relative to today. It then fetches and checks the result text and the titles stored in the
 * provider. The cases are no account, a refused request and a good one.
 */
package it.mp.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 7: the items of an interval that the user picks. */
public class OldEventsTest extends AppTestBase {

    private RetrieveOldEventsActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_old_events).performClick();
        return Robolectric.buildActivity(RetrieveOldEventsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * fromDays and toDays are offsets from today. With -12 and -8, the start is 12 days back, and
     * adding the 4-day difference puts the end 8 days back.
     */
    private String retrieve(RetrieveOldEventsActivity activity, int fromDays, int toDays) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromDays);
        ((DatePicker) activity.findViewById(R.id.dp_start)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, toDays - fromDays);
        ((DatePicker) activity.findViewById(R.id.dp_end)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        activity.findViewById(R.id.btn_retrieve).performClick();
        idle();
        return ((TextView) activity.findViewById(R.id.tv_result)).getText().toString();
    }

    @Test
    public void pickedIntervalIsFetched() {
        saveSettings(true, "Secret1", null);

        // Only the item Kick-off falls between those days.
        assertEquals("Events retrieved", retrieve(open(), -12, -8));
        assertEquals("Kick-off", titles().get(0));
        assertEquals(1, titles().size());
    }

    @Test
    public void noAccountOrARefusalIsShown() {
        // Without saveSettings there is no account, and nothing reaches the provider.
        assertEquals("Set up the account first", retrieve(open(), -12, -8));
        assertTrue(titles().isEmpty());

        saveSettings(true, "Secret1", null);
        // Changing the password on ExchangeStub after the save makes the stored credentials fail.
        exchange.password = "changed";
        assertEquals("Events not retrieved", retrieve(open(), -12, -8));
        assertTrue(titles().isEmpty());
    }
}
