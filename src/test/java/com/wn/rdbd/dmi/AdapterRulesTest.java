/*
 * Checks the rules an adapter applies to what the device service hands it: cash-counter states
 * from thresholds, refused counter values, configured counter settings that replace the driver's,
 * UPOS, cover and paper states from monitoring entries, and the handling of an undefined group, of
 * config parameters and of listeners. One printer adapter and one cash-changer adapter are created
 * once for the class and shared by every test, so a test that changes a config parameter sets it
 * back in a finally block. Log checks count matching lines over the whole monitoring.log, so each
 * looked-for text must occur only once in the run.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the device flags and the adapter, for adapters of a printer and a cash changer. */
public class AdapterRulesTest {

    /**
     * Folder made by TestConfig.create; monitoring.log is looked up in it.
     */
    private static File dir;
    private static JavaCIMAdapter printer;
    private static JavaCIMAdapter cashChanger;

    @BeforeClass
    public static void configure() throws Exception {
        dir = TestConfig.create();
        printer = new JavaCIMAdapter(TestConfig.PRINTER, "Printer1");
        // counters 1 and 2 are configured for the open names CashChanger*; 3 and 4 are not
        cashChanger = new JavaCIMAdapter(TestConfig.CASHCHANGER, "CashChanger1");
    }

    /**
     * Counts the monitoring.log lines that contain the given text, over everything written to the
     * file so far by all tests.
     */
    private static int logged(final String part) throws Exception {
        return TestConfig.count(TestConfig.lines(TestConfig.out(dir, "monitoring.log")), part);
    }

    /**
     * Sets one field of cash counter n and reads it back, so the return shows what the adapter
     * kept: the given value, a configured value that replaced it, or the earlier value when the
     * new one was refused.
     */
    private static String counter(final int n, final String field, final String value) {
        cashChanger.setInventoryEntry("CASHCOUNTER_" + n + "_" + field, value);
        return cashChanger.getInventoryEntry("CASHCOUNTER_" + n + "_" + field);
    }

    @Test
    public void counterStateFollowsItsThresholds() {
        // With thresholds 10,20,80,90 the cases below expect 5 (below the first threshold) to be
        // empty, 15 near empty, 50 ok, 85 near full and 95 (above the last) full.
        counter(3, "THRESHOLDS", "10,20,80,90");
        final String[][] cases = { { "5", "empty" }, { "15", "near empty" }, { "50", "ok" }, { "85", "near full" },
            { "95", "full" } };
        for (String[] c : cases) {
            counter(3, "VALUE", c[0]);
            assertEquals(c[0], c[1], cashChanger.getInventoryEntry("CASHCOUNTER_3_STATE"));
        }
        // a negative threshold is skipped
        counter(3, "THRESHOLDS", "-1,20,80,-1");
        // Changing only the thresholds recomputes the state of the kept value 95: with the last
        // threshold skipped it can no longer be full and is near full.
        assertEquals("near full", cashChanger.getInventoryEntry("CASHCOUNTER_3_STATE"));
        counter(3, "VALUE", "5");
        // With the first threshold skipped, 5 now lies below 20 and is near empty instead of
        // empty.
        assertEquals("near empty", cashChanger.getInventoryEntry("CASHCOUNTER_3_STATE"));
    }

    @Test
    public void unreadableCounterValueIsRefused() throws Exception {
        counter(4, "VALUE", "7");
        // The unreadable value is refused and the counter keeps 7; exactly one severity-5 log line
        // with the text below is expected.
        assertEquals("7", counter(4, "VALUE", "seven"));
        assertEquals(1, logged("|5|" + Utils.getHostName() + "|" + TestConfig.CASHCHANGER
                + "|CashChanger1|106|10001|internal error: counter value of cash counter #3 not readable?|"));
    }

    @Test
    public void configuredSettingsWinOverTheDriver() {
        // Counter 1 is configured for the open names CashChanger*, so the driver's thresholds,
        // currency, type and denomination are replaced by the configured ones, e.g. 1,2,3,4 comes
        // back as 0,5,90,100.
        assertEquals("0,5,90,100", counter(1, "THRESHOLDS", "1,2,3,4"));
        assertEquals("EUR", counter(1, "CURRENCY", "USD"));
        assertEquals("coin dispenser acceptor", counter(1, "TYPE", "note"));
        assertEquals("100", counter(1, "DENOM", "5"));
        // Counter 4 has no configuration and keeps the driver's values; only the type is stored in
        // lower case.
        assertEquals("USD", counter(4, "CURRENCY", "USD"));
        assertEquals("note recycler", counter(4, "TYPE", "Note Recycler"));
        assertEquals("5", counter(4, "DENOM", "5"));
    }

    @Test
    public void stateChangeIsMonitoredOnlyWithThresholdMonitoring() throws Exception {
        // setConfigParameter returns 0 when it accepts a value; the value off reads back as false.
        assertEquals(0, cashChanger.setConfigParameter("threshold.monitoring", "off"));
        try {
            assertEquals("false", cashChanger.getConfigParameter("threshold.monitoring"));
            counter(2, "VALUE", "3");
            assertEquals("near empty", cashChanger.getInventoryEntry("CASHCOUNTER_2_STATE"));
            // With monitoring off the state still moves to near empty, but no state-changed line
            // is logged.
            assertEquals(0, logged("CASHCOUNTER_2 state changed"));

            // The value 1 switches monitoring on again; the move to near full then logs exactly
            // one severity-1 line listing the counter's index, denomination, currency, value and
            // state.
            assertEquals(0, cashChanger.setConfigParameter("threshold.monitoring", "1"));
            counter(2, "VALUE", "95");
            assertEquals(1, logged("|1|" + Utils.getHostName() + "|" + TestConfig.CASHCHANGER
                    + "|CashChanger1|10000|10001|CASHCOUNTER_2 state changed: state=near full|INDEX=2 DENOM=200 "
                    + "CURRENCY=EUR VALUE=95 STATE='near full'"));
        } finally {
            // Switches threshold monitoring back on for the other tests that share this adapter,
            // even when an assertion above fails.
            cashChanger.setConfigParameter("threshold.monitoring", "true");
        }
    }

    @Test
    public void uposStateFromSeverityAndCodes() {
        // Each row is severity, monitoring code, extended code and the expected uposState:
        // severity 4 with code 107 or 108 and severity 3 with extended code 1 give ENABLED &
        // OFFLINE, severity 1 with extended code 2 and severity 2 with extended code 9 give
        // CLOSED, severity 2 with extended code 3 gives ENABLED.
        final String[][] cases = { { "4", "108", "0", "UPOS:ENABLED & OFFLINE" }, { "4", "107", "0", "UPOS:ENABLED & OFFLINE" },
            { "3", "0", "1", "UPOS:ENABLED & OFFLINE" }, { "1", "0", "2", "UPOS:CLOSED" }, { "2", "0", "9", "UPOS:CLOSED" },
            { "2", "0", "3", "UPOS:ENABLED" } };
        for (String[] c : cases) {
            printer.addMonitoringEntry(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]), "", "");
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], printer.getInventoryEntry("uposState"));
        }
    }

    @Test
    public void coverAndPaperStatesFromCodesAtSeverities2And3() {
        // Code 11 as a NOTICE sets the cover state; the receipt paper state is left at not
        // available.
        printer.addMonitoringEntry(JavaCIMAdapter.NOTICE, 11, 0, "", "");
        assertEquals("cover open", printer.getInventoryEntry("coverState"));
        assertEquals("not available", printer.getInventoryEntry("recPaperState"));
        printer.addMonitoringEntry(JavaCIMAdapter.WARNING, 24, 0, "", "");
        // The expected value ends with a blank, which is part of the stored state.
        assertEquals("receipt paper empty ", printer.getInventoryEntry("recPaperState"));
        // Code 12 as ERROR or HINT and code 30 as NOTICE leave coverState at cover open, as
        // checked below.
        printer.addMonitoringEntry(JavaCIMAdapter.ERROR, 12, 0, "", "");
        printer.addMonitoringEntry(JavaCIMAdapter.HINT, 12, 0, "", "");
        printer.addMonitoringEntry(JavaCIMAdapter.NOTICE, 30, 0, "", "");
        assertEquals("cover open", printer.getInventoryEntry("coverState"));
        printer.addMonitoringEntry(JavaCIMAdapter.WARNING, 29, 0, "", "");
        // The three blanks belong to the expected text; the journal paper state was never set by
        // these codes and stays not available.
        assertEquals("slip   paper ok", printer.getInventoryEntry("slpPaperState"));
        assertEquals("not available", printer.getInventoryEntry("jrnPaperState"));
    }

    @Test
    public void adapterRules() throws Exception {
        // a group without definition
        final JavaCIMAdapter scanner = new JavaCIMAdapter("JavaPOS_Scanner", "Scanner1");
        // The scanner group has no definition in this configuration: its entry is not stored, its
        // monitoring text is not logged and it has no data scheme, yet dispose is still called.
        scanner.setInventoryEntry("CONF_OPENNAME", "Scanner1");
        scanner.addMonitoringEntry(JavaCIMAdapter.ERROR, 1, 0, "scanner error", "");
        assertNull(scanner.getInventoryEntry("CONF_OPENNAME"));
        assertNull(scanner.getInventoryDataScheme());
        assertEquals(0, logged("scanner error"));
        scanner.dispose();

        // A known parameter is accepted with 0; the unknown threshold.other is refused with -1.
        assertEquals(0, printer.setConfigParameter("enableBackwardCompatibility.V1.1", "false"));
        assertEquals(-1, printer.setConfigParameter("threshold.other", "true"));

        // a listener added twice is called once
        final int[] queries = { 0 };
        final CIMInventoryBackCall11 listener = new CIMInventoryBackCall11() {
            public void CIMInventorQueryOccurred(final String groupClassName, final String keyName) {
                queries[0]++;
            }

            public void CIMInventorySetCommandReceived(final String group, final String key, final String property,
                    final String value) {
            }

            public String CIMInventoryCALLCommandReceived(final String groupClassName, final String keyName,
                    final String methodName, final String[] arguments, final int argumentCount) {
                return "";
            }
        };
        printer.addCIMInventoryBackCallListener(listener);
        // The second add of the same listener is not kept: the query below counts once.
        printer.addCIMInventoryBackCallListener(listener);
        // Asking for Printer1's field values as an answer string calls each query listener of that
        // adapter.
        JavaCIMAdapter.getCIMFieldValuesAsAnswerString(TestConfig.PRINTER, "Printer1", 0);
        assertEquals(1, queries[0]);
        // One remove takes the listener off, so the next query leaves the count at 1.
        printer.removeCIMInventoryBackCallListener(listener);
        JavaCIMAdapter.getCIMFieldValuesAsAnswerString(TestConfig.PRINTER, "Printer1", 0);
        assertEquals(1, queries[0]);
    }
}
