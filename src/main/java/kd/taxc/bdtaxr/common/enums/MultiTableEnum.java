/*
 * Resolves which main and detail declaration tables belong to a model: a model id goes through
 * MODEL_MAP to its number, and the number goes to the constant that holds the two table names.
 * MODEL_MAP is loaded once from every "tpo_model" row when the class initializes, so models added
 * later are not found until the class is loaded again. getMultiTableByModelNumber ignores case,
 * while the id-based lookups compare the number exactly.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public enum MultiTableEnum {
	TSCOO1("TSC001", "tpo_declare_main_tsc", "tpo_declare_detail_tsc"),
	TSD001("TSD001", "tpo_declare_main_tsd", "tpo_declare_detail_tsd");
	
	private String model;
	
	private String declareMainTable;
	
	private String declareDetailTabled;
	
	/**
	 * Keys are model ids as strings and values are model numbers. Rows with an empty id or number
	 * are skipped.
	 */
	public static Map<String, String> MODEL_MAP = new HashMap<>(10);
	
	static {
		// A null filter queries every "tpo_model" row, reading only its id and number.
		DynamicObjectCollection coll = QueryServiceHelper.query("tpo_model", "id,number", null);
		if(coll != null) {
			for (DynamicObject obj : coll) {
				String fid = obj.getString("id");
				String fnumber = obj.getString("number");
				if(StringUtil.isNotEmpty(fid) && StringUtil.isNotEmpty(fnumber)) {
					MODEL_MAP.put(fid, fnumber);
				}
			}
		}
	}
	
	MultiTableEnum(String model, String declareMainTable, String declareDetailTabled) {
		this.model = model;
		this.declareMainTable = declareMainTable;
		this.declareDetailTabled = declareDetailTabled;
	}
	
	public static MultiTableEnum getMultiTableByModelNumber(String number) {
		for (MultiTableEnum tableEnum : MultiTableEnum.values()) {
			if(tableEnum.model.equalsIgnoreCase(number) ) {
				return tableEnum;
			}
		}
		return null;
	}
	
	/**
	 * Returns null when the id is null, has no number in MODEL_MAP, or its number matches no
	 * constant exactly, for example "tsc001".
	 */
	public static DeclareTable getDeclareTable(Long modelId) {
		if(modelId == null) {
			return null;
		}
		String model = MODEL_MAP.get(modelId.toString());
		if(StringUtil.isEmpty(model)) {
			return null;
		}
		for (MultiTableEnum value : MultiTableEnum.values()) {
			if(value.model .equals(model)) {
				return new DeclareTable(value.declareMainTable, value.declareDetailTabled);
			}
		}
		return null;
	}
	
	/**
	 * Scans MODEL_MAP and returns the id of the first entry with this number. HashMap order is
	 * unspecified, so duplicate numbers give no fixed result.
	 */
	public static Long getModelIdByNumber(String number) {
		for (Map.Entry<String, String> entry : MODEL_MAP.entrySet()) {
			if(entry.getValue().equals(number)) {
				return Long.valueOf(entry.getKey());
			}
		}
		return null;
	}
	public static String getDetailTable(Long modelId) {
		if(modelId == null) {
			return null;
		}
		String model = MODEL_MAP.get(modelId.toString());
		if(StringUtil.isEmpty(model)) {
			return null;
		}
		for (MultiTableEnum value : MultiTableEnum.values()) {
			if(value.model .equals(model)) {
				return value.declareDetailTabled;
			}
		}
		return null;
	}
	
	/**
	 * Scanning the keys with equals gives the same result as MODEL_MAP.get(id).
	 */
	public static String getModelNumberById(String id) {
		for (Map.Entry<String, String> entry : MODEL_MAP.entrySet()) {
			if(entry.getKey().equals(id)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public String getDeclareMainTable() {
		return declareMainTable;
	}

	public String getDeclareDetailTabled() {
		return declareDetailTabled;
	}

	public String getModel() {
		return model;
	}
	
	

}
