package it.mp.calendar.sync.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Appends the time of each Exchange request to a dump file in the temporary folder. It never
 * throws: a failure is only logged.
 */
public class WriteDumpFile {
    private static final String TAG = "WriteDumpFile";

    public void write() {
        try {
            FileWriter fw = new FileWriter(new File(System.getProperty("java.io.tmpdir"), "outlook_sync_dump.txt"), true);
            fw.write(new Date() + "\n");
            fw.close();
        } catch (IOException e) {
            Log.e(TAG, "write", e);
        }
    }
}
