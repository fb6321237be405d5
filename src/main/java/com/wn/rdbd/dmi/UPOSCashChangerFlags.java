package com.wn.rdbd.dmi;

import com.wn.rdbd.dmi.utils.Logger;

import static com.wn.rdbd.dmi.Counter.FIELD_CURRENCY;
import static com.wn.rdbd.dmi.Counter.FIELD_DENOM;
import static com.wn.rdbd.dmi.Counter.FIELD_STATE;
import static com.wn.rdbd.dmi.Counter.FIELD_THRESHOLDS;
import static com.wn.rdbd.dmi.Counter.FIELD_TYPE;
import static com.wn.rdbd.dmi.Counter.FIELD_VALUE;

import java.util.List;
import java.util.Map;

//-------------------------------------------------------------------------------------------------
/**
 * This class provides methods to access device specific base opening parameters
 * for a UPOS CashChanger.
 */
public class UPOSCashChangerFlags extends UPOSBaseFlags {
   //Fields
	//-------------------------------------------------
	/**
	 *This is SubVersionTool related information updated by SVN whenever the
	 *file is changed. It contains the Repository Version string of this file.
	 */
	public static final String SVN_REVISION = "$Revision:: 37770            $";
	/**
	 *This is SubVersionTool related information updated by SVN whenever the
	 *file is changed. It contains the Date the file has last been changed.
	 */
	public static final String SVN_DATE = "$LastChangedDate:: 2017-05-23 11:17:16#$";
   
	//diese Texte nicht internationalisieren, sie gelangen auch in der MIF.IN mithin in das CIM Framework
	private static final String ST_OK = "ok";

	private static String ST_EMPTY = "empty";
	private static String ST_NEAR_EMPTY = "near empty";
	private static String ST_FULL = "full";
	private static String ST_NEAR_FULL = "near full";
	private static String ST_DISABLED = "disabled";
   
	//Helper Code fuer Counter Informationen
	private static final class Counter {
		Integer Value =0 ;
		Integer Denom =1 ;
		String  currency = "";
      
		String  sState = ST_OK; //see above
		String  sType = "note";
		boolean isAcceptable = false;
		boolean isDispensable = false;
		boolean isCoin = false;
		boolean isRecyclable = false;
		boolean fromConfigDenom = false; //was given by config?
		boolean fromConfigCurrency = false; //was given by config?
		boolean fromConfigType = false; //was given by config?
		boolean fromConfigThresholds = false; //was given by config?
		boolean oneCounterValueFilledByDriver = false;
      
		/**
		 * Defaults give empty at 0, near empty at 1, near full from 96 and full from 100.
		 */
		String  sThresholds  = ""; // comma separated, e.g. "0,1,96,100"
		int     thresholdEmpty = 0;
		int     thresholdNearEmpty = 1;
		int     thresholdNearFull = 96;
		int     thresholdFull = 100;
	}
      
                                      /** Internes Array for privat Data */
	Counter[] counter=null;
	String confExitCashList = null; // NB- pro instance
	String confDepositCashList = null; // NB- pro instance
	String confCurrencyCashList = null; // NB- pro instance 
      
                                     //Helper
   static final String FIELD_CASHCOUNTER_PREFIX = "CASHCOUNTER";

   /**
    * These fields are static, so all instances share them. The two global flags come only from the
    * first instance's configuration and are never set back to false.
    */
   static boolean isFirst = true;
   static boolean confEnableBackwardCompatibilityV12 = false;
   static boolean confThresholdMonitoring = false;
	//Constructors
	//-----------------------------------------------------
	/**
	 *Create instance
	 *@param openName openName of the service
	 *@param mifinDataSchemeDefinition only used for Counter init
     *@param cimAdapter for direct cim html write access
	 */
	public UPOSCashChangerFlags
		(final String openName, 
		final List<MifinFieldEntry> mifinDataSchemeDefinition, 
		List<ConfigParameterMIFIN> mifinConfigParameters, JavaCIMAdapter cimAdapter  ) {
      super(cimAdapter);
      boolean found;
      String val=null;
      //global flags are read from the configuration only for the first instance
      if (isFirst){                                                       //once!
         val = ConfigParameterMIFIN.find(mifinConfigParameters, "enableBackwardCompatibility.V1.1"   );
         // Only the exact trimmed text "true" enables a flag; the comparison is case-sensitive.
         if (val!=null && val.trim().equals("true")) confEnableBackwardCompatibilityV12=true;
         Logger.debug("UPOSCashChangerFlags. COMPATIBILITY FLAG is confEnableBackwardCompatibilityV12="+confEnableBackwardCompatibilityV12);
         val = ConfigParameterMIFIN.find(mifinConfigParameters, "threshold.monitoring"  );
         if (val!=null && val.trim().equals("true")) confThresholdMonitoring=true;
         Logger.debug("UPOSCashChangerFlags. FLAG is confThresholdMonitoring="+confThresholdMonitoring);
         isFirst = false;
      }
      //Count the FIELD_CASHCOUNTER_PREFIX Fields in MIF
      int cnt=0; do {found=false;
		for(MifinFieldEntry entry : mifinDataSchemeDefinition) {
			if (entry.getName().equals(FIELD_CASHCOUNTER_PREFIX + "_" + (cnt+1) + "_VALUE" )) {found=true; break;}
		}
		if (found==false) break; else cnt++;
	  } while(true);
	  Logger.debug("UPOSCashChangerFlags. <ctor> number of FIELD_CASHCOUNTER_PREFIX(='CASHCOUNTER) fields found: "+cnt);
	  //Allocate according to what is in MIF
	  this.counter = new Counter[cnt];
      // Configuration is applied in the order thresholds, currency, type, denom. Each key is
      // looked up for this openName.
      for (int i = 0; i < counter.length; i++) {  //NB 0-basiert
            counter[i] = new UPOSCashChangerFlags.Counter();
			String prefix = "cashcounter."+ (i+1);
            
            val = ConfigParameterMIFIN.find(mifinConfigParameters,  openName, prefix+".thresholds");
            // setCounterValue must run before the fromConfig flag is set. With the flag already
            // true, the call would discard the configured value itself. Once the flag is set, it
            // blocks later values reported by the driver.
            if (val!=null) { setCounterValue(i, FIELD_THRESHOLDS, val, false); counter[i].fromConfigThresholds = true; }
            val = ConfigParameterMIFIN.find(mifinConfigParameters, openName, prefix+".currency");
            if (val!=null) { setCounterValue(i, FIELD_CURRENCY, val, false); counter[i].fromConfigCurrency = true; }
            val = ConfigParameterMIFIN.find(mifinConfigParameters, openName, prefix+".type");
            if (val!=null) { setCounterValue(i, FIELD_TYPE, val, false); counter[i].fromConfigType = true; }
            val = ConfigParameterMIFIN.find(mifinConfigParameters, openName, prefix+".denom");
            // An unreadable or negative configured denom raises an error entry and keeps the
            // default 1. It is still marked as configured, so driver values for it are ignored
            // too.
            if (val!=null) { setCounterValue(i, FIELD_DENOM, val, false); counter[i].fromConfigDenom = true; }
      }
	} //ctor
   
   // Attribute Accessors 
	//----------------------------------------------
	// - - - - - - - - - - - -
      
	/**
	 *Set one property of a cash counter.
	 *@param what 10=value, 4=thresholds, 1=denomination, 2=currency, 11=state, 3=type
	 */
	public void setCounterValue(int cashCounterIndex, int what, String sValue, boolean withMonitoringEvent) {
      boolean changed=false;
      Logger.debug("UPOSCashChangerFlags.setCounterValue(idx="+cashCounterIndex+", val="+sValue+")");
		// Out-of-range indexes and null values are ignored without raising any entry.
		if (cashCounterIndex < 0 || cashCounterIndex >= counter.length) return;
		if (sValue==null) return;
      sValue=sValue.trim();
		Counter c = this.counter[cashCounterIndex];
      if (what == FIELD_VALUE) {
         // The flag is set before parsing, so it is also true when the value turns out unreadable.
         c.oneCounterValueFilledByDriver = true;
			int iVal = Utils.string2Int(sValue,-1);
         // Any result below zero, including the -1 fallback, is refused and Value keeps its old
         // count.
         if (iVal < 0) {
				super.cimAdapter().addMonitoringEntry(JavaCIMAdapter.FATALERROR, JposCIMConst.JPOSCONST_JPOS_E_ILLEGAL, 10001, "internal error: counter value of cash counter #"+cashCounterIndex+" not readable?", "CIM adapter does not match to Device Driver");
				return;
	      }
			c.Value = iVal;
			changed = calculateCashCounterState(cashCounterIndex);
      } else {
         if (what == FIELD_THRESHOLDS) {
            if (!c.fromConfigThresholds) { //service configuration overrules thresholds reported by the driver
               Logger.debug("\t UPOSCashChangerFlags.setCounterValue(idx=FIELD_THRESHOLDS, val="+sValue+");");
               c.sThresholds = sValue;
				   // A position that does not parse keeps its current threshold. The state is then
				   // recalculated against the stored Value.
				   c.thresholdEmpty = Utils.string2Int(Utils.getCommaEntry(sValue,0),c.thresholdEmpty);
				   c.thresholdNearEmpty = Utils.string2Int(Utils.getCommaEntry(sValue,1),c.thresholdNearEmpty);
				   c.thresholdNearFull = Utils.string2Int(Utils.getCommaEntry(sValue,2),c.thresholdNearFull);
				   c.thresholdFull = Utils.string2Int(Utils.getCommaEntry(sValue,3),c.thresholdFull);
               Logger.debug("\tUPOSCashChangerFlags.Thresholds:"+c.thresholdEmpty+","+c.thresholdNearEmpty+","+c.thresholdNearFull+","+c.thresholdFull);
			   changed = calculateCashCounterState(cashCounterIndex);
            }
         } else {
            if (what == FIELD_DENOM) {
               if (!c.fromConfigDenom) {
					   int iVal = Utils.string2Int(sValue,-1);
				      if (iVal < 0) {
							super.cimAdapter().addMonitoringEntry(JavaCIMAdapter.FATALERROR, JposCIMConst.JPOSCONST_JPOS_E_ILLEGAL, 10001, "internal error:setCounterValue() dnom  value of cash counter #"+cashCounterIndex+" not readable?", "CIM adapter does not match to Device Driver");
							return;
				      }
                  c.Denom = iVal;
               }
            } else {
               if (what == FIELD_CURRENCY) {
                  if (!c.fromConfigCurrency) { //service configuration overrules a currency reported by the driver
                     c.currency = sValue;
                  }
               } else {
                  if (what == FIELD_STATE) {
                     // The state is stored as given, with no recalculation, so changed stays false
                     // and no event is sent.
                     c.sState = sValue;
                  } else {
                     if (what == FIELD_TYPE) {
                        if (!c.fromConfigType) {
                           // sType is lowercased, and the four flags are matched against it.
                           c.sType = sValue.toLowerCase();
                           c.isAcceptable = c.sType.indexOf("acceptor")>=0;
                           c.isDispensable =  c.sType.indexOf("dispenser")>=0;
                           c.isRecyclable =  c.sType.indexOf("recycler")>=0;
                           c.isCoin =  c.sType.indexOf("coin")>=0;
                        }
                     }
                  }
               }
            }
         }
      }
		// An event requires all three conditions: a state change, a caller request, and
		// threshold.monitoring enabled in the configuration.
		if (changed && withMonitoringEvent && UPOSCashChangerFlags.confThresholdMonitoring) {
			super.cimAdapter().addMonitoringEntry(JavaCIMAdapter.HINT, JposCIMConst.CASHCHANGER_BASE_IDX, 10001, "CASHCOUNTER_"+(cashCounterIndex+1)+" state changed: state="+c.sState, "INDEX="+(cashCounterIndex+1)+" DENOM="+c.Denom+" CURRENCY="+c.currency+" VALUE="+c.Value+" STATE='"+c.sState+"'");
		}
   } //setCounterValue

   private boolean calculateCashCounterState(int cashCounterIndex) {
		if (cashCounterIndex < 0 || cashCounterIndex >= counter.length) return false;
      Counter c = this.counter[cashCounterIndex];
		String oldState = c.sState;
      Logger.debug("INFO:  UPOSCashChangerFlags: calculateCashCounterState("+cashCounterIndex+"): cValue="+c.Value+", thresh="+c.thresholdEmpty+", "+c.thresholdNearEmpty+","+c.thresholdNearFull+","+c.thresholdFull);
      // Empty is checked before near empty, and full before near full, so overlapping thresholds
      // resolve toward the lower state. A negative threshold skips that check. With the defaults
      // 0,1,96,100: value 0 is empty, 1 is near empty, 50 is ok, 97 is near full and 100 or more
      // is full. A "disabled" state is never recalculated.
      if (!c.sState.equals(UPOSCashChangerFlags.ST_DISABLED)) {
         if (c.thresholdEmpty >=0 && c.Value <=c.thresholdEmpty) { //JavaPOS Semantik: will be ignored if <0
            c.sState = UPOSCashChangerFlags.ST_EMPTY;
         } else {
            if (c.thresholdNearEmpty >=0 && c.Value <=c.thresholdNearEmpty ) { //JavaPOS Semantik: will be ignored if <0
               c.sState = UPOSCashChangerFlags.ST_NEAR_EMPTY;
            } else {
               if (c.thresholdFull >=0 && c.Value >= c.thresholdFull) { //JavaPOS Semantik: will be ignored if <0
                  c.sState = UPOSCashChangerFlags.ST_FULL;
               } else {
                  if (c.thresholdNearFull >=0 && c.Value >= c.thresholdNearFull) { //JavaPOS Semantik: will be ignored if <0
                     c.sState = UPOSCashChangerFlags.ST_NEAR_FULL;
                  } else {
                     c.sState = UPOSCashChangerFlags.ST_OK;
                  }
               }
            }
         }
      }
		// True only if the state text differs from the one before the call.
		return (!oldState.equals(c.sState));
   }
   
   public String getCashCounterType(int cashCounterIndex) {
		if (cashCounterIndex < 0 || cashCounterIndex >= counter.length) return "?";
      Counter c = this.counter[cashCounterIndex];
      // The result always starts with "coin" or "note", followed in fixed order by the other
      // roles, for example "coin dispenser acceptor".
      String s = (c.isCoin ?  "coin" : "note");
      s += (c.isDispensable ?  " dispenser" : "");
      s += (c.isAcceptable ?  " acceptor" : "");
      s += (c.isRecyclable ?  " recycler" : "");
      return s;
   }
	
	// Functions/Helpers
	// - - - - - - - - - - - -
		/**
		 *Update CIM fields for CashChanger functionality. Do nothing if cashCounterNumber is 0!<br>
		 *
		 *@param cashCounterNumber starts counting with 1!
		 */
	public void updateCIMFields(Map<String, MifinFieldEntry> mifFieldValues, int cashCounterNumber) {
		// cashCounterNumber is 1-based. Zero, negative values and numbers beyond the allocated
		// counters are skipped.
		if (cashCounterNumber<=0) return;
		String prefix = "CASHCOUNTER_"+cashCounterNumber;
		if (cashCounterNumber > counter.length) {
			Logger.debug("WARNING CONFIGIGURATION:  UPOSCashChangerFlags.updateCIMFields(counterNumber="+cashCounterNumber+", not enough CASH_COUNTER fields definined in MIFIN record; Device Service has more: counter ignored.");
			return;
		}
		Counter c = this.counter[cashCounterNumber-1]; //NB, CIM counter numbers start with 1
		super.updateCimField( prefix+"_VALUE",     Integer.toString(c.Value));
		super.updateCimField( prefix+"_STATE",     ""+c.sState );
		super.updateCimField( prefix+"_CURRENCY",  ""+c.currency );
		super.updateCimField( prefix+"_DENOM",     Integer.toString(c.Denom));
		super.updateCimField( prefix+"_THRESHOLDS",	""+c.sThresholds );
		super.updateCimField( prefix+"_TYPE",      ""+c.sType );
	} //updateCimFields(
	
	/**
	 *We recognize a CashChanger by group name.
	 */
	static boolean groupNameFound(
			final String groupName
	) {
		// Exact match for the first name, substring match for the other two. A null groupName
		// throws.
		if (groupName.equals("JavaPOS_CashChanger")) return true;
		if (groupName.indexOf("CashRecycler")>=0) return true; // Spezialversion
		if (groupName.indexOf("JXFS_ATM")>=0) return true; // multivendor XFS Service (xfs)
		return false;
	}
	
} // end of class UPOSCashChangerFlags
