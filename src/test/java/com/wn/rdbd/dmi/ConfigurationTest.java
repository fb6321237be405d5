/*
 * Checks that adapters get their MIFIN fields in order and their configuration values when the
 * folder list starts with a folder whose properties file cannot be loaded. The folder list is set
 * once for the class as a system property; both adapters are created inside the single test.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An adapter created from a configuration of two groups; a second folder holds a properties file
 * that cannot be loaded, and is skipped.
 */
public class ConfigurationTest {

    @BeforeClass
    public static void configure() throws Exception {
        final File dir = TestConfig.create();
        final File broken = Files.createTempDirectory("broken").toFile();
        Files.write(new File(broken, "com.wn.rdbd.dmi.JavaCIMAdapter.properties").toPath(),
                "cim.enabled=false\ncomponent.name=\\u00\n".getBytes("ISO-8859-1"));
        // The folders are joined with the platform's path separator, the broken one listed first.
        System.setProperty("WNJavaPOS.JavaCIMAdapter.dir", broken + File.pathSeparator + dir);
    }

    @Test
    public void adapterGetsItsGroupFieldsInOrderAndItsConfigValues() {
        final JavaCIMAdapter printer = new JavaCIMAdapter(TestConfig.PRINTER, "Printer1");
        final JavaCIMAdapter cashChanger = new JavaCIMAdapter(TestConfig.CASHCHANGER, "CashChanger1");

        // generic, then device category, then the file's own fields
        final List<String> printerFields = new ArrayList<String>(printer.mifFieldValues().keySet());
        assertEquals(Arrays.asList("uposState", "coverState", "recPaperState", "jrnPaperState", "slpPaperState",
                "RECORD_NUMBER", "CONF_OPENNAME"), printerFields.subList(0, 7));
        assertEquals("STAT_C_COVEROPEN", printerFields.get(printerFields.size() - 1));
        // The printer has 25 fields: the seven checked above first and STAT_C_COVEROPEN last.
        assertEquals(25, printerFields.size());

        // a [4] line gives four fields, $i numbered
        final List<String> cashChangerFields = new ArrayList<String>(cashChanger.mifFieldValues().keySet());
        assertEquals(Arrays.asList("uposState", "RECORD_NUMBER"), cashChangerFields.subList(0, 2));
        assertEquals(Arrays.asList("CASHCOUNTER_1_VALUE", "CASHCOUNTER_2_VALUE", "CASHCOUNTER_3_VALUE",
                "CASHCOUNTER_4_VALUE", "CASHCOUNTER_1_STATE"), cashChangerFields.subList(15, 20));
        // 1 + 14 + 6 * 4 = 39: uposState, the fourteen fields from RECORD_NUMBER to index 14, and
        // six rows of four counter fields from index 15, ordered by field kind and then by counter
        // number.
        assertEquals(1 + 14 + 6 * 4, cashChangerFields.size());
        assertEquals("Number of pieces in cash counter 3",
                cashChanger.mifFieldValues().get("CASHCOUNTER_3_VALUE").getDescription());
        // The data scheme holds the fields in the same order as mifFieldValues.
        assertEquals(cashChangerFields.get(20), cashChanger.getInventoryDataScheme()[20].getName());

        // Values from the cash changer's configuration; the printer has no record 1, so its lookup
        // gives null.
        assertEquals("CashChanger*", cashChanger.getConfigParameter("1.openname"));
        assertEquals("EUR", cashChanger.getConfigParameter("1.cashcounter.1.currency"));
        assertEquals("true", cashChanger.getConfigParameter("threshold.monitoring"));
        assertEquals(null, printer.getConfigParameter("1.openname"));
    }
}
