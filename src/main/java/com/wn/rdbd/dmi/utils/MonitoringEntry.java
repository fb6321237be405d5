package com.wn.rdbd.dmi.utils;

import com.wn.rdbd.dmi.Utils;

/**
 * Immutable monitoring record. toString() renders it as one line of '|'-separated fields.
 */
public final class MonitoringEntry {

	private static final String SEPARATOR = "|";

	/**
	 * This initializer runs before the constructor body, so the timestamp is the creation time of
	 * each instance, copies included.
	 */
	private final String time = getDateString();
	private final int severity;
	private final String hostname;
	private final String groupName;
	private final String instanceName;
    private final String monitoringCode;	
	private final String monitoringCodeExtended;
	private final String monitoringText; 
	private final String additionalText;
	
	/**
	 * Creates a new monitoring entry with the specified values.
	 * @param severity  the severity (DEBUG, INFO, ..) of this monitoring entry.
	 * @param groupName the group (i.e., device class) name of this monitoring entry.
	 * @param instanceName  the name of the instance this monitoring entry is for.
	 * @param monitoringCode the (mandatory) main monitoring code.
	 * @param monitoringCodeExtended the (optional) secondary monitoring code.
	 * @param monitoringText the (mandatory) monitoring text.
	 * @param additionalText the (optional) additional text.
	 */
	public MonitoringEntry(final int severity, 
							final String groupName, 
							final String instanceName, 
							final int monitoringCode, 
							final int monitoringCodeExtended,
							final String monitoringText, 
							final String additionalText) {         
		
		this.severity = severity;
		this.hostname = Utils.getHostName(); 
		this.groupName = groupName; 
		this.instanceName = instanceName;
		// Codes are kept as decimal strings so that setMonitoringCodes can replace them with
		// arbitrary mapped strings.
		this.monitoringCode = Integer.toString(monitoringCode); 
		this.monitoringCodeExtended = Integer.toString(monitoringCodeExtended);
		this.monitoringText = Utils.translateString2RecordString(monitoringText,-1,null); 
		this.additionalText = Utils.translateString2RecordString(additionalText,-1,null);      		
       
	}

	/**
	 * Creates a new monitoring entry with the specified values.
	 * @param severity  the severity (DEBUG, INFO, ..) of this monitoring entry.
	 * @param groupName the group (i.e., device class) name of this monitoring entry.
	 * @param instanceName  the name of the instance this monitoring entry is for.
	 * @param monitoringCode the (mandatory) main monitoring code.
	 * @param monitoringCodeExtended the (optional) secondary monitoring code.
	 * @param monitoringText the (mandatory) monitoring text.
	 * @param additionalText the (optional) additional text.
	 */
   private MonitoringEntry(final int severity, 
							final String groupName, 
							final String instanceName, 
							final String monitoringCode, 
							final String monitoringCodeExtended,
							final String monitoringText, 
							final String additionalText) {         
		
		this.severity = severity;
		this.hostname = Utils.getHostName(); 
		this.groupName = groupName;
		this.instanceName = instanceName;
		this.monitoringCode = monitoringCode; 
		this.monitoringCodeExtended = monitoringCodeExtended;
		// Through setMonitoringCodes these texts have already been converted once.
		this.monitoringText = monitoringText; 
		this.additionalText = additionalText;      		
     
	}
   
	/**
	 * Appends milliseconds, padded to three digits. 7 gives "0007", then "007". 1234 % 1000 = 234
	 * gives "000234", then "234". The clock is read separately from Utils.getDateString().
	 */
	private static String getDateString() {
		 final String stamp = Utils.getDateString();
		 String millis = "000" + (System.currentTimeMillis() % 1000L);
		 millis = millis.substring(millis.length()-3);
		 return stamp + "." + millis;
	}

   @Override
	public String toString() {
		 // The field order is the record layout; each record ends with a line separator.
		 return time + SEPARATOR + 
		 		severity + SEPARATOR +
				hostname + SEPARATOR +
		 		groupName + SEPARATOR +
		 		instanceName + SEPARATOR +
  		 		monitoringCode + SEPARATOR +
  		 		monitoringCodeExtended + SEPARATOR +
		 		monitoringText + SEPARATOR +
   		 	    additionalText + Utils.LineSeparator;
   }

   /**
	 * @return the nine values in the order of the record layout, as the TCP server notifies them.
	 */
	public String[] values() {
		 return new String[] { time, Integer.toString(severity), hostname, groupName, instanceName,
				 monitoringCode, monitoringCodeExtended, monitoringText, additionalText };
	}

   /**
	 * Creates a new monitoring entry with the same severity, group, instance and texts as this monitoring entry
	 * and the given monitoring codes.
	 * @param code  the new (mapped) monitoring code.
	 * @param codeExtended the new (mapped) extended monitoring code.
	 * @return a new monitoring entry with the modified codes. Never null.
	 */
	public MonitoringEntry setMonitoringCodes(final String code, final String codeExtended) {
		 return new MonitoringEntry(this.severity, this.groupName, this.instanceName, code, codeExtended, this.monitoringText, this.additionalText);
	}
}
