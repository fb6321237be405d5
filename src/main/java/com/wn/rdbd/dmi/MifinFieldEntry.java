package com.wn.rdbd.dmi;

/**
 * One configured field, holding a service name, a display name, a length and a description, plus a
 * value that can be changed.
 */
public final class MifinFieldEntry {
    // name to be displayed in interfaces
    private final String name;
    // name used by external services
    private final String nameService;
    private final String description;
    private final int    length;
    /**
     * Starts as null so that a field that has not been set reads as having no value.
     */
    private String value = null;
    
    public MifinFieldEntry(final String nameService, final int length, final String description) {
        this.nameService = nameService;
        // no separate display name given, so the service name is displayed too
        this.name = nameService;
        this.length = length;
        this.description = description;
    }
    
    private MifinFieldEntry(final String nameService, final String name, final int length, final String description) {
        this.nameService = nameService;
        this.name = name;
        this.length = length;
        this.description = description;
    }
    
    /**
     * Copies the definition but not the value, so the copy's value starts as null.
     */
    public MifinFieldEntry(final MifinFieldEntry entry) {
        this.nameService = entry.nameService;
        this.name = entry.name;
        this.length = entry.length;
        this.description = entry.description;
    }
    
    /**
     * @param configLine line from configuration-file defining a MifinFieldEntry
     * @return new instance with parameters from configLine
     * @throws java.lang.IllegalArgumentException inconsistent config line
     */
    public static MifinFieldEntry parseMifinEntry(final String configLine) throws IllegalArgumentException {
        int fieldLength = 0;
        
        if (configLine == null) {
            throw new IllegalArgumentException("invalid config line: " + configLine);
        }
        int index = configLine.indexOf(",");
        if (index < 0) { // error
            throw new IllegalArgumentException("invalid config line: " + configLine);
        }
        String serviceName = configLine.substring(0, index).trim();
        String temp = configLine.substring(index + 1);
        String name = serviceName;
        index = temp.indexOf(",");
        if (index < 0) { // error
            throw new IllegalArgumentException("invalid config line: " + configLine);
        }
        try {
            fieldLength = Integer.parseInt(temp.substring(0, index).trim());
        } catch (Exception e) { // error
            throw new IllegalArgumentException("invalid config line: " + configLine, e);
        }
        String description = temp.substring(index + 1).trim();
        // Only the first '=' splits the name. With no '=', the display name equals the service
        // name.
        index = serviceName.indexOf("=");
        if (index >= 0) { // internal name differs from service name
            name = serviceName.substring(index + 1).trim();
            serviceName = serviceName.substring(0, index).trim();
        }
        if (serviceName.length() == 0) { // error
            throw new IllegalArgumentException("invalid config line: " + configLine);
        }
        if (name.length() == 0) { // error
            throw new IllegalArgumentException("invalid config line: " + configLine);
        }
        // The length must be a positive integer.
        if (fieldLength <= 0) { // error
            throw new IllegalArgumentException("invalid config line: " + configLine);
        }
        if (description.length() == 0) { // error
            throw new IllegalArgumentException("invalid config line: " + configLine);
        }
        
        // As a regex this matches a backslash followed by a comma, and it leaves a plain comma.
        description = description.replaceAll("\\\\,", ",");
        // The literal text made of a backslash followed by u4711 is turned into a comma as well.
        description = description.replaceAll("\\\\u4711", ",");
        
        return new MifinFieldEntry(serviceName,
                                   name,
                                   fieldLength,
                                   description);
    }
    
    /**
     * Returns the name attribute of this mibentry.
     *
     * @return the name of this mibentry
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Returns the service name of this mibentry.
     *
     * @return the service name of this mibentry
     */
    public String getNameService() {
        return this.nameService;
    }
    
    /**
     * Returns the length attribute of this mibentry.
     *
     * @return the length of this mibentry
     */
    public int getLength() {
        return this.length;
    }
    
    /**
     * Returns the description attribute of this mibentry.
     *
     * @return the description of this mibentry in text format
     */
    public String getDescription() {
        return this.description;
    }
    
    /**
     * Returns the value attribute of this mibentry.
     *
     * @return the value of this mibentry
     */
    public String getValue() {
        return this.value;
    }
    
    /**
     * Sets the value attribute of this mibentry.
     *
     * @param value the new value
     * @see #getValue()
     */
    public void setValue(final String value) {
        this.value = value;
    }
    
    /**
     * Returns a text representation of this instance
     *
     * @return a text representation of this instance
     */
    @Override
    public String toString() {
        return new StringBuilder("MifinFieldEntry[")
                .append("nameService=\"").append(this.nameService).append("\"")
                .append(", name=\"").append(this.name).append("\"")
                .append(", description=\"").append(this.description).append("\"")
                .append(", length=").append(this.length)
                .append("]").toString();
    }
}
