package com.wn.rdbd.dmi.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple debug logger functionality for the WNJavaPOS.JCIMAdapter libraries.
 * <p>
 *  Debug messages are logged to System.out if the system property "WNJavaPOS.debug" is set to "true".
 *  Additionally the property "WNJavaPOS.JavaCIMAdapter.debug" is checked.
 *  The default of the system property "WNJavaPOS.JavaCIMAdapter.edebug" is "true" - here the severe error messages will be logged.
 * </p>
 **/

public final class Logger {
	private static final String PREFIX = "WNJavaPOS-JavaCIMAdapter";
	private static final long T0 = System.currentTimeMillis();
	private static boolean debug = false;
	private static boolean edebug = true;
	private static final List<String> onceOnlyMessages = new ArrayList<String>();
	static {
		try {
			// Debug output is on if either property is "true". Error output is on unless its
			// property is set to something other than "true".
			debug = Boolean.getBoolean("WNJavaPOS.debug");
			if (!debug){
				debug = Boolean.getBoolean("WNJavaPOS.JavaCIMAdapter.debug");
			}
			String s = System.getProperty("WNJavaPOS.JavaCIMAdapter.edebug", "true");
			edebug = s.equalsIgnoreCase("true");
		} catch (final SecurityException e) {
			// ignore, keep defaults
		}
	}

	private Logger(){ }


	/**
	 * Can be used to check whether the logger is active.
	 * @return true if debug output is enabled
	 */
	public static boolean isDebugOn(){
		return debug;
	}

	public static boolean isErrorDebugOn(){
		return edebug;
	}

	public static void setDebugOn(final boolean debugValue){
		debug = debugValue;
	}

	public static final String getClassName(){
		return PREFIX;
	}

	/**
	 * Outputs a debug message to System.out if the logger is active.
	 * @param s the message
	 */
	public static void debug(final String s){
		if (debug){
			System.out.println(String.format("%s: %s", PREFIX, s));
		}
	}

	public static void debug2(final String s){
		if (debug){
			// Each message is prefixed with the milliseconds elapsed since this class was loaded.
			System.out.println(String.format("%d msec:JavaCIMAdapter: %s", System.currentTimeMillis()-T0, s));
		}
	}

	public static void eDebug(final String s){
		if (edebug){
			System.out.println(String.format("%s: %s", PREFIX, s));
		}
	}

	public static void info(final String msg){
		// info, warn and error all go through debug2. They print only when debug is on, whatever
		// edebug says.
		debug2(getClassName() + ": " + msg);
	}

	public static void warn(final String msg){
		debug2(getClassName() + ": " + msg);
	}

	public static void error(final String msg){
		debug2(getClassName() + ": " + msg);
	}

	public static void errorOnceOnly(final String msg, final Throwable t){
		// Both once-only methods share one list, so a text already logged by either one is
		// suppressed in the other. The text is recorded even while debug is off, so it will not
		// print after a later setDebugOn(true). The Throwable is not used.
		if (onceOnlyMessages.contains(msg)){
			return;
		}
		onceOnlyMessages.add(msg);
		error(msg);
	}

	public static void infoOnceOnly(final String msg){
		if (onceOnlyMessages.contains(msg)){
			return;
		}
		onceOnlyMessages.add(msg);
		info(msg);
	}
}
