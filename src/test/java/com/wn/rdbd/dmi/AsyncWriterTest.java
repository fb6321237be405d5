package com.wn.rdbd.dmi;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The background writers with a short interval, before the first adapter and after the last. */
public class AsyncWriterTest {

    @Test
    public void writersRunBeforeTheFirstAdapterAndAgainAfterTheLastIsDisposed() throws Exception {
        final File dir = TestConfig.create("cim.asyncOutput=100");
        final File mif = TestConfig.out(dir, "inventory.mif");
        final File log = TestConfig.out(dir, "monitoring.log");
        // intervals pass before any inventory is known
        Context.getInstance();
        Thread.sleep(500);
        for (String name : new String[] { "Printer1", "Printer2" }) {
            final JavaCIMAdapter printer = new JavaCIMAdapter(TestConfig.PRINTER, name);
            printer.setInventoryEntry("DEVICE_SERIAL_NUMBER", "SN-" + name);
            printer.updateInventoryEntries();
            printer.addMonitoringEntry(JavaCIMAdapter.HINT, 0, 0, "hint of " + name, "");
            assertTrue(name, TestConfig.await(() -> TestConfig.count(TestConfig.lines(mif), "\"SN-" + name + "\"") == 1
                    && TestConfig.count(TestConfig.lines(log), "|hint of " + name + "|") == 1));
            // the only adapter goes, so the next one is the first again
            printer.dispose();
        }
    }
}
