/*
 * Writes an XML inventory of peripheral devices, taken from the adapter instances held by the
 * shared Context, and can rewrite it at a fixed interval on a background thread. The first adapter
 * constructed with a positive interval starts the one WriterThread kept in a static field. Because
 * that thread is an inner instance, it writes with the interval and file name of the adapter that
 * created it. writeInventoryFile walks the configured CIM group definitions and, for each adapter
 * of that group, writes Configuration, Device and Statistics sections using baseFields and
 * convertToXMLString. dispose asks the thread for a last write, waits briefly for it, and clears
 * the static field so a later adapter can start a new thread.
 */
package com.wn.rdbd.dmi;

import com.wn.rdbd.dmi.utils.Logger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

/** This is the JavaCIM-Proview Inventory Data File Adapter
 */
public class ProviewINVFileAdapter {
    public static final String SVN_REVISION = "$Revision:: 37752            $";
    public static final String SVN_DATE = "$LastChangedDate:: 2017-05-22 17:36:31#$";
    
    // Platform specific line separator
    private static final String NL = Utils.LineSeparator;
    /**
     * Static, so only the first failed write in the process is reported through Logger.eDebug;
     * later failures go to the debug trace only.
     */
    private static boolean writeExceptionMessageWritten = false;
    private static final Object syncThreadCreation = new Object();
    /**
     * Shared by all instances; it is set and cleared under syncThreadCreation.
     */
    private static WriterThread asyncThread;
    
    JavaCIMAdapter jcim;
    /**
     * Milliseconds between writes, read from the configuration; zero or less means no writer
     * thread is started.
     */
    int threadInterval = -1;
    String inventoryXMLFilename;
    
    // Name of this class to be used for messages
    static final String getClassName() {
        return "WNJavaPOS-ProviewINVFileAdapter";
    }
    
    // produce trace messages
    private static void debug(final String s) {
        // Checked first so the message string is not built when debug output is off.
        if (Logger.isDebugOn()) {
            Logger.debug2("ProviewINVFileAdapter: " + s);
        }
    }
    
    // Get the JavaCIM context
    private final Context context = Context.getInstance();
    
    public ProviewINVFileAdapter(final JavaCIMAdapter jcim) {
        debug(getClassName() + "  CTOR Instanciation ");
        this.jcim = jcim;
        
        //
        // Get relevant information for the start of the data writing thread
        //
        ConfigParameter cfg = ConfigParameter.getConfiguration();
        
        threadInterval = cfg.getCimProviewInventoryDataOutputInterval();
        inventoryXMLFilename = cfg.getCimProviewInventoryDataOutputfilename();
        //
        // If the interval is > 0 start the data writer thread
        //
        if (threadInterval > 0) {
            // The lock and the null check let only one thread start, even when several adapters
            // are constructed at once; later adapters reuse it, whatever interval or file name
            // they read.
            synchronized (syncThreadCreation) { // ensure 1 startup only
                if (asyncThread == null) { // create the writer thread
                    asyncThread = new WriterThread();
                    asyncThread.start();
                }
            }
        }
    }
    
    
    /**
     * Each loop writes the file and then waits one interval. With the end flag set, it writes the
     * file once more, sets asyncThreadBeforeWait to tell dispose so, and leaves the loop.
     */
    private final class WriterThread extends Thread {
        
        private volatile boolean asyncThreadBeforeWait = false;
        private volatile boolean asyncThreadEnd = false;
        private final Object syncWait = new Object();
        
        @Override
        public void run() {
            debug(getClassName() + ": backgroundThread()-started{.");
            Thread.currentThread().setName("ProviewINVFileAdapter.writer");
            // Writes first and then waits, so the file is produced right after the thread starts.
            while (!asyncThreadEnd) {
                debug(getClassName() + "TimeSlice proviewINVFileAdapter=" + threadInterval);
                writeInventoryFile(inventoryXMLFilename);
                try {
                    synchronized (syncWait) {
                        // Set under the lock just before waiting. dispose clears it and polls for
                        // it. An end asked for during the write is seen here, without waiting.
                        if (!asyncThreadEnd) {
                            asyncThreadBeforeWait = true;
                            // wait returns after the interval or when dispose notifies; in both
                            // cases the end flag is checked again right after.
                            syncWait.wait(threadInterval); // recording interval
                        }
                    }
                    
                    if (asyncThreadEnd) {
                        // This extra write after the end request records the state at shutdown,
                        // even when the write at the top of the loop has just run.
                        writeInventoryFile(inventoryXMLFilename);
                        asyncThreadBeforeWait = true; // the last write is done
                    }
                } catch (InterruptedException ie) {
                    // Restores the interrupt status; the loop goes on and stops only through the
                    // end flag.
                    Thread.currentThread().interrupt();
                }
            }
            debug(getClassName() + ": backgroundThread()-ended}.");
        }
    }
    
    /**
     * Only one shared thread exists, so disposing any adapter stops the periodic writing for all
     * of them.
     */
    void dispose() {
        debug(getClassName() + "  dispose() {");
        if (asyncThread != null) {
            // ask for end and wake the thread
            asyncThread.asyncThreadEnd = true;
            int max = 20;
            synchronized (asyncThread.syncWait) {
                // Cleared under the same lock the thread holds when it sets the flag before a
                // wait; from here on the flag turns true again only once the final write is done.
                asyncThread.asyncThreadBeforeWait = false;
                asyncThread.syncWait.notifyAll();
            }
            // wait for the flag to be set (at most 2000 ms)
            while (!asyncThread.asyncThreadBeforeWait && (max-- > 0)) {
                // If the final write takes longer than the 20 polls, dispose goes on anyway and
                // the thread finishes on its own.
                Utils.Wait(100);
            }
            // the next first adapter starts a new writer thread
            synchronized (syncThreadCreation) {
                asyncThread = null;
            }
        }
        debug(getClassName() + "  dispose() }");
    }
    
    
    /**
     * One inventory field: the key passed to getInventoryEntry, the label written as Name, and a
     * type code choosing the section it appears in.
     */
    class BaseFields {
        String mifName;
        String shownName;
        int type;
        
        public BaseFields(final String mifName, final String shownName, final int type) {
            this.mifName = mifName;
            this.shownName = shownName;
            this.type = type;
        }
    }
    /**
     * Type codes; 0 and 1 also equal the invTypes indexes of Configuration and Device, which lets
     * the section loop compare a field's type with k directly.
     */
    final static int BF_CONF = 0;
    final static int BF_DEVICE = 1;
    final static int BF_STATISTIC = 100;
    final static int BF_STATISTIC_POSPRINTER = 101; // special filters
    final static int BF_STATISTIC_SCANNER = 102; // special filters
    final static int BF_STATISTIC_LINEDISPLAY = 103; // special filters
    final static int BF_STATISTIC_CASHCHANGER = 104; // special filters
    /**
     * Section names, written in this order; index 2 has no type code of its own and is handled by
     * the default case.
     */
    static String[] invTypes = new String[] {"Configuration", "Device", "Statistics"};
    /**
     * Row 0 holds configuration and device fields; row 1 holds statistics fields, which are
     * written only for matching device categories.
     */
    BaseFields[][] baseFields = new BaseFields[][] {{new BaseFields("CONF_OPENNAME", "Driver open name", BF_CONF),
                                                    new BaseFields("CONF_CATEGORY", "Device category", BF_CONF),
                                                    new BaseFields("uposState", "UPOS State", BF_DEVICE),
                                                    new BaseFields("CONF_SERVICECLASS", "Driver service class", BF_CONF),
                                                    new BaseFields("CONF_CONNECTION", "Device connection", BF_CONF),
                                                    new BaseFields("CONF_DESCRIPTION", "Configuration description", BF_CONF),
                                                    new BaseFields("CONF_DRIVER_VERSION", "Driver version", BF_CONF),
                                                    new BaseFields("CONF_DRIVER_DESCRIPTION", "Driver description", BF_CONF),
                                                    new BaseFields("DEVICE_FIRMWARE_DATE", "Firmware date", BF_DEVICE),
                                                    new BaseFields("DEVICE_FIRMWARE_VERSION", "Firmware version", BF_DEVICE),
                                                    new BaseFields("DEVICE_SERIAL_NUMBER", "Serial #", BF_DEVICE),
                                                    new BaseFields("DEVICE_MODEL_NUMBER", "Model #", BF_DEVICE),
                                                    new BaseFields("DEVICE_CONFIGURATION", "Device configuration", BF_DEVICE),
                                                    new BaseFields("DEVICE_PRODUCTION_DATE", "Production date", BF_DEVICE)},
                                                    {
new BaseFields("STAT_C_FIRED_DOTS",
               "# of fired dots",
               BF_STATISTIC_POSPRINTER),
new BaseFields("STAT_C_CUT_OP_TOT",
               "Cutter operations total",
               BF_STATISTIC_POSPRINTER),
new BaseFields("STAT_C_PRESENTER_OP_TOT",
               "Presenter operations total",
               BF_STATISTIC_POSPRINTER),
new BaseFields("STAT_C_RETRACT_OP_TOT",
               "Retract operations total",
               BF_STATISTIC_POSPRINTER),
new BaseFields("STAT_C_LF_TOT",
               "Linefeed counter  total",
               BF_STATISTIC_POSPRINTER),
new BaseFields("STAT_C_COVEROPEN",
               "# of cover openings",
               BF_STATISTIC_POSPRINTER)
                                                    }};
    
    /**
     * FileWriter without append truncates fName, so each call replaces the whole previous
     * inventory.
     */
    void writeInventoryFile(final String fName) {
        debug(getClassName() + "  writeInventoryFile() writing to " + '\"' + fName + '\"');
        BufferedWriter f = null;
        
        try {
            f = new BufferedWriter(new FileWriter(fName));
            
            // Write start section
            f.write("<Section type=\"Peripherals\">" + NL);
            
            // An adapter is written once for each group definition whose name equals its group
            // name, in the order of the definitions.
            for (CIMGroupDefinition cimGroupDefinition : ConfigParameter.getConfiguration().getCIMGroupDefinitions()) {
                String groupName = cimGroupDefinition.getName();
                for (JavaCIMAdapter p : context.getCIMAdapterInstances()) {
                    // check if correct group
                    if (!p.getGroupName().equals(groupName)) {
                        continue;
                    }
                    
                    // skip adapters without MIF field values
                    Map<String, MifinFieldEntry> mifFieldValues = p.mifFieldValues();
                    if (mifFieldValues.isEmpty()) {
                        continue;
                    }
                    // Category and open name form the component element, so an adapter missing
                    // either one is left out of the file.
                    String devCat = p.getInventoryEntry("CONF_CATEGORY");
                    if (devCat == null) {
                        continue;
                    }
                    String openName = p.getInventoryEntry("CONF_OPENNAME");
                    if (openName == null) {
                        continue;
                    }
                    
                    // For a device of category JavaPOS_POSPrinter opened as Printer1 this writes
                    // <Component type="JavaPOS_POSPrinter" name="Printer1">, indented by two
                    // spaces.
                    f.write("  <Component type=\"" + convertToXMLString(devCat) + "\" name=\""
                            + convertToXMLString(openName) + "\">" + NL);
                    
                    for (int k = 0; k < invTypes.length; k++) {
                        // Write start section
                        f.write("    <Component type=\"" + invTypes[k] + "\" name=\"" + invTypes[k] + "\">" + NL);
                        
                        // k = 0 and k = 1 both scan row 0 and keep the fields whose type equals k;
                        // k = 2 falls to the default case and scans row 1.
                        switch (k) { // switch over type :  // (type==k)
                        case BF_CONF:
                        case BF_DEVICE: // write configuration or device entries
                            {
                                for (int j = 0; j < baseFields[BF_CONF].length; j++) {
                                    final String name = baseFields[BF_CONF][j].mifName;
                                    final String nameShow = baseFields[BF_CONF][j].shownName;
                                    
                                    // With k = 1, CONF_OPENNAME (type 0) is skipped and
                                    // DEVICE_SERIAL_NUMBER (type 1) is written under Device.
                                    if (baseFields[BF_CONF][j].type == k) {
                                        String val = p.getInventoryEntry(name);
                                        if (val == null) {
                                            val = "";
                                        }
                                        val = convertToXMLString(val);
                                        // Values that are empty or only spaces after conversion
                                        // produce no ValueItem, so a field a device lacks does not
                                        // appear.
                                        if (val.trim().length() > 0) {
                                            // write name and value
                                            f.write("      <ValueItem>" + NL);
                                            f.write("        <Name>" + nameShow + "</Name>" + NL);
                                            f.write("        <Value>" + val + "</Value>" + NL);
                                            f.write("      </ValueItem>" + NL);
                                        }
                                        
                                    }
                                }
                            }
                            break;
                        default: // and all other parameters
                            {
                                
                                for (int j = 0; j < baseFields[1].length; j++) {
                                    boolean found = false;
                                    String name = baseFields[1][j].mifName;
                                    String nameShow = baseFields[1][j].shownName;
                                    
                                    
                                    int type = baseFields[1][j].type;
                                    // A statistics field is written only when the device category
                                    // matches its type; row 1 holds printer counters, so they
                                    // appear only for JavaPOS_POSPrinter devices.
                                    if ((type == BF_STATISTIC_POSPRINTER) &&
                                        (devCat.equals("JavaPOS_POSPrinter"))) {
                                        found = true;
                                    }
                                    if ((type == BF_STATISTIC_CASHCHANGER) &&
                                        (devCat.equals("JavaPOS_CashChanger"))) {
                                        found = true;
                                    }
                                    if (found == true) {
                                        String val = p.getInventoryEntry(name);
                                        if (val == null) {
                                            val = "";
                                        }
                                        val = convertToXMLString(val);
                                        if (val.trim().length() > 0) {
                                            // write name and value
                                            f.write("      <ValueItem>" + NL);
                                            f.write("        <Name>" + nameShow + "</Name>" + NL);
                                            f.write("        <Value>" + val + "</Value>" + NL);
                                            f.write("      </ValueItem>" + NL);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Write end section
                        f.write("    </Component>" + NL); // section
                    }
                    // Write end section
                    f.write("  </Component>" + NL); // Component
                }
            }
            // Write end
            f.write(NL);
            
            f.write("</Section>" + NL);
            
            // Closing here flushes the buffer, so a failure while flushing is handled by the catch
            // below.
            f.close();
        } catch (IOException e1) {
            if (!writeExceptionMessageWritten) {
                writeExceptionMessageWritten = true;
                Logger.eDebug(getClassName() + "  updateInventoryEntries() ERROR: " + e1.getMessage());
            }
            debug("  updateInventoryEntries() ERROR: " + e1.getMessage());
        } finally {
            try {
                if (f != null) {
                    // Closes the writer when an exception left it open; after the close in the try
                    // block, this second close has no effect.
                    f.close();
                }
            } catch (Exception e1) {
                debug("  updateInventoryEntries() ERROR: " + e1.getMessage());
            }
        }
    }
    
    
    // Convert a string to an XML expression with reasonable characters only
    static String convertToXMLString(final String value) {
        // Turns the five XML special characters into entities and copies characters from 32 to 127.
        // Any other character becomes the decimal value of its code point, padded to 3 digits, so
        // é (233) becomes &#233; and a tab becomes &#009;. The value must not be null, which is why
        // callers pass "" for missing entries.
        String s1 = "";
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '&') {
                s1 += "&amp;";
            } else if (c == '\'') {
                s1 += "&apos;";
            } else if (c == '<') {
                s1 += "&lt;";
            } else if (c == '>') {
                s1 += "&gt;";
            } else if (c == '\"') {
                s1 += "&quot;";
            } else if ((c >= 32) && (c < 128)) {
                s1 += Character.toString(c);
            } else {
                // Characters below 32 and from 128 up are written by code point, with no limit on
                // the number of digits, so € (8364) gives &#8364;.
                int codePoint = value.codePointAt(i);
                i += Character.charCount(codePoint) - 1; // a surrogate pair is one character
                String sVal = Integer.toString(codePoint);
                // The two checks pad to three digits, so 9 becomes 09 and then 009; values with
                // three or more digits are left as they are.
                if (sVal.length() < 3) {
                    sVal = "0" + sVal;
                }
                if (sVal.length() < 3) {
                    sVal = "0" + sVal;
                }
                s1 += "&#" + sVal + ";";
            }
        }
        return s1;
    }
    
}
