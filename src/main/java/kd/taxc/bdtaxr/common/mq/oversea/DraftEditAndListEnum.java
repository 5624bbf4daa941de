/*
 * Pairs each draft edit form identifier with its list form. valueOfCode does a case-sensitive
 * linear scan and returns the first matching constant, or null for an unknown or null identifier.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

/**
 * 底稿编辑页面与列表页面的对应关系
 */
public  enum DraftEditAndListEnum {
	// 参数：编辑页面标识，列表标识
 	gtcp_declare("gtcp_normal_declare","gtcp_normal_draft_list"),
	//应计暂估单据
	gtcp_draft("gtcp_accrual_declare_than","gtcp_normal_jt_list"),
	//补差单据
	gtcp_sjjt_than("gtcp_jt_declare_than","gtcp_jt_declare_than_list"),
	
	itp_draft("itp_papers_edit","itp_draft_query_list");
	
	private String editForm;
	private String listForm;
	
	DraftEditAndListEnum(String editForm, String listForm){
		this.editForm = editForm;
		this.listForm = listForm;
	}
	
	/**
	 * Callers must handle the null result, since no default constant is returned.
	 */
	public static DraftEditAndListEnum valueOfCode(String editForm) {
        for (DraftEditAndListEnum value : DraftEditAndListEnum.values()) {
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
