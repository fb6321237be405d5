package com.wn.rdbd.dmi;

/**
 * Interface to support Callback Methods for getInventoryMib and setValues.
 * It is used for the communication between the MBean and the Adapter.
 *
 */
public interface CIMInventoryBackCall11 {

    /**
     * This is a Callback Method which is called when the MBean receives 
     * a get_value command.
     * @param groupClassName Classname of the inventory group item.
     * @param keyName The key name.
     */
    void CIMInventorQueryOccurred(String groupClassName, String keyName);

    /**
     * This is a Callback Method which is called when the MBean receives 
     * a set_value command.
     * 
     * @param groupClassName Classname of the inventory group item.
     * @param keyName The key name.
     * @param propertyName The property name
     * @param newValue The new value
     */
    void CIMInventorySetCommandReceived(String groupClassName, String keyName, String propertyName, String newValue);

    /**
     * A CALL command has been received.
     * 
     * @param groupClassName Name of the group (class).
     * @param keyName The key
     * @param methodName The name of the method
     * @param arguments The arguments
     * @param argumentCount The number of arguments
     * 
     * @return Result string.
     */
    String CIMInventoryCALLCommandReceived(String groupClassName, String keyName, String methodName
            , String[] arguments, int argumentCount) throws Exception;

};
