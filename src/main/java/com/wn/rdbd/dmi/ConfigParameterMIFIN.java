package com.wn.rdbd.dmi;

import java.util.List;

/**
 * Represents one local configuration parameter in the MIFIN file.
 * Might have a sequential number included.
 * <br>This class represents one parameter of the file. 
 */
public final class ConfigParameterMIFIN  {

  public static final String SVN_REVISION = "$Revision:: 37769            $";
  public static final String SVN_DATE = "$LastChangedDate:: 2017-05-23 10:51:39#$";

  /** Prefix to the configuration parameters */
  public static final String CONFIG_PREFIX = "config.";

  //
  //  Instance variables
  //
  private final String name;
  private final String value;

  /**
   * Constructor of the class with some values.
   * @param name  {@link String} target of property.
   * @param value {@link String} to be used for parameter.
   */
  public ConfigParameterMIFIN(final String name, final String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
  //
  //  find functionality
  //

  /**
   * Found the attribute of a given name in the given list.
   * @param list  {@link List} of knwon attributes.
   * @param openName The open name designator to take the right source element.
   * @param parameterName Name of the parameter that is connected with the
   *        {@code openName}.
   * 
   * @return OK: {@link String} value of the parameter.
   *         Sorry: null
   */
  public static String find(final List<ConfigParameterMIFIN> list, final String openName,
          final String parameterName) {
    // Lookup by openName: the first record, in list order, whose "<n>.openname" or
    // "<n>.openname.<m>" value matches selects n. Then "<n>.<parameterName>" is returned. Example:
    // "2.openname"="Scanner*" and "2.port"="COM1" make find(list, "ScannerA", "port") return
    // "COM1".
    if (list == null)
      return null;

    int foundConfigRecordNumber = -1;
    if (openName != null) {
      //
      //  Looking for the correct config record number due to the openname setting
      //
      for (int i=0; i<list.size(); i++) {
        final String aName = list.get(i).name;
        final int pos = aName.indexOf('.');
        if (pos >= 0) {
          final String n = aName.substring(pos + 1);
          boolean found = false;
          if (n.equals("openname")) {
            //
            //  The simple case, no dots involved.
            //
            found = true;
          }
          else {
            if (!n.startsWith("openname."))
              //
              //  Not for us.
              //
              continue;
          }
          if (!found) {
            // 9 is the length of "openname."; the suffix must be a number of 0 or more.
            final String sVal = n.substring(9);
            final int iVal = Utils.string2Int(sVal, -1);
            if (iVal < 0)
              //
              //  Not the targeted record counter.
              //
              continue;
          }
          // A non-numeric record prefix gives -1; a match on such a record still ends the search,
          // and null is returned.
          final int tmpRecNum = Utils.string2Int(aName.substring(0, pos), -1);
          final String aValue = list.get(i).value;
          //
          //  Single openName configuration allowed to be matched with equals.
          //
          if (aValue.equals(openName)) {
            foundConfigRecordNumber = tmpRecNum;
            break;
          }
          //
          //  Specification only for start, mid or end. No combos allowed.
          //
          final int apos = aValue.indexOf('*');
          if (apos >= 0) {
            // With two stars, only the text between them is matched as a substring, e.g. "*abc*"
            // matches "xabcx"; text outside the stars is ignored.
            final int apos2 = aValue.indexOf('*', apos+1);
            if (apos2 >= 0) {
              //
              //  Specify some part of the name only
              //
              final String match = aValue.substring(apos+1, apos2);
              if (openName.indexOf(match) >= 0) {
                foundConfigRecordNumber = tmpRecNum;
                break;
              }
            }
            else {
              // A single leading star matches every openName; any text after it is ignored.
              if (apos == 0) {
                //
                //  The value starts with a single *, so take all.
                //
                foundConfigRecordNumber = tmpRecNum;
                break;
              }
              final String s1 = aValue.substring(0, apos);
              if (openName.startsWith(s1)) {
                //
                //  Specify the beginning portion.
                //
                foundConfigRecordNumber = tmpRecNum;
                break;
              }
            }
          }
        }
      }
      if (foundConfigRecordNumber < 0) {
        //
        //  No matching record. Return nothing.
        //
        return null;
      }
      //
      //  Look for the parameter inside the found record number
      //
      final String fullName = foundConfigRecordNumber + "." + parameterName;
      for (int i=0; i<list.size(); i++) {
        if (list.get(i).name.equals(fullName))
          //
          //  Take this sub-name as target.
          //
          return list.get(i).value;
      }
      //
      //  Implicit nothing found.
      //
      return null;
    }
    //
    //  We are searching for the unmodified base identifier.
    //
    for (int i=0; i<list.size(); i++) {
      // Without an openName only exact names are compared, and the first one in the list wins.
      if (list.get(i).name.equals(parameterName))
        return list.get(i).value;
    }
    return null;
  }

  /**
   * Retrieve the attribute of a given name in the given list.
   * 
   * @param list  {@link List} of attributes.
   * @param name  Name to use for search.
   * @return OK: {@link String} value of the parameter.
   *         Sorry: null
   */
  public static String find(final List<ConfigParameterMIFIN> list, final String name) {
    return find(list, null, name);
  }

}
