/*
 * Lists working-paper categories, each tied to an app id and a draft type, with two reverse
 * lookups from a string to its constant.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 底稿类别枚举类
 */
public enum DraftCateGory {

	/**
	 * In every constant, category and draftType hold the same string, so both lookups resolve a
	 * given string to the same constant.
	 */
	ZZS("zzs","tcvat","zzs"),
	QYSDSNB("qysdsnb","tccit","qysdsnb"),
	QYSDSJB("qysdsjb","tccit","qysdsjb"),
	HW_QYSDS("hwqysds","gtcp","hwqysds"),
	HW_ZZS("hwzzs","gtcp","hwzzs");
	private String category;

    private String appId;

	private String draftType;

	DraftCateGory(String category,String appId,String draftType) {
		this.category = category;
		this.appId = appId;
		this.draftType = draftType;
	}

	public String getCategory() {
		return this.category;
	}
	public String getDraftType(){
		return this.draftType;
	}
	public String getAppId(){
		return appId;
	}
	/**
	 * Case-sensitive scan that returns null for an unmatched or null category, so callers must
	 * null-check.
	 */
	public static DraftCateGory valueOfCode(String category) {
		for(DraftCateGory value: DraftCateGory.values()){
			if(value.getCategory().equals(category)){
				return value;
			}
		}
		return null;
	}
	/**
	 * Same null-on-miss rule as valueOfCode, matched against draftType instead.
	 */
	public static DraftCateGory valueOfDraftType(String draftType) {
		for(DraftCateGory value: DraftCateGory.values()){
			if(value.getDraftType().equals(draftType)){
				return value;
			}
		}
		return null;
	}
}
