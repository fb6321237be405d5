/*
 * Checks that, with a large asyncOutput value, monitoring entries stay unwritten until dispose,
 * and that the log then rotates into two size-bounded backups that have lost the oldest entries.
 * Log files are found by name prefix in the working folder and removed after each test.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.After;
import org.junit.Test;

/**
 * The monitoring log written by the background writer, rotated at 1 KB with two backups; its name
 * has no folder, so it is written in the working folder.
 */
public class WriterTest {

    private static final String NAME = "writertest-monitoring.log";

    private static File[] logs(final String prefix) {
        // The log name has no folder, so the parent of its absolute path is the working folder.
        return new File(NAME).getAbsoluteFile().getParentFile().listFiles(new FilenameFilter() {
            public boolean accept(final File folder, final String name) {
                return name.startsWith(prefix);
            }
        });
    }

    @After
    public void deleteLogs() {
        // The plain name is a prefix of the live log and of every backup, so all of them are
        // deleted.
        for (File file : logs(NAME)) {
            file.delete();
        }
    }

    @Test
    public void logRotatesKeepsItsBackupsAndAsyncLinesAreWrittenByDispose() throws Exception {
        TestConfig.create("cim.asyncOutput=60000", "cim.event.logfilesize=1", "cim.event.logfilenum=2",
                "cim.event.logfile=" + NAME);
        final File log = new File(NAME);
        final JavaCIMAdapter printer = new JavaCIMAdapter(TestConfig.PRINTER, "Printer1");
        // 100 dashes make each entry over 100 bytes, so 40 entries far exceed the 1 KB live log
        // plus two backups.
        final String padding = String.format("%100s", "").replace(' ', '-');
        for (int i = 0; i < 40; i++) {
            printer.addMonitoringEntry(JavaCIMAdapter.HINT, 0, 0, "entry " + i + " " + padding, "");
        }
        assertFalse(log.exists());

        printer.dispose();
        // The leading bar and trailing space make the match exact: "|entry 3 " would not match a
        // line for entry 39.
        assertTrue(TestConfig.await(() -> TestConfig.count(TestConfig.lines(log), "|entry 39 ") == 1));
        final File[] backups = logs(NAME + ".");
        assertEquals(2, backups.length);
        int lines = TestConfig.lines(log).size();
        for (File backup : backups) {
            // Rotation happens once a file passes 1024 bytes, so it overshoots by less than one
            // entry, well under 200 bytes.
            assertTrue(backup.length() >= 1024 && backup.length() < 1024 + 200);
            lines += TestConfig.lines(backup).size();
            // Entry 0 being in neither backup shows the oldest lines were dropped.
            assertEquals(0, TestConfig.count(TestConfig.lines(backup), "|entry 0 "));
        }
        assertTrue(lines < 40);
    }
}
