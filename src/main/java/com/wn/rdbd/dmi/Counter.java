/*
 * Data holder for one counter. It has four thresholds that are -1 until set, a value and
 * denomination, type, state and threshold texts, a currency, flags for dispense, accept, recycle
 * and coin, and flags marking which fields came from configuration.
 */
package com.wn.rdbd.dmi;

class Counter {
    int thresholdEmpty = -1;
    int thresholdNearEmpty = -1;
    int thresholdNearFull = -1;
    int thresholdFull = -1;
    int Value = 0;
    int Denom = 0;
    String sType = "";
    String sState = "";
    String sThresholds = "";
    String currency = "";
    boolean isDispensable = true;
    boolean isAcceptable = true;
    boolean isRecyclable = false;
    boolean isCoin = true;
    boolean fromConfigThresholds = false;
    boolean fromConfigCurrency = false;
    boolean fromConfigDenom = false;
    boolean fromConfigType = false;
    boolean oneCounterValueFilledByDriver = false;

    /**
     * Field numbers: denomination, currency, type and thresholds are 1 to 4; value and state are
     * 10 and 11.
     */
    static final int FIELD_DENOM = 1;
    static final int FIELD_CURRENCY = 2;
    static final int FIELD_TYPE = 3;
    static final int FIELD_THRESHOLDS = 4;
    static final int FIELD_VALUE = 10;
    static final int FIELD_STATE = 11;

    public String toString() {
        // Prints only the thresholds, state and currency.
        return "{ empty=" + thresholdEmpty +
                ", nEmpty=" + thresholdNearEmpty +
                ", nFull=" + thresholdNearFull +
                ", Full=" + thresholdFull +
                "sState='" + sState + "'" +
                ", cur=" + currency +
                "}";
    }
}
