// Stand-in for the point-of-sale device service (the host) that creates and calls the adapters.
// It does the host's part and no more; run it with: java -cp target/classes examples/ExampleHost.java

import com.wn.rdbd.dmi.CIMInventoryBackCall11;
import com.wn.rdbd.dmi.JavaCIMAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates one JavaCIMAdapter per argument "&lt;group&gt;.&lt;openName&gt;" (default: one for each
 * shipped group), then reads lines from standard input:
 * <pre>
 *   set &lt;openName&gt; &lt;field&gt; &lt;value&gt;                            set an inventory entry
 *   mon &lt;openName&gt; &lt;severity&gt; &lt;code&gt; &lt;codeExtended&gt; &lt;text&gt;  add a monitoring entry
 *   update                                               write the inventory
 * </pre>
 * At the end of input every adapter is disposed.
 */
public class ExampleHost {

    public static void main(final String[] args) throws Exception {
        final String[] devices = args.length > 0 ? args
                : new String[] { "JavaPOS_POSPrinter.Printer1", "JavaPOS_CashChanger.CashChanger1" };
        final List<JavaCIMAdapter> adapters = new ArrayList<JavaCIMAdapter>();
        for (String device : devices) {
            final int dot = device.indexOf('.');
            final JavaCIMAdapter adapter = new JavaCIMAdapter(device.substring(0, dot), device.substring(dot + 1));
            adapter.addCIMInventoryBackCallListener(new Listener(adapter));
            adapters.add(adapter);
        }
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            final String[] words = line.trim().split("\\s+");
            if (words[0].equals("update")) {
                adapters.get(0).updateInventoryEntries();
            } else if (words[0].equals("set") && words.length >= 3) {
                // the value is the rest of the line, blanks included
                final String[] set = line.trim().split("\\s+", 4);
                find(adapters, set[1]).setInventoryEntry(set[2], set.length > 3 ? set[3] : "");
            } else if (words[0].equals("mon") && words.length >= 6) {
                final String[] mon = line.trim().split("\\s+", 6);
                find(adapters, mon[1]).addMonitoringEntry(Integer.parseInt(mon[2]), Integer.parseInt(mon[3]),
                        Integer.parseInt(mon[4]), mon[5], "");
            } else if (words[0].length() > 0) {
                System.out.println("? set <openName> <field> <value> | mon <openName> <severity> <code> <codeExtended> <text> | update");
            }
        }
        for (JavaCIMAdapter adapter : adapters) {
            adapter.dispose();
        }
    }

    private static JavaCIMAdapter find(final List<JavaCIMAdapter> adapters, final String openName) {
        for (JavaCIMAdapter adapter : adapters) {
            if (adapter.getInstanceName().equals(openName)) {
                return adapter;
            }
        }
        throw new IllegalArgumentException("no device with open name " + openName);
    }

    /** The device service's part: answers queries and CALL commands of the TCP port. */
    static final class Listener implements CIMInventoryBackCall11 {
        private final JavaCIMAdapter adapter;
        private int queries = 0;

        Listener(final JavaCIMAdapter adapter) {
            this.adapter = adapter;
        }

        public void CIMInventorQueryOccurred(final String groupClassName, final String keyName) {
            adapter.setInventoryEntry("CONF_DESCRIPTION", "example host, query #" + (++queries));
        }

        public void CIMInventorySetCommandReceived(final String groupClassName, final String keyName,
                final String propertyName, final String newValue) {
            // the adapter's TCP port sends no set command
        }

        public String CIMInventoryCALLCommandReceived(final String groupClassName, final String keyName,
                final String methodName, final String[] arguments, final int argumentCount) throws Exception {
            if (methodName.equals("echo")) {
                final StringBuilder sb = new StringBuilder(adapter.getInstanceName() + ":");
                for (int i = 0; i < argumentCount; i++) {
                    sb.append(' ').append(arguments[i]);
                }
                return sb.toString();
            }
            if (methodName.equals("sum")) {
                long sum = 0;
                for (int i = 0; i < argumentCount; i++) {
                    sum += Long.parseLong(arguments[i]);
                }
                return adapter.getInstanceName() + ": " + sum;
            }
            throw new UnsupportedOperationException("unknown method '" + methodName + "'");
        }
    }
}
