package com.wn.rdbd.dmi;

import com.wn.rdbd.dmi.utils.Logger;
import com.wn.rdbd.dmi.utils.MifinFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 *  Class used by the CIM adapter class to read and store the data of the
 *  configuration file com.wn.rdbd.dmi.JavaCIMAdapter.properties.
 */
public final class ConfigParameter {
    public static final String NL = Utils.LineSeparator;
    
    public static final String SVN_REVISION =
            "$Revision:: 37769            $";
    
    public static final String SVN_DATE =
            "$LastChangedDate:: 2017-05-23 10:51:39#$";
    
    /** object used for monitor spinlocks  */
    public static final Object cfg_sync = new Object();

    /** boolean value for the property --cim.enabled-- */
    private boolean isCimEnabled = false;

    /** string value for the cim.outputfile parameter. */
    private String cimInventoryDataOutputfile = "";

    /** string value for the cim.event.logfile parameter. */
    private String cimMonitoringDataOutputfile = "";

    /** int value for the cim.event.logfilesize parameter. */
    private int cimMonitoringDataOutputfileMaxSize = 1024;

    /** int value for the cim.event.logfilenum parameter. */
    private int cimMonitoringDataOutputfileNum = 10;

    /** string value for the component name (MIF file) parameter. */
    private String mifComponentName = "";

    /** string value for the component description (MIF file) parameter. */
    private String mifComponentDescription = "";

    /** boolean value for the local host flag */
    private boolean tcpServerLocalhostOnly = true;
   
    /** boolean value for the getfile flag */
    private boolean tcpServerCommandGetFile = false;

    /** boolean value for the run permanently flag */
    private boolean tcpServerRunPermanently = false;

    /** boolean value for the asynchronous monitoring flag */
    private boolean tcpServerMonitorAsync = true;

    /**
     * int value for the tcp server port number.
     */
    private int tcpServerPortNumber = -1;
   
    
    private final List<Integer> forwardPorts = new ArrayList<Integer>();
    /** The proview file name */
    private String cimProviewInventoryDataOutputfile = "";
    private int cimProviewInventoryDataOutputInterval = -1;
    
    
    private String mifFileHeader = "";
   
    /** The groups are defined the MIF file data order. */
    private final List<CIMGroupDefinition> cimGroupDefinitions = new ArrayList<CIMGroupDefinition>();

    
    /**
     *  This is the Private constructor of the class {@code ConfigParameter}.
     */
    private ConfigParameter() 
    {
        // The whole configuration is read here, once per JVM, before the version line is printed.
        readCIMAdapterConfiguration();

        //
        //  Use of versions in version output
        //
        System.out.println(ConfigParameter.getClassName() + " Date: "
                + SVN_DATE + " " + SVN_REVISION);
    }

    /** Handle for the one and only instance of this class (singleton) */
    private static ConfigParameter cfg = null;
    /** interval for asynchronous output; a value <= 0 disables it. */
    private static int asyncOutputTime = 60*60*1000;

    static {
        try {
            // Integer.getInteger keeps the default when the property is absent or not a number;
            // the catch also absorbs a SecurityException.
            asyncOutputTime = Integer.getInteger("WNJavaPOS.JavaCIMAdapter.asyncOutput"
                    , asyncOutputTime);
            
        } catch (final Throwable thr) {
            //
            //  No problem to be handled here.
            //
        }
    }
    
    /**
     *  Gets the instance handle for this class.
     *  
     *  @return  ConfigParameter
     */
    public static ConfigParameter getConfiguration() 
    {
        // Only the first caller constructs the instance; later callers get the same object and no
        // re-read.
        synchronized(cfg_sync) {
            if(cfg == null)
                cfg = new ConfigParameter();
        }
        return(cfg);
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //
    //  Methods for external accessing data in this class
    //
    
    public boolean isCimEnabled()
    {
        return(isCimEnabled);
    }
    
    public String getCimInventoryDataOutputfilename()
    {
        return(cimInventoryDataOutputfile);
    }
    
    public String getCimMonitoringDataOutputfilename()
    {
        return(cimMonitoringDataOutputfile);
    }
    
    public int getCimMonitoringDataOutputfileMaxSize()
    {
        return(cimMonitoringDataOutputfileMaxSize);
    }

    public int getCimMonitoringDataOutputfileNum()
    {
        return(cimMonitoringDataOutputfileNum);
    }
    
    public String getComponentDescription()
    {
        return(mifComponentDescription);
    }
    
    public String getComponentName()
    {
        return(mifComponentName);
    }
    
    public String getCimProviewInventoryDataOutputfilename()
    {
        return(cimProviewInventoryDataOutputfile);
    }
    
    public int getCimProviewInventoryDataOutputInterval()
    {
        return(cimProviewInventoryDataOutputInterval);
    }
    public List<Integer> getForwardPorts() {
      return Collections.unmodifiableList(forwardPorts);
    }

    public int getTcpServerPortNumber()
    {
        return(tcpServerPortNumber);
    }
    
    public boolean getTcpServerLocalhostOnly()
    {
        return(tcpServerLocalhostOnly);
    }
    
    public boolean getTcpServerCommandGetFile()
    {
        return(tcpServerCommandGetFile);
    }
    
    public boolean getTcpServerRunPermanently()
    {
        return(tcpServerRunPermanently);
    }
    
    public boolean getTcpServerMonitorAsync()
    {
        return(tcpServerMonitorAsync);
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //
    //  Internal methods.
    //
    
    /**
     * This method reads from a properties-file the configuration parameters. 
     * The method searches the components : 
     * 	[ Class Path ]//com.wn.rdbd.dmi.JavaCIMAdapter.properties
     */
    private void readCIMAdapterConfiguration() 
    {
        
        /** array with all classpaths searched for the properties file. */
        String [] classPaths = null;
        
        final List<CIMGroupDefinition> localCIMGroupDefinitions = new ArrayList<CIMGroupDefinition>();
        
        // Passed on to MifinFile.createInstance so the MIFIN input files are searched the same way
        // as the properties file.
        boolean dirDefined = false;
        
        if(Logger.isDebugOn()) {
            Logger.debug2(getClassName() + " Version : " + getClassVersion());
            Logger.debug2(getClassName() + " ClassPath is " +
                    (classPaths != null ? Arrays.toString(classPaths) : "<null>"));
        }
        
        //
        //  Reading the class path for the file
        //
        try {
            String theCL = System.getProperty("java.class.path", "");
            Logger.debug2(getClassName() + " \t checking for JavaClass path in 'java.class.path'");
            //
            //  Alternate file path
            //
            final String configDir = System.getProperty("WNJavaPOS.JavaCIMAdapter.dir", null);
            Logger.debug2(getClassName() + " \t checking for config dir "
                    + "in system property 'WNJavaPOS.JavaCIMAdapter.dir'");
            // The configured directory replaces the class path completely; it is not appended to
            // it.
            if (configDir != null) {
                dirDefined = true;
                //
                //  Take the configured directory instead of the class path if set.
                //
                theCL = configDir;
            }
            //
            //  Assemble the classpath parts.
            //
            classPaths = Utils.tokenizeString(theCL, File.pathSeparator);
            if (classPaths != null) {
                for (int i=0; i<classPaths.length; i++) {
                    //
                    //  handle macro for user.home
                    //
                    final int pos = classPaths[i].indexOf("$user.home$");
                    // Only the first "$user.home$" in an entry is replaced; 11 is the length of
                    // that macro. Example: "$user.home$/cfg" with home "/home/u" becomes
                    // "/home/u/cfg".
                    if (pos >= 0) {
                        final String myHome = System.getProperty("user.home", "");
                        //
                        //  A simple String cut and append
                        //
                        classPaths[i] = classPaths[i].substring(0, pos) + myHome
                                + classPaths[i].substring(pos + 11);
                    }
                }
            }
        } catch (final SecurityException er) {
            //
            //  There exist no possibility to print out here.
            //  Nothing to do.
            //
        }
        if(Logger.isDebugOn()) {
				  Logger.debug2(getClassName() + " Version : " + getClassVersion());
				  Logger.debug2(getClassName() + " ClassPath is " +
						  (classPaths != null ? Arrays.toString(classPaths) : "<null>"));
				  if(classPaths != null)
				  for(int cnt = classPaths.length-1; cnt >= 0; cnt--)
					  Logger.debug2("\t\t classpath[" + cnt + "]=" + classPaths[cnt]);
        }
        
        //////////////////////////////////////////////////////////////////////////
        /**
         *  
         *  Now for each path read the file.
         */
        if(classPaths != null)
          /** loop through all available class paths */
          for(int cnt = classPaths.length-1; cnt >= 0; cnt--) {
              /** property file to read with some parameters */
              final String fName = classPaths[cnt] + File.separator
                      + "com.wn.rdbd.dmi.JavaCIMAdapter.properties";
              Logger.debug2(getClassName() + ": checking for file "
                      + fName);
              final File dirFile = new File( classPaths[cnt]);
              // Entries that are not directories, such as jar files, are skipped.
              if (!dirFile.isDirectory()) {
                //
                //  Not an existing directory, so ignored,
                //
                Logger.debug2("     not a directory , ignored.");
                continue;
              }
            /** File handle with configuration parameters */
            final File fPropFile = new File(fName);
            if(!fPropFile.isFile()) {
                Logger.debug2("     not found, ignored.");
                continue;
            }
            if(!fPropFile.canRead()) {
                Logger.eDebug(getClassName() + ": NOTE: file '"
                        + fName + "' not readable; ignored.");
                continue;
            }
            
            //
            //  Use of properties for reading
            //
            final Properties propFile = new Properties();
            InputStream in = null;
            // A file that fails to load is skipped; values already taken from other files remain.
            try {
                in = new FileInputStream(fPropFile);
                propFile.load(in);

                in.close();
            } catch (final IOException | IllegalArgumentException ioe) {
                //
                //  No gain to attempt anything of cleanup
                //
                try {
                    if (in != null)
                        in.close();
                } catch (final Exception thr) {
                  //
                  //  Nothing to be handled here, yet.
                  //
                }
                Logger.eDebug(getClassName() + ": ERROR: file '"
                        + fName + "' not readable (ignored): "
                    + ioe.getMessage());
                ioe.printStackTrace(System.out);
                continue;
            }
            Logger.debug2("     found and read.");

            /** searching the property names of the property-file. */
            final Enumeration<?> propertyNameEnumeration = propFile.propertyNames();
            // groupMax is reset for each file, so each file only defines the groups it numbers
            // itself.
            int groupMax = -1;
            while(propertyNameEnumeration.hasMoreElements()) {
                final String key = (String) propertyNameEnumeration.nextElement();
                /** pValue is the property value of the retrieved property name. */
                String pValue = null;
              //
                //  Special case of groups is handled carefully, see later
                //
                if (key.startsWith("group")) {
                    //
                    //  Looking for max of group index.
                    //
                    final int pos = key.indexOf('.');
                    // The group index is the text from position 5 up to the first dot, e.g.
                    // "group3.name" gives 3. Keys without a dot, or with a non-numeric index, do
                    // not raise groupMax.
                    if(pos < 0)
                      continue;
                    final String s = key.substring(5, pos);
                    final int no = Utils.string2Int(s, -1);
                    if (no > groupMax)
                      groupMax = no;

                } else if(key.equals("cim.enabled")) {
                    // Only the exact lowercase value "true" enables; any other text disables.
                    pValue = propFile.getProperty("cim.enabled", "true").trim();
                    isCimEnabled = pValue.equals("true");
                    continue;

                } else if(key.equals("cim.outputfile")) {
                    cimInventoryDataOutputfile = propFile.getProperty(key, "").trim();
                    continue;

                } else if(key.equals("cim.event.logfile")) {
                    cimMonitoringDataOutputfile = propFile.getProperty(key, "").trim();
                    continue;

                } else if(key.equals("cim.event.logfilesize")) {
                    cimMonitoringDataOutputfileMaxSize = Utils.string2Int(propFile.getProperty(key, "1024").trim(),
                            1024);
                    continue;

                } else if(key.equals("cim.event.logfilenum")) {
                    cimMonitoringDataOutputfileNum = Utils.string2Int(propFile.getProperty(key, "10").trim()
                            , 10);
                    // The file count is clamped to the range 1 to 99; an unparsable value becomes
                    // 10.
                    if(cimMonitoringDataOutputfileNum > 99)
                        cimMonitoringDataOutputfileNum = 99;
                    if(cimMonitoringDataOutputfileNum < 1)
                        cimMonitoringDataOutputfileNum = 1;
                    continue;

                } else if(key.equals("component.name")) {
                    mifComponentName = propFile.getProperty(key, "").trim();
                    continue;

                } else if(key.equals("component.description")) {
                    mifComponentDescription = propFile.getProperty(key, "").trim();
                    continue;

                } else if(key.equals("tcpserver.port")) {
                    // An unparsable port becomes 1024; without this key the port stays -1.
                    tcpServerPortNumber = Utils.string2Int(propFile.getProperty(key, "1024").trim(),
                            1024);
                    continue;
                    
                } else if(key.startsWith("cim.forwardPort")) {
                  // Any key starting with "cim.forwardPort" appends an entry, and an unparsable
                  // value appends -1. Properties enumeration order is not defined, so the list
                  // order is not defined either.
                  final int forwardPort = Utils.string2Int(propFile.getProperty(key, "-1").trim(),
                          -1);
                  forwardPorts.add(forwardPort);
                  
                } else if(key.equals("tcpserver.localhostonly")) {
                    pValue = propFile.getProperty("tcpserver.localhostonly", "true").trim();
                    tcpServerLocalhostOnly = pValue.equals("true");
                    continue;

                } else if(key.equals("tcpserver.runPermanent")) {
                    pValue = propFile.getProperty("tcpserver.runPermanent", "false").trim();
                    tcpServerRunPermanently = pValue.equals("true");
                    continue;

                } else if(key.equals("tcpserver.getfile")) {
                    pValue = propFile.getProperty("tcpserver.getfile", "false").trim();
                    tcpServerCommandGetFile = pValue.equals("true");
                    continue;

                } else if(key.equals("tcpserver.monitoringAsync")) {
                    pValue = propFile.getProperty("tcpserver.monitoringAsync", "true").trim();
                    tcpServerMonitorAsync = pValue.equals("true");
                    continue;

                } else if(key.equals("cim.asyncOutput")) {
                    // "-" keeps the current interval; a value of 0 or less disables asynchronous
                    // output (see isAsyncOutputEnabled).
                    pValue = propFile.getProperty("cim.asyncOutput", "-").trim();
                    if(!pValue.equals("-"))
                        //
                        //  Logging interval in ms
                        //
                        asyncOutputTime = Utils.string2Int(pValue, asyncOutputTime);
                    continue;

                } else if(key.equals("cim.debug")) {
                    // Takes effect at once, so it changes debug output for the rest of this read.
                    pValue = propFile.getProperty("cim.debug", "-").trim();
                    if(!pValue.equals("-"))
                        Logger.setDebugOn(pValue.equals("true"));
                    continue;

                } else if (key.equals("cim.proview.invfile")) {
                    cimProviewInventoryDataOutputfile
                       = propFile.getProperty(key, "").trim();
                       continue;

                } else if (key.equals("cim.proview.invfile.interval")) {
                    // Without this key, or with "-", the interval stays -1.
                    pValue = propFile.getProperty(key, "-").trim();
                    //
                    //  Interval for refreshing
                    //
                    if (!"-".equals(pValue))
                        cimProviewInventoryDataOutputInterval
                          = Utils.string2Int(pValue, cimProviewInventoryDataOutputInterval);
                }
            }	// End while(propertyNameEnumeration.hasMoreElements()) {
            /** Reading all defined Groups */
            for (int groupCnt = 1; groupCnt <= groupMax; groupCnt++) {
                final String pnamePrefix = "group"+groupCnt;
                /**
                 *  This is the group definition performed from the inventory
                 *  parameters if not from the class name.
                 */ 
                final String pName 
                  = propFile.getProperty(pnamePrefix + ".name", "").trim();
                if (pName.length() == 0)
                    continue;
                // A MifinFile is created for each named group, but the group is kept only when
                // that file was read successfully.
                final MifinFile mifinFile = MifinFile.createInstance(
                        propFile.getProperty(pnamePrefix + ".inputname", "").trim(),
                        dirDefined, classPaths, pName);
                final CIMGroupDefinition gd = new CIMGroupDefinition(pName, 
                      propFile.getProperty(pnamePrefix + ".class", "").trim(),
                      propFile.getProperty(pnamePrefix + ".key", "").trim()
                      ,propFile.getProperty(pnamePrefix + ".proviewName", "").trim(),
                      mifinFile);
                Logger.debug2("File " + fName + ": Group found:" + gd);

                if (mifinFile.wasReadSuccessfully()) {
                    localCIMGroupDefinitions.add(gd);
                    Logger.debug2("        group[" + groupCnt + "] added: " + gd);
                }
            }	// End 	for(int groupCnt = 1; groupCnt <= groupMax; groupCnt++) {
            
          }	// End 	for(int cnt = classPaths.length-1; cnt >= 0; cnt--) {
        //
        //  Add the generated groups.
        //
        cimGroupDefinitions.addAll(localCIMGroupDefinitions);
        if(Logger.isDebugOn()) {
            Logger.debug(getClassName() + " <CONFIGURATION>");
            Logger.debug("\t cim.enabled=" + isCimEnabled);
            Logger.debug("\t cim.outputfile=" + cimInventoryDataOutputfile);
            Logger.debug("\t cim.logfile=" + cimMonitoringDataOutputfile);
            Logger.debug("\t cim.logfilesize=" + cimMonitoringDataOutputfileMaxSize);
            Logger.debug("\t cim.logfilenum=" + cimMonitoringDataOutputfileNum);
            Logger.debug("\t component.name=" + mifComponentName);
            Logger.debug("\t component.description=" + mifComponentDescription);

            int i = 0;
            for(Iterator<CIMGroupDefinition> it = localCIMGroupDefinitions.iterator(); it.hasNext(); i++) {
                final CIMGroupDefinition def = it.next();
                Logger.debug("Group#" + i
                        + ":{ mifin=" + def.getInputFilename()
                        + "; className=" + def.getClassName()
                        + "; keyName=" + def.getKeyName()
                        + "; fields=" + def.getMifinFields().size()
                        + "; name=" + def.getName()
                        + "}"
                        );
            }
            Logger.debug(getClassName() + " </CONFIGURATION>");
        }
        //
        // Create the MIF file header string
        //
        final StringBuilder mifHeader = new StringBuilder();
        mifHeader.append("START COMPONENT" + NL);
        mifHeader.append("  NAME = \"" + mifComponentName + "\"" + NL);
        mifHeader.append("  DESCRIPTION = \"" + mifComponentDescription + "\"" + NL);
        for(CIMGroupDefinition gd : cimGroupDefinitions) {
            mifHeader.append(NL);
            mifHeader.append("  START GROUP" + NL);
            mifHeader.append("    NAME =\"" + gd.getName() + "\"" + NL);
            mifHeader.append("    CLASS =\"" + gd.getClassName() + "\"" + NL);
            // Unlike NAME and CLASS, the KEY value is written without quotes.
            mifHeader.append("    KEY = " + gd.getKeyName() + NL);
            int j = 0;
            for (MifinFieldEntry mifinFieldEntry : gd.getMifinFields()) {
                mifHeader.append(NL);
                mifHeader.append("    START ATTRIBUTE" + NL);
                mifHeader.append("      NAME = \"" + mifinFieldEntry.getNameService() + "\"" + NL);
                // Attribute IDs restart at 1 in every group, e.g. three fields give IDs 1, 2 and
                // 3.
                mifHeader.append("      ID = " + (j+1) + NL);
                mifHeader.append("      ACCESS = READ-ONLY" + NL);
                mifHeader.append("      TYPE = STRING(" + mifinFieldEntry.getLength() + ")" + NL);
                mifHeader.append("      DESCRIPTION = \""
                        + Utils.translateString2RecordString(mifinFieldEntry.getDescription(), -1, null) + "\"" + NL);
                mifHeader.append("      VALUE = \"\"" + NL);
                mifHeader.append("    END ATTRIBUTE" + NL);
                j++;
            }
            mifHeader.append("  END GROUP" + NL);
        }
        mifHeader.append(NL);
        mifFileHeader = mifHeader.toString();

        //
        //  Check target directories of the inventory and event files
        //
        {
            // Only the parent directories are created, not the file. mkdirs() also returns false
            // when they already exist, so the warning goes to debug output only.
            if(cimInventoryDataOutputfile.length() > 0) {
                final File f = new File(cimInventoryDataOutputfile);
                final File f1 = f.getParentFile();
                if(f1 != null)
                    if (!f1.mkdirs())
                        Logger.debug2("  readCIMAdapterConfiguration() WARNING: parent directories "
                                + "of CIM Inventory File not created (might already exist)");
            }
            if(cimMonitoringDataOutputfile.length() > 0) {
                final File f = new File(cimMonitoringDataOutputfile);
                final File f1 = f.getParentFile();
                if(f1 != null)
                    if (!f1.mkdirs())
                        Logger.debug2("  readCIMAdapterConfiguration() WARNING: parent directories "
                                + "of CIM Monitoring File no created (might already exist)");
            }
        } // end of check directories
    } // readCIMAdapterConfiguration()

    
    
    /**
     *  The class version information.
     * 
     * @return the version
     */
    private final static String getClassVersion() {
        return "1.7.13 - independant" 
                + SVN_REVISION;
    }

    private final static String getClassName() {
        return("WNJavaPOS-JavaCIMAdapter.ConfigParameter");
    }
    
    /**
     * Flag to decide if logging of output is to be done by main thread or
     * in a Logging thread that is to be started.
     *
     */
    public boolean isAsyncOutputEnabled()
    {
        //
        //  Flag to decide how we do our logging
        //
        return(asyncOutputTime > 0);
    }
    /**
     * Gives back the asyncOutputTime.
     *
     */
    public int getAsyncOutputTime()
    {
        return(asyncOutputTime);
    }

    public String getMifFileHeader() {
        return mifFileHeader;
    }
    public List<CIMGroupDefinition> getCIMGroupDefinitions() {
      // A read-only view; the list is filled once in the constructor and not changed afterwards.
      return Collections.unmodifiableList(cimGroupDefinitions);
    }
  /**
   * @param groupName Name of the group we search for
   * @return The related group definition or <code>null</code> if not found.
   */
  public CIMGroupDefinition getCIMGroupDefinition(String groupName) {
    // Exact, case-sensitive match; the first definition in list order wins and null is returned
    // when none matches.
    for (CIMGroupDefinition def : cimGroupDefinitions) {
      if(def.getName().equals(groupName))
        return def;
    }
    return null;

  }

} // End // public final class ConfigParameter {
