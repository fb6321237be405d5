/*
 * Connects one device instance, identified by a group name and an instance name, to the CIM
 * inventory and monitoring output. The constructor registers with the Context, builds a map of
 * field values from the group's definition and creates the device-category flags object, which the
 * inventory and monitoring operations require. setInventoryEntry converts values into that map and
 * routes cash-changer counter fields on to UPOSCashChangerFlags. addMonitoringEntry lets the flags
 * object update its state fields, then writes the entry and forwards it to the TCP server.
 * Inventory files are written for all registered adapters at once, and a static query builds a
 * text answer from every registered adapter after notifying inventory listeners.
 */
package com.wn.rdbd.dmi;

import com.wn.rdbd.dmi.utils.Logger;
import com.wn.rdbd.dmi.utils.MonitoringEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * implementation of CIMAdapter Interface
 */
public final class JavaCIMAdapter implements
        IJavaCIMAdapter11
{
    /** svn revision of this class. Will be modified by svn on every check in. */
    public static final String SVN_REVISION = "$Revision:: 37770            $"; //$NON-NLS-1$
    /** svn date of this class. Will be modified by svn on every check in. */
    public static final String SVN_DATE = "$LastChangedDate:: 2017-05-23 11:17:16#$"; //$NON-NLS-1$

    /** severity constant: hint. */
    public static final int HINT = 1;

    /** severity constant: notice. */
    public static final int NOTICE = 2;

    /** severity constant: warning. */
    public static final int WARNING = 3;

    /** severity constant: error. */
    public static final int ERROR = 4;

    /** severity constant: fatal error. */
    public static final int FATALERROR = 5;
    
    /** flag that writes string too long warning only at the first time it occurs */
    private static boolean stringTooLongWarningWritten = false; 

    // member variables...
    private final Map<String, MifinFieldEntry> mifFieldValues = new LinkedHashMap<String, MifinFieldEntry>();
    /**
     * getCIMFieldValuesAsAnswerString matches groupName against a definition's internal name and
     * instanceName against the requested open name.
     */
    private final String groupName;
    private final String instanceName;
    /**
     * Its isCimEnabled flag is read again on every call rather than being captured once at
     * construction.
     */
    private final ConfigParameter configParameter;
    /**
     * Null when the configuration has no definition for groupName; then no fields are built and
     * uposDevCatParams stays null.
     */
    private final CIMGroupDefinition myCIMGroupDefinition;
    /**
     * Guarded by synchronizing on the list itself in add, remove and dispatch.
     */
    private final List<CIMInventoryBackCall11> cimInventoryListenerList = new ArrayList<CIMInventoryBackCall11>();
    private final Context context; 
    /**
     * Stays null when CIM is disabled or the group has no definition; the inventory and monitoring
     * methods treat null as not initialized and return early.
     */
    private UPOSBaseFlags uposDevCatParams = null;

    /**
   * constructor.
   * 
   * @param groupName
   *          group (Category) Name
   * @param instanceName
   *          instance Name
   */
    public JavaCIMAdapter( String groupName,
            String instanceName )
    {
        Logger.info( "constructor JavaCIMAdapter(groupName='" + groupName + "', instanceName='" + instanceName + "') called" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        this.groupName = groupName;
        this.instanceName = instanceName;
        // The context supplies the instance registry, the configuration and the writers used
        // throughout the class.
        this.context = Context.getInstance();
        this.configParameter = context.configuration();
        this.myCIMGroupDefinition = configParameter.getCIMGroupDefinition( groupName );
        // Registration happens before the enabled check; register leaves out a disabled adapter,
        // while one whose group has no definition is in the context's instance list.
        context.register(this);
        
        // Fields and the flags object are only built if CIM is enabled at construction time.
        // Enabling it later does not build them, so inventory and monitoring calls keep returning
        // early for this adapter.
        if( configParameter.isCimEnabled() == true )
        {
            if( myCIMGroupDefinition == null )
            {
                Logger.warn( "cannot find CIM definition for Group " + groupName ); //$NON-NLS-1$
            }
            else
            {
                // one own field, without value, for each field definition of the group
                for( MifinFieldEntry entry : myCIMGroupDefinition.getMifinFields() )
                {
                    // Each definition entry is wrapped in a new MifinFieldEntry held in this
                    // adapter's map, so later setValue calls go to objects distinct from the
                    // definition list's entries. Keys keep definition order; a repeated name keeps
                    // its first position but holds the later entry.
                    mifFieldValues.put( entry.getName(), new MifinFieldEntry( entry ) );
                }
                
                // initialize device specific structure...
                uposDevCatParams = UPOSBaseFlags.createInstance( groupName, instanceName, myCIMGroupDefinition, this );
                
                // These go through setInventoryEntry, which drops values while uposDevCatParams
                // is null, so they have to follow createInstance.
                setInventoryEntry( "CONF_OPENNAME", instanceName );
                setInventoryEntry( "CONF_CATEGORY", groupName );
                setInventoryEntry( "RECORD_NUMBER", Integer.toString( Utils.nextRecordNumber() ) ); // must be done last, after everything has been initialized!
                // Writes the inventory file at once for every registered adapter. Since register
                // ran above, the list can include this adapter with its open name, category and
                // record number.
                context.inventoryEntryWriter().updateInventoryFileNow( context.getCIMAdapterInstances() );
            }
        }
        else
        {
            Logger.info( "constructor returns; CIMAdapter is disabled by configuration" ); //$NON-NLS-1$
        }
        if( uposDevCatParams == null )
        {
            // could not initialize, since no Mifin-File found...
            Logger.debug2( Logger.getClassName() + ":  (no mifin file found) returned" ); //$NON-NLS-1$
        }
        Logger.info( "constructor returns" ); //$NON-NLS-1$
    }

    /**
     * writes the inventory entries and deregisters this adapter.
     */
    @Override
    public void dispose()
    {
        Logger.debug2( Logger.getClassName() + ": dispose() called:" ); //$NON-NLS-1$
        // A disabled adapter skips both the write and the deregister, because register never added
        // it.
        if( configParameter.isCimEnabled() == false )
        {
            Logger.debug2( Logger.getClassName() + ": dispose() (CIM disabled) returned" ); //$NON-NLS-1$
            return;
        }
        
        // The write comes before deregister so the list handed to the writer still contains this
        // adapter and its last values.
        updateInventoryEntries();
        context.deregister(this);
        
        Logger.debug2( Logger.getClassName() + ": dispose() returned" ); //$NON-NLS-1$
    }

    /**
     * Null listeners and listeners already present (by equals) are ignored, so each listener is
     * called at most once per query.
     */
    @Override
    public void addCIMInventoryBackCallListener( CIMInventoryBackCall11 listener )
    {
        if( listener != null )
        {
            synchronized( cimInventoryListenerList )
            {
                if( cimInventoryListenerList.contains( listener ) == false )
                {
                    cimInventoryListenerList.add( listener );
                }
            }
        }
    }

    /**
     * Null and unknown listeners are ignored without a message; remove takes out the first equal
     * element.
     */
    @Override
    public void removeCIMInventoryBackCallListener( CIMInventoryBackCall11 listener )
    {
        if( listener != null )
        {
            synchronized( cimInventoryListenerList )
            {
                if( cimInventoryListenerList.contains( listener ) == true )
                {
                    cimInventoryListenerList.remove( listener );
                }
            }
        }
    }

    /**
     * Calls each listener in registration order with this adapter's group and instance names while
     * holding the list's lock, so a concurrent add or remove waits until all listeners have
     * returned.
     */
    private void dispatchCIMInventorQueryOccurred()
    {
        synchronized( cimInventoryListenerList )
        {
            for( CIMInventoryBackCall11 listener : cimInventoryListenerList )
            {
                listener.CIMInventorQueryOccurred( groupName, instanceName );
            }
        }
    }
    
    /**
     * Read-only view of the live list, not a snapshot: later add or remove calls show through it,
     * and iterating it does not take the list's lock.
     */
    List<CIMInventoryBackCall11> getCimInventoryListenerList() {
        return Collections.unmodifiableList(cimInventoryListenerList);
    }
    

    /**
     * Name and value must be non-null. Only two names are known, and both set static flags on
     * UPOSCashChangerFlags, so the setting applies to every adapter. Exactly "true", "on" or "1"
     * switch a flag on; any other value, such as "TRUE" or "yes", switches it off. Returns 0 for a
     * known name and -1 otherwise.
     */
    public int setConfigParameter( String name,
            String value )
    {
        int iret = -1;
        Logger.debug2( Logger.getClassName() + ": setConfigParameter (name='" + name + "', value='" + value + "') called:" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if( name.equals( "enableBackwardCompatibility.V1.1" ) == true )
        {
            if( (value.equals( "true" ) == true) || (value.equals( "on" ) == true) || (value.equals( "1" ) == true) )
            {
                UPOSCashChangerFlags.confEnableBackwardCompatibilityV12 = true;
            }
            else
            {
                UPOSCashChangerFlags.confEnableBackwardCompatibilityV12 = false;
            }
            iret = 0;
        }
        else if( name.equals( "threshold.monitoring" ) == true )
        {
            if( (value.equals( "true" ) == true) || (value.equals( "on" ) == true) || (value.equals( "1" ) == true) )
            {
                UPOSCashChangerFlags.confThresholdMonitoring = true;
            }
            else
            {
                UPOSCashChangerFlags.confThresholdMonitoring = false;
            }
            iret = 0;
        }
        else
        {
            iret = -1;
        }
        Logger.debug2( Logger.getClassName() + ": setConfigParameter () -> " + iret ); //$NON-NLS-1$
        return iret;
    }

    /**
     * The two flag names are answered from the static UPOSCashChangerFlags fields as "true" or
     * "false". Any other name is looked up in the group's configuration parameters, so it is only
     * valid for an adapter whose group had a definition.
     */
    public String getConfigParameter( String name )
    {
        String sRet = "";
        Logger.debug2( Logger.getClassName() + ": getConfigParameter (name='" + name + "') called:" ); //$NON-NLS-1$ //$NON-NLS-2$
        if( name.equals( "enableBackwardCompatibility.V1.1" ) == true )
        {
            sRet = UPOSCashChangerFlags.confEnableBackwardCompatibilityV12 ? "true" : "false";
        }
        else if( name.equals( "threshold.monitoring" ) == true )
        {
            sRet = UPOSCashChangerFlags.confThresholdMonitoring ? "true" : "false";
        }
        else
        {
            sRet = ConfigParameterMIFIN.find( myCIMGroupDefinition.getConfigParameters(), name );
        }
        Logger.debug2( Logger.getClassName() + ": getConfigParameter () -> '" + sRet + "'" ); //$NON-NLS-1$ //$NON-NLS-2$
        return sRet;
    }

    /**
     * Returns null when CIM is disabled, when the adapter is not initialized, or when the name is
     * not in the group definition. For a defined field it returns the stored value, which may be
     * null for a field never set; the answer builder treats null as no value.
     */
    @Override
    public String getInventoryEntry( final String fieldName )
    {
        Logger.debug2( Logger.getClassName() + ": getInventoryEntry(fieldName='" + fieldName + "') called:" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if( configParameter.isCimEnabled() == false )
        {
            Logger.debug2( Logger.getClassName() + ": getInventoryEntry() (CIM disabled) returned..." ); //$NON-NLS-1$
            return null;
        }
        if( uposDevCatParams == null )
        {
            Logger.debug2( Logger.getClassName() + ": setInventoryEntry() (no mifin file found) returned" ); //$NON-NLS-1$
            return null;
        }
        String ret = null;
        if( mifFieldValues.containsKey( fieldName ) == false )
        {
            Logger.eDebug( Logger.getClassName() + ".[" + groupName + "]  WARNING: getInventoryEntry() field '" + fieldName + "' not defined in CIM!!" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        else
        {
            ret = mifFieldValues.get( fieldName ).getValue();
        }
        return ret;
    }

    /**
     * stores an inventory value. If the value is the same as the previously stored value, nothing will be written.
     * 
     * @param fieldName
     * @param value
     */
    @Override
    public void setInventoryEntry( String fieldName,
            String value )
    {
        // The original name is kept for the compatibility log message, since fieldName may be
        // rewritten below.
        String oldFieldName = fieldName;
        Logger.debug2( Logger.getClassName() + ": setInventoryEntry(fieldName='" + fieldName + "', value='" + value + "') called:" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Cleared only for old-style counter names when compatibility mode is off; such a value is
        // then stored under the name as given, and no counter is touched.
        boolean cashChangerHandleCounterFields = true;
        
        // From here on, null is treated exactly like an empty string.
        if( value == null )
        {
            value = "";
        }

        if( configParameter.isCimEnabled() == false )
        {
            Logger.debug2( Logger.getClassName() + ": setInventoryEntry() (CIM disabled) returned..." ); //$NON-NLS-1$
            return;
        }
        if( uposDevCatParams == null )
        {
            Logger.debug2( Logger.getClassName() + ": setInventoryEntry() (no mifin file found) returned" ); //$NON-NLS-1$
            return;
        }
        if( uposDevCatParams instanceof UPOSCashChangerFlags )
        {
            String oldName = "STAT_C_CASHCOUNTER";
            
            // An old-style name is the prefix followed directly by a digit; a prefix followed by
            // anything else is left as it is.
            if( fieldName.startsWith(oldName))
            {
                int pos=oldName.length();
                if( (fieldName.charAt(pos) <= '9' ) && (fieldName.charAt(pos) >= '0' ))
                { 
                    if( UPOSCashChangerFlags.confEnableBackwardCompatibilityV12 )
                    {
                        // With compatibility on, the name is rewritten into the counter form. For
                        // STAT_C_CASHCOUNTER3 the prefix ends at 18 and substring(7,18) is
                        // CASHCOUNTER, giving CASHCOUNTER_3_VALUE, which the counter handling
                        // below parses as counter 3 with subfield _VALUE.
                        fieldName=fieldName.substring(7,pos)+"_"+fieldName.substring(pos)+"_VALUE";
                        Logger.eDebug( Logger.getClassName() + ".[" + groupName + "]   WARNING : field name '" + oldFieldName + "' converted to '"+fieldName+"' for compatibility reasons" );
                    }
                    else
                    {
                        cashChangerHandleCounterFields=false;
                    }
                }
            }
        }
        // The name, possibly rewritten, must be one of the group's fields; an unknown name is
        // logged through infoOnceOnly and the value is dropped.
        if( mifFieldValues.containsKey( fieldName ) == false )
        {
            Logger.infoOnceOnly( Logger.getClassName() + ".[" + groupName + "]  WARNING: setInventoryEntry() field '" + fieldName + "' not defined in CIM!!" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return;
        }

        // A one-element array that the translation call can write to; it is read below as the sign
        // that the value was cut to fit entry.getLength().
        boolean[] wasShortened = { false };
        // interpret/convert input value according length, blanks ...
        MifinFieldEntry entry = mifFieldValues.get( fieldName );
        String oldCIMFieldValue = entry.getValue();
        String newCIMFieldValue = Utils.translateString2RecordString( value, entry.getLength(), wasShortened );
        // An unchanged value returns before anything is stored, so a repeated call neither raises
        // the too-long warning nor touches cash-changer counters. The comparison uses the
        // converted string, so two inputs that convert to the same record string count as equal.
        if( oldCIMFieldValue != null )
        {
            if( oldCIMFieldValue.compareTo( newCIMFieldValue ) == 0 )
            {
                if( Logger.isDebugOn() )
                {
                    Logger.debug2( Logger.getClassName() + ": setInventoryEntry() called with the same value as what was previously stored: setInventoryEntry() returned..." ); //$NON-NLS-1$
                }
                return;
            }
        }
        // The flag is static, so only the first shortened value of any adapter raises the warning.
        // It goes through addMonitoringEntry as a WARNING with codes 0 and 0, and so takes the
        // same state handling and writers as other entries.
        if( !stringTooLongWarningWritten && ( wasShortened[0] == true ) )
        {
            stringTooLongWarningWritten = true;
            addMonitoringEntry( WARNING, 0, 0, "CIM Adapter received too long inventory-entry for fieldname " + fieldName + ". String was shortened.", "" );
        }
        // Plain fields are finished here; counter fields are routed on below and may have this
        // value cleared again.
        entry.setValue( newCIMFieldValue );
        // the following lines of code are just in order to do proper copying when parameter are assigned to UPOS_CashChanger counter-values; see call below:
        if( (uposDevCatParams instanceof UPOSCashChangerFlags) && (cashChangerHandleCounterFields == true))
        {
            UPOSCashChangerFlags cc = (UPOSCashChangerFlags) uposDevCatParams;
            // New-style counter names have the form CASHCOUNTER_<n><subfield>, with n starting at
            // 1.
            String counterNamePrefix = "CASHCOUNTER_";
            if( fieldName.startsWith( counterNamePrefix ) )
            {
                int startPosition = counterNamePrefix.length();

                // parse number...
                int i ;
                // Scans the digits after the prefix; endPosition is the first non-digit or the end
                // of the name. For CASHCOUNTER_12_TYPE, start 12 and end 14 give counter 12 and
                // subfield _TYPE.
                for (i=startPosition ; i<fieldName.length() ; i++)
                {
                  char ch = fieldName.charAt( i );
                  if( (ch < '0') || (ch > '9') )
                  {
                    break;
                   }
                }
                int endPosition = i;
                
                int counterNumber = (i >=0 ? Utils.string2Int( fieldName.substring( startPosition, endPosition), -1 ) : -1);
                // Only counter numbers above zero are routed; otherwise the field keeps the value
                // stored above.
                if( counterNumber > 0 )
                {
                    boolean subFieldFound = true;

                    entry.setValue( "" ); // CIMFieldValues of this parameter will be set (below) to new string value...
                    // next, evaluate subfield ... 
                    String subName = fieldName.substring( endPosition );
                    if( subName.equals( "_VALUE" ) )
                    {
                        // Counters are indexed from zero in UPOSCashChangerFlags, so counter n
                        // goes to index n-1; for example, CASHCOUNTER_3_VALUE updates index 2.
                        cc.setCounterValue( counterNumber-1, Counter.FIELD_VALUE, newCIMFieldValue, true );  
                    }
                    else if( subName.equals( "_TYPE" ) )
                    {
                        cc.setCounterValue( counterNumber-1, Counter.FIELD_TYPE, newCIMFieldValue, true );  
                    }
                    else if( subName.equals( "_DENOM" ) )
                    {
                     cc.setCounterValue( counterNumber-1, Counter.FIELD_DENOM, newCIMFieldValue, true );
                    }
                    else if( subName.equals( "_CURRENCY" ) )
                    {
                     cc.setCounterValue( counterNumber-1, Counter.FIELD_CURRENCY, newCIMFieldValue, true );
                    }
                    else if( subName.equals( "_THRESHOLDS" ) )
                    {
                     cc.setCounterValue( counterNumber-1, Counter.FIELD_THRESHOLDS, newCIMFieldValue, true );
                    }
                    else if( subName.equals( "_STATE" ) )
                    {
                     cc.setCounterValue( counterNumber-1, Counter.FIELD_STATE, newCIMFieldValue, true );
                    }
                    else
                    {
                        // An unknown subfield, such as CASHCOUNTER_3_FOO, gets the plain value
                        // back and skips the counter refresh.
                        entry.setValue( newCIMFieldValue );
                        subFieldFound  = false;
                    }

                    if( subFieldFound == true )
                    {
                        // After a counter change, the whole field map is handed to the flags
                        // object together with the 1-based counter number.
                        cc.updateCIMFields( mifFieldValues, counterNumber );
                    }
                }
            }
            else
            {
                // other fields are stored directly
                entry.setValue( newCIMFieldValue );
            }
        }
        Logger.debug2( Logger.getClassName() + ": setInventoryEntry() returned..." ); //$NON-NLS-1$
    }

    /**
     * Writes the inventory of every registered adapter, not only this one, and only when this
     * adapter is enabled and initialized.
     */
    @Override
    public void updateInventoryEntries()
    {
        Logger.debug2( Logger.getClassName() + ": updateInventoryEntries() called:" ); //$NON-NLS-1$
        if( configParameter.isCimEnabled() == false )
        {
            Logger.debug2( Logger.getClassName() + ": updateInventoryEntries() (CIM disabled) returned..." ); //$NON-NLS-1$
            return;
        }
        if( uposDevCatParams == null )
        {
            Logger.debug2( Logger.getClassName() + ": updateInventoryEntries() (no mifin file found) returned" ); //$NON-NLS-1$
            return;
        }
        context.inventoryEntryWriter().write( context.getCIMAdapterInstances() );
        Logger.debug2( Logger.getClassName() + ": updateInventoryEntries() returned" ); //$NON-NLS-1$
    }
    
    @Override
    public void addMonitoringEntry( int severity,
            int monitoringCode,
            int monitoringCodeExtended,
            String monitoringText,
            String additionalText )
    {
        if( configParameter.isCimEnabled() == false )
        {
            Logger.debug2( Logger.getClassName() + ": addMonitoringEntry() (CIM disabled) returned" ); //$NON-NLS-1$
            return;
        }
        if( uposDevCatParams == null )
        {
            Logger.debug2( Logger.getClassName() + ": addMonitoringEntry() (no mifin file found) returned" ); //$NON-NLS-1$
            return;
        }
        Logger.debug2( Logger.getClassName() + ": addMonitoringEntry(severity=" + severity + ", monitoringCode=" + monitoringCode + ", monitoringCodeExtended=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + monitoringCodeExtended + ",...) called" ); //$NON-NLS-1$
        // An empty output file name is only logged; the entry is still processed and passed on to
        // the writer and the TCP server below.
        if( configParameter.getCimMonitoringDataOutputfilename().length() == 0 )
        {
            Logger.debug2( Logger.getClassName() + "  addMonitoringEntry() - writing is disabled (no LOG filename specified)" ); //$NON-NLS-1$
        }
        // The common state pass runs for every category first, and the map's CIM fields are
        // refreshed only when it reports a change.
        boolean uposStateChanged = uposDevCatParams.handleCommonMonitoringEntries( severity, monitoringCode, monitoringCodeExtended );
        if( uposStateChanged == true )
        {
            uposDevCatParams.updateCommonCIMFields( mifFieldValues );
        }

        // Printers get a second, category-specific pass. Its result does not feed
        // uposStateChanged, so only a common change decides whether the TCP entry carries
        // uposState.
        if( (uposDevCatParams instanceof UPOSPOSPrinterFlags) )
        {
            UPOSPOSPrinterFlags d = (UPOSPOSPrinterFlags) uposDevCatParams;
            boolean changed = d.handlePOSPrinterMonitoringEntries( severity, monitoringCode, monitoringCodeExtended );
            if( changed == true )
            {
                d.updateCIMFields( mifFieldValues );
            }
        }
        // The entry is built after both state passes, so the uposState read for the TCP server
        // already reflects this entry.
        MonitoringEntry monitoringEntry = new MonitoringEntry( severity, groupName, instanceName, monitoringCode, monitoringCodeExtended, monitoringText, additionalText );
        context.monitoringEntryWriter().write( monitoringEntry );
        tcpServerAddMonitoringEntry( context.getTcpServer(), monitoringEntry, uposStateChanged, uposDevCatParams.uposState() );
        Logger.debug2( Logger.getClassName() + ": addMonitoringEntry() returned" ); //$NON-NLS-1$
    }

    /**
     * Without a TCP server the entry only reaches the monitoring writer. When the common state
     * changed, the server gets whatever setMonitoringCodes returns for the uposState key and the
     * current state.
     */
    private static void tcpServerAddMonitoringEntry( TCPServer tcpServer, MonitoringEntry monitoringEntry, boolean uposStateChanged, String uposState ) {
        if( tcpServer == null ) {
            return;
        }
        if( uposStateChanged == true ) {
            // add monitoring entry after codes have been modified with uposState:
            tcpServer.addMonitoringEntry( monitoringEntry.setMonitoringCodes("uposState", uposState) ); //$NON-NLS-1$
        }
        else {
            tcpServer.addMonitoringEntry( monitoringEntry );
        }
    }

    @Override
    public String getGroupName()
    {
        return groupName;
    }

    @Override
    public String getInstanceName()
    {
        return instanceName;
    }

    /**
     * Reports only the configuration flag, so an enabled adapter whose group had no definition
     * still returns true.
     */
    @Override
    public boolean getEnabled()
    {
        return this.configParameter.isCimEnabled();
    }
    
    /**
     * inner class to hold one MIFIN-Field entry (only the values with the scheme; without the actual value)... for details about value, please see MifinFieldEntry class
     */
    public final class DataScheme
    {

        /**
         * This is the entry from the group definition, not one from this adapter's value map, so
         * the scheme exposes name, service name, length and description but no value. As an inner
         * class, each DataScheme keeps a reference to its adapter.
         */
        private final MifinFieldEntry mifinEntry;

        public DataScheme( MifinFieldEntry mifinFieldEntry )
        {
            this.mifinEntry = mifinFieldEntry;
        }

        public String getName()
        {
            return this.mifinEntry.getName();
        }

        public String getNameService()
        {
            return this.mifinEntry.getNameService();
        }

        public int getLength()
        {
            return this.mifinEntry.getLength();
        }

        public String getDescription()
        {
            return this.mifinEntry.getDescription();
        }

        @Override
        public String toString()
        {
            // Takes the entry's text and swaps each occurrence of MifinFieldEntry for DataScheme.
            return this.mifinEntry.toString().replace( MifinFieldEntry.class.getSimpleName(), DataScheme.class.getSimpleName() );
        }
    }

    /**
     * Returns null, never an empty array, when the group has no definition or no fields; otherwise
     * it returns one DataScheme per definition entry in list order. It does not check whether CIM
     * is enabled.
     */
    @Override
    public JavaCIMAdapter.DataScheme[] getInventoryDataScheme()
    {
        Logger.debug2( Logger.getClassName() + ": getInventoryDataScheme() called:" ); //$NON-NLS-1$
        if( myCIMGroupDefinition == null )
        {
            Logger.debug2( Logger.getClassName() + ": getInventoryDataScheme() returned null" ); //$NON-NLS-1$
            return null;
        }
        List<MifinFieldEntry> list = myCIMGroupDefinition.getMifinFields();
        if( list.isEmpty() == true )
        {
            return null;
        }

        JavaCIMAdapter.DataScheme[] ret = new JavaCIMAdapter.DataScheme[list.size()];
        for( int i = 0 ; i < list.size() ; i++ )
        {
            ret[i] = new DataScheme( list.get( i ) );
        }
        Logger.debug2( Logger.getClassName() + ": getInventoryDataScheme() returned " + ret.length + " entries" ); //$NON-NLS-1$ //$NON-NLS-2$
        return ret;
    }
    
    // PROVIEW access...
    // (not part of CIMAdapter)
    public static String[] getCIMFieldValuesAsAnswerString( String deviceCategoryName,
                String openName,
                int extended )
    {
        // Each value line has the form inventory.<proview name>.<instance>.<field>=<value>.
        List<String> v = new ArrayList<String>();
        Logger.debug2( "getCIMFieldValuesAsAnswerString, devCat=" + deviceCategoryName + ",openName=" + openName );
        for( CIMGroupDefinition cimGroupDefinition : ConfigParameter.getConfiguration().getCIMGroupDefinitions() )
        {
            String lgroupNameOutputProview = cimGroupDefinition.getProviewName();
            String lgroupName = cimGroupDefinition.getName();
            // A null or empty category matches every group; otherwise it is compared with the
            // proview name, while adapters are then matched on the group's internal name.
            if( (deviceCategoryName == null) || (deviceCategoryName.length() == 0) || (deviceCategoryName.equals( lgroupNameOutputProview ) == true) )
            {
                for( JavaCIMAdapter p : Context.getInstance().getCIMAdapterInstances() )
                {
                    Logger.debug2( "getCIMField:group=" + p.getGroupName() + ",instance=" + p.getInstanceName() );
                    // Adapters without fields, whether disabled at construction or lacking a
                    // definition, are skipped.
                    if( (p.getGroupName().equals( lgroupName ) == true) && (p.mifFieldValues.isEmpty() == false) )
                    {
                        // The same rule holds for the open name: null or empty selects every
                        // instance of the group.
                        if( (openName == null) || (openName.length() == 0) || (p.getInstanceName().equals( openName ) == true) )
                        {
                            // Listeners are told before the values are read, so values they set
                            // through setInventoryEntry appear in this answer.
                            p.dispatchCIMInventorQueryOccurred();
                            // collect CIM data
                            JavaCIMAdapter.DataScheme[] ds = p.getInventoryDataScheme();
                            if( ds != null )
                            {
                                // Field lines follow the order of the group's field definitions.
                                for( Map.Entry<String, MifinFieldEntry> entry : p.mifFieldValues.entrySet() )
                                {
                                    String val = entry.getValue().getValue();
                                    if( val == null )
                                    {
                                        // fields without value are only listed in fully extended mode
                                        if( extended < 2 )
                                        {
                                            // extended sets the detail. At 0 only set fields are
                                            // listed; at 1 each set field also gets maxlength and
                                            // description lines; at 2 or more unset fields appear
                                            // too, with only those two lines. With extended 1 and
                                            // a field NAME=X of length 20 in group PTR, instance
                                            // P1, the lines are inventory.PTR.P1.NAME=X,
                                            // inventory.PTR.P1.NAME.maxlength=20 and a description
                                            // line.
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        v.add( "inventory." + lgroupNameOutputProview + "." + p.getInstanceName() + "." + entry.getValue().getName() + "=" + val );
                                    }
                                    if( extended > 0 )
                                    {
                                        v.add("inventory." + lgroupNameOutputProview + "." + p.getInstanceName() + "." + entry.getValue().getName() + ".maxlength=" + entry.getValue().getLength() );
                                        v.add("inventory." + lgroupNameOutputProview + "." + p.getInstanceName() + "." + entry.getValue().getName() + ".description=" + entry.getValue().getDescription() );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // empty line terminates the answer
        v.add("");
        // The answer is never empty: when nothing matches it holds just the terminating empty
        // string.
        return v.toArray( new String[0] );
    }

    /**
     * Returns the adapter's own map, not a copy. Changes made through it alter the stored
     * inventory, and the map has no locking of its own.
     */
    public Map<String, MifinFieldEntry> mifFieldValues() {
        return mifFieldValues;
    }

}
