/*
 * Extends the 1.0 adapter interface with adding and removing CIMInventoryBackCall11 listeners.
 */
package com.wn.rdbd.dmi;

/**
 * methods for interface of JavaCIMAdapter1.1
 */
public interface IJavaCIMAdapter11 extends IJavaCIMAdapter10 {

    public void addCIMInventoryBackCallListener(CIMInventoryBackCall11 cimInventoryBackCall11);

    public void removeCIMInventoryBackCallListener(CIMInventoryBackCall11 cimInventoryBackCall11);

}
