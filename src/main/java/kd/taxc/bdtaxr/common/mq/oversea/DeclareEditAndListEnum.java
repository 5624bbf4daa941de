/*
 * Pairs each declaration edit form identifier with the list form that shows the same declarations.
 * valueOfCode scans the constants in declaration order and returns the first whose edit form
 * equals the argument, or null when none match, including for a null argument.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

/**
 * 申报编辑页面与列表页面的对应关系
 */
@Deprecated
public  enum DeclareEditAndListEnum {
	// 参数：编辑页面标识，列表标识
	tcvat_declare("tcvat_declare_home","tcvat_zzs_declare_list"),
	//增值税预缴
	tcvat_prepay_declare("tcvat_prepay_declare_home","tcvat_prepay_declare_bill"),
	//企业所得税预缴
	tccit_prepay_declare("tccit_seasonal_declare2","tccit_query_report"),
	tccit_declare("tccit_newmainpage","tccit_quarterly_report"),
	tcret_declare("tcret_pbt_declare_home","tcret_query_report"),
	totf_tysb("totf_ghjfsljs_declare","totf_tysb_declare_main");
	
	
	private String editForm;
	private String listForm;
	
	DeclareEditAndListEnum(String editForm, String listForm){
		this.editForm = editForm;
		this.listForm = listForm;
	}
	
	/**
	 * The comparison is case-sensitive, so an identifier that differs only in case gives null.
	 */
	public static DeclareEditAndListEnum valueOfCode(String editForm) {
        for (DeclareEditAndListEnum value : DeclareEditAndListEnum.values()) {
            if (value.getEditForm().equals(editForm)) {
                return value;
            }
        }
        return null;
    }
	
	public String getEditForm() {
		return this.editForm;
	}
	
	public String getListForm() {
		return this.listForm;
	}
	
	
}
