package com.wn.rdbd.dmi;

import com.wn.rdbd.dmi.utils.MifinFile;

import java.util.List;

/**
 *  Class to define a Group of values to be send to the CIM layer accordingly.
 *
 *
 */
public final class CIMGroupDefinition {

  //String group name.
  private final String name;
  //String class name.
  private final String className;
  //String key name.
  private final String keyName;
  //String proview name.
  private final String proviewName;
  
  /**
   * Never null-checked here; getInputFilename, getMifinFields, getConfigParameters and toString
   * all dereference it.
   */
  private final MifinFile mifinFile;

  
  /**
   *  The Constructor of the class
   *
   *  @param name   {@link String}The name of the element.
   *  @param className {@link String} The name of the class.
   *  @param keyName    {@link String} The key name.
   *  @param proviewName {@link String} The proview name; the name is used if empty.
   *  @param mifinFile   {@link MifinFile} The MIFIN file of the group.
   */
  public CIMGroupDefinition(final String name, final String className, final String keyName
          ,final String proviewName, final MifinFile mifinFile) {
    this.name = name;
    this.className = className;
    this.keyName = keyName;
    // A null proviewName throws NullPointerException here; only an empty one falls back to the
    // group name, e.g. name "Printer" with proviewName "" gives "Printer".
    this.proviewName = proviewName.length() != 0 ? proviewName : name;
    this.mifinFile = mifinFile;
  }

  /**
   *  This method returns the name of the group.
   *  @return String  group name.
   */
  public String getName() {
    return(name);
  }

  /**
   *  This method returns the name of the class.
   *  @return String  class name
   */
  public String getClassName() {
    return(className);
  }

  /**
   *  This method returns the key name.
   *  @return String keyName
   */
  public String getKeyName() {
    return(keyName);
  }

   /**
  *  This method returns the proview name.
  *  @return String
  */
  public String getProviewName() {
    return proviewName;
  }
  /**
   *  This method get the input file name.
   *  @return String input file name
   */
  public String getInputFilename() {
    return mifinFile.getFilename();
  }

  /**
   *  This methode returns the CIM field entries of the MIFIN file.
   *  @return List of {@link MifinFieldEntry}
   */
  public List<MifinFieldEntry> getMifinFields() {
    // Delegates on every call, so the content is whatever the MifinFile holds at that moment.
    return mifinFile.mifinCIMFieldEntries();
  }
  
  public List<ConfigParameterMIFIN> getConfigParameters() {
    return mifinFile.configEntries();
  }

  /**
   *  This method display the CIMGroupDefinition values.
   *  @return String
   */
  @Override
  public String toString() {
    return "clCIMGroupDefinitions{ name='" + name +
    "', className='" + className +
    "#, key='" + keyName +
    "', fname='" + mifinFile.getFilename() + "'}";
  }

}
