/*
 * Checks that only the exact value true turns a flag on, and that a group whose MIFIN file cannot
 * be read is left out of the configuration. Each flag is given a near-true spelling (True, yes,
 * TRUE, 1), so a disabled adapter is then shown to store nothing, register nothing and write no
 * file.
 */
package com.wn.rdbd.dmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** A configuration whose flags are not the exact value "true", and whose third group has no MIFIN file. */
public class DisabledTest {

    private static File dir;

    @BeforeClass
    public static void configure() throws Exception {
        dir = TestConfig.create("cim.enabled=True", "tcpserver.localhostonly=yes", "tcpserver.getfile=TRUE",
                "tcpserver.monitoringAsync=1", "cim.event.logfilenum=150", "tcpserver.port=" + TestConfig.freePort(),
                "group3.name=JavaPOS_Scanner", "group3.inputname=JavaPOS_Scanner.mifin");
    }

    @Test
    public void onlyExactTrueEnablesAndUnreadableGroupIsLeftOut() {
        final ConfigParameter configuration = ConfigParameter.getConfiguration();
        assertFalse(configuration.isCimEnabled());
        assertFalse(configuration.getTcpServerLocalhostOnly());
        assertFalse(configuration.getTcpServerCommandGetFile());
        assertFalse(configuration.getTcpServerMonitorAsync());
        // The configured 150 is expected to read back as 99.
        assertEquals(99, configuration.getCimMonitoringDataOutputfileNum());
        // Only the two readable groups remain; group3, the scanner, has no MIFIN file and is
        // absent.
        assertEquals(2, configuration.getCIMGroupDefinitions().size());
        assertNull(configuration.getCIMGroupDefinition("JavaPOS_Scanner"));
    }

    @Test
    public void disabledAdapterHasNoEffectAndWritesNothing() {
        // Created while CIM is off: the set is ignored and even CONF_OPENNAME, filled in for an
        // enabled adapter, reads null.
        final JavaCIMAdapter printer = new JavaCIMAdapter(TestConfig.PRINTER, "Printer1");
        printer.setInventoryEntry("DEVICE_SERIAL_NUMBER", "SN-1");
        assertNull(printer.getInventoryEntry("DEVICE_SERIAL_NUMBER"));
        assertNull(printer.getInventoryEntry("CONF_OPENNAME"));
        printer.addMonitoringEntry(JavaCIMAdapter.ERROR, 108, 0, "offline", "");
        printer.updateInventoryEntries();
        assertFalse(printer.getEnabled());
        // The disabled adapter is not registered in Context, and no TCP server is started.
        assertTrue(Context.getInstance().getCIMAdapterInstances().isEmpty());
        assertNull(Context.getInstance().getTcpServer());
        printer.dispose();

        // None of the three output files is created in the configuration folder.
        assertFalse(TestConfig.out(dir, "monitoring.log").exists());
        assertFalse(TestConfig.out(dir, "inventory.mif").exists());
        assertFalse(TestConfig.out(dir, "inventory.xml").exists());
    }
}
