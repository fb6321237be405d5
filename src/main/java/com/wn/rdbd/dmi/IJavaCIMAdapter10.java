package com.wn.rdbd.dmi;

/**
 * Version 1.0 of the adapter interface; IJavaCIMAdapter11 extends it.
 */
public interface IJavaCIMAdapter10 {
    /**
     * Severity values for addMonitoringEntry, rising from 1 (HINT) to 5 (FATALERROR); keep
     * existing numbers stable, as callers pass them as plain ints.
     */
    int HINT = 1;
    int NOTICE = 2;
    int WARNING = 3;
    int ERROR = 4;
    int FATALERROR = 5;

    /**
     * This method is called by the ProView to terminate the Java-Environment.
     * The Termination should
     * be done by calling the method <tt>cleanup()</tt>. Furthermore
     * the inventory and monitoring files should be flushed.
     */
    public void dispose();

    /**
     * Sets a given Entry for the list INV$CASHUNITINFO and writes it to the inventory file.
     * If the given Entry already exists with different values, then the Values
     * will be overwritten with the new entries.
     *
     * @param variablename  Name of the entry
     * @param value  value of the  entry - maybe nullptr. Value will be truncated at the first \n
     */
  public void setInventoryEntry(String variablename,String value);

   /**
     * Retuns the current value of a given Entry.
     *
     * @param variablename  name of the entry
     * @return Value (null if does not exist)
     */
    public String getInventoryEntry(String variablename);

   /**
     * Writes all list entries of INVxxx files to disc.
     */
    public void updateInventoryEntries();

  /**
     * Insert a Monitoring Message
     *
     * @param event_severity      {HINT|NOTICE|WARNING|ERROR|FATALERROR}
     * @param event_CallerID      Operating entity ID
     * @param event_UnitNumber    Unit Number of this Entity
     * @param event_Tag           No free selectable Error Messages
     * @param event_description   Detailed Error Description
     */
    public void addMonitoringEntry(int event_severity,
                                   int event_CallerID,
                                   int event_UnitNumber,
                                   String event_Tag,
                                   String event_description);

    /**
     * ProView checks for a unique name for all plugins.
     * So the instanceName should be unique also.
     *
     * @return InstanceName
     */
    public String getInstanceName();

    /**
     * ProView checks for a unique name for all plugins.
     * So the groupName should be unique also
     *
     * @return GroupName
     */
    public String getGroupName();

    /**
     * All Groups on (master device identified by register_regiterMasterDevice) should use the
     * same return value with one exception: ONE class should return true also instead false.
     * If the only group should not work, then de ProView monitoring needs to write INV entries.
     *
     * @return if this plugin should writes INV entries.
     */
    public boolean getEnabled();

    /**
     * Returns the data scheme of the inventory entries.
     *
     * @return inventory data scheme
     */
    public JavaCIMAdapter.DataScheme[] getInventoryDataScheme();
}
