package it.mp.calendar.sync.util;

import java.util.TimeZone;

/**
 * Maps Exchange (Windows) time zone ids to Java time zones and back, through the platform's ICU.
 */
public class TimeZoneConverter {

    private static TimeZoneConverter instance;

    public static synchronized TimeZoneConverter getInstance() {
        if (instance == null) {
            instance = new TimeZoneConverter();
        }
        return instance;
    }

    /** null when the Windows id is unknown. */
    public TimeZone getJavaCode(String exchangeId) {
        String id = android.icu.util.TimeZone.getIDForWindowsID(exchangeId, null);
        return id == null ? null : TimeZone.getTimeZone(id);
    }

    /** null when the zone has no Windows id. */
    public String getExchangeCode(TimeZone timeZone) {
        return android.icu.util.TimeZone.getWindowsID(timeZone.getID());
    }
}
