package com.wn.rdbd.dmi;

import java.util.List;
import java.util.Map;

/**
 * This class provides methods to access Device specific base opening parameters
 * for POSPrinters.
 */
public class UPOSPOSPrinterFlags extends UPOSBaseFlags
{

	// Fields
	// -------------------------------------------------
	/**
	 *This is SubVersionTool relatad information updated by SVN whenever the
	 *file is changed. It contains the Repository Version string of this file.
	 */
	public static final String SVN_REVISION = "$Revision:: 37770            $";

	/**
	 *This is SubVersionTool relatad information updated by SVN whenever the
	 *file is changed. It contains the Date the file has last been changed.
	 */
	public static final String SVN_DATE = "$LastChangedDate:: 2017-05-23 11:17:16#$";

	//diese Texte nicht internationalisieren, sie gelangen auch in der MIF.IN mithin in das CIM Framework
	private static final String ST_OK          = "ok"              ;
	private static final String ST_C_OK        = "cover closed"    ;
	private static final String ST_C_OPEN      = "cover open"      ;
	/**
	 * These texts reach the CIM fields verbatim, trailing blanks included.
	 */
	private static final String ST_P_EMPTY     = "paper empty "    ;
	private static final String ST_P_NEAR_EMPTY= "paper near empty ";
	private static final String ST_P_OK        = "paper ok"        ;
	private static final String ST_NA          = "not available"   ;
	
	//POSPrinter specific
	private String coverState    =ST_NA;
	private String recPaperState =ST_NA;
	private String jrnPaperState =ST_NA;
	private String slpPaperState =ST_NA;

	// Generic stuff ( to change by your needs)

	/**
	 *Get the generic data scheme for this Device Category.
	 * @return data scheme for storing into and retrieving from the server.
	 */
	public static final List<MifinFieldEntry> getGenericDevCatDataSchemeList() {
		// Each call returns a new read-only list built from the static array.
		return createUnmodifiableList(genericDataScheme);
	}

	/**
	 *This is the mapping from MIFIN-Attributes to CIM-Values.
	 */
	static final MifinFieldEntry[] genericDataScheme = new MifinFieldEntry[] {
		new MifinFieldEntry(		"coverState",40, "Current state of the cover of a printer"),
		new MifinFieldEntry("recPaperState",40, "Current state of paper of receipt station"),
		new MifinFieldEntry("jrnPaperState",40, "Current state of paper of journal station"),
		new MifinFieldEntry("slpPaperState",40, "Current state of paper of slip  station")
	};


	// Constructors
	// -----------------------------------------------------
	/**
	 *Create instance
	 *
	 *@param openName
	 *              not used
	 *@param mifinDataSchemeDefinition
	 *              not used
	 */
	public UPOSPOSPrinterFlags(
					final String openName,
					final List<MifinFieldEntry> mifinDataSchemeDefinition,
					final JavaCIMAdapter cimAdapter) {
		super(cimAdapter);
	} // ctor

	// Functions/Helpers
	// - - - - - - - - - - - -
	/**
	 *Write the buffered printer states into the CIM fields.
	 */
	public void updateCIMFields(final Map<String, MifinFieldEntry> mifFieldValues) {
		// Values are written through the adapter's own field map; fields it lacks are skipped.
		super.updateCimField(genericDataScheme[0].getName(), coverState);
		super.updateCimField(genericDataScheme[1].getName(), recPaperState);
		super.updateCimField(genericDataScheme[2].getName(), jrnPaperState);
		super.updateCimField(genericDataScheme[3].getName(), slpPaperState);
	}

   /**
 	 *Buffer cover and paper states reported by the printer driver.
       * @return true if the monitoring entry changed one of the printer states
 	 */
	public boolean handlePOSPrinterMonitoringEntries(
						  final  int severity,
						  final  int monitoringCode, 
						 final  int monitoringCodeExtended) {
		if (severity!=JavaCIMAdapter.NOTICE && severity !=JavaCIMAdapter.WARNING ) return false;  //only severities 2 and 3 carry printer states
		switch(monitoringCode) {
		// Although listed first, the default label is taken only when no case matches, and then
		// every state stays unchanged.
		default:
			return false; //other status and error codes are not handled here
      case  JposCIMConst.POSPrinterConst_PTR_SUE_COVER_OPEN :
			coverState=ST_C_OPEN    ;
			break;
      case  JposCIMConst.POSPrinterConst_PTR_SUE_COVER_OK :
			coverState=ST_C_OK      ;
			break;
      case  JposCIMConst.POSPrinterConst_PTR_SUE_JRN_EMPTY :
			jrnPaperState="journal "+ST_P_EMPTY ;
			break;
      case  JposCIMConst.POSPrinterConst_PTR_SUE_JRN_NEAREMPTY :
			jrnPaperState="journal "+ST_P_NEAR_EMPTY;
			break;
      case  JposCIMConst.POSPrinterConst_PTR_SUE_JRN_PAPEROK :
			jrnPaperState="journal "+ST_P_OK;
			break;
      case  JposCIMConst.POSPrinterConst_PTR_SUE_REC_EMPTY :
			recPaperState="receipt "+ST_P_EMPTY;
			break;
      case  JposCIMConst.POSPrinterConst_PTR_SUE_REC_NEAREMPTY :
			recPaperState="receipt "+ST_P_NEAR_EMPTY;
			break;
      case  JposCIMConst.POSPrinterConst_PTR_SUE_REC_PAPEROK :
			recPaperState="receipt "+ST_P_OK;
			break;
      case  JposCIMConst.POSPrinterConst_PTR_SUE_SLP_EMPTY :
			// The slip prefix is padded with blanks, giving for example "slip   paper ok".
			slpPaperState="slip   "+ST_P_EMPTY;
			break;
      case  JposCIMConst.POSPrinterConst_PTR_SUE_SLP_NEAREMPTY :
			slpPaperState="slip   "+ST_P_NEAR_EMPTY;
			break;
      case  JposCIMConst.POSPrinterConst_PTR_SUE_SLP_PAPEROK :
			slpPaperState="slip   "+ST_P_OK;
			break;
		}
		// Returns true for every matched code, even when the new text equals the old one.
		return true;
	}

	/**
	 *We recognize a PosPrinter by group name.
	 */
	static boolean groupNameFound(final String groupName) {
		// Exact and case-sensitive match. A null groupName throws.
		if (groupName.equals("JavaPOS_POSPrinter")) return true;
		return false;
	}

} // end of class UPOSPOSPrinterFlags
