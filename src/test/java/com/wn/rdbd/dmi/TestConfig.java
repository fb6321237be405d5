/*
 * Builds a new temporary folder holding the two MIFIN resources and an adapter properties file,
 * then gives tests helpers to find output files, read and count their lines, get a free port,
 * capture MifReader's printed report and poll a condition. create calls write and then sets the
 * system property naming the folder, while write alone leaves that property unchanged. Every
 * output path the properties name sits under the folder's out subfolder, which is what out
 * resolves against.
 */
package com.wn.rdbd.dmi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a test configuration (the shipped MIFIN files, a printer and a cash changer group, all
 * output files in one new folder) and points the adapter at it before the singletons are first used.
 */
final class TestConfig {

    static final String PRINTER = "JavaPOS_POSPrinter";
    static final String CASHCHANGER = "JavaPOS_CashChanger";

    private TestConfig() {
    }

    /** @param extraLines further properties lines; a key given again overrides the one before. */
    static File create(final String... extraLines) throws IOException {
        final File dir = write(extraLines);
        // The property is set only after every file is in place, so anything reading it finds a
        // complete folder.
        System.setProperty("WNJavaPOS.JavaCIMAdapter.dir", dir.getPath());
        return dir;
    }

    static File write(final String... extraLines) throws IOException {
        // Each call makes a fresh folder, so tests never see each other's output; nothing here
        // deletes it.
        final File dir = Files.createTempDirectory("cimtest").toFile();
        for (String name : new String[] { PRINTER + ".mifin", CASHCHANGER + ".mifin" }) {
            // A missing resource gives a null stream, and Files.copy then throws
            // NullPointerException instead of writing an empty file.
            try (InputStream in = TestConfig.class.getResourceAsStream("/" + name)) {
                Files.copy(in, new File(dir, name).toPath());
            }
        }
        final StringBuilder sb = new StringBuilder();
        for (String line : Arrays.asList("cim.enabled=true", "cim.asyncOutput=0",
                "cim.outputfile=" + new File(dir, "out/inventory.mif"),
                "cim.event.logfile=" + new File(dir, "out/monitoring.log"),
                "cim.proview.invfile=" + new File(dir, "out/inventory.xml"),
                "cim.proview.invfile.interval=100",
                "group1.name=" + PRINTER, "group1.class=JavaPOS|POSPrinter|1.0", "group1.key=6",
                "group1.inputname=" + PRINTER + ".mifin",
                "group2.name=" + CASHCHANGER, "group2.class=JavaPOS|CashChanger|1.0", "group2.key=2",
                "group2.inputname=" + CASHCHANGER + ".mifin")) {
            sb.append(line).append('\n');
        }
        // Extra lines come after the base lines, and Properties keeps the last value read for a
        // key, which is how an extra line overrides.
        for (String line : extraLines) {
            sb.append(line).append('\n');
        }
        // ISO-8859-1 is the encoding Properties.load uses for byte streams, so any non-ASCII
        // characters survive the round trip.
        Files.write(new File(dir, "com.wn.rdbd.dmi.JavaCIMAdapter.properties").toPath(),
                sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        return dir;
    }

    static File out(final File dir, final String name) {
        return new File(dir, "out/" + name);
    }

    static List<String> lines(final File file) throws IOException {
        // A file that does not exist yet reads as no lines, so count gives 0 and a polling check
        // keeps waiting instead of throwing.
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1) : Arrays.<String>asList();
    }

    static int count(final List<String> lines, final String part) {
        int n = 0;
        for (String line : lines) {
            // Substring match, and a line counts once even if it holds the part twice.
            if (line.contains(part)) {
                n++;
            }
        }
        return n;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket closes on return, so the port is
        // only likely to stay free.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs MifReader on the file and returns its report. */
    static String mifReport(final File file) {
        final PrintStream old = System.out;
        final ByteArrayOutputStream report = new ByteArrayOutputStream();
        // Everything MifReader prints while System.out is swapped lands in the buffer.
        System.setOut(new PrintStream(report, true));
        try {
            MifReader.main(new String[] { file.getPath() });
        } finally {
            // Restored in finally so a failing main does not leave System.out redirected for later
            // tests.
            System.setOut(old);
        }
        return report.toString();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition. */
    static boolean await(final Condition condition) throws Exception {
        // 100 checks with a 100 ms sleep between them give about ten seconds, and one last check
        // follows the final sleep; an exception from the condition ends the wait.
        for (int i = 0; i < 100; i++) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.holds();
    }
}
