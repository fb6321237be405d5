package com.wn.rdbd.dmi;

import com.wn.rdbd.dmi.utils.Logger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

/** contains some static utility functions.
 **/
public class Utils {

	public static final String SVN_REVISION = "$Revision:: 37770            $";
	public static final String SVN_DATE = "$LastChangedDate:: 2017-05-23 11:17:16#$";

	/**
	 * this is a static reference that can be checked by any software that knows
	 * about a JCIMAdapter. This flag shows, if this Adapter is running in dummy
	 * mode. It is read from the system property
	 * "WNJavaPOS.JavaCIMAdapter.dummy".
	 */
	static boolean isDummy = false;

	static {
		try {
			// Boolean.getBoolean is true only when the property equals "true", ignoring case. If a
			// SecurityException occurs, dummy mode stays off.
			isDummy = Boolean.getBoolean("WNJavaPOS.JavaCIMAdapter.dummy");
		} catch (SecurityException se) {
		}
	}

	/**
	 * returns whether we are currently running under operating system Windows or
	 * not.
	 *
	 * @return true if currently working on a Windows system (i.e., contains
	 *         "Windows" in the System property "os.name")
	 **/
	private static boolean isWindows() {
		// The match ignores case. If the property cannot be read, the system counts as non-Windows
		// and LineSeparator becomes "\n".
		try {
			String osName = System.getProperty("os.name", "Windows");
			if (osName == null) {
				return false;
			}
			osName = osName.toUpperCase();
			if (osName.indexOf("WINDOWS") < 0) {
				return false;
			}
			return true;

		} catch (SecurityException se) {
			return false;
		}
	}

	/**
	 * Fixed once at class initialisation. The inventory file uses it for its line ends.
	 */
	public static final String LineSeparator = isWindows() ? "\r\n" : "\n";

	/**
	 * finds a property file for reading. The property file is read from
	 * 1. <user.home>/propertyFileName, 2. as a class resource relative to
	 * JavaCIMAdapter (ClassLoader dependent), 3. <java.home>/lib/propertyFileName.
	 *
	 * @param propertyFileName file name of property file
	 * @return the stream to read or throws exception
	 * @throws Exception if no property file was found
	 **/
	public static InputStream getPropertiesStream(String propertyFileName) throws Exception {

		boolean found = false;
		InputStream fis = null;
		String homePath;

		// Dumps all system properties to System.out once, on the first call made while debug
		// output is on.
		if (Logger.isDebugOn() && isFirstGetPropertyStreamCall) {
			Logger.debug(" System Properties are:\n");
			System.getProperties().list(System.out);
			isFirstGetPropertyStreamCall = false;
		}

		// The search order is user.home, then the classpath, then java.home/lib. The first hit
		// wins, and later locations are not tried.
		if ((homePath = System.getProperty("user.home")) != null) {
			String propertiesFile = homePath + "/" + propertyFileName;

			if (Logger.isDebugOn())
				Logger.debug(Logger.getClassName() + "  trying to read from '" + propertiesFile + "'");
			try {
				fis = new FileInputStream(propertiesFile);
				found = true;
				if (Logger.isDebugOn())
					Logger.debug(Logger.getClassName() + "  read ok");
			} catch (Exception ex) {
				if (Logger.isDebugOn())
					Logger.debug(Logger.getClassName()
							+ " user.home does not exist or property file does not exist in <user.home> (file is '"
							+ propertiesFile + "')");
			}
		}

		if (!found) { // try reading from JAR file from CLASSPATH
			if (Logger.isDebugOn())
				Logger.debug(Logger.getClassName()
						+ "  trying to read JAR files and CLASSPATH directories with class.getResourceAsStream()'");
			try {
				// A name without a leading "/" is resolved relative to the package of
				// JavaCIMAdapter.
				fis = JavaCIMAdapter.class.getResourceAsStream(propertyFileName);
				if (fis != null) {
					found = true;
					if (Logger.isDebugOn())
						Logger.debug(Logger.getClassName() + "  read from JAR/classpath ok");
				}
			} catch (Exception ex) {
				if (Logger.isDebugOn())
					Logger.debug(Logger.getClassName() + " propertyfile " + propertyFileName + " does not exist in classpath.\n");
			}

		}

		if (!found) {
			if ((homePath = System.getProperty("java.home")) != null) {
				String propertiesFile = homePath + "/lib/" + propertyFileName;
				if (Logger.isDebugOn())
					Logger.debug(Logger.getClassName() + " trying to read from '" + propertiesFile + "'");
				try {
					fis = new FileInputStream(propertiesFile);
					found = true;
					if (Logger.isDebugOn())
						Logger.debug(Logger.getClassName() + "  read ok");
				} catch (Exception ex) {
					if (Logger.isDebugOn())
						Logger.debug(Logger.getClassName()
								+ " java.home does not exist or property file does not exist in <java.home> (file is '"
								+ propertiesFile + "')");
				}
			}
		}
		if (!found) {
			throw new Exception("property file not found");
		}
		if (Logger.isDebugOn())
			Logger.debug(Logger.getClassName() + " property file reading of '" + propertyFileName + "'was ok");
		// The caller gets an open stream and must close it.
		return fis;
	}

	private static boolean isFirstGetPropertyStreamCall = true;

	/**
	 * Tokenize the given String. This function tokenizes the given string using the
	 * given delimiter characters. Consecutive delimiters are skipped, no empty
	 * tokens are returned.
	 *
	 * @param s     the string to tokenize.
	 * @param delim the deliminier characters. Will be separated using
	 *              StringTokenizer.
	 * @return a String array of tokens.
	 */
	public static String[] tokenizeString(String s, String delim) {
		StringTokenizer st = new StringTokenizer(s, delim);
		Vector v = new Vector();
		while (st.hasMoreTokens()) {
			v.addElement(st.nextToken());
		}

		String[] sRet = new String[v.size()];
		v.copyInto(sRet);
		return sRet;
	}

	/**
	 * Converts a String to an integer. If string starts with "0x", the remainder of
	 * the string is converted using Integer.parseInt(..,16). In all other cases it
	 * is converted using Integer.parseInt(..). If an exception occurs, the given
	 * default value is returned.
	 *
	 * @param s            the String to convert.
	 * @param defaultValue the default value to return in case of error.
	 * @return the converted value or the default value in case of an error.
	 */
	public static int string2Int(String s, int defaultValue) {
		int ret = defaultValue;

		if (s == null) {
			return ret;
		}

		try {
			// Only a lower-case "0x" prefix selects base 16. "0X1F" or a value with blanks around
			// it goes to the decimal parse, fails and yields defaultValue.
			if (s.startsWith("0x")) {
				ret = Integer.parseInt(s.substring(2), 16);
			} else {
				ret = Integer.parseInt(s, 10);
			}
		} catch (NumberFormatException nfe) {
			return ret;
		}

		return ret;
	}

	static void Wait(int milliseconds) {
		try {
			// The interrupt flag is restored so callers can see it. The sleep then ends early.
			Thread.sleep(milliseconds);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Translate a given string to a TAG string. This is used for writing Strings to
	 * files for maintenance and checking operations. Any special characters (like
	 * "\r", "\n", ...) are translated to their '%' representation in the TAG
	 * String.
	 *
	 * @param s         The string to transform
	 * @param maxLength Max length of returned TAG string. If
	 *                  no limit shall be used, set this paramter to 0 or negative
	 * @param wasShortened The flag passed as boolean[1] : If the return string fit
	 *         into maxLength, this is set to false, if it was shortened it is set
	 *         to true. If this is null or of length 0, it is ignored.
	 * @return transformed string
	 *         <p>
	 *         REMARK: '\r', '\n', '%', '"', '\\' and control characters are
	 *         encoded as %xy.
	 *         </p>
	 */
	public static String translateString2RecordString(String s, int maxLength,
			boolean[] wasShortened) {
		// Reset before the null check, so a null input also reports "not shortened".
		if (wasShortened != null && wasShortened.length > 0) {
			wasShortened[0] = false;
		}

		if (s == null) {
			return "";
		}

		int lineLength = 0;
		StringBuffer b = new StringBuffer();
		// lineLength counts output characters, not input: each escaped character costs 3, any
		// other costs 1. The limit is checked before appending, so an escape that would cross
		// maxLength is dropped whole. The result can end short of the limit. For "ab\n" with
		// maxLength 4, the count runs 1, 2, 5, which gives "ab".
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\r') {
				lineLength += 3;
				if (maxLength>0 && lineLength > maxLength) {
					break;
				}
				b.append("%0D");
			}
			else if (c == '\n') {
				lineLength += 3;
				if (maxLength>0 && lineLength > maxLength) {
					break;
				}
				b.append("%0A");
			}
			else if (c == '\\') {
				lineLength += 3;
				if (maxLength>0 && lineLength > maxLength) {
					break;
				}
				b.append("%5C");
			}
			else if (c == '%') {
				lineLength += 3;
				if (maxLength>0 && lineLength > maxLength) {
					break;
				}
				b.append("%25");
			}
			else if (c == '"') {
				lineLength += 3;
				if (maxLength>0 && lineLength > maxLength) {
					break;
				}
				b.append("%22");
			}
			else if (c < 0x20) {
				lineLength += 3;
				if (maxLength>0 && lineLength > maxLength) {
					break;
				}

				// Integer.toHexString gives lower-case digits, so a control character comes out as
				// "%1b", while the fixed escapes are upper case. The decoder accepts both.
				String sChar = Integer.toHexString(c);
				if (sChar.length() == 1) {
					sChar = "0" + sChar;
				}
				sChar = "%" + sChar;
				b.append(sChar);
			} else {
				lineLength++;
				if (maxLength >0 && lineLength>maxLength) {
					break;
				}
				b.append(c);
			}
		}
		// lineLength can exceed maxLength here only if the loop stopped early, so this marks
		// exactly the truncated case.
		if (maxLength>0 && lineLength>maxLength) {
			if (wasShortened != null && wasShortened.length>0) {
				wasShortened[0] = true;
			}
		}

		return b.toString();
	}

	/**
	 * Translates a TAG string (with %xy encoded characters) back to a string.
	 * 
	 * @param s
	 *            the given TAG string.
	 * @return the translated string.
	 */
	public static String translateRecordString2String(String s) {
		if (s == null) {
			return null;
		}

		int len = s.length();
		String sRet = "";

		for (int i = 0; i < len; i++) {
			char c;
			if ((c = s.charAt(i)) != '%') {
				sRet += c;
			} else {
				// Always consumes the two characters after '%', whether or not they are hex
				// digits. At the end of the string fewer are read, so a final "%4" decodes to the
				// character with code 4. A pair that does not parse is left out of the result.
				i++; // read 2 Chars
				String sX = "";
				if (i < len) {
					sX += Character.toString(s.charAt(i));
				}

				i++; // read 2. Char
				if (i < len) {
					sX += Character.toString(s.charAt(i));
				}

				// The "0x" prefix sends the pair to the hex branch of string2Int. A result of -1
				// marks a failed parse.
				int num = Utils.string2Int("0x" + sX, -1);
				if (num >= 0) {
					sRet += (char) num;
				}
			}
		}
		return sRet;
	}

	/**
	 * extract one entry of a comma separated string. The
	 * entry will be surrounded by the commas but not contain them.
	 *
	 * @param value     any (comma separated) string or null
	 * @param index     the index of the entry to extract (index starts with 0)
	 * @return the extracted entry, or null if there is no such entry.
	 */
	public static String getCommaEntry(String value, int index) {
		String s = value;
		if (s == null) {
			return null;
		}

		int i = 0;

		// Skips past index commas. A negative index behaves like 0. For "a,b,,c", index 2 gives
		// "", index 3 gives "c" and index 4 gives null.
		while (index > 0) {
			if (i >= s.length()) {
				return null;
			}
			for (; i < s.length(); i++) {
				if (s.charAt(i) == ',') {
					i++;
					index--;
					break;
				}
			}
		}

		// Also reached after a trailing comma, so "a," with index 1 returns null, not "".
		if (i >= s.length()) {
			return null;
		} // no index entry found.

		int pos = s.indexOf(',', i);
		if (pos < 0) { // 'index' entry was last entry
			return s.substring(i);
		}
		return s.substring(i, pos);
	}

	/**
	 * Converts a comma separated String list to an array of integers. Each entry
	 * is trimmed and converted with string2Int(); entries that cannot be
	 * converted become -1.
	 *
	 * @param stringList the comma separated String list to convert
	 * @return the converted array, or null if stringList is null.
	 **/
	public static int[] string2IntArray(String stringList) {
		if (stringList == null) {
			return null;
		}

		// There is one entry per comma plus one. So "" gives {-1} and "1,,2" gives {1, -1, 2}.
		int cnt = 0;
		for (int i = 0; i < stringList.length(); i++) {
			if (stringList.charAt(i) == ',') {
				cnt++;
			}
		}
		int[] na = new int[cnt + 1];

		int old_comma_pos = -1;
		int comma_pos;
		cnt = 0;
		do {
			comma_pos = stringList.indexOf(',', old_comma_pos + 1);
			String s = null;
			if (comma_pos < 0) {
				s = stringList.substring(old_comma_pos + 1);
			} else {
				s = stringList.substring(old_comma_pos + 1, comma_pos);
			}

			old_comma_pos = comma_pos;
			// Trimming first lets " 0x1F" parse as 31.
			na[cnt++] = string2Int(s.trim(), -1);
		} while (comma_pos >= 0 && cnt < na.length);

		return na;
	}

	/**
	 * replaces every occurrence of 'from' in 'theString' by 'to'.
	 *
	 * @param theString the string to process
	 * @param from      the substring to be replaced
	 * @param to        the replacement
	 * @return the resulting string
	 */
	public static String stringReplace(String theString, String from, String to) {
		String s = "";
		while (true) {
			int pos1 = theString.indexOf(from);
			if (pos1 < 0) {
				break;
			}
			s = s + theString.substring(0, pos1) + to;
			theString = theString.substring(pos1 + from.length());
		}
		s = s + theString;
		return s;
	}

	private static boolean unknownHostExceptionDebugMessageWritten = false;

	/**
	 * returns the local host (name and IP address) under which this context is
	 * currently running. If it cannot be determined, "??" is returned.
	 *
	 * @return the current host, or "??" if not determinable.
	 **/
	public static String getHostName() {
		try {
			// InetAddress.toString gives "name/address".
			return InetAddress.getLocalHost().toString();

		} catch (UnknownHostException uhe) {
			// The warning is written once per class lifetime, but every failure still returns
			// "??".
			if (!unknownHostExceptionDebugMessageWritten) {
				Logger.eDebug(Logger.getClassName()
						+ " WARNING: IP address of the host could not be determined by addMonitoringEntry()");
				unknownHostExceptionDebugMessageWritten = true;
			}
			return "??";
		}
	}

	private static final Object syncRecordNumber = new Object();

	private static int lastRecordNumber = 0; // last record number used

	/**
	 * returns the next unique number in a range starting with 1. This is done by
	 * thread synchronization of the "critical section", i.e. the increment and
	 * access of the lastRecordNumber class attribute
	 *
	 * @return the any record number >0 starting with 1 for any new request.
	 **/
	public static int nextRecordNumber() {
		// The value is copied inside the lock. Each caller therefore returns the number its own
		// increment produced, even if another thread increments right after.
		int lastRecordNumber;
		synchronized (syncRecordNumber) {
			Utils.lastRecordNumber++;
			lastRecordNumber = Utils.lastRecordNumber;
		}
		return lastRecordNumber;
	}

	/**
	 * pads a string with " " to a given length, left- or right-justified.
	 * Strings that are already long enough are returned unchanged.
	 *
	 * @param val     the input string
	 * @param length  the target-length
	 * @param isRightJustified true if the padding shall be put in front of val
	 * @return the padded string
	 */
	public static String formatString(String val, int length,
			boolean isRightJustified) {
		StringBuilder sb = new StringBuilder();
		// A negative rest adds no padding, so longer strings are not cut.
		int rest = length - val.length();

		while (rest-- > 0) {
			sb.append(" ");
		}
		if (isRightJustified) {
			return sb.toString() + val;
		}

		return val + sb.toString();
	}

	/**
	 * creates a string consisting of the current date and time.
	 *
	 * @return the date string
	 */
	public static String getDateString() {

		Calendar c = Calendar.getInstance();

		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);

		// Calendar.MONTH is zero-based, hence the +1. formatNum never truncates, so the year keeps
		// all its digits. Day 5 and MONTH 2 give "05.03." followed by the full year.
		return formatNum(day, 2) + "." + formatNum((month + 1), 2)
				+ "." + formatNum(year, 2) + " " + formatNum(hour, 2) + ":"
				+ formatNum(minute, 2) + ":" + formatNum(sec, 2);
	}

	/**
	 * formats output of an number with leading zeros - e.g. used for date format
	 * functions.
	 *
	 * @param val        the integer value to be formated as a string
	 * @param numOfDigits the desired number of digits (includes leading 0's)
	 * @return the formated string.
	 */
	public static String formatNum(int val, int numOfDigits) {
		String x = "00000000000000000000000";
		String xval = Integer.toString(val);
		// A value that already has at least numOfDigits digits is returned as is. formatNum(7, 2)
		// is "07" and formatNum(123, 2) is "123".
		if (xval.length() >= numOfDigits) {
			return xval;
		}
		x += xval;
		return x.substring(x.length() - numOfDigits);
	}
}
