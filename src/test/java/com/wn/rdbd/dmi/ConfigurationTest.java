package com.wn.rdbd.dmi;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** An adapter created from a configuration of two groups. */
public class ConfigurationTest {

    @BeforeClass
    public static void configure() throws Exception {
        TestConfig.create();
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
        assertEquals(25, printerFields.size());

        // a [4] line gives four fields, $i numbered
        final List<String> cashChangerFields = new ArrayList<String>(cashChanger.mifFieldValues().keySet());
        assertEquals(Arrays.asList("uposState", "RECORD_NUMBER"), cashChangerFields.subList(0, 2));
        assertEquals(Arrays.asList("CASHCOUNTER_1_VALUE", "CASHCOUNTER_2_VALUE", "CASHCOUNTER_3_VALUE",
                "CASHCOUNTER_4_VALUE", "CASHCOUNTER_1_STATE"), cashChangerFields.subList(15, 20));
        assertEquals(1 + 14 + 6 * 4, cashChangerFields.size());
        assertEquals("Number of pieces in cash counter 3",
                cashChanger.mifFieldValues().get("CASHCOUNTER_3_VALUE").getDescription());
        assertEquals(cashChangerFields.get(20), cashChanger.getInventoryDataScheme()[20].getName());

        assertEquals("CashChanger*", cashChanger.getConfigParameter("1.openname"));
        assertEquals("EUR", cashChanger.getConfigParameter("1.cashcounter.1.currency"));
        assertEquals("true", cashChanger.getConfigParameter("threshold.monitoring"));
        assertEquals(null, printer.getConfigParameter("1.openname"));
    }
}
