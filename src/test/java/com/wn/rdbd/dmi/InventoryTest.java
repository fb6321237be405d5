/*
 * Checks inventory entries end to end: values set on a printer and a cash changer are stored with
 * escaping and length limits, written to inventory.mif and inventory.xml, and read back. The two
 * adapters are created once and shared by the tests, so values set in one test can appear in files
 * checked by another, and the log and file checks count lines over the whole file.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Inventory values of adapters created by a host: stored, written, read back. */
public class InventoryTest {

    private static File dir;
    private static JavaCIMAdapter printer;
    private static JavaCIMAdapter cashChanger;

    @BeforeClass
    public static void configure() throws Exception {
        dir = TestConfig.create();
        printer = new JavaCIMAdapter(TestConfig.PRINTER, "Printer1");
        cashChanger = new JavaCIMAdapter(TestConfig.CASHCHANGER, "CashChanger1");
    }

    @Test
    public void setAndGetOfAnEntry() throws Exception {
        printer.setInventoryEntry("DEVICE_SERIAL_NUMBER", "SN-123");
        assertEquals("SN-123", printer.getInventoryEntry("DEVICE_SERIAL_NUMBER"));
        // CONF_OPENNAME and CONF_CATEGORY come from the constructor arguments; a field that exists
        // but was never set and an unknown field both read null.
        assertEquals("Printer1", printer.getInventoryEntry("CONF_OPENNAME"));
        assertEquals(TestConfig.PRINTER, printer.getInventoryEntry("CONF_CATEGORY"));
        assertNull(printer.getInventoryEntry("DEVICE_CONFIGURATION"));
        assertNull(printer.getInventoryEntry("NO_SUCH_FIELD"));

        printer.setInventoryEntry("CONF_CONNECTION", "C:\\pos");
        // The backslash is stored escaped as %5C; translateRecordString2String turns the stored
        // text back into the value as set.
        assertEquals("C:%5Cpos", printer.getInventoryEntry("CONF_CONNECTION"));
        assertEquals("C:\\pos", Utils.translateRecordString2String(printer.getInventoryEntry("CONF_CONNECTION")));

        // DEVICE_FIRMWARE_DATE holds 20 characters
        printer.setInventoryEntry("DEVICE_FIRMWARE_DATE", "2026-12-17 and some more text");
        printer.setInventoryEntry("DEVICE_PRODUCTION_DATE", "2026-12-17 and some more text");
        // The 29-character value keeps its first 20 characters; one severity-3 too-long line for
        // Printer1 is expected in the whole log, although two long values are set above.
        assertEquals("2026-12-17 and some ", printer.getInventoryEntry("DEVICE_FIRMWARE_DATE"));
        assertEquals(1, TestConfig.count(TestConfig.lines(TestConfig.out(dir, "monitoring.log")),
                "|3|" + Utils.getHostName() + "|" + TestConfig.PRINTER + "|Printer1|0|0|CIM Adapter received too long"));
    }

    @Test
    public void inventoryFileReadBackByMifReader() throws Exception {
        printer.setInventoryEntry("STAT_C_LF_TOT", "77");
        printer.setInventoryEntry("DEVICE_SERIAL_NUMBER", "SN-9, rev. 2");
        printer.setInventoryEntry("DEVICE_MODEL_NUMBER", "TM-1");
        // A NOTICE with extended code 3 sets uposState to UPOS:ENABLED, which the report below
        // must show.
        printer.addMonitoringEntry(JavaCIMAdapter.NOTICE, 0, 3, "enabled", "");
        // One update writes the whole inventory.mif: the cash changer's record appears too, though
        // only the printer is updated here.
        printer.updateInventoryEntries();

        final String report = TestConfig.mifReport(TestConfig.out(dir, "inventory.mif"));
        assertTrue(report, report.contains("ATTRIBUTE: uposState = UPOS:ENABLED\n"));
        assertTrue(report, report.contains("ATTRIBUTE: STAT_C_LF_TOT = 77\n"));
        // The comma and blanks in the value survive writing and reading back.
        assertTrue(report, report.contains("ATTRIBUTE: DEVICE_SERIAL_NUMBER = SN-9, rev. 2\n"));
        assertTrue(report, report.contains("ATTRIBUTE: DEVICE_MODEL_NUMBER = TM-1\n"));
        assertTrue(report, report.contains("ATTRIBUTE: CONF_OPENNAME = Printer1\n"));
        assertTrue(report, report.contains("ATTRIBUTE: CONF_OPENNAME = CashChanger1\n"));
    }

    @Test
    public void cashCounterReachesItsThresholdState() {
        // thresholds 0,5,90,100 are configured for the open names CashChanger*
        cashChanger.setInventoryEntry("CASHCOUNTER_1_VALUE", "3");
        // 3 lies between the configured 0 and 5, so the state is near empty; the currency EUR also
        // comes from the configuration.
        assertEquals("near empty", cashChanger.getInventoryEntry("CASHCOUNTER_1_STATE"));
        assertEquals("EUR", cashChanger.getInventoryEntry("CASHCOUNTER_1_CURRENCY"));

        // With backward compatibility on, the old field STAT_C_CASHCOUNTER1 sets
        // CASHCOUNTER_1_VALUE; the flag is switched off again in finally because the adapter is
        // shared.
        assertEquals(0, cashChanger.setConfigParameter("enableBackwardCompatibility.V1.1", "true"));
        try {
            cashChanger.setInventoryEntry("STAT_C_CASHCOUNTER1", "95");
        } finally {
            cashChanger.setConfigParameter("enableBackwardCompatibility.V1.1", "false");
        }
        assertEquals("95", cashChanger.getInventoryEntry("CASHCOUNTER_1_VALUE"));
        // 95 lies between 90 and 100, so the state is near full.
        assertEquals("near full", cashChanger.getInventoryEntry("CASHCOUNTER_1_STATE"));
    }

    @Test
    public void xmlInventoryNamesEachDeviceByCategoryAndOpenName() throws Exception {
        final File xml = TestConfig.out(dir, "inventory.xml");
        // inventory.xml is awaited rather than read once; each device's Component element carries
        // its category as type and its open name as name.
        assertTrue(TestConfig.await(() -> {
            final String s = xml.exists() ? new String(Files.readAllBytes(xml.toPath()), StandardCharsets.ISO_8859_1) : "";
            return s.contains("<Component type=\"JavaPOS_POSPrinter\" name=\"Printer1\">")
                    && s.contains("<Component type=\"JavaPOS_CashChanger\" name=\"CashChanger1\">");
        }));
    }

    @Test
    public void disposeWritesTheFinalInventory() throws Exception {
        // A second printer that is disposed writes its last values, so the file then holds
        // Printer2 and final-value once each.
        final JavaCIMAdapter second = new JavaCIMAdapter(TestConfig.PRINTER, "Printer2");
        second.setInventoryEntry("DEVICE_SERIAL_NUMBER", "final-value");
        second.dispose();
        assertEquals(1, TestConfig.count(TestConfig.lines(TestConfig.out(dir, "inventory.mif")), "\"Printer2\""));
        assertEquals(1, TestConfig.count(TestConfig.lines(TestConfig.out(dir, "inventory.mif")), "\"final-value\""));
        // A value set after dispose is not written: the next update by the other adapter leaves
        // Printer2 out of the file.
        second.setInventoryEntry("DEVICE_SERIAL_NUMBER", "later");
        printer.updateInventoryEntries();
        assertEquals(0, TestConfig.count(TestConfig.lines(TestConfig.out(dir, "inventory.mif")), "\"Printer2\""));
    }
}
