/*
 * Robolectric tests for Logger, which keeps entries in an in-memory vector; recordLogs copies them
 * to a file inside a directory ending in _1.0_Logs under external storage. The tests check that
 * repeated records write each entry only once and that a warning includes the exception class and
 * message. They also check that entries still reach the file after the vector is cleared, after it
 * is trimmed to 5000 entries, and after the file is closed.
 */
package com.miratra.batterysaver.util;

import android.os.Environment;

import com.miratra.batterysaver.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /** Each test has its own external storage, so the file of an earlier test is closed first. */
    @Before
    public void setUp() {
        Logger.closeLogFile();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Joins every file in every directory under external storage, so a check passes whichever file
     * the entry went to.
     */
    private static String readAll() throws Exception {
        String all = "";
        for (File dir : Environment.getExternalStorageDirectory().listFiles()) {
            for (File file : dir.listFiles()) {
                all += read(file);
            }
        }
        return all;
    }

    @Test
    public void entriesAreKeptAndAppendedOnceToExternalFile() throws Exception {
        Logger.i("LoggerTest", "first entry");
        assertTrue(Logger.getLogVector().lastElement().contains("[INFO] LoggerTest: first entry"));
        Logger.recordLogs(Fixtures.context());

        File[] dirs = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith("_1.0_Logs"));
        assertEquals(1, dirs.length);
        File[] files = dirs[0].listFiles();
        assertEquals(1, files.length);
        assertTrue(read(files[0]).contains("LoggerTest: first entry"));

        Logger.w("LoggerTest", "second entry", new IllegalStateException("broken"));
        Logger.recordLogs(Fixtures.context());
        String written = read(files[0]);
        // The first entry appears exactly once, so the second record appended only the new entry.
        assertEquals(written.indexOf("first entry"), written.lastIndexOf("first entry"));
        assertTrue(written.contains("[WARN] LoggerTest: second entry\n\tjava.lang.IllegalStateException - broken"));
    }

    @Test
    public void clearedTrimmedAndReopenedLogsStillReachTheFile() throws Exception {
        Logger.i("LoggerTest", "before clear");
        Logger.recordLogs(Fixtures.context());
        Logger.clearLog();
        Logger.i("LoggerTest", "after clear");
        Logger.recordLogs(Fixtures.context());
        assertTrue(readAll().contains("after clear"));

        // Adds 5001 entries, 0 through 5000, yet the vector holds 5000, and entry 5000 still
        // reaches the file, so the newest entries are the ones kept.
        for (int i = 0; i <= 5000; i++) {
            Logger.v("LoggerTest", "entry " + i);
        }
        assertEquals(5000, Logger.getLogVector().size());
        Logger.recordLogs(Fixtures.context());
        assertTrue(readAll().contains("entry 5000\n"));

        // After the file is closed, recordLogs must open a file again for the next entry to be
        // written.
        Logger.closeLogFile();
        Thread.sleep(5);
        Logger.i("LoggerTest", "after close");
        Logger.recordLogs(Fixtures.context());
        assertTrue(readAll().contains("after close"));
    }
}
