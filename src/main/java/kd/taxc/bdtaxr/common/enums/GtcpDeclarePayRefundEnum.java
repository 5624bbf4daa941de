/*
 * Maps a declaration template type, a taxation system id and a tax category id to the list of
 * template cells that hold the amount to pay or refund, with each cell written as row and column
 * codes joined by '#'. Callers resolve a constant through getGtcpDeclarePayEnumByMultiCondition
 * and then read its cells through getRowColumn. Two static maps, filled once when the class
 * initializes, key the USA tax areas by display name: one gives each area's tax area group id and
 * the other gives that area's cell. Both maps are public, mutable HashMaps that every caller
 * shares.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Constants whose name contains "_DEFAULT" have empty ids and act as the fallback for their
 * template type, while the other constants need an exact match on all three keys.
 */
public enum GtcpDeclarePayRefundEnum {

	/** 默认，根据行字段编码写死 */
	OVERSEAS_VAT_DEFAULT("Overseas_VAT", "", "", Collections.singletonList("vat_total_Netamountpayable#vat_Tax")),
	/** 美国联邦+得克萨斯州+其他州 */
	USA_CIT_USA_CIT("USA_CIT", TaxationsysMappingEnum.USA.getId().toString(), "1641488655174373376", Arrays.asList( "Amount_dueto_be_refunded#Amount",
			"Total_amount_due_and_payable#Amount_Texas_FT", "Maine_state#Amount_dueto_be_refunded",
			"Alabama_state#Amount_dueto_be_refunded", "Alaska_state#Amount_dueto_be_refunded",
			"Arizona_state#Amount_dueto_be_refunded", "Arkansas_state#Amount_dueto_be_refunded",
			"California_state#Amount_dueto_be_refunded", "Colorado_state#Amount_dueto_be_refunded",
			"Connecticut_state#Amount_dueto_be_refunded", "Delaware_state#Amount_dueto_be_refunded",
			"Florida_state#Amount_dueto_be_refunded", "Georgia_state#Amount_dueto_be_refunded",
			"Hawaii_state#Amount_dueto_be_refunded", "Idaho_state#Amount_dueto_be_refunded",
			"Illinois_state#Amount_dueto_be_refunded", "Indiana_state#Amount_dueto_be_refunded",
			"Iowa_state#Amount_dueto_be_refunded", "Kansas_state#Amount_dueto_be_refunded",
			"Kentucky_state#Amount_dueto_be_refunded", "Louisiana_state#Amount_dueto_be_refunded",
			"Maryland_state#Amount_dueto_be_refunded", "Massachusetts_state#Amount_dueto_be_refunded",
			"Michigan_state#Amount_dueto_be_refunded", "Minnesota_state#Amount_dueto_be_refunded",
			"Mississippi_state#Amount_dueto_be_refunded", "Missouri_state#Amount_dueto_be_refunded",
			"Montana_state#Amount_dueto_be_refunded", "Nebraska_state#Amount_dueto_be_refunded",
			"New_Hampshire_state#Amount_dueto_be_refunded", "New_Jersey_state#Amount_dueto_be_refunded",
			"New_Mexico_state#Amount_dueto_be_refunded", "New_York_state#Amount_dueto_be_refunded",
			"North_Carolina_state#Amount_dueto_be_refunded", "North_Dakota_state#Amount_dueto_be_refunded",
			"Oklahoma_state#Amount_dueto_be_refunded", "Oregon_state#Amount_dueto_be_refunded",
			"Pennsylvania_state#Amount_dueto_be_refunded", "Rhode_Island_state#Amount_dueto_be_refunded",
			"South_Carolina_state#Amount_dueto_be_refunded", "Tennessee_state#Amount_dueto_be_refunded",
			"Utah_state#Amount_dueto_be_refunded", "Vermont_state#Amount_dueto_be_refunded",
			"Virginia_state#Amount_dueto_be_refunded", "Washington_DC_state#Amount_dueto_be_refunded",
			"West_Virginia_state#Amount_dueto_be_refunded", "Wisconsin_state#Amount_dueto_be_refunded")),
	/** 默认，根据行字段编码写死 */
	OVERSEAS_CIT_DEFAULT("Overseas_CIT", "", "", Collections.singletonList("generalincome_amount_due_overp#generalincome_amount")),
	/** 德国 */
	OVERSEAS_CIT_DEU_DEU_CIT("Overseas_CIT", TaxationsysMappingEnum.DEU.getId().toString(), "1641486689354421248", Arrays.asList("generalincome_amount_due_overp#generalincome_amount",
			"generalincome_amount_due_overp#solidarity_surcharge_amount",
			"generalincome_amount_due_overp#trade_tax_amount")),
	/** 日本 */
	OVERSEAS_CIT_JAP_JAP_CIT("Overseas_CIT", TaxationsysMappingEnum.JAP.getId().toString(), "1641493001807107072", Arrays.asList("generalincome_amount_due_overp#generalincome_amount",
			"generalincome_amount_due_overp#local_income_tax_amount",
			"generalincome_amount_due_overp#inhabitants_taxprop_amount",
			"generalincome_amount_due_overp#inhabitants_taxnorm_amount",
			"generalincome_amount_due_overp#enterprise_tax_amount",
			"generalincome_amount_due_overp#special_enter_tax_amount")),
	/**
	 * The fallback step returns the first "_DEFAULT" constant declared for a template type, so a
	 * second default for the same type would never be returned.
	 */
	;


	/**
	 * Matched ignoring case against the caller's template type, and it is the only key the
	 * fallback step checks.
	 */
	private String templateType;

	/**
	 * The taxation system id is held as a string so it can be compared with the caller's string.
	 * It is empty for default constants.
	 */
	private String taxationSysId;

	/**
	 * The tax category id is held as a string and is empty for default constants.
	 */
	private String taxCategoryId;

	/**
	 * The list is immutable for singletonList constants and fixed-size for Arrays.asList
	 * constants. getRowColumn hands it out directly.
	 */
	private List<String> rowColumn;
	
	/**
	 * Keys are display names such as "Texas (FT)" and "Washington D.C.", with spaces and
	 * punctuation, not the underscore forms used in the cell codes. Values are group ids held as
	 * strings.
	 */
	public static final Map<String, String> usaTabTaxAreaGroupMap = new HashMap<>();
	
	/**
	 * This map has the same key set as usaTabTaxAreaGroupMap. For example, "New York" maps to
	 * "New_York_state#Amount_dueto_be_refunded", so a caller can join an area's group id to its
	 * cell through the shared display name.
	 */
	public static final Map<String, String> usaTaxAmountRowColumnMap = new HashMap<>();
	
	
	static {
		usaTabTaxAreaGroupMap.put("Federation", "1681073516923009024");
		usaTabTaxAreaGroupMap.put("Texas (FT)", "1681071243350195200");
		usaTabTaxAreaGroupMap.put("Maine", "1681059540864547840");
		usaTabTaxAreaGroupMap.put("Alabama", "1680541435730135040");
		usaTabTaxAreaGroupMap.put("Alaska", "1681041641865164800");
		usaTabTaxAreaGroupMap.put("Arizona", "1681041852167568384");
		usaTabTaxAreaGroupMap.put("Arkansas", "1681046142445631488");
		usaTabTaxAreaGroupMap.put("California", "1681046324453260288");
		usaTabTaxAreaGroupMap.put("Colorado", "1681052270869035008");
		usaTabTaxAreaGroupMap.put("Connecticut", "1681052456433433600");
		usaTabTaxAreaGroupMap.put("Delaware", "1681053569752709120");
		usaTabTaxAreaGroupMap.put("Florida", "1681053733313788928");
		usaTabTaxAreaGroupMap.put("Georgia", "1681053914012792832");
		usaTabTaxAreaGroupMap.put("Hawaii", "1681055709661445120");
		usaTabTaxAreaGroupMap.put("Idaho", "1681056988756391936");
		usaTabTaxAreaGroupMap.put("Illinois", "1681057205073427456");
		usaTabTaxAreaGroupMap.put("Indiana", "1681057405686986752");
		usaTabTaxAreaGroupMap.put("Iowa", "1681057593038158848");
		usaTabTaxAreaGroupMap.put("Kansas", "1681057811074856960");
		usaTabTaxAreaGroupMap.put("Kentucky", "1681059194423426048");
		usaTabTaxAreaGroupMap.put("Louisiana", "1681059373125941248");
		usaTabTaxAreaGroupMap.put("Maryland", "1681059728937138176");
		usaTabTaxAreaGroupMap.put("Massachusetts", "1681059902807817216");
		usaTabTaxAreaGroupMap.put("Michigan", "1681062450545506304");
		usaTabTaxAreaGroupMap.put("Minnesota", "1681062769312611328");
		usaTabTaxAreaGroupMap.put("Mississippi", "1681063150415460352");
		usaTabTaxAreaGroupMap.put("Missouri", "1681063336994880512");
		usaTabTaxAreaGroupMap.put("Montana", "1681063525075859456");
		usaTabTaxAreaGroupMap.put("Nebraska", "1681063734824614912");
		usaTabTaxAreaGroupMap.put("New Hampshire", "1681064664282381312");
		usaTabTaxAreaGroupMap.put("New Jersey", "1681064830259378176");
		usaTabTaxAreaGroupMap.put("New Mexico", "1681064980935556096");
		usaTabTaxAreaGroupMap.put("New York", "1681065141921331200");
		usaTabTaxAreaGroupMap.put("North Carolina", "1681065298628918272");
		usaTabTaxAreaGroupMap.put("North Dakota", "1681065555102218240");
		usaTabTaxAreaGroupMap.put("Oklahoma", "1681068103276115968");
		usaTabTaxAreaGroupMap.put("Oregon", "1681068354976300032");
		usaTabTaxAreaGroupMap.put("Pennsylvania", "1681068543594149888");
		usaTabTaxAreaGroupMap.put("Rhode Island", "1681069687573789696");
		usaTabTaxAreaGroupMap.put("South Carolina", "1681069872945248256");
		usaTabTaxAreaGroupMap.put("Tennessee", "1681071076316231680");
		usaTabTaxAreaGroupMap.put("Utah", "1681071396693948416");
		usaTabTaxAreaGroupMap.put("Vermont", "1681071575153196032");
		usaTabTaxAreaGroupMap.put("Virginia", "1681071736524847104");
		usaTabTaxAreaGroupMap.put("Washington D.C.", "1681073352464350208");
		usaTabTaxAreaGroupMap.put("West Virginia", "1681072873650993152");
		usaTabTaxAreaGroupMap.put("Wisconsin", "1681073038680079360");
		
		usaTaxAmountRowColumnMap.put("Federation", "Amount_dueto_be_refunded#Amount");
		usaTaxAmountRowColumnMap.put("Texas (FT)", "Total_amount_due_and_payable#Amount_Texas_FT");
		usaTaxAmountRowColumnMap.put("Maine", "Maine_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Alabama", "Alabama_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Alaska", "Alaska_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Arizona", "Arizona_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Arkansas", "Arkansas_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("California", "California_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Colorado", "Colorado_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Connecticut", "Connecticut_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Delaware", "Delaware_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Florida", "Florida_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Georgia", "Georgia_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Hawaii", "Hawaii_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Idaho", "Idaho_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Illinois", "Illinois_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Indiana", "Indiana_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Iowa", "Iowa_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Kansas", "Kansas_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Kentucky", "Kentucky_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Louisiana", "Louisiana_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Maryland", "Maryland_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Massachusetts", "Massachusetts_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Michigan", "Michigan_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Minnesota", "Minnesota_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Mississippi", "Mississippi_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Missouri", "Missouri_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Montana", "Montana_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Nebraska", "Nebraska_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("New Hampshire", "New_Hampshire_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("New Jersey", "New_Jersey_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("New Mexico", "New_Mexico_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("New York", "New_York_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("North Carolina", "North_Carolina_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("North Dakota", "North_Dakota_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Oklahoma", "Oklahoma_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Oregon", "Oregon_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Pennsylvania", "Pennsylvania_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Rhode Island", "Rhode_Island_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("South Carolina", "South_Carolina_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Tennessee", "Tennessee_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Utah", "Utah_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Vermont", "Vermont_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Virginia", "Virginia_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Washington D.C.", "Washington_DC_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("West Virginia", "West_Virginia_state#Amount_dueto_be_refunded");
		usaTaxAmountRowColumnMap.put("Wisconsin", "Wisconsin_state#Amount_dueto_be_refunded");
		
	}



	/**
	 * Stores the list reference as given, without copying it.
	 */
	GtcpDeclarePayRefundEnum(String templateType, String taxationSysId, String taxCategoryId, List<String> rowColumn) {
		this.templateType = templateType;
		this.taxationSysId = taxationSysId;
		this.taxCategoryId = taxCategoryId;
		this.rowColumn = rowColumn;
	}


	/**
	 * Step one keeps the last constant that matches all three keys ignoring case. Step two returns
	 * the first "_DEFAULT" constant with the same template type. For example, ("Overseas_CIT", the
	 * DEU id, "1641486689354421248") gives OVERSEAS_CIT_DEU_DEU_CIT, and "overseas_cit" with any
	 * other ids falls back to OVERSEAS_CIT_DEFAULT.
	 */
	public static GtcpDeclarePayRefundEnum getGtcpDeclarePayEnumByMultiCondition(String templateType, String taxationSysId, String taxCategorId) {
		GtcpDeclarePayRefundEnum declarePayEnum = null;
		// The loop has no break, so if two constants ever matched all three keys, the one declared
		// later would win.
		for (GtcpDeclarePayRefundEnum gtcpDeclarePayRefundEnum : GtcpDeclarePayRefundEnum.values()) {
			if (StringUtil.equalsIgnoreCase(gtcpDeclarePayRefundEnum.templateType, templateType) &&
					StringUtil.equalsIgnoreCase(gtcpDeclarePayRefundEnum.taxationSysId, taxationSysId)
					&& StringUtil.equalsIgnoreCase(gtcpDeclarePayRefundEnum.taxCategoryId, taxCategorId)) {
				declarePayEnum = gtcpDeclarePayRefundEnum;
			}
		}
		if (null != declarePayEnum) {
			return declarePayEnum;
		}
		// This step runs only when no exact match was found. It ignores both ids, and constant
		// names are compared as written, so the suffix check is case-sensitive.
		for (GtcpDeclarePayRefundEnum gtcpDeclarePayRefundEnum : GtcpDeclarePayRefundEnum.values()) {
			if (StringUtil.equalsIgnoreCase(gtcpDeclarePayRefundEnum.templateType, templateType)
					&& gtcpDeclarePayRefundEnum.name().contains("_DEFAULT")) {
				return gtcpDeclarePayRefundEnum;
			}
		}
		// A template type with no default constant, such as "USA_CIT" called with any other ids,
		// ends here with null, so callers must handle a null result.
		return null;
	}

	/**
	 * Returns the constant's own list, so changes are rejected: set fails for a singletonList, and
	 * add or remove fails for any list.
	 */
	public List<String> getRowColumn() {
		return rowColumn;
	}


	/**
	 * Returns the shared map itself, so a put by any caller changes what every later caller sees.
	 */
	public static Map<String, String> getUsaTabTaxAreaGroupMap() {
		return usaTabTaxAreaGroupMap;
	}

	/**
	 * Also returns the shared map itself, not a copy.
	 */
	public static Map<String, String> getUsaTaxAmountRowColumnMap() {
		return usaTaxAmountRowColumnMap;
	}
}
