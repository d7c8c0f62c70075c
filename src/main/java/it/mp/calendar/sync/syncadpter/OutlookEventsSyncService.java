package it.mp.calendar.sync.syncadpter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts OutlookEventsSyncAdapter for the platform's sync manager.
 */
public class OutlookEventsSyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static OutlookEventsSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new OutlookEventsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
