/*
 * Maps the entity name of a page to the name of the declaration entity that must be locked while
 * that page is used. getEntity(String) scans the constants for the first page name equal to its
 * argument, compared exactly and with case kept, and returns that constant's entity, or null when
 * no constant matches, including when the argument is null.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 页面实体与需锁定的申报实体映射
 */
public enum MutexMappingEnum {
	/**
	 * Several pages share one lock entity, so the mapping runs many to one and can't be reversed
	 * by entity name.
	 */
	TCVAT_DECLARE_HOME("tcvat_declare_home","tcvat_nsrxx"),/* 增值税台账与申报—申报首页 */
	TCVAT_WKPSR("tcvat_wkpsr","tcvat_nsrxx"),/* 增值税台账与申报—未开票登记 */
	ITP_PAPERS_EDIT("itp_papers_edit","tpo_declare_main_tsd"),
	GTCP_NORMAL_DECLARE("gtcp_normal_declare","tpo_declare_main_tsd"),
	ITP_ACCRUAL_DECLARE_THAN("itp_accrual_declare_than","tpo_declare_main_tsd"),
	TCVAT_TAXREFUND_EDIT("tcvat_taxrefund_edit","tpo_declare_main_tsd"),
	RDESD_YHMXB_EDIT("rdesd_yhmxb_edit","tpo_declare_main_tsd"),/* 优惠明细表 */
	GTCP_ACCRUAL_DECLARE_THAN("gtcp_accrual_declare_than","tpo_declare_main_tsd"),
	/**
	 * The lookup uses the page string, not the constant name: this constant answers for
	 * "tcvat_jzjt_draft_edit".
	 */
	TCVAT_JZJT_TSJS_DRAFT("tcvat_jzjt_draft_edit","tpo_declare_main_tsd"),/* 即征即退退税计算 */
	TCVAT_JZJT_TSSQB("tcvat_jzjt_tssqb_edit","tpo_declare_main_tsd"),/* 即征即退退税申请表 */
	VAT_RTA("tcvat_rta_edit","tpo_declare_main_tsd"),/*金融机构执行准备金率差异计算表 */
	TCVAT_NCP_DEDUCTION_EDIT("tcvat_ncp_deduction_edit","tpo_declare_main_tsd"), /*《农产品核定扣除会计核算科目设置》专用 */
	GTCP_JT_DECLARE_THAN("gtcp_jt_declare_than","tpo_declare_main_tsd"),
	TCNFEP_DKDJ_DECLARE_NEW("tcnfep_dkdj_declare_new","tpo_declare_main_tsc"),
	TCNFEP_KJ_DECLARE_NEW("tcnfep_kj_declare_new","tpo_declare_main_tsc"),
	ICTM_DRAFT_EDIT("ictm_draft_edit","tpo_declare_main_tsc"),
	ICTM_DECLARE_EDIT("ictm_declartion_edit","tpo_declare_main_tsc"),
	CIT_RTA("tccit_citrta_edit","tpo_declare_main_tsd"),/* 金融机构执行准备金率差异(企业所得税)计算表  */
	RDESD_GXGYYHMXB_EDIT("rdesd_gxqyyhmxb_edit","tpo_declare_main_tsd"),/* 高新企业优惠明细表 */
	TCCIT_SEASONAL_DECLARE2("tccit_seasonal_declare2", "tcvat_nsrxx"),/*企业所得税季度申报*/
	TCCIT_NEWMAINPAGE("tccit_newmainpage", "tcvat_nsrxx"),/* CIT新主页 */
	TOTF_CJRJYBZJ("totf_cjrjybzj_declare","tpo_declare_main_tsc"),/*残疾人就业保障金*/
	TCCT_XFSJFJ("tcct_xfsjfj_declare","tpo_declare_main_tsc"),
	;
	
	/**
	 * The page entity name used as the lookup key, so it should stay unique across constants,
	 * because only the first match is returned.
	 */
	private String dynamicEntity;
	
	private String entity;
	
	MutexMappingEnum(String dynamicEntity, String entity){
		this.dynamicEntity = dynamicEntity;
		this.entity = entity;
	}

	public String getDynamicEntity() {
		return dynamicEntity;
	}

	public String getEntity() {
		return entity;
	}
	
	/**
	 * Because comparison is exact, "TCVAT_WKPSR" finds nothing, while "tcvat_wkpsr" returns
	 * "tcvat_nsrxx".
	 */
	public static String getEntity(String dynamicEntity) {
		for (MutexMappingEnum value : MutexMappingEnum.values()) {
			if(value.getDynamicEntity().equals(dynamicEntity)) {
				return value.getEntity();
			}
		}
		return null;
		
	} 

}
