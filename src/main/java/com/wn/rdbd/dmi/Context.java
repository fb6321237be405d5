/*
 * Holds the single process-wide instance, built when the class is initialized. It reads the
 * configuration, creates the monitoring and inventory entry writers, and starts a ForwardTCPIPPort
 * listener for each configured forward port. Adapters call register and deregister. Adding to an
 * empty list starts the TCP server and the ProviewINVFileAdapter, and removing the last adapter
 * disposes them and the writers. The adapter list is the lock for register, deregister and the
 * snapshot copy.
 */
package com.wn.rdbd.dmi;

import com.wn.rdbd.dmi.utils.InventoryEntryWriter;
import com.wn.rdbd.dmi.utils.Logger;
import com.wn.rdbd.dmi.utils.MonitoringEntryWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton to get access to all server-wide used information.
 */
public final class Context {
    private static final Object syncInstantiation = new Object();

    /**
     * Built in the static initializer, so the constructor runs once, before getInstance can
     * return.
     */
    private static final Context contextSingleton = new Context();
    private final ConfigParameter configuration;

    /**
     * Volatile because register replaces both writers after a teardown while other threads read
     * them through the getters.
     */
    private volatile MonitoringEntryWriter monitoringEntryWriter;
    private volatile InventoryEntryWriter inventoryEntryWriter;
    /** Set when the last adapter is deregistered; the next first adapter gets new writers. */
    private boolean entryWritersDisposed = false;
    private final List<ForwardTCPIPPort> forwardTCPIPPortList = new ArrayList<>();
    /**
     * This list object is also the lock for register, deregister and getCIMAdapterInstances.
     */
    private final List<JavaCIMAdapter> cimAdapterInstanceList = new ArrayList<>();
    /**
     * Null while no server runs; changed only while the adapter list is locked.
     */
    private TCPServer tcpServer = null;
    private ProviewINVFileAdapter proviewINVFileAdapter = null;

    private Context() {
        synchronized (syncInstantiation) {
            this.configuration = ConfigParameter.getConfiguration();
            monitoringEntryWriter = new MonitoringEntryWriter(configuration);
            inventoryEntryWriter = new InventoryEntryWriter(configuration);
            // start configured IP forwarders
            for (Integer port : configuration.getForwardPorts()) {
                Logger.info("instantiating IP forwarder for Port " + port);
                ForwardTCPIPPort p = new ForwardTCPIPPort(port);
                // Each forwarder connects and reconnects in its own thread, so an unreachable port
                // does not hold up construction.
                p.startListenerThread();
                forwardTCPIPPortList.add(p);
            }
        }
    }

    public static Context getInstance() {
        return contextSingleton;
    }
    public ConfigParameter configuration() {return configuration;}
    public MonitoringEntryWriter monitoringEntryWriter() {return monitoringEntryWriter;}
    public InventoryEntryWriter inventoryEntryWriter() {return inventoryEntryWriter;}
    /**
     * Callers get a read-only view of the list, not a copy.
     */
    public List<ForwardTCPIPPort> forwardTCPIPPorts() {return Collections.unmodifiableList(forwardTCPIPPortList);}

    /**
     * Does nothing while CIM is disabled. Only the first adapter in an empty list starts the TCP
     * server, creates the ProviewINVFileAdapter and replaces entry writers that an earlier
     * deregister disposed; later adapters are only added. Duplicates are
     * not rejected, so registering one adapter twice needs two deregister calls before teardown.
     */
    public void register(final JavaCIMAdapter javaCIMAdapter) {
        // Returning before the add keeps the list empty, so a later deregister of this adapter
        // does nothing.
        if (!configuration.isCimEnabled()) return;

        synchronized (cimAdapterInstanceList) {
            cimAdapterInstanceList.add(javaCIMAdapter);
            // A size of 1 right after the add means the list was empty, so this is the first
            // adapter.
            if (cimAdapterInstanceList.size() == 1) {
                // first instance added to List:

                // update running TCPServer if tcpServerRunPermanently is not set
                if (tcpServer != null && !configuration.getTcpServerRunPermanently()) {
                    Logger.info("stopping running TCP Server");
                    tcpServer.stopServer();
                    tcpServer = null;
                }

                // A port of 0 or less disables the server; for example, port 0 only logs "TCP
                // Server not activated".
                if (configuration.getTcpServerPortNumber() > 0 && tcpServer == null) {
                    // start single TCPServer instance
                    Logger.info("starting TCP Server for Port " + configuration.getTcpServerPortNumber()
                            + ", localhostonly=" + (configuration.getTcpServerLocalhostOnly() ? "yes" : "no"));
                    tcpServer = new TCPServer(javaCIMAdapter, configuration.getTcpServerPortNumber());
                    tcpServer.setFlagOnlyLocalHost(configuration.getTcpServerLocalhostOnly());
                    tcpServer.setFlagCommandGetFile(configuration.getTcpServerCommandGetFile());
                    tcpServer.setFlagSendMonitoringAsync(configuration.getTcpServerMonitorAsync());
                    tcpServer.startServer();
                } else {
                    Logger.info("TCP Server not activated");
                }
            }

            // Same test as above, so a new ProviewINVFileAdapter is created for every adapter that
            // refills an empty list.
            if (cimAdapterInstanceList.size() == 1) {
                // create ProviewINVFileAdapter with first created instance
                proviewINVFileAdapter = new ProviewINVFileAdapter(javaCIMAdapter);
                // On the very first registration the writers built by the constructor are used;
                // only after a teardown are new ones made.
                if (entryWritersDisposed) {
                    monitoringEntryWriter = new MonitoringEntryWriter(configuration);
                    inventoryEntryWriter = new InventoryEntryWriter(configuration);
                    entryWritersDisposed = false;
                }
            }
        }
    }

    public void deregister(final JavaCIMAdapter javaCIMAdapter) {
        synchronized (cimAdapterInstanceList) {
            // An adapter that was never registered, for example while CIM was disabled, is
            // ignored.
            if (!cimAdapterInstanceList.contains(javaCIMAdapter)) return;

            cimAdapterInstanceList.remove(javaCIMAdapter);
            Logger.debug2(Logger.getClassName() + ": dispose() "
                    + "tcpServer=" + tcpServer + ", size is " + cimAdapterInstanceList.size()
                    + ", tcpServerRunPermanently=" + configuration.getTcpServerRunPermanently());

            // Teardown happens only when the last registered occurrence is removed.
            if (cimAdapterInstanceList.isEmpty()) {
                // remove running objects:
                proviewINVFileAdapter.dispose();
                if (tcpServer != null && !configuration.getTcpServerRunPermanently()) {
                    Logger.debug2(Logger.getClassName() + ": dispose() calling tcpServer.stopServer()");
                    tcpServer.stopServer();
                    tcpServer = null;
                }

                // terminate the running threads
                monitoringEntryWriter().dispose();
                inventoryEntryWriter().dispose();
                entryWritersDisposed = true;
            }
        }
    }

    /**
     * Copies under the lock so callers can iterate without holding it.
     */
    public List<JavaCIMAdapter> getCIMAdapterInstances() {
        List<JavaCIMAdapter> ret = new ArrayList<>();
        synchronized (cimAdapterInstanceList) {
            ret.addAll(cimAdapterInstanceList);
        }
        return ret;
    }

    /**
     * Read without the lock; null while no server is running.
     */
    public TCPServer getTcpServer() {
        return tcpServer;
    }
}
