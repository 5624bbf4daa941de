/*
 * Defines the string codes that name declaration-template types and sorts them into lookups.
 * Static blocks fill DRAFT_TEMPLATE_MAP, FINANCE_MAP and TYPE_MAP once, at class load, in source
 * order; each block sits after the field it fills. getTypeByValue and
 * getDraftTypeByDraftTemplateType scan a group map and turn a member code into its group key.
 * getMap and getNsrtypemap build a new ordered code-to-label map on each call, loading labels
 * through ResManager.loadKDString, and the two maps can give one code different labels. The public
 * lists and getTypeMap/getFinanceMap hand out shared, changeable collections.
 */
package kd.taxc.bdtaxr.common.constant;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 申报表模板类型常量 	Constants for declare table template type
 * 
 */
public class TemplateTypeConstant {
	/**
	 * 一般纳税人增值税及附加 	VAT of general taxpayers and their surcharges
	 */
	public static final String ZZSYBNSR = "zzsybnsr";

	/**
	 * 增值税一般纳税人草稿	VAT of general taxpayers draft
	 */
	public static final String DRAFT_ZZSYBNSR = "draft_zzsybnsr";

	/**
	 * 增值税草稿一般纳税人计提	VAT of General Taxpayers Draft General Taxpayer Accrual
	 */
	public static final String DRAFT_ZZSYBNSR_SJJT = "draft_zzsybnsr_sjjt";

	/**
	 * 增值税草稿小规模纳税人	VAT of Small Scale Taxpayers Draft
	 */
	public static final String DRAFT_ZZSXGMNSR = "draft_zzsxgmnsr";

	/**
	 * 增值税草稿小规模纳税人计提	VAT of Small Scale Taxpayers Draft Small Scale Taxpayers Accrual
	 */
	public static final String DRAFT_ZZSXGMNSR_SJJT = "draft_zzsxgmnsr_sjjt";

	/**
	 * 增值税草稿一般企业汇总	VAT of general taxpayers(Headquarters) Draft
	 */
	public static final String DRAFT_ZZSYBNSR_YBHZ = "draft_zzsybnsr_ybhz";
	
	/**
	 * 增值税草稿一般企业汇总计提	VAT of general taxpayers(Headquarters) Draft Headquarters Accrual
	 */
	public static final String DRAFT_ZZSYBNSR_YBHZ_SJJT = "draft_zzsybnsr_ybhz_sjjt";

	/**
	 * 增值税草稿一般企业汇总（仅总机构）	VAT of general taxpayers(Headquarters only) Draft
	 */
	public static final String DRAFT_ZZSYBNSR_HZ_ZJG = "draft_zzsybnsr_hz_zjg";
	
	/**
	 * 增值税草稿一般企业汇总（仅总机构）计提	VAT of general taxpayers(Headquarters only) Draft Headquarters Accrual
	 */
	public static final String DRAFT_ZZSYBNSR_HZ_ZJG_SJJT = "draft_zzsybnsr_hz_zjg_sjjt";

	/**
	 * 增值税草稿一般纳税人分支机构	VAT of general taxpayers(Headquarters) Draft branch
	 */
	public static final String DRAFT_ZZSYBNSR_HZ_FZJG = "draft_zzsybnsr_hz_fzjg";

	/**
	 * 增值税草稿一般企业预征方式总机构	VAT of Advance collection mode head office Draft
	 */
	public static final String DRAFT_ZZSYBNSR_YZ_ZJG = "draft_zzsybnsr_yz_zjg";
	
	/**
	 * 增值税草稿一般企业预征方式总机构计提	VAT of Advance collection mode head office Draft Headquarters Accrual
	 */
	public static final String DRAFT_ZZSYBNSR_YZ_ZJG_SJJT = "draft_zzsybnsr_yz_zjg_sjjt";

	/**
	 * 增值税草稿一般企业预征方式分支机构	VAT of Advance collection mode branch Draft
	 */
	public static final String DRAFT_ZZSYBNSR_YZ_FZJG = "draft_zzsybnsr_yz_fzjg";
	
	/**
	 * 增值税草稿一般企业预征方式分支机构计提	VAT of Advance collection mode branch Draft branch Accrual
	 */
	public static final String DRAFT_ZZSYBNSR_YZ_FZJG_SJJT = "draft_zzsybnsr_yz_fzjg_Sjjt";

	/**
	 * 一般纳税人总机构汇总申报
	 *
	 * @deprecated
	 */
	@Deprecated
	public static final String ZZSYBNSR_ZJG = "zzsybnsr_zjg";

	/**
	 * 一般纳税人总机构汇总申报	VAT of general taxpayers(Headquarters)
	 */
	public static final String ZZSYBNSR_YBHZ = "zzsybnsr_ybhz";

	/**
	 * 一般纳税人总机构仅汇总申报	VAT of general taxpayers(Headquarters only)
	 */
	public static final String ZZSYBNSR_HZ_ZJG = "zzsybnsr_hz_zjg";

	/**
	 * 一般纳税人分支机构汇总申报	VAT of general taxpayers(Headquarters) branch
	 */
	public static final String ZZSYBNSR_HZ_FZJG = "zzsybnsr_hz_fzjg";

	/**
	 * 一般纳税人种类
	 */
	public static final String ZZSYBNSR_YBFZ = "zzsybnsr_ybfz";

	/**
	 * 一般纳税人分支机构申报	VAT of general taxpayers branch
	 *
	 * @deprecated
	 */
	@Deprecated
	public static final String ZZSYBNSR_FZJG = "zzsybnsr_fzjg";

	/**
	 * 一般纳税人总机构预征方式 总机构
	 */
	public static final String ZZSYBNSR_YZ_ZJG = "zzsybnsr_yz_zjg";

	/**
	 * 一般纳税人总机构预征方式 分支机构
	 */
	public static final String ZZSYBNSR_YZ_FZJG = "zzsybnsr_yz_fzjg";

	/**
	 * 小规模增值税及附加税费	VAT of small-scale taxpayers and their surcharges
	 */
	public static final String ZZSXGMNSR = "zzsxgmnsr";

	/**
	 * 增值税台账	VAT account
	 */
	public static final String ZZSTZ = "zzstz";

	/**
	 * 小规模增值税季度	VAT Taxdeclare
	 */
	public static final String ZZSXGMNSRJIDU = "zzsxgmnsrjidu";

	/**
	 * 增值税纳税季度申报台帐	VAT payment return
	 */
	public static final String ZZSACCOUNT = "zzsaccount";
	/**
	 * Companion of ZZSACCOUNT. It sits beside it in the "zzs" group of TYPE_MAP and has its own
	 * label (key TemplateTypeConstant_38) in getMap, but getNsrtypemap holds neither code, so get
	 * returns null there.
	 */
	public static final String ZZSACCOUNT_SJJT = "zzsaccount_sjjt";

	/**
	 * 增值税纳税月度申报台帐	VAT payment return
	 */
	public static final String ZZSACCOUNTMONTH = "zzsaccountmonth";
	/**
	 * Companion of ZZSACCOUNTMONTH, labeled with key TemplateTypeConstant_40 in getMap and grouped
	 * under "zzs". Like the quarterly pair, neither code has an entry in getNsrtypemap.
	 */
	public static final String ZZSACCOUNTMONTH_SJJT = "zzsaccountmonth_sjjt";
	
	/**
	 * 增值税预缴税款表
	 */
	public static final String ZZSYJSKB = "zzsyjskb";

	/**
	 * 企业所得税预缴底稿总览表
	 */
	public static final String QYSDS_DRAFT_CALC = "qysds_draft_calc";

	/**
	 * 核定所得税月报
	 */
	public static final String QYSDS_HDZS_YB = "qysds_hdzs_yb";

	/**
	 * 核定所得税预缴
	 */
	public static final String QYSDS_HDZS_JB = "qysds_hdzs_jb";

	/**
	 * 核定所得税年报
	 */
	public static final String QYSDS_HDZS_NB = "qysds_hdzs_nb";

	/**
	 * 企业所得税月报	corporate income tax monthly report
	 */
	public static final String QYSDSYB = "qysdsyb";

	/**
	 * 企业所得税季报	预缴
	 */
	public static final String QYSDSJB = "qysdsjb";
	
	/**
	 * 企业所得税季报草稿	预缴
	 */
	public static final String DRAFT_QYSDSJB = "draft_qysdsjb";

	/**
	 * 企业所得税年报	settled
	 */
	public static final String QYSDSNB = "qysdsnb";

	/**
	 * 企业所得税年报草稿
	 */
	public static final String DRAFT_QYSDSNB = "draft_qysdsnb";

	/**
	 * 企业所得税分支机构汇总年报	settled
	 */
	public static final String QYSDSNB_FZJG = "qysdsnb_fzjg";

	/**
	 * 企业所得税年报底稿
	 */
	public static final String QYSDSNB_DG = "qysdsnb_dg";

	/**
	 * 附加税费 surcharges
	 */
	public static final String FJSF = "fjsf";

	/**
	 * 印花税	stamp tax
	 */
	public static final String YHS = "yhs";

	/**
	 * 印花税草稿
	 */
	public static final String DRAFT_YHS = "draft_yhs";

	/**
	 * 房产税	property tax
	 */
	public static final String FCS = "fcs";

	/**
	 * 从价计征房产税
	 */
	public static final String FCS_PRICE = "fcsprice";

	/**
	 * 从租计征房产税
	 */
	public static final String FCS_HIRE = "fcshire";

	/**
	 * 城镇土地使用税	urban land use tax
	 */
	public static final String CZTDSYS = "cztdsys";

	/**
	 * 房产和城镇土地使用税 urban land use tax and property tax
	 */
	public static final String FCSCZTDSYS = "fcscztdsys";

	/**
	 * 消费税 consumption tax
	 */
	public static final String XFS = "xfs";

	/**
	 * 消费税草稿
	 */
	public static final String DRAFT_XFS = "draft_xfs";

	/**
	 * 卷烟批发消费税 consumption tax
	 */
	public static final String XFSJYPF = "xfsjypf";
	/**
	 * 卷烟批发消费税草稿 consumption tax
	 */
	public static final String DRAFT_XFSJYPF = "draft_xfsjypf";

	/**
	 * 消费税酒类 consumption tax
	 */
	public static final String XFSJL = "xfsjl";

	/**
	 * 消费税成品油 consumption tax
	 */
	public static final String XFSCPY = "xfscpy";

	/**
	 * 消费税小汽车 consumption tax
	 */
	public static final String XFSXQC = "xfsxqc";

	/**
	 * 消费税电池 consumption tax
	 */
	public static final String XFSDC = "xfsdc";

	/**
	 * 消费税涂料 consumption tax
	 */
	public static final String XFSTL = "xfstl";

	/**
	 * 消费税其他 consumption tax
	 */
	public static final String XFSQT = "xfsqt";

	/**
	 * 环保税 environmental protection tax
	 */
	public static final String TCEPT = "tcept";

	/**
	 * 车船税 annual tax on vehicles and vessels
	 */
	public static final String TCVVT = "tcvvt";

	/**
	 * 烟叶税
	 */
	public static final String YYS = "yys";

	/**
	 * 资源税
	 */
	public static final String TCRT = "tcrt";

	/** 现金流量表 */
	public static final String XJLLB = "xjllb";
	/** 合并现金流量表 */
	public static final String HBXJLLB = "hbxjllb";
	/** 资产负债表 */
	public static final String ZCFZB = "zcfzb";
	/** 合并资产负债表 */
	public static final String HBZCFZB = "hbzcfzb";
	/** 利润表 */
	public static final String LRB = "lrb";
	/** 合并利润表 */
	public static final String HBLRB = "hblrb";
	/** 所有者权益变动表 */
	public static final String SYZQYBDB = "syzqybdb";
	/** 合并所有者权益变动表 */
	public static final String HBSYZQYBDB = "hbsyzqybdb";

	/** 千户集团 国别财务 */
	public static final String QHJTBS_GBCW = "gbcw";
	/** 千户集团 合并财务 */
	public static final String QHJTBS_HBCW = "hbcw";
	/** 千户集团 名称信息 */
	public static final String QHJTBS_MCXXB = "mcxxb";

	/** 重点税源 企业信息 */
	public static final String ZDSYBS_QYXXB = "zdsybsqyxxb";

	/** 一般企业_未执行 */
	public static final String FR0001 = "FR0001";
	/** 一般企业_已执行 */
	public static final String FR0002 = "FR0002";
	/** 小企业会计准则 */
	public static final String FR0003 = "FR0003";
	/** 企业会计制度 */
	public static final String FR0004 = "FR0004";
	/**
	 * FR0005 through FR0010 are in no TYPE_MAP group and in neither label map. So
	 * getTypeByValue("FR0007") returns null and getMap().get("FR0007") is null, while
	 * FR0001–FR0004 and FR0011 resolve to "cwbs".
	 */
	public static final String FR0005 = "FR0005";
	public static final String FR0006 = "FR0006";
	public static final String FR0007 = "FR0007";
	public static final String FR0008 = "FR0008";
	public static final String FR0009 = "FR0009";
	public static final String FR0010 = "FR0010";
	/** 金融企业会计准则 */
	public static final String FR0011 = "FR0011";

	/**
	 * 财务报表
	 */
	public static final String CWBB = "cwbb";

	/**
	 * 财务指标
	 */
	public static final String CWBS = "cwbs";

	/**
     * 财务报表-年度
     */
	public static final String CWBB_ND = "cwbbnd";

	/**
	 * 财务报表-上年年度
	 */
	public static final String CWBB_FND = "cwbbfnd";

	/** 千户集团报送 */
	public static final String QHJTBS = "qhjtbs";

	/** 重点税源报送 */
	public static final String ZDSYBS = "zdsybs";

	/** 财产行为税 */
	public static final String CCXWS = "ccxws";
	/** 其他税费 */
	public static final String QTSF = "qtsf";

	/**
	 * 土地增值税
	 */
	public static final String LAT = "lat";

	/**
	 * 土地增值税预缴税源
	 */
	public static final String LATYJ = "latyj";

	/**
	 * 土地增值税清算税源
	 */
	public static final String LATQS = "latqs";

	/**
	 * 土地增值税尾盘税源
	 */
	public static final String LATWP = "latwp";

	/**
	 * 水资源税
	 */
	public static final String TCWAT = "tcwat";
	/**
	 * The value is "szys_a", with no "tcwat" prefix. TYPE_MAP lists this code and TCWAT_DECLARE_B
	 * under the TCWAT key, so getTypeByValue("szys_a") returns "tcwat". TCWAT itself is in no
	 * group, so getTypeByValue("tcwat") returns null.
	 */
	public static final String TCWAT_DECLARE_A = "szys_a";
	/**
	 * This value is also written as the literal "szys_b" in DECLARE_TWO_TYPE, so a new value here
	 * means editing that literal as well.
	 */
	public static final String TCWAT_DECLARE_B = "szys_b";

	/** 车辆购置税 */
	public static final String TVPT = "tvpt";
	/** 出口退税 */
	public static final String DRAWBACK = "drawback";
	/** 企业出口汇总 */
	public static final String ETRSCSUM = "etrscsum";

	/**
	 * 跨境代扣代缴企业申报
	 */
	public static final String TCNFEP = "tcnfep";

	/**
	 * 代扣代缴
	 */
	public static final String DKDJ = "dkdj";
	/**
	 * 扣缴企业所得税
	 */
	public static final String KJQYSDS = "kjqysds";
	/**
	 * 新加坡增值税
	 */
	public static final String SGP_VAT = "sgp_vat";

	/** 其他税费_通用申报表 */
	public static final String QTSF_TYSBB = "qtsf_tysbb";
	/** 其他税费_非税收入通用申报表 */
	public static final String QTSF_FSSTYSBB = "qtsf_fsstysbb";
	/** 其他税费_通用 */
	public static final String QTSF_TY = "qtsf_ty";

	/** 文化事业建设费 */
	public static final String TOTF_WHSYJSF = "whsyjsf";
	/** 工会经费 */
	public static final String TOTF_GHJF = "ghjf";
	/** 水利建设基金 */
	public static final String TOTF_SLJSJJ = "sljsjj";
	/** 垃圾处理费 */
	public static final String TOTF_LJCLF = "ljclf";
	/** 城镇垃圾处理费 */
	public static final String TOTF_CZLJCLF = "czljclf";
	/** 地方水利建设基金 */
	public static final String TOTF_DFSLJSJJ = "dfsljsjj";
	/** 工会筹备金 */
	public static final String TOTF_GHCBJ = "ghcbj";
	/** 堤围防护费 */
	public static final String TOTF_DWFHF = "dwfhf";
	/** 水土保持补偿费 */
	public static final String TOTF_STBCBCF = "stbcbcf";

	/** 水土保持补偿费-建设期收入 */
	public static final String TOTF_STBCBCF_JSQSR = "stbcbcf_jsqsr";
	/** 水土保持补偿费-开采期收入 */
	public static final String TOTF_STBCBCF_KCQSR = "stbcbcf_kcqsr";
	/** 水土保持补偿费-其他收入 */
	public static final String TOTF_STBCBCF_QTSR = "stbcbcf_qtsr";

	/** 残疾人就业保障金 */
	public static final String TOTF_CJRJYBZJ = "totf_cjrjybzj";

	/** 研发费用加计扣除汇总申报表 */
	public static final String RDESD_HZ = "HZB001";
	/** 研发费用加计扣除明细申报表 */
	public static final String RDESD_MX = "MXB001";

	/** 增值税退税月报 */
	public static final String TCVAT_TAXREFUND = "tcvat_taxrefund";

	/**
	 * 农产品底稿
	 */
	public static final String NCPDG = "ncpdg";

	/**
	 * 农产品底稿导入
	 */
	public static final String NCPDG_IMPORT = "ncpdg_import";

	/**
	 * 即征即退计算底稿
	 */
	public static final String JZJT_TSJSDG = "jzjt_tsjsdg";

	/**
	 * 即征即退——退税申请表
	 */
	public static final String JZJT_TSSQB = "jzjt_tssqb";

	/** 研发费用加计扣除优惠明细表 */
	public static final String RDESD_YHMX = "rdesd_yhmx";

	/** 高新技术企业优惠明细表 */
	public static final String RDESD_GXQYYHMX = "rdesd_gxqyyhmx";

	/** 高新辅助账汇总表 */
	public static final String RDESD_HNTE_FZZHZ = "hnte_fzzhz";

	/**
	 * 千户集团月度报送
	 */
	public static final String QHJTYDBS = "qhjtydbs";

	/**
	 * 重点税源报送
	 */
	public static final String ZDSYBS_NEW = "zdsybs_new";
	/**
	 * 重点税源报送(月度)
	 */
	public static final String ZDSYBS_YD = "zdsybs_yd";
	/**
	 * 重点税源报送(季度)
	 */
	public static final String ZDSYBS_JD = "zdsybs_jd";

	/**
	 * 所得税季度计提
	 */
	public static final String SDSJT_BD = "sdsjt_bd";

	/**
	 * 所得税季度计提-计提
	 */
	public static final String SDSJT_JT = "sdsjt_jt";

	/**
	 * 关联交易申报
	 */
	public static final String GLJYSB = "gljysb";

	/**
	 * 关联交易底稿
	 */
	public static final String GLJYDG = "gljydg";

	/**
	 * 计提与申报表对比
	 */
	public static final String JTYSBBD_BD = "jtysbbd_bd";
	/**
	 * Companion of JTYSBBD_BD. getNsrtypemap gives both codes the resource key
	 * TemplateTypeConstant_91, so they show identical text, and neither code belongs to any
	 * TYPE_MAP group.
	 */
	public static final String JTYSBBD_JT = "jtysbbd_jt";

	/**
	 * 其他收入
	 */
	public static final String QTSF_QTSR = "qtsf_qtsr";

	/**
	 * 水利建设专项收入
	 */
	public static final String QTSF_SLJSZXSR = "qtsf_sljszxsr";

	/**
	 * Like QTSF_QTSR and QTSF_SLJSZXSR above, this code is in no TYPE_MAP group and has no label
	 * in either map, so every lookup in this class returns null for it.
	 */
	public static final String QTSF_JSXZSYXSFSR = "qtsf_jsxzsyxsfsr";

	/**
	 * 研发费用加计扣除
	 */
	public static final String RDESD = "rdesd";
	/**
	 * 研发费用加计扣除-辅助账汇总表
	 */
	public static final String RDESD_FZZHZ = "rdesd_fzzhz";
	/**
	 * 研发费用加计扣除-辅助账
	 */
	public static final String RDESD_FZZ = "rdesd_fzz";
	/**
	 * 研发费用加计扣除-优惠明细表
	 */
	public static final String RDESD_YHMXB = "rdesd_yhmxb";
	/**
	 * 海外税种
	 */
	public static final String OVERSEAS = "Overseas";
	/**
	 * 海外增值税
	 */
	public static final String OVERSEAS_VAT = "Overseas_VAT";
	/**
	 * 海外所得税
	 */
	public static final String OVERSEAS_CIT = "Overseas_CIT";
	/**
	 * 海外所得税（美国）
	 */
	public static final String USA_CIT = "USA_CIT";
	/**
	 * 海外增值税
	 */
	public static final String OVERSEAS_VAT_RTA = "Overseas_VAT_RTA";
	/**
	 * 海外所得税
	 */
	public static final String OVERSEAS_CIT_RTA = "Overseas_CIT_RTA";
	/**
	 * 海外所得税（美国）
	 */
	public static final String USA_CIT_RTA = "USA_CIT_RTA";

	/**
	 * 自然人——增值税
	 */
	public static final String VAT_RTA = "VAT_RTA";

 	/**
	 * 消费税及附加
	 */
	public static final String XFSJFJ = "xfsjfj";
	/**
	 * 居民企业特有
	 */
	public static final String CITRTA = "CITRTA";

	/**
	 * 草稿—申报表 a1-a2一对多关系
	 */
	private static final Map<String, String[]> DRAFT_TEMPLATE_MAP = new LinkedHashMap<>();

	/**
	 * Holds four draft accrual codes, and each also appears in TCVAT_SJJT_TYPES and in the "zzs"
	 * entry of DRAFT_TEMPLATE_MAP. Lists.newArrayList returns a growable ArrayList that all
	 * callers share, so an add or remove through this field changes it for everyone.
	 */
	public static final List<String> TCVAT_HZ_SJJT_TYPES = Lists.newArrayList(DRAFT_ZZSYBNSR_YZ_ZJG_SJJT,
			DRAFT_ZZSYBNSR_YZ_FZJG_SJJT,
			DRAFT_ZZSYBNSR_YBHZ_SJJT,
			DRAFT_ZZSYBNSR_HZ_ZJG_SJJT);

	/**
	 * Superset of TCVAT_HZ_SJJT_TYPES: the same four codes plus DRAFT_ZZSYBNSR_SJJT and
	 * DRAFT_ZZSXGMNSR_SJJT, six in all. It is also a shared growable ArrayList. Its contains
	 * method uses exact, case-sensitive equals, so callers should pass the constants rather than
	 * strings built by hand.
	 */
	public static final List<String> TCVAT_SJJT_TYPES = Lists.newArrayList(DRAFT_ZZSYBNSR_YZ_ZJG_SJJT,
			DRAFT_ZZSYBNSR_YZ_FZJG_SJJT,
			DRAFT_ZZSYBNSR_SJJT,
			DRAFT_ZZSXGMNSR_SJJT,
			DRAFT_ZZSYBNSR_YBHZ_SJJT,
			DRAFT_ZZSYBNSR_HZ_ZJG_SJJT);

	/**
	 * Seven codes. Arrays.asList returns a fixed-size list: set works, but add or remove throws
	 * UnsupportedOperationException. TOTF_CZLJCLF, TOTF_DFSLJSJJ and the TOTF_STBCBCF codes are
	 * not in it; the STBCBCF codes have their own list on the next line.
	 */
	public static final List<String> TOTF_TAXTYPE = Arrays.asList(TOTF_GHJF,TOTF_SLJSJJ,TOTF_LJCLF,TOTF_WHSYJSF,TOTF_GHCBJ,TOTF_DWFHF,TOTF_CJRJYBZJ);
	/**
	 * The four TOTF_STBCBCF codes, the base code first and then its three suffixed variants. It
	 * has the same fixed-size behavior as TOTF_TAXTYPE.
	 */
	public static final List<String> TOTF_TAXTYPE_STBCBCF = Arrays.asList(TOTF_STBCBCF,TOTF_STBCBCF_QTSR,TOTF_STBCBCF_KCQSR,TOTF_STBCBCF_JSQSR);
	static {
		// The key "zzs" has no constant of its own, and the same literal also keys TYPE_MAP. Its
		// array holds all 13 DRAFT_ZZS* codes, so getDraftTypeByDraftTemplateType maps, for
		// example, DRAFT_ZZSYBNSR_YZ_FZJG_SJJT to "zzs". This block must come after the
		// DRAFT_TEMPLATE_MAP field, because static initializers run top to bottom and the map is
		// null until its declaration runs.
		DRAFT_TEMPLATE_MAP.put("zzs",
				new String[] { DRAFT_ZZSYBNSR, DRAFT_ZZSXGMNSR, DRAFT_ZZSYBNSR_YBHZ,DRAFT_ZZSYBNSR_HZ_ZJG, DRAFT_ZZSYBNSR_HZ_FZJG,
								DRAFT_ZZSYBNSR_YZ_ZJG, DRAFT_ZZSYBNSR_YZ_FZJG,
								DRAFT_ZZSYBNSR_SJJT, DRAFT_ZZSXGMNSR_SJJT,DRAFT_ZZSYBNSR_YBHZ_SJJT,DRAFT_ZZSYBNSR_HZ_ZJG_SJJT,DRAFT_ZZSYBNSR_YZ_ZJG_SJJT,DRAFT_ZZSYBNSR_YZ_FZJG_SJJT});
		// Each of these two keys is a non-draft code whose array holds only its matching draft.
		// For example, getDraftTypeByDraftTemplateType(DRAFT_QYSDSJB) returns "qysdsjb". No draft
		// code appears in two groups, so the scan order of this map never changes a result.
		DRAFT_TEMPLATE_MAP.put(TemplateTypeConstant.QYSDSJB, new String[] { DRAFT_QYSDSJB });
		DRAFT_TEMPLATE_MAP.put(TemplateTypeConstant.QYSDSNB, new String[] { DRAFT_QYSDSNB });
	}

	/**
	 * Maps each statement code to a string identifier. It is declared here so it exists before the
	 * static block further down fills it.
	 */
	private static final Map<String, String> FINANCE_MAP = new LinkedHashMap<>();

	/**
	 * Builds a new LinkedHashMap on every call, so the put order below is its iteration order and
	 * nothing carries over between calls. Each label comes from ResManager.loadKDString at the
	 * time of the call, not at class load. A code that is never put here yields null from get.
	 */
	public static Map<String, String> getMap() {

		// 16 is only the starting capacity. About 80 entries follow, so the map resizes while it
		// fills, and insertion order stays intact.
		Map<String, String> map = new LinkedHashMap<>(16);

		// Each call passes a text, a key of the form TemplateTypeConstant_n and the group
		// "taxc-bdtaxr-common". Puts that pass the same key, as XFS and DRAFT_XFS do further down,
		// get the same label.
		map.put(TemplateTypeConstant.ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税及附加税费", "TemplateTypeConstant_0", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.DRAFT_ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税底稿", "TemplateTypeConstant_1", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_SJJT, ResManager.loadKDString("一般纳税人计提增值税底稿", "TemplateTypeConstant_2", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.DRAFT_ZZSXGMNSR, ResManager.loadKDString("小规模纳税人增值税底稿", "TemplateTypeConstant_3", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.DRAFT_ZZSXGMNSR_SJJT, ResManager.loadKDString("小规模纳税人计提增值税底稿", "TemplateTypeConstant_4", "taxc-bdtaxr-common", new Object[0]));
		// The deprecated codes ZZSYBNSR_ZJG and, three lines down, ZZSYBNSR_FZJG still get labels
		// here. A lookup by either code therefore still returns text, and both remain members of
		// the "zzs" group in TYPE_MAP.
		map.put(TemplateTypeConstant.ZZSYBNSR_ZJG, ResManager.loadKDString("一般纳税人总机构汇总申报", "TemplateTypeConstant_5", "taxc-bdtaxr-common", new Object[0]));
		// ZZSYBNSR_YBHZ uses key TemplateTypeConstant_6 here but TemplateTypeConstant_80 in
		// getNsrtypemap, so the two maps give this code different text.
		map.put(TemplateTypeConstant.ZZSYBNSR_YBHZ, ResManager.loadKDString("一般纳税人总机构一般企业汇总申报", "TemplateTypeConstant_6", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZZSYBNSR_HZ_ZJG, ResManager.loadKDString("一般企业汇总申报仅汇总", "TemplateTypeConstant_7", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZZSYBNSR_FZJG, ResManager.loadKDString("一般纳税人分支机构汇总申报", "TemplateTypeConstant_8", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZZSYBNSR_YZ_ZJG, ResManager.loadKDString("一般企业汇总申报预征方式总机构", "TemplateTypeConstant_9", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZZSYBNSR_YZ_FZJG, ResManager.loadKDString("一般企业汇总申报预征方式分支机构", "TemplateTypeConstant_10", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZZSXGMNSR, ResManager.loadKDString("小规模增值税及附加税费", "TemplateTypeConstant_11", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZZSXGMNSRJIDU, ResManager.loadKDString("小规模增值税季度", "TemplateTypeConstant_12", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZZSTZ, ResManager.loadKDString("增值税台账", "TemplateTypeConstant_13", "taxc-bdtaxr-common", new Object[0]));
		// QYSDSYB is labeled only in this map. It is absent from getNsrtypemap and from the
		// "qysds" group, so getTypeByValue("qysdsyb") returns null.
		map.put(TemplateTypeConstant.QYSDSYB, ResManager.loadKDString("企业所得税月报", "TemplateTypeConstant_14", "taxc-bdtaxr-common", new Object[0]));
		// QYSDSJB uses key _15 here. getNsrtypemap labels it with _81 instead and gives _15 to
		// DRAFT_QYSDSJB.
		map.put(TemplateTypeConstant.QYSDSJB, ResManager.loadKDString("企业所得税预缴", "TemplateTypeConstant_15", "taxc-bdtaxr-common", new Object[0]));
		// The same split applies to QYSDSNB: _16 here, _82 in getNsrtypemap, where _16 goes to
		// DRAFT_QYSDSNB.
		map.put(TemplateTypeConstant.QYSDSNB, ResManager.loadKDString("企业所得税年报", "TemplateTypeConstant_16", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.QYSDS_HDZS_YB, ResManager.loadKDString("核定所得税月报", "TemplateTypeConstant_17", "taxc-bdtaxr-common", new Object[0]));
		// QYSDS_DRAFT_CALC is a member of the "qysds" group but has no label in getNsrtypemap.
		map.put(TemplateTypeConstant.QYSDS_DRAFT_CALC, ResManager.loadKDString("企业所得税预缴底稿总览表", "TemplateTypeConstant_18", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.QYSDS_HDZS_JB, ResManager.loadKDString("核定所得税预缴", "TemplateTypeConstant_19", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.QYSDS_HDZS_NB, ResManager.loadKDString("核定所得税年报", "TemplateTypeConstant_20", "taxc-bdtaxr-common", new Object[0]));
		// QYSDSNB_FZJG reads through key _21 here and _83 in getNsrtypemap. The two
		// core-assessment codes below likewise use _19/_20 here and _84/_85 there.
		map.put(TemplateTypeConstant.QYSDSNB_FZJG, ResManager.loadKDString("分支机构企业所得税年报", "TemplateTypeConstant_21", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.QYSDSNB_DG, ResManager.loadKDString("企业所得税年报底稿", "TemplateTypeConstant_22", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.FJSF, ResManager.loadKDString("附加税费", "TemplateTypeConstant_23", "taxc-bdtaxr-common", new Object[0]));

		// Most of these codes form single-member groups in TYPE_MAP keyed by themselves, so
		// getTypeByValue("tcvvt") returns "tcvvt". TVPT is also listed in SINGLE_TAXLIMIT_TYPE.
		map.put(TemplateTypeConstant.TCVVT, ResManager.loadKDString("车船税", "TemplateTypeConstant_24", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.TVPT, ResManager.loadKDString("车辆购置税", "TemplateTypeConstant_25", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.TCRT, ResManager.loadKDString("资源税", "TemplateTypeConstant_26", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.TCEPT, ResManager.loadKDString("环保税", "TemplateTypeConstant_27", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.YYS, ResManager.loadKDString("烟叶税", "TemplateTypeConstant_28", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_29", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.FCS, ResManager.loadKDString("房产税", "TemplateTypeConstant_30", "taxc-bdtaxr-common", new Object[0]));
		// CZTDSYS and FCSCZTDSYS have their own keys in TYPE_MAP, but the FCS group, inserted
		// earlier, lists both. getTypeByValue therefore returns "fcs" for either code.
		map.put(TemplateTypeConstant.CZTDSYS, ResManager.loadKDString("城镇土地使用税", "TemplateTypeConstant_31", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.FCSCZTDSYS, ResManager.loadKDString("房产和城镇土地使用税", "TemplateTypeConstant_32", "taxc-bdtaxr-common", new Object[0]));
		// These four statements, together with the four HB-prefixed ones further down, are exactly
		// the eight codes that key FINANCE_MAP and fill the "cwbb" group.
		map.put(TemplateTypeConstant.XJLLB, ResManager.loadKDString("现金流量表", "TemplateTypeConstant_33", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZCFZB, ResManager.loadKDString("资产负债表", "TemplateTypeConstant_34", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.LRB, ResManager.loadKDString("利润表", "TemplateTypeConstant_35", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.SYZQYBDB, ResManager.loadKDString("所有者权益变动表", "TemplateTypeConstant_36", "taxc-bdtaxr-common", new Object[0]));

		// Quarterly and monthly account codes with their SJJT companions. All four are in the
		// "zzs" group, but getNsrtypemap has no label for any of them.
		map.put(TemplateTypeConstant.ZZSACCOUNT, ResManager.loadKDString("增值税纳税申报季度台账", "TemplateTypeConstant_37", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZZSACCOUNT_SJJT, ResManager.loadKDString("增值税计提纳税申报季度台账", "TemplateTypeConstant_38", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZZSACCOUNTMONTH, ResManager.loadKDString("增值税纳税申报月度台账", "TemplateTypeConstant_39", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZZSACCOUNTMONTH_SJJT, ResManager.loadKDString("增值税计提纳税申报月度台账", "TemplateTypeConstant_40", "taxc-bdtaxr-common", new Object[0]));

		// XFS and DRAFT_XFS pass the same key, TemplateTypeConstant_41, so they share one label;
		// XFSJYPF and its draft do the same with _42. DRAFT_XFS and DRAFT_XFSJYPF are in no
		// TYPE_MAP group, so getTypeByValue returns null for them even though they have labels.
		map.put(TemplateTypeConstant.XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_41", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.DRAFT_XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_41", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_42", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.DRAFT_XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_42", "taxc-bdtaxr-common", new Object[0]));
		// The FR codes use keys _43 to _47 here. getNsrtypemap labels FR0001 and FR0002 with _92
		// and _93 instead, and reuses _45 to _47 for the other three.
		map.put(TemplateTypeConstant.FR0001, ResManager.loadKDString("一般企业_未执行", "TemplateTypeConstant_43", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.FR0002, ResManager.loadKDString("一般企业_已执行", "TemplateTypeConstant_44", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.FR0003, ResManager.loadKDString("小企业会计准则", "TemplateTypeConstant_45", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.FR0004, ResManager.loadKDString("企业会计制度", "TemplateTypeConstant_46", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.FR0011, ResManager.loadKDString("金融企业会计准则", "TemplateTypeConstant_47", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.HBXJLLB, ResManager.loadKDString("合并现金流量表", "TemplateTypeConstant_48", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.HBZCFZB, ResManager.loadKDString("合并资产负债表", "TemplateTypeConstant_49", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.HBLRB, ResManager.loadKDString("合并利润表", "TemplateTypeConstant_50", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.HBSYZQYBDB, ResManager.loadKDString("合并所有者权益变动表", "TemplateTypeConstant_51", "taxc-bdtaxr-common", new Object[0]));

		// These values carry no "qhjtbs" prefix. All three are members of the QHJTBS group, so
		// getTypeByValue("gbcw") returns "qhjtbs".
		map.put(TemplateTypeConstant.QHJTBS_GBCW, ResManager.loadKDString("千户报表-个别财务报表", "TemplateTypeConstant_52", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.QHJTBS_HBCW, ResManager.loadKDString("千户报表-合并财务报表", "TemplateTypeConstant_53", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.QHJTBS_MCXXB, ResManager.loadKDString("千户集团名册信息表", "TemplateTypeConstant_54", "taxc-bdtaxr-common", new Object[0]));
		// QHJTBS uses key _55. The same key is reused for QHJTYDBS further down, so both codes
		// show identical text here, while getNsrtypemap gives QHJTBS key _88.
		map.put(TemplateTypeConstant.QHJTBS, ResManager.loadKDString("千户集团报送", "TemplateTypeConstant_55", "taxc-bdtaxr-common", new Object[0]));
		// ZDSYBS_QYXXB uses key _56 here and _89 in getNsrtypemap. In TYPE_MAP it is the only
		// member of the ZDSYBS group.
		map.put(TemplateTypeConstant.ZDSYBS_QYXXB, ResManager.loadKDString("重点税源企业基本信息表", "TemplateTypeConstant_56", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZZSYJSKB, ResManager.loadKDString("增值税预缴税款表", "TemplateTypeConstant_57", "taxc-bdtaxr-common", new Object[0]));
		// Of the DRAFT_ZZSYBNSR_YBHZ, HZ and YZ drafts, only these two are labeled in getMap. The
		// HZ_ZJG and YZ drafts are labeled only in getNsrtypemap, and DRAFT_ZZSYBNSR_HZ_FZJG is
		// labeled in neither.
		map.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_YBHZ, ResManager.loadKDString("汇总一般企业增值税底稿", "TemplateTypeConstant_58", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_YBHZ_SJJT, ResManager.loadKDString("汇总一般企业计提增值税底稿", "TemplateTypeConstant_59", "taxc-bdtaxr-common", new Object[0]));
		// CCXWS is a single-member group keyed by itself and also appears, as a literal, in
		// DECLARE_TWO_TYPE.
		map.put(TemplateTypeConstant.CCXWS, ResManager.loadKDString("财产行为税", "TemplateTypeConstant_60", "taxc-bdtaxr-common", new Object[0]));
		// The three land codes are grouped under the literal "lat", which equals LAT. LAT itself
		// is not a member, so getTypeByValue("lat") returns null, while getTypeByValue("latqs")
		// returns "lat".
		map.put(TemplateTypeConstant.LATYJ, ResManager.loadKDString("土地增值税预缴税源", "TemplateTypeConstant_61", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.LATQS, ResManager.loadKDString("土地增值税清算税源", "TemplateTypeConstant_62", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.LATWP, ResManager.loadKDString("土地增值税尾盘税源", "TemplateTypeConstant_63", "taxc-bdtaxr-common", new Object[0]));
		// TCWAT gets a label here even though no TYPE_MAP group lists it. Only its A and B declare
		// codes are members.
		map.put(TemplateTypeConstant.TCWAT, ResManager.loadKDString("水资源税", "TemplateTypeConstant_64", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.TCWAT_DECLARE_A, ResManager.loadKDString("水资源税纳税申报表A", "TemplateTypeConstant_65", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.TCWAT_DECLARE_B, ResManager.loadKDString("水资源税纳税申报表B", "TemplateTypeConstant_66", "taxc-bdtaxr-common", new Object[0]));
		// DRAWBACK's group contains the code itself and ETRSCSUM, so both resolve to "drawback".
		map.put(TemplateTypeConstant.DRAWBACK, ResManager.loadKDString("出口退税", "TemplateTypeConstant_67", "taxc-bdtaxr-common", new Object[0]));
		// DKDJ and KJQYSDS are grouped under TCNFEP, whose own code "tcnfep" has no label in
		// either map.
		map.put(TemplateTypeConstant.DKDJ, ResManager.loadKDString("代扣代缴", "TemplateTypeConstant_68", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.KJQYSDS, ResManager.loadKDString("扣缴企业所得税", "TemplateTypeConstant_69", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.SGP_VAT, ResManager.loadKDString("新加坡增值税", "TemplateTypeConstant_70", "taxc-bdtaxr-common", new Object[0]));
		// This is the only TOTF code labeled in getMap. It is also in TOTF_TAXTYPE and
		// DECLARE_TWO_TYPE.
		map.put(TemplateTypeConstant.TOTF_WHSYJSF, ResManager.loadKDString("文化事业建设费", "TemplateTypeConstant_71", "taxc-bdtaxr-common", new Object[0]));
		// Both general declaration codes are grouped under QTSF_TY, and "qtsf_ty" itself has no
		// label in either map.
		map.put(TemplateTypeConstant.QTSF_TYSBB, ResManager.loadKDString("通用申报表（税及附征税费）", "TemplateTypeConstant_72", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.QTSF_FSSTYSBB, ResManager.loadKDString("非税收入通用申报表", "TemplateTypeConstant_73", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ETRSCSUM, ResManager.loadKDString("生产企业出口退税汇总", "TemplateTypeConstant_74", "taxc-bdtaxr-common", new Object[0]));
		// QHJTYDBS reuses key TemplateTypeConstant_55 from QHJTBS, so the two codes read alike. It
		// is a single-member group keyed by itself.
		map.put(TemplateTypeConstant.QHJTYDBS, ResManager.loadKDString("千户集团报送", "TemplateTypeConstant_55", "taxc-bdtaxr-common", new Object[0]));
		// Both codes are grouped under ZDSYBS_NEW, so getTypeByValue("zdsybs_yd") returns
		// "zdsybs_new".
		map.put(TemplateTypeConstant.ZDSYBS_YD, ResManager.loadKDString("重点税源报送(月度)", "TemplateTypeConstant_75", "taxc-bdtaxr-common", new Object[0]));
		map.put(TemplateTypeConstant.ZDSYBS_JD, ResManager.loadKDString("重点税源报送(季度)", "TemplateTypeConstant_76", "taxc-bdtaxr-common", new Object[0]));
		// The caller owns the returned map. Changing it does not affect later calls, which rebuild
		// it from scratch.
		return map;
	}

	/**
	 * Returns the static FINANCE_MAP itself, not a copy, so a put or remove by any caller is seen
	 * by every later caller. Its keys are exactly the eight codes of the "cwbb" group in TYPE_MAP,
	 * so get is non-null for those codes and null for all others.
	 */
	public static Map<String, String> getFinanceMap() {
		return FINANCE_MAP;
	}

	static {
		// Keys are statement codes and values are string identifiers used exactly as written. This
		// insertion order, the four single statements first and then the four HB-prefixed ones, is
		// also the iteration order.
		FINANCE_MAP.put(TemplateTypeConstant.XJLLB, "tdm_finance_xjllb");
		FINANCE_MAP.put(TemplateTypeConstant.ZCFZB, "tdm_finance_zcfzb");
		FINANCE_MAP.put(TemplateTypeConstant.LRB, "tdm_finance_lrb");
		FINANCE_MAP.put(TemplateTypeConstant.SYZQYBDB, "tdm_fanance_qybdb");
		FINANCE_MAP.put(TemplateTypeConstant.HBXJLLB, "tdm_finance_hbxjllb");
		FINANCE_MAP.put(TemplateTypeConstant.HBZCFZB, "tdm_finance_hbzcfzb");
		FINANCE_MAP.put(TemplateTypeConstant.HBLRB, "tdm_finance_hblrb");
		FINANCE_MAP.put(TemplateTypeConstant.HBSYZQYBDB, "tdm_fanance_hbqybdb");
	}

	/**
	 * Like getMap, this builds a fresh ordered map per call, with labels loaded at call time. It
	 * adds codes getMap lacks, such as DRAFT_YHS, FCS_PRICE, FCS_HIRE, SDSJT_BD and three overseas
	 * codes, and omits some that getMap labels, such as QYSDSYB and ZZSTZ. Where both maps hold a
	 * code, the key can differ: for example, QYSDSJB uses _81 here and _15 in getMap.
	 */
	public static Map<String, String> getNsrtypemap() {

		// Capacity 16 is a starting size. Nearly 100 entries follow, and the map resizes as it
		// fills.
		Map<String, String> nsrtypeMap = new LinkedHashMap<String, String>(16);
		// A draft code and its SJJT companion pass the same key, here TemplateTypeConstant_77, so
		// the pair shows one label. The pattern repeats for each draft pair below.
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSYBNSR,  ResManager.loadKDString("一般纳税人增值税", "TemplateTypeConstant_77", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_SJJT, ResManager.loadKDString("一般纳税人增值税", "TemplateTypeConstant_77", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZZSYJSKB, ResManager.loadKDString("增值税预缴税款表", "TemplateTypeConstant_57", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSXGMNSR,  ResManager.loadKDString("小规模纳税人增值税", "TemplateTypeConstant_78", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSXGMNSR_SJJT,  ResManager.loadKDString("小规模纳税人增值税", "TemplateTypeConstant_78", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_YBHZ,  ResManager.loadKDString("汇总一般企业增值税", "TemplateTypeConstant_79", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_YBHZ_SJJT,  ResManager.loadKDString("汇总一般企业增值税", "TemplateTypeConstant_79", "taxc-bdtaxr-common", new Object[0]));
		// The draft HZ_ZJG pair reuses key _7 from the non-draft ZZSYBNSR_HZ_ZJG a few lines down,
		// so all three codes read alike.
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_HZ_ZJG, ResManager.loadKDString("一般企业汇总申报仅汇总", "TemplateTypeConstant_7", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_HZ_ZJG_SJJT, ResManager.loadKDString("一般企业汇总申报仅汇总", "TemplateTypeConstant_7", "taxc-bdtaxr-common", new Object[0]));
		// DRAFT_QYSDSJB takes key _15, which getMap uses for QYSDSJB itself. Here QYSDSJB gets a
		// different key further down.
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_QYSDSJB, ResManager.loadKDString("企业所得税预缴", "TemplateTypeConstant_15", "taxc-bdtaxr-common", new Object[0]));
		// The YZ drafts and their SJJT companions reuse keys _9 and _10 from the non-draft YZ
		// codes, giving four draft codes the text of two filed ones.
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_YZ_ZJG, ResManager.loadKDString("一般企业汇总申报预征方式总机构", "TemplateTypeConstant_9", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_YZ_ZJG_SJJT, ResManager.loadKDString("一般企业汇总申报预征方式总机构", "TemplateTypeConstant_9", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_YZ_FZJG, ResManager.loadKDString("一般企业汇总申报预征方式分支机构", "TemplateTypeConstant_10", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_ZZSYBNSR_YZ_FZJG_SJJT, ResManager.loadKDString("一般企业汇总申报预征方式分支机构", "TemplateTypeConstant_10", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_QYSDSNB, ResManager.loadKDString("企业所得税年报", "TemplateTypeConstant_16", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税及附加税费", "TemplateTypeConstant_0", "taxc-bdtaxr-common", new Object[0]));
		// The deprecated ZZSYBNSR_ZJG keeps key _5, the same key as in getMap, so both maps return
		// one text for it.
		nsrtypeMap.put(TemplateTypeConstant.ZZSYBNSR_ZJG, ResManager.loadKDString("一般纳税人总机构汇总申报", "TemplateTypeConstant_5", "taxc-bdtaxr-common", new Object[0]));
		// Key _80 here versus _6 in getMap, so this code's label depends on which map the caller
		// uses.
		nsrtypeMap.put(TemplateTypeConstant.ZZSYBNSR_YBHZ, ResManager.loadKDString("一般企业汇总申报（一般纳税人总机构）", "TemplateTypeConstant_80", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZZSYBNSR_HZ_ZJG, ResManager.loadKDString("一般企业汇总申报仅汇总", "TemplateTypeConstant_7", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZZSYBNSR_FZJG, ResManager.loadKDString("一般纳税人分支机构汇总申报", "TemplateTypeConstant_8", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZZSYBNSR_YZ_ZJG, ResManager.loadKDString("一般企业汇总申报预征方式总机构", "TemplateTypeConstant_9", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZZSYBNSR_YZ_FZJG, ResManager.loadKDString("一般企业汇总申报预征方式分支机构", "TemplateTypeConstant_10", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZZSXGMNSR, ResManager.loadKDString("小规模增值税及附加税费", "TemplateTypeConstant_11", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZZSXGMNSRJIDU, ResManager.loadKDString("小规模增值税季度", "TemplateTypeConstant_12", "taxc-bdtaxr-common", new Object[0]));
		// QYSDSJB reads through key _81 here, not the _15 used by getMap. The three codes that
		// follow likewise swap to keys _82–_85.
		nsrtypeMap.put(TemplateTypeConstant.QYSDSJB, ResManager.loadKDString("预缴申报", "TemplateTypeConstant_81", "taxc-bdtaxr-common", new Object[0]));

		nsrtypeMap.put(TemplateTypeConstant.QYSDSNB, ResManager.loadKDString("汇算清缴", "TemplateTypeConstant_82", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.QYSDSNB_FZJG, ResManager.loadKDString("分支机构汇算清缴", "TemplateTypeConstant_83", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.QYSDS_HDZS_JB, ResManager.loadKDString("核定预缴申报", "TemplateTypeConstant_84", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.QYSDS_HDZS_NB, ResManager.loadKDString("核定汇算清缴", "TemplateTypeConstant_85", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_41", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_41", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_42", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_42", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.FJSF, ResManager.loadKDString("附加税费", "TemplateTypeConstant_23", "taxc-bdtaxr-common", new Object[0]));

		nsrtypeMap.put(TemplateTypeConstant.TCVVT, ResManager.loadKDString("车船税", "TemplateTypeConstant_24", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.TCRT, ResManager.loadKDString("资源税", "TemplateTypeConstant_26", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.TCEPT, ResManager.loadKDString("环保税", "TemplateTypeConstant_27", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.YYS, ResManager.loadKDString("烟叶税", "TemplateTypeConstant_28", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_29", "taxc-bdtaxr-common", new Object[0]));
		// DRAFT_YHS is labeled only here. It is in no TYPE_MAP or DRAFT_TEMPLATE_MAP group, so
		// both group lookups return null for it.
		nsrtypeMap.put(TemplateTypeConstant.DRAFT_YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_29", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.FCS, ResManager.loadKDString("房产税", "TemplateTypeConstant_30", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.CZTDSYS, ResManager.loadKDString("城镇土地使用税", "TemplateTypeConstant_31", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.FCSCZTDSYS, ResManager.loadKDString("房产和城镇土地使用税", "TemplateTypeConstant_32", "taxc-bdtaxr-common", new Object[0]));
		// FCS_PRICE and FCS_HIRE are labeled only in this map and belong to no TYPE_MAP group, so
		// getTypeByValue("fcsprice") returns null rather than "fcs".
		nsrtypeMap.put(TemplateTypeConstant.FCS_PRICE, ResManager.loadKDString("从价计征房产税", "TemplateTypeConstant_86", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.FCS_HIRE, ResManager.loadKDString("从租计征房产税", "TemplateTypeConstant_87", "taxc-bdtaxr-common", new Object[0]));

		// The statement codes reuse keys _33 to _36 and _48 to _51 from getMap, so both maps give
		// them the same text.
		nsrtypeMap.put(TemplateTypeConstant.XJLLB, ResManager.loadKDString("现金流量表", "TemplateTypeConstant_33", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZCFZB, ResManager.loadKDString("资产负债表", "TemplateTypeConstant_34", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.LRB, ResManager.loadKDString("利润表", "TemplateTypeConstant_35", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.SYZQYBDB, ResManager.loadKDString("所有者权益变动表", "TemplateTypeConstant_36", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.HBXJLLB, ResManager.loadKDString("合并现金流量表", "TemplateTypeConstant_48", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.HBZCFZB, ResManager.loadKDString("合并资产负债表", "TemplateTypeConstant_49", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.HBLRB, ResManager.loadKDString("合并利润表", "TemplateTypeConstant_50", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.HBSYZQYBDB, ResManager.loadKDString("合并所有者权益变动表", "TemplateTypeConstant_51", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.QHJTBS_GBCW, ResManager.loadKDString("千户报表-个别财务报表", "TemplateTypeConstant_52", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.QHJTBS_HBCW, ResManager.loadKDString("千户报表-合并财务报表", "TemplateTypeConstant_53", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.QHJTBS_MCXXB, ResManager.loadKDString("千户集团名册信息表", "TemplateTypeConstant_54", "taxc-bdtaxr-common", new Object[0]));
		// QHJTBS takes key _88 here versus _55 in getMap, and ZDSYBS_QYXXB on the next line takes
		// _89 versus _56.
		nsrtypeMap.put(TemplateTypeConstant.QHJTBS, ResManager.loadKDString("千户集团", "TemplateTypeConstant_88", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZDSYBS_QYXXB, ResManager.loadKDString("重点税源", "TemplateTypeConstant_89", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.CCXWS, ResManager.loadKDString("财产行为税", "TemplateTypeConstant_60", "taxc-bdtaxr-common", new Object[0]));

		// The land, water and other codes from here to TOTF_WHSYJSF reuse the same keys as getMap,
		// so their text matches across the two maps.
		nsrtypeMap.put(TemplateTypeConstant.LATYJ, ResManager.loadKDString("土地增值税预缴税源", "TemplateTypeConstant_61", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.LATQS, ResManager.loadKDString("土地增值税清算税源", "TemplateTypeConstant_62", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.LATWP, ResManager.loadKDString("土地增值税尾盘税源", "TemplateTypeConstant_63", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.TCWAT, ResManager.loadKDString("水资源税", "TemplateTypeConstant_64", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.TCWAT_DECLARE_A, ResManager.loadKDString("水资源税纳税申报表A", "TemplateTypeConstant_65", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.TCWAT_DECLARE_B, ResManager.loadKDString("水资源税纳税申报表B", "TemplateTypeConstant_66", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.TVPT, ResManager.loadKDString("车辆购置税", "TemplateTypeConstant_25", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DRAWBACK, ResManager.loadKDString("出口退税", "TemplateTypeConstant_67", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.DKDJ, ResManager.loadKDString("代扣代缴", "TemplateTypeConstant_68", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.KJQYSDS, ResManager.loadKDString("扣缴企业所得税", "TemplateTypeConstant_69", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.SGP_VAT, ResManager.loadKDString("新加坡增值税", "TemplateTypeConstant_70", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.QTSF_TYSBB, ResManager.loadKDString("通用申报表（税及附征税费）", "TemplateTypeConstant_72", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.QTSF_FSSTYSBB, ResManager.loadKDString("非税收入通用申报表", "TemplateTypeConstant_73", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.TOTF_WHSYJSF, ResManager.loadKDString("文化事业建设费", "TemplateTypeConstant_71", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ETRSCSUM, ResManager.loadKDString("生产企业出口退税汇总", "TemplateTypeConstant_74", "taxc-bdtaxr-common", new Object[0]));
		// As in getMap, QHJTYDBS shares key _55, the key getMap uses for QHJTBS. Here, though,
		// QHJTBS reads through _88, so the two codes differ in this map.
		nsrtypeMap.put(TemplateTypeConstant.QHJTYDBS, ResManager.loadKDString("千户集团报送", "TemplateTypeConstant_55", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZDSYBS_YD, ResManager.loadKDString("重点税源报送(月度)", "TemplateTypeConstant_75", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.ZDSYBS_JD, ResManager.loadKDString("重点税源报送(季度)", "TemplateTypeConstant_76", "taxc-bdtaxr-common", new Object[0]));
		// SDSJT_BD and SDSJT_JT share key _90 and appear in no TYPE_MAP group. The same goes for
		// the JTYSBBD pair, which shares _91.
		nsrtypeMap.put(TemplateTypeConstant.SDSJT_BD, ResManager.loadKDString("所得税计提", "TemplateTypeConstant_90", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.SDSJT_JT, ResManager.loadKDString("所得税计提", "TemplateTypeConstant_90", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.JTYSBBD_BD, ResManager.loadKDString("计提与申报比对", "TemplateTypeConstant_91", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.JTYSBBD_JT, ResManager.loadKDString("计提与申报比对", "TemplateTypeConstant_91", "taxc-bdtaxr-common", new Object[0]));
		// FR0001 and FR0002 use keys _92 and _93 here, where getMap uses _43 and _44. FR0003,
		// FR0004 and FR0011 use the same keys in both maps.
		nsrtypeMap.put(TemplateTypeConstant.FR0001, ResManager.loadKDString("一般企业会计准则（未执行）", "TemplateTypeConstant_92", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.FR0002, ResManager.loadKDString("一般企业会计准则（已执行）", "TemplateTypeConstant_93", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.FR0003, ResManager.loadKDString("小企业会计准则", "TemplateTypeConstant_45", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.FR0004, ResManager.loadKDString("企业会计制度", "TemplateTypeConstant_46", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.FR0011, ResManager.loadKDString("金融企业会计准则", "TemplateTypeConstant_47", "taxc-bdtaxr-common", new Object[0]));
		// RDESD_YHMX has the value "rdesd_yhmx". TYPE_MAP's RDESD group instead holds RDESD_YHMXB
		// ("rdesd_yhmxb"), a different code, so getTypeByValue(RDESD_YHMX) returns null.
		nsrtypeMap.put(TemplateTypeConstant.RDESD_YHMX, ResManager.loadKDString("研发加计优惠明细表", "TemplateTypeConstant_94", "taxc-bdtaxr-common", new Object[0]));
		// TOTF_CJRJYBZJ is a single-member group keyed by itself and is also in TOTF_TAXTYPE.
		nsrtypeMap.put(TemplateTypeConstant.TOTF_CJRJYBZJ, ResManager.loadKDString("残疾人就业保障金缴费申报表", "TemplateTypeConstant_95", "taxc-bdtaxr-common", new Object[0]));
		// JZJT_TSSQB forms a group of its own. JZJT_TSJSDG is labeled on the next line but is in
		// no group, so its getTypeByValue is null.
		nsrtypeMap.put(TemplateTypeConstant.JZJT_TSSQB, ResManager.loadKDString("即征即退_退税申请表", "TemplateTypeConstant_96", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.JZJT_TSJSDG, ResManager.loadKDString("即征即退_退税计算底稿", "TemplateTypeConstant_97", "taxc-bdtaxr-common", new Object[0]));
		// RDESD_HNTE_FZZHZ has the value "hnte_fzzhz", with no "rdesd" prefix. Neither it nor
		// RDESD_GXQYYHMX belongs to the RDESD group.
		nsrtypeMap.put(TemplateTypeConstant.RDESD_HNTE_FZZHZ, ResManager.loadKDString("高新辅助账汇总表", "TemplateTypeConstant_98", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.RDESD_GXQYYHMX, ResManager.loadKDString("高新技术企业优惠明细表", "TemplateTypeConstant_99", "taxc-bdtaxr-common", new Object[0]));
		// Only three of the six OVERSEAS group codes are labeled. The three _RTA codes that share
		// that group get null from this map.
		nsrtypeMap.put(TemplateTypeConstant.OVERSEAS_VAT, ResManager.loadKDString("海外增值税", "TemplateTypeConstant_100", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.OVERSEAS_CIT, ResManager.loadKDString("海外所得税", "TemplateTypeConstant_101", "taxc-bdtaxr-common", new Object[0]));
		nsrtypeMap.put(TemplateTypeConstant.USA_CIT, ResManager.loadKDString("海外所得税（美国）", "TemplateTypeConstant_102", "taxc-bdtaxr-common", new Object[0]));
		// XFSJFJ is a single-member group keyed by itself, separate from the XFS group.
		nsrtypeMap.put(TemplateTypeConstant.XFSJFJ, ResManager.loadKDString("消费税及附加", "TemplateTypeConstant_103", "taxc-bdtaxr-common", new Object[0]));
		// As with getMap, the caller owns this new map and may change it without effect on later
		// calls.
		return nsrtypeMap;
	}

	/**
	 * Returns the static TYPE_MAP itself. Both the map and its arrays can be changed, and they are
	 * shared, so a change made by one caller alters every later getTypeByValue result. A method
	 * may name a field declared below it; the static block has filled the map before any caller
	 * runs.
	 */
	public static Map<String, String[]> getTypeMap() {
		return TYPE_MAP;
	}

	/**
	 * Maps each group key to its member codes. getTypeByValue depends on the insertion order: the
	 * earliest group containing a code wins.
	 */
	private static final Map<String, String[]> TYPE_MAP = new LinkedHashMap<>();

	static {
		// Twenty-one codes, draft and filed, under the literal "zzs", the same key used in
		// DRAFT_TEMPLATE_MAP. DRAFT_ZZSYBNSR_HZ_ZJG, DRAFT_ZZSYBNSR_HZ_FZJG and the YZ drafts are
		// not members, so getTypeByValue returns null for them while
		// getDraftTypeByDraftTemplateType returns "zzs".
		TYPE_MAP.put("zzs",
				new String[] { TemplateTypeConstant.ZZSYBNSR, TemplateTypeConstant.DRAFT_ZZSYBNSR, TemplateTypeConstant.DRAFT_ZZSYBNSR_SJJT,
						TemplateTypeConstant.DRAFT_ZZSXGMNSR, TemplateTypeConstant.DRAFT_ZZSXGMNSR_SJJT, TemplateTypeConstant.DRAFT_ZZSYBNSR_YBHZ,
						TemplateTypeConstant.ZZSYBNSR_HZ_ZJG, TemplateTypeConstant.DRAFT_ZZSYBNSR_YBHZ_SJJT, TemplateTypeConstant.ZZSXGMNSR,
						TemplateTypeConstant.ZZSXGMNSRJIDU, TemplateTypeConstant.ZZSACCOUNT, TemplateTypeConstant.ZZSACCOUNT_SJJT,
						TemplateTypeConstant.ZZSACCOUNTMONTH, TemplateTypeConstant.ZZSACCOUNTMONTH_SJJT, TemplateTypeConstant.ZZSYJSKB,
						TemplateTypeConstant.ZZSYBNSR_ZJG, TemplateTypeConstant.ZZSYBNSR_YBHZ, TemplateTypeConstant.ZZSYBNSR_FZJG,
						TemplateTypeConstant.ZZSYBNSR_YZ_ZJG, TemplateTypeConstant.ZZSYBNSR_YZ_FZJG, TemplateTypeConstant.ZZSTZ});

		// The key "qysds" has no constant. QYSDSYB, QYSDS_HDZS_YB and the two draft codes are not
		// members, so getTypeByValue returns null for each of them.
		TYPE_MAP.put("qysds", new String[] { TemplateTypeConstant.QYSDSJB, TemplateTypeConstant.QYSDSNB, TemplateTypeConstant.QYSDSNB_FZJG,
				TemplateTypeConstant.QYSDSNB_DG, TemplateTypeConstant.QYSDS_HDZS_JB, TemplateTypeConstant.QYSDS_HDZS_NB, TemplateTypeConstant.QYSDS_DRAFT_CALC });

		// A single-member group keyed by its own code makes getTypeByValue return the code itself;
		// for example, getTypeByValue("yhs") returns "yhs".
		TYPE_MAP.put(TemplateTypeConstant.YHS, new String[] { TemplateTypeConstant.YHS });
		TYPE_MAP.put(TemplateTypeConstant.FJSF, new String[] { TemplateTypeConstant.FJSF });
		// FCS is inserted before the CZTDSYS and FCSCZTDSYS entries and already lists both codes,
		// so the scan reaches it first. getTypeByValue("cztdsys") returns "fcs", and the two
		// own-key groups on the next lines never win a lookup.
		TYPE_MAP.put(TemplateTypeConstant.FCS, new String[] { TemplateTypeConstant.FCS, TemplateTypeConstant.CZTDSYS, TemplateTypeConstant.FCSCZTDSYS });
		TYPE_MAP.put(TemplateTypeConstant.FCSCZTDSYS, new String[] { TemplateTypeConstant.FCSCZTDSYS });
		TYPE_MAP.put(TemplateTypeConstant.CZTDSYS, new String[] { TemplateTypeConstant.CZTDSYS });
		// The XFS group also holds XFSJYPF, so getTypeByValue("xfsjypf") returns "xfs". XFSJL,
		// XFSCPY and the other XFS subcodes are in no group.
		TYPE_MAP.put(TemplateTypeConstant.XFS, new String[] { TemplateTypeConstant.XFS, TemplateTypeConstant.XFSJYPF });
		TYPE_MAP.put(TemplateTypeConstant.TCEPT, new String[] { TemplateTypeConstant.TCEPT });
		TYPE_MAP.put(TemplateTypeConstant.TCRT, new String[] { TemplateTypeConstant.TCRT });
		TYPE_MAP.put(TemplateTypeConstant.YYS, new String[] { TemplateTypeConstant.YYS });
		TYPE_MAP.put(TemplateTypeConstant.TCVVT, new String[] { TemplateTypeConstant.TCVVT });

		// This group is written as literals equal to the statement constants' values. They must
		// stay identical to those values for this group and FINANCE_MAP to cover the same codes.
		TYPE_MAP.put("cwbb", new String[] { "xjllb", "zcfzb", "lrb", "syzqybdb", "hbxjllb", "hbzcfzb", "hblrb", "hbsyzqybdb" });
		// The same five FR codes form three groups. Because "cwbs" is inserted first,
		// getTypeByValue("FR0002") returns "cwbs" and never "cwbbnd" or "cwbbfnd". The values are
		// upper case and matching is case-sensitive, so "fr0002" finds nothing.
		TYPE_MAP.put("cwbs", new String[] { "FR0001", "FR0002", "FR0003", "FR0004", "FR0011" });
		TYPE_MAP.put("cwbbnd", new String[] { "FR0001", "FR0002", "FR0003", "FR0004", "FR0011" });
		TYPE_MAP.put("cwbbfnd", new String[] { "FR0001", "FR0002", "FR0003", "FR0004", "FR0011" });

		// Unlike most multi-member groups, QHJTBS lists its own code, so getTypeByValue("qhjtbs")
		// returns "qhjtbs".
		TYPE_MAP.put(TemplateTypeConstant.QHJTBS, new String[] { TemplateTypeConstant.QHJTBS, TemplateTypeConstant.QHJTBS_GBCW, TemplateTypeConstant.QHJTBS_HBCW, TemplateTypeConstant.QHJTBS_MCXXB });
		TYPE_MAP.put(TemplateTypeConstant.ZDSYBS, new String[] { TemplateTypeConstant.ZDSYBS_QYXXB });
		TYPE_MAP.put(TemplateTypeConstant.CCXWS, new String[] { TemplateTypeConstant.CCXWS });
		// The literal "lat" equals LAT, but LAT is not among its own members.
		TYPE_MAP.put("lat", new String[] { TemplateTypeConstant.LATYJ, TemplateTypeConstant.LATQS, TemplateTypeConstant.LATWP });

		// Only the A and B declare codes are members, so getTypeByValue(TCWAT) returns null.
		TYPE_MAP.put(TemplateTypeConstant.TCWAT, new String[] { TemplateTypeConstant.TCWAT_DECLARE_A, TemplateTypeConstant.TCWAT_DECLARE_B });
		TYPE_MAP.put(TemplateTypeConstant.TVPT, new String[] { TemplateTypeConstant.TVPT });

		TYPE_MAP.put(TemplateTypeConstant.DRAWBACK, new String[] { TemplateTypeConstant.DRAWBACK, TemplateTypeConstant.ETRSCSUM });

		// Grouped under TCNFEP, whose own code is not a member. getTypeByValue("dkdj") returns
		// "tcnfep", but getTypeByValue("tcnfep") returns null.
		TYPE_MAP.put(TemplateTypeConstant.TCNFEP, new String[] { TemplateTypeConstant.DKDJ, TemplateTypeConstant.KJQYSDS });
		TYPE_MAP.put(TemplateTypeConstant.SGP_VAT, new String[] { TemplateTypeConstant.SGP_VAT });
		// QTSF_TY keys both general declaration codes. Other QTSF codes such as QTSF_QTSR have no
		// group.
		TYPE_MAP.put(TemplateTypeConstant.QTSF_TY, new String[] { TemplateTypeConstant.QTSF_TYSBB, TemplateTypeConstant.QTSF_FSSTYSBB });
		TYPE_MAP.put(TemplateTypeConstant.TOTF_WHSYJSF, new String[] { TemplateTypeConstant.TOTF_WHSYJSF });
		TYPE_MAP.put(TemplateTypeConstant.QHJTYDBS, new String[] { TemplateTypeConstant.QHJTYDBS });
		// Monthly and quarterly codes under ZDSYBS_NEW. The older ZDSYBS key holds only
		// ZDSYBS_QYXXB, so the two keys never compete for a code.
		TYPE_MAP.put(TemplateTypeConstant.ZDSYBS_NEW, new String[] { TemplateTypeConstant.ZDSYBS_YD, TemplateTypeConstant.ZDSYBS_JD });
		
		// RDESD holds three suffixed codes. The similarly named RDESD_YHMX, RDESD_GXQYYHMX and
		// RDESD_HNTE_FZZHZ are not among them.
		TYPE_MAP.put(TemplateTypeConstant.RDESD, new String[] { TemplateTypeConstant.RDESD_FZZHZ, TemplateTypeConstant.RDESD_FZZ, TemplateTypeConstant.RDESD_YHMXB });
		TYPE_MAP.put(TemplateTypeConstant.TOTF_CJRJYBZJ, new String[] { TemplateTypeConstant.TOTF_CJRJYBZJ });
		TYPE_MAP.put(TemplateTypeConstant.XFSJFJ, new String[] { TemplateTypeConstant.XFSJFJ });
		TYPE_MAP.put(TemplateTypeConstant.JZJT_TSSQB, new String[] { TemplateTypeConstant.JZJT_TSSQB});
		// Six codes with mixed-case values such as "Overseas_VAT". Matching is case-sensitive, so
		// callers must pass the constants exactly.
		TYPE_MAP.put(TemplateTypeConstant.OVERSEAS, new String[] { TemplateTypeConstant.OVERSEAS_VAT, TemplateTypeConstant.OVERSEAS_CIT,
				TemplateTypeConstant.USA_CIT, TemplateTypeConstant.OVERSEAS_VAT_RTA, TemplateTypeConstant.OVERSEAS_CIT_RTA, TemplateTypeConstant.USA_CIT_RTA});
	}

	/**
	 * A LinkedList filled once below. It is public and can be changed, so all callers share one
	 * instance.
	 */
	public static final List<String> SINGLE_TAXLIMIT_TYPE = new LinkedList<>();

	static {
		// These are written as literals rather than the TVPT, DKDJ and KJQYSDS constants, so any
		// change to those constants' values must be copied here by hand.
		SINGLE_TAXLIMIT_TYPE.add("tvpt");// 车辆购置税
		SINGLE_TAXLIMIT_TYPE.add("dkdj");// 代扣代缴
		SINGLE_TAXLIMIT_TYPE.add("kjqysds");// 扣缴企业所得税
	}

	/**
	 * Nine literals equal to CCXWS, TCWAT_DECLARE_A and _B, QYSDSJB, DKDJ, KJQYSDS, QTSF_TYSBB,
	 * QTSF_FSSTYSBB and TOTF_WHSYJSF, held in a growable ArrayList that all callers share. DKDJ
	 * and KJQYSDS are in both this list and SINGLE_TAXLIMIT_TYPE.
	 */
	public static final List<String> DECLARE_TWO_TYPE = Lists.newArrayList("ccxws",// 财产行为税
			"szys_a",// 水资源税-申报表A
			"szys_b",// 水资源税-申报表B
			"qysdsjb",// 企业所得税预缴申报
			"dkdj",// 代扣代缴
			"kjqysds",// 扣缴企业所得税
			"qtsf_tysbb",// 通用申报表
			"qtsf_fsstysbb",// 非税收入通用申报表
			"whsyjsf"// 文化事业建设费
	);

	/**
	 * 根据申报表模板type枚举值获取对应的类型
	 *
	 * @param value 模板类型type
	 * @return 所属类型，未找到时为null
	 */
	public static String getTypeByValue(String value) {
		// Walks the groups in insertion order and returns the first key whose array holds value,
		// so a code listed in several groups maps to the earliest one. Each step wraps the array
		// in a list and scans it, so the cost grows with the total number of member codes.
		for (Map.Entry<String, String[]> entry : TYPE_MAP.entrySet()) {
			// contains compares with equals, so a match must be exact, case included. For a null
			// value it is false in every group, because no array holds null.
			if (Arrays.asList(entry.getValue()).contains(value)) {
				return entry.getKey();
			}
		}
		// Reached when no group lists value, which includes null and group keys that are not
		// members of their own array, such as "tcwat" or "tcnfep".
		return null;
	}

	/**
	 * Runs the same first-match scan over DRAFT_TEMPLATE_MAP and returns "zzs", "qysdsjb" or
	 * "qysdsnb". A non-draft code such as ZZSYBNSR, or null, gives null.
	 */
	public static String getDraftTypeByDraftTemplateType(String draftTemplateType) {
		for (Map.Entry<String, String[]> entry : DRAFT_TEMPLATE_MAP.entrySet()) {
			if (Arrays.asList(entry.getValue()).contains(draftTemplateType)) {
				return entry.getKey();
			}
		}
		// Returned when the code is in none of the three draft groups.
		return null;
	}
}
