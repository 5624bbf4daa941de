/*
 * Builds the string parameter map that a value-added tax declaration template reads when it is
 * initialised. buildBizParam merges the parent's parameters with the result of setBizParam.
 * setBizParam derives the period keys from the start and end dates and finds the previous
 * declaration id. It then queries summary, difference-deduction, deduction, policy-confirmation,
 * invoice and organisation data to set flags and amounts. The private helpers either write into
 * that same map or return one value for it. setTaxMainData must run before the regional flags are
 * computed, because those flags read the registeradd entry it writes.
 */
package kd.taxc.bdtaxr.common.declare.initparam;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.enums.DraftTypeEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.admindivision.AdminDivisionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Adds VAT-specific keys on top of the shared parameters from DefaultInitParams; every value it
 * writes is a string, with "1" and "0" used as flags.
 */
public class TcvatInitParams extends DefaultInitParams {

    private static final String SBBID = "sbbid";
    private static final String YEARSBBID = "lastyearsbbid";
    /**
     * Used both as keys in the result map and as field names read from the additional-fee category
     * record, so renaming one changes both uses.
     */
    private static final String cswhjssenable = "cswhjssenable";
    private static final String jyffjenable = "jyffjenable";
    private static final String dfjyffjenable = "dfjyffjenable";
    private static final String[] deleteKey = new String[]{SBBID, YEARSBBID};

    /**
     * In this class these are the values written under TYPE: ENABLE marks a quarterly span and
     * DISABLE a monthly one.
     */
    public static final String ENABLE = "1";
    public static final String DISABLE = "0";
    public static final String MONTH = "month";
    private static final String ZERO_VALUE = "0";
    private static final String YBHZ = "ybhz";
    private static final String TAXRATE = "taxrate";
    private static final String DEADLINE = "deadline";
    private static final String TYPE = "type";
    /**
     * The long and short key names receive identical values in setBizParam.
     */
    public static final String STARTPERIOD = "startPeriod";
    public static final String MIDDLEPERIOD = "middlePeriod";
    public static final String ENDPERIOD = "endPeriod";
    public static final String STARTPERIOD1 = "sPeriod";
    public static final String MIDDLEPERIOD1 = "mPeriod";
    public static final String ENDPERIOD1 = "ePeriod";
    public static final String FIRSTMONSEA = "firstmonsea";

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        // The parent's map is filled first and bizParam is merged into it, so any key that both
        // produce ends up with this class's value.
        Map<String, String> param = super.buildBizParam(requestModel);
        Map<String, String> bizParam = setBizParam(requestModel.getBusinessMap(), String.valueOf(requestModel.getId()), requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()),
                requestModel.getSkssqq(), requestModel.getSkssqz());
        param.putAll(bizParam);
        return param;
    }

    /**
     * Returns a new map and reads bizParams only for sbbid, taxPayerType, zlbid and draftpurpose.
     * startDate and endDate must be non-null strings of at least seven characters, and orgId must
     * parse as a long, otherwise substring or parsing throws.
     */
    public Map<String, String> setBizParam(Map<String, String> bizParams, String id, String type, String orgId, String startDate, String endDate) {
        Map<String, String> bizParam = new HashMap<>(32);
        String deadLine = "aysb";
        bizParam.put(TYPE, DISABLE);
        Date skssqq = DateUtils.stringToDate2(startDate);
        Date skssqz = DateUtils.stringToDate2(endDate);
        int startMonth = DateUtils.getMonthOfDate(skssqq);
        int endMonth = DateUtils.getMonthOfDate(skssqz);
        // The first seven characters are the year-month prefix when dates are written
        // year-month-day. The middle period starts out equal to the start period and is replaced
        // only for quarterly spans.
        bizParam.put(STARTPERIOD, startDate.substring(0, 7));
        bizParam.put(MIDDLEPERIOD, startDate.substring(0, 7));
        bizParam.put(ENDPERIOD, endDate.substring(0, 7));
        bizParam.put(STARTPERIOD1, startDate.substring(0, 7));
        bizParam.put(MIDDLEPERIOD1, startDate.substring(0, 7));
        bizParam.put(ENDPERIOD1, endDate.substring(0, 7));
        // firstmonsea is "1" when DateUtils reports the start date as the first month within its
        // year, otherwise "0".
        bizParam.put(FIRSTMONSEA, DateUtils.isFirstMonthWithinYear(skssqq) ? "1" : "0");
        // offSet is the month shift from the current period to the previous one; it stays -1
        // unless the span is quarterly.
        int offSet = -1;
        // 按季申报：上期向前偏移三个月，中间期间取季度第二个月
        if ((endMonth - startMonth) == 2) {
            // Only a span whose end month is exactly two above its start month counts as
            // quarterly. Months 4 to 6 give 6-4=2, so the offset becomes -3, TYPE becomes 1, the
            // deadline becomes ajsb and the middle period becomes month 5. Months 4 to 4 give 0,
            // which keeps offset -1 and deadline aysb.
            offSet = -3;
            bizParam.put(TYPE, ENABLE);
            deadLine = "ajsb";
            Date middleDate = DateUtils.addMonth(skssqq, 1);
            bizParam.put(MIDDLEPERIOD, DateUtils.formatMonth(middleDate));
            bizParam.put(MIDDLEPERIOD1, DateUtils.formatMonth(middleDate));

        }
        bizParam.put(DEADLINE, deadLine);
        // A previous-declaration id passed in by the caller takes precedence and skips all lookups
        // below.
        String preSbbid = bizParams.get(SBBID);
        //查询上期申报表
        if (StringUtil.isBlank(preSbbid)) {
            preSbbid = YbnsrService.queryYbnsrPre(orgId, type, startDate, endDate, offSet);
            //一般纳税人未查到时，依次查询汇总类申报表的上期申报表
            if ("zzsybnsr".equals(type) && (ObjectUtils.isEmpty(preSbbid) || "0".equals(preSbbid))) {
                // The types are tried in this order, and the loop stops at the first result that
                // is neither empty nor "0"; if none qualifies, preSbbid keeps the last type's
                // result.
                for (String t : Arrays.asList("zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg")) {
                    preSbbid = YbnsrService.queryYbnsrPre(orgId, t, startDate, endDate, offSet);
                    if (ObjectUtils.isNotEmpty(preSbbid) && !"0".equals(preSbbid)) {
                        break;
                    }
                }
            }
        }
        // Only for draft types listed under the TCVAT draft enum: the matching declaration type's
        // previous declaration id is stored as predeclaresbbid, using the query overload that
        // takes no offset.
        if (Arrays.asList(DraftTypeEnum.TCVAT.getTemplates()).contains(type)) {
            TemplateEnum enumByDraftType = TemplateEnum.getEnumByDraftType(type);
            if (enumByDraftType != null && StringUtil.isNotBlank(enumByDraftType.getDeclareType())) {
                bizParam.put("predeclaresbbid", YbnsrService.queryYbnsrPre(orgId, enumByDraftType.getDeclareType(), startDate, endDate));
            }
        }

        // Copied as is, even when null, under the lower-case key taxpayertype.
        String taxPayerType = bizParams.get("taxPayerType");
        bizParam.put("taxpayertype", taxPayerType);

        String zlbid = bizParams.get("zlbid");
        if (StringUtils.isNotBlank(zlbid)) {
            bizParam.put("zlbid", zlbid);
        } else {
            // Without a caller-supplied id, the draft record for "draft_" plus the taxpayer type
            // over this period is looked up; "0" stands for none found.
            DynamicObject zlb = YbnsrService.queryYbnsr(orgId, "draft_" + taxPayerType, startDate, endDate, 0, null);
            bizParam.put("zlbid", null == zlb ? "0" : zlb.getString("id"));
        }

        // presbbid, sbbid and lastyearsbbid all receive the same previous id, while currentSbbid
        // receives the request's own id.
        bizParam.put("presbbid", preSbbid);
        bizParam.put(SBBID, preSbbid);
        bizParam.put("currentSbbid", id);
        bizParam.put(YEARSBBID, preSbbid);
        // The previous period is the current one shifted by offSet months. A quarter from month 4
        // to month 6 gives a previous start in month 1, and the end, shifted to month 3, is moved
        // to that month's last day.
        bizParam.put("prestartDate", DateUtils.format(DateUtils.addMonth(skssqq, offSet)));
        bizParam.put("preendDate", DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.getLastDateOfMonth(DateUtils.addMonth(skssqz, offSet)))));
        //航空组织标识
        bizParam.put("isHangkongOrg", isHangkongOrg(orgId, startDate, endDate) ? "1" : "0");
        // month and endMonth hold the calendar month numbers of the start and end dates, such as
        // "4" and "6" for a quarter from month 4 to month 6.
        bizParam.put(MONTH, String.valueOf(DateUtils.getMonthOfDate(skssqq)));
        bizParam.put("endMonth", String.valueOf(DateUtils.getMonthOfDate(skssqz)));
        //初始化收入、差异抵扣、抵扣标识
        bizParam.put("income", "0");
        bizParam.put("diff", "0");
        bizParam.put("deduct", "0");
        // The plain amounts cover invoices linked to this organisation's own deduction bills. The
        // yb amounts cover every member organisation of a group that this organisation collects.
        bizParam.put("amount", getAmount(orgId, startDate, endDate, "amount"));
        bizParam.put("taxamount", getAmount(orgId, startDate, endDate, "taxamount"));
        bizParam.put("ybamount", getYbAmount(orgId, startDate, endDate, "ybamount"));
        bizParam.put("ybtaxamount", getYbAmount(orgId, startDate, endDate, "ybtaxamount"));

        String bqsfsyjzzc = null;
        // Summary-type branch: the flags come from the hz tables, matched on exact start and end
        // dates and on taxpayer type. bqsfsyjzzc may come from the summary policy confirmation.
        if ("zzsybnsr_ybhz".equals(type) || "draft_zzsybnsr_ybhz".equals(type) || "zzsybnsr_hz_zjg".equals(type) || "draft_zzsybnsr_hz_zjg".equals(type)
            || "zzsybnsr_yz_zjg".equals(type) || "draft_zzsybnsr_yz_zjg".equals(type) || "zzsybnsr_yz_fzjg".equals(type)) {
            //是否有收入，预缴分支机构取其总机构的数据
            QFilter orgFilter = null;
            QFilter payerTypeFilter = null;
            // For a prepaying branch the lookups target its aggregator and the zzsybnsr_yz_zjg
            // payer type instead. If no aggregator id comes back, the block below falls back to
            // the branch's own org and type.
            if ("zzsybnsr_yz_fzjg".equals(type)) {
                String zjgOrgId = OrgUtils.queryOrgGroupDetailForAggregator("zzs", "1", orgId, skssqq, skssqz);
                if (StringUtils.isNotBlank(zjgOrgId)) {
                    orgFilter = new QFilter("org", QCP.equals, Long.valueOf(zjgOrgId));
                    payerTypeFilter = new QFilter("taxpayertype", QCP.equals, "zzsybnsr_yz_zjg");
                }
            }
            if (orgFilter == null) {
                orgFilter = new QFilter("org", QCP.equals, Long.valueOf(orgId));
                payerTypeFilter = new QFilter("taxpayertype", QCP.equals, type);
            }
            QFilter skssqqzFilter = new QFilter("startdate", QCP.equals, skssqq).and(new QFilter("enddate", QCP.equals, skssqz));
            // exists only checks for a matching row; no amounts are read here.
            if (QueryServiceHelper.exists("tcvat_hz_account_summary", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter})) {
                bizParam.put("income", "1");
            }
            //是否有差异抵扣
            if (QueryServiceHelper.exists("tcvat_hz_diffdeduct_temp", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter})) {
                bizParam.put("diff", "1");
                // Only in this case are the per-rate difference flags computed from the rows;
                // otherwise all of them are reset to "0".
                putDiffTypeCondition(bizParam, "tcvat_hz_diffdeduct_temp", orgFilter, skssqqzFilter, payerTypeFilter);
            } else {
                putDiffTypeconditionDefault(bizParam);
            }
            //是否有抵扣
            if (QueryServiceHelper.exists("tcvat_hz_deduction_sum", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter})) {
                bizParam.put("deduct", "1");
            }

            // Writes the per-branch fee keys, pm0 onward, only for these summary types.
            setFb5FjsfParams(orgId, startDate, endDate, bizParam);
            // The policy confirmation must fall within the period, from the first day of the start
            // date to the last day of the end date. draftpurpose defaults to nssb when the caller
            // gives none.
            QFilter dateFilter = new QFilter("startdate", QCP.large_equals, DateUtils.getDayFirst(skssqq)).and(new QFilter("enddate", QCP.less_equals, DateUtils.getDayLast(skssqz)));
            QFilter draftPurposeFilter = new QFilter("draftpurpose", QCP.equals, bizParams.getOrDefault("draftpurpose", "nssb"));
            // queryOne yields a single row or null, so with several matching confirmations only
            // one is used.
            DynamicObject policyConfirm = QueryServiceHelper.queryOne("tcvat_ybhz_policy_confirm", "bqsfsyjzzc", new QFilter[]{new QFilter("orgid", QCP.equals, Long.parseLong(orgId)), dateFilter, draftPurposeFilter});
            // When no confirmation row exists, bqsfsyjzzc stays null and is derived later from the
            // relief policy type.
            if (policyConfirm != null) {
                bqsfsyjzzc = policyConfirm.getString("bqsfsyjzzc");
            }
        }

        // General-taxpayer branch: records are matched by tax-period year-month range and by the
        // deadline code chosen above, so quarterly and monthly data are kept apart.
        if ("zzsybnsr".equals(type) || "draft_zzsybnsr".equals(type)) {
            //是否有收入
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(orgId));
            QFilter taxPeriodFilter = new QFilter("taxperiod", QCP.large_equals, startDate.substring(0, 7)).and(new QFilter("taxperiod", QCP.less_equals, endDate.substring(0, 7)));
            QFilter deadLineFilter = new QFilter(DEADLINE, QCP.equals, deadLine);

            if (QueryServiceHelper.exists("tcvat_account_summary", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter})) {
                bizParam.put("income", "1");
            }
            //是否有差异抵扣
            if (QueryServiceHelper.exists("tcvat_diffdeduct_temp", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter})) {
                bizParam.put("diff", "1");
                // The tax-period and deadline filters fill the slots that the helper names the
                // date and payer-type filters; the helper only combines all of the filters it
                // receives.
                putDiffTypeCondition(bizParam, "tcvat_diffdeduct_temp", orgFilter, taxPeriodFilter, deadLineFilter);
            } else {
                putDiffTypeconditionDefault(bizParam);
            }

            // Here the confirmation is matched on reportperiod rather than on start and end dates.
            QFilter dateFilter = new QFilter("reportperiod", QCP.large_equals, DateUtils.getDayFirst(skssqq)).and(new QFilter("reportperiod", QCP.less_equals, DateUtils.getDayLast(skssqz)));
            QFilter draftPurposeFilter = new QFilter("draftpurpose", QCP.equals, bizParams.getOrDefault("draftpurpose", "nssb"));
            DynamicObject policyConfirm = QueryServiceHelper.queryOne("tcvat_policy_confirm", "bqsfsyjzzc", new QFilter[]{new QFilter("orgid", QCP.equals, Long.parseLong(orgId)), dateFilter, draftPurposeFilter});
            if (policyConfirm != null) {
                bqsfsyjzzc = policyConfirm.getString("bqsfsyjzzc");
            }
        }


        //获取附加税费（城建税、教育费附加、地方教育附加）启用信息
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgId), "fjsf");
        // Each flag is "1" only when its field holds its own code: "1", "2" or "3" respectively.
        // When no category is found, none of the three keys is written.
        if (category != null) {
            bizParam.put(cswhjssenable, "1".equals(category.getString("cswhjssenable")) ? "1" : "0");
            bizParam.put(jyffjenable, "2".equals(category.getString("jyffjenable")) ? "1" : "0");
            bizParam.put(dfjyffjenable, "3".equals(category.getString("dfjyffjenable")) ? "1" : "0");
        }
        //获取分支机构的统一社会信用代码与纳税人名称
        getOrgParams(orgId, startDate, endDate, bizParam);

        //获取减免政策类型
        String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(Long.valueOf(orgId), skssqq, skssqz, false);

        // A confirmed policy answer wins; otherwise the value is "1" only for the gtgsh relief
        // type.
        if (bqsfsyjzzc == null) {
            bqsfsyjzzc = "gtgsh".equals(reliefPolicyType) ? "1" : "0";
        }
        // An empty relief type is stored as null rather than as an empty string.
        bizParam.put("reliefpolicytype", "".equals(reliefPolicyType) ? null : reliefPolicyType);
        bizParam.put("bqsfsyjzzc", bqsfsyjzzc);
        bizParam.put("startDate", startDate);
        bizParam.put("endDate", endDate);
        // setTaxMainData must come before the regional checks because it writes registeradd, which
        // they read. If no main data is found, registeradd stays null.
        setNsrsbh(orgId, bizParam);
        setTaxMainData(orgId, bizParam);
        //增值税地区控制公式属性
        //判断是否满足 重庆
        String registeradd = bizParam.get("registeradd");
        // Each regional flag is stored as the text "true" or "false" produced by String.valueOf.
        bizParam.put("ischongqing", String.valueOf(AdminDivisionUtils.isSameTargetLevel("1", "141", registeradd)));
        //判断是否满足 甘肃
        bizParam.put("isgansu", String.valueOf(AdminDivisionUtils.isSameTargetLevel("1", "274", registeradd)));
        //判断是否满足 河北
        bizParam.put("ishebei", String.valueOf(AdminDivisionUtils.isSameTargetLevel("1", "1073", registeradd)));
        //判断是否满足 深圳
        bizParam.put("isshenzhen", String.valueOf(AdminDivisionUtils.isSameTargetLevel("2", "407", registeradd)));
        //判断是否满足 成都
        bizParam.put("ischengdu", String.valueOf(AdminDivisionUtils.isSameTargetLevel("2", "2933", registeradd)));
        //判断是否满足 宁波
        bizParam.put("isningbo", String.valueOf(AdminDivisionUtils.isSameTargetLevel("2", "3547", registeradd)));
        bizParam.put("isshanxi", String.valueOf(AdminDivisionUtils.isSameTargetLevel("1", "2817", registeradd)));
        //判断是否满足 福建
        bizParam.put("isfujian", String.valueOf(AdminDivisionUtils.isSameTargetLevel("1", "179", registeradd)));
        return bizParam;
    }

    /**
     * Sums this org's own agricultural-product deduction bill invoices over the period. Rows with
     * data source 4 resolve to special invoices and rows with 27 to electric ones. name "amount"
     * sums invoice_amount, and any other name sums effective_tax_amount. Ids are de-duplicated, so
     * an invoice linked by several bill entries is counted once. For example, one electric invoice
     * of 100 and one special invoice of 50 give "150".
     */
    private String getAmount(String orgId, String startData, String endData, String name) {
        //查询本组织农产品计算抵扣单关联的专票、数电票
        Date sdate = DateUtils.stringToDate(startData);
        Date edate = DateUtils.getDayLast(DateUtils.stringToDate(endData));
        QFilter orgIdFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter("taxperiod", ">=", DateUtils.getDayFirst(sdate));
        QFilter endFilter = new QFilter("taxperiod", "<=", edate);
        QFilter zzsDataSourceFilter = new QFilter("datasources", "=", "4");
        QFilter qdzpDataSourceFilter = new QFilter("datasources", "=", "27");
        //取票
        DynamicObjectCollection zzsCollection = QueryServiceHelper.query("til_jxdk_ncpjsdk_bill", "entryentity.dataid", new QFilter[]{orgIdFilter, startFilter, endFilter, zzsDataSourceFilter});
        List<Long> zzsdataid = zzsCollection.stream().map(s -> s.getLong("entryentity.dataid")).distinct().collect(Collectors.toList());
        DynamicObjectCollection qdzpCollection = QueryServiceHelper.query("til_jxdk_ncpjsdk_bill", "entryentity.dataid", new QFilter[]{orgIdFilter, startFilter, endFilter, qdzpDataSourceFilter});
        List<Long> qdzpdataid = qdzpCollection.stream().map(s -> s.getLong("entryentity.dataid")).distinct().collect(Collectors.toList());
        if ("amount".equals(name)) {
            BigDecimal amount = BigDecimal.ZERO;
            //对总额求和
            DynamicObject[] electricInvoices = BusinessDataServiceHelper.load("rim_inv_electric", "invoice_amount",
                    new QFilter[]{new QFilter("id", "in", qdzpdataid)});
            for (DynamicObject dynamicObject : electricInvoices) {
                amount = amount.add(dynamicObject.getBigDecimal("invoice_amount"));
            }
            DynamicObject[] specialInvoices = BusinessDataServiceHelper.load("rim_inv_special", "invoice_amount",
                    new QFilter[]{new QFilter("id", "in", zzsdataid)});
            for (DynamicObject dynamicObject : specialInvoices) {
                amount = amount.add(dynamicObject.getBigDecimal("invoice_amount"));
            }
            return amount.toString();
        } else {
            BigDecimal taxamount = new BigDecimal(0);
            DynamicObject[] electricInvoices = BusinessDataServiceHelper.load("rim_inv_electric", "effective_tax_amount",
                    new QFilter[]{new QFilter("id", "in", qdzpdataid)});
            for (DynamicObject dynamicObject : electricInvoices) {
                taxamount = taxamount.add(dynamicObject.getBigDecimal("effective_tax_amount"));
            }
            DynamicObject[] specialInvoices = BusinessDataServiceHelper.load("rim_inv_special", "effective_tax_amount",
                    new QFilter[]{new QFilter("id", "in", zzsdataid)});
            for (DynamicObject dynamicObject : specialInvoices) {
                taxamount = taxamount.add(dynamicObject.getBigDecimal("effective_tax_amount"));
            }
            return taxamount.toString();
        }
    }

    /**
     * 计算汇总组织下各成员组织农产品计算抵扣单关联发票的金额或税额
     */
    private String getYbAmount(String orgId, String startData, String endData, String name) {
        // Works like getAmount but over member orgs, and its start bound is the raw start date
        // rather than getDayFirst of it.
        Date sdate = DateUtils.stringToDate(startData);
        Date edate = DateUtils.getDayLast(DateUtils.stringToDate(endData));
        QFilter startFilter = new QFilter("taxperiod", ">=", sdate);
        QFilter endFilter = new QFilter("taxperiod", "<=", edate);
        QFilter zzsDataSourceFilter = new QFilter("datasources", "=", "4");
        QFilter qdzpDataSourceFilter = new QFilter("datasources", "=", "27");

        // Members come from groups collected by this org with taxtype zzs and status 2, effective
        // on or before the start and not invalid before the end, or with no invalid date.
        QFilter collectorFilter = new QFilter("orgrow.collectorg", "=", orgId);
        QFilter taxTypeFilter = new QFilter("taxtype", "=", "zzs");
        QFilter effectDateFilter = new QFilter("effectdate", "<=", sdate);
        QFilter invalidDateFilter = new QFilter("invaliddate", ">=", edate).or(new QFilter("invaliddate", "is null", null));
        QFilter statusFilter = new QFilter("status", "=", "2");
        //获取该汇总组织下的增值税成员组织
        DynamicObjectCollection orgGroupCollection = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.orgid", new QFilter[]{collectorFilter, taxTypeFilter, effectDateFilter, invalidDateFilter, statusFilter});
        List<Long> orglist = orgGroupCollection.stream().map(s -> s.getLong("orgrow.orgid")).distinct().collect(Collectors.toList());
        QFilter orgListFilter = new QFilter("org", "in", orglist);

        // The two bill queries mirror getAmount, but filter by the member org list instead of a
        // single org.
        DynamicObjectCollection ybZzsCollection = QueryServiceHelper.query("til_jxdk_ncpjsdk_bill", "entryentity.dataid", new QFilter[]{orgListFilter, startFilter, endFilter, zzsDataSourceFilter});
        List<Long> ybzzsdataid = ybZzsCollection.stream().map(s -> s.getLong("entryentity.dataid")).distinct().collect(Collectors.toList());

        DynamicObjectCollection ybQdzpCollection = QueryServiceHelper.query("til_jxdk_ncpjsdk_bill", "entryentity.dataid", new QFilter[]{orgListFilter, startFilter, endFilter, qdzpDataSourceFilter});
        List<Long> ybqdzpdataid = ybQdzpCollection.stream().map(s -> s.getLong("entryentity.dataid")).distinct().collect(Collectors.toList());
        // Any name other than ybamount yields the effective-tax sum.
        if ("ybamount".equals(name)) {
            BigDecimal ybamount = BigDecimal.ZERO;
            //对总额求和
            DynamicObject[] electricInvoices = BusinessDataServiceHelper.load("rim_inv_electric", "invoice_amount",
                    new QFilter[]{new QFilter("id", "in", ybqdzpdataid)});
            for (DynamicObject dynamicObject : electricInvoices) {
                ybamount = ybamount.add(dynamicObject.getBigDecimal("invoice_amount"));
            }
            DynamicObject[] specialInvoices = BusinessDataServiceHelper.load("rim_inv_special", "invoice_amount",
                    new QFilter[]{new QFilter("id", "in", ybzzsdataid)});
            for (DynamicObject dynamicObject : specialInvoices) {
                ybamount = ybamount.add(dynamicObject.getBigDecimal("invoice_amount"));
            }
            return ybamount.toString();
        } else {
            BigDecimal ybtaxamount = BigDecimal.ZERO;
            DynamicObject[] electricInvoices = BusinessDataServiceHelper.load("rim_inv_electric", "effective_tax_amount",
                    new QFilter[]{new QFilter("id", "in", ybqdzpdataid)});
            for (DynamicObject dynamicObject : electricInvoices) {
                ybtaxamount = ybtaxamount.add(dynamicObject.getBigDecimal("effective_tax_amount"));
            }
            DynamicObject[] specialInvoices = BusinessDataServiceHelper.load("rim_inv_special", "effective_tax_amount",
                    new QFilter[]{new QFilter("id", "in", ybzzsdataid)});
            for (DynamicObject dynamicObject : specialInvoices) {
                ybtaxamount = ybtaxamount.add(dynamicObject.getBigDecimal("effective_tax_amount"));
            }
            return ybtaxamount.toString();
        }
    }

    /**
     * 设置附加税费
     */
    private void setFb5FjsfParams(String orgId, String startData, String endData, Map<String, String> param) {
        // Branches come from the allocation-table rows with declaration 3 for this org and exact
        // period, ordered by seqx. A branch's position in that order becomes its key suffix, so
        // pm0 belongs to the first branch.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        QFilter startFilter = new QFilter("startdate", QCP.equals, DateUtils.stringToDate(startData));
        QFilter endFilter = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(endData));
        QFilter declarationFilter = new QFilter("declaration", QCP.equals, "3");
        DynamicObjectCollection orgList = QueryServiceHelper.query("tcvat_ybhz_zlb_jgfpb",
                "suborg", new QFilter[]{orgFilter, startFilter, endFilter, declarationFilter}, "seqx");
        List<Long> suborgList = orgList.stream().map(a -> a.getLong("suborg")).collect(Collectors.toList());
        //查询税金组织扩展数据
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainFjsfByOrgId(suborgList);
        // Only main-data records that have a category entry are kept, each mapped by tax org id to
        // its first category entry; a duplicate tax org keeps its first record.
        Map<Long, DynamicObject> orgidMap = result.getData().stream().filter(d -> EmptyCheckUtils.isNotEmpty(d.getDynamicObjectCollection("categoryentryentity"))).
                collect(Collectors.toMap(a -> a.getLong("taxorg.id"), b -> b.getDynamicObjectCollection("categoryentryentity").get(0), (m, n) -> m));
        //根据分支机构所在地及附加税费启用情况设置参数
        for (int i = 0; i < orgList.size(); i++) {
            // A row with a null suborg is skipped but still uses up its index, so its suffix is
            // left unset.
            if (null == orgList.get(i) || orgList.get(i).get("suborg") == null) {
                continue;
            }
            Long suborg = orgList.get(i).getLong("suborg");
            DynamicObject taxMain = orgidMap.get(suborg);
            String cswhjssenable = taxMain != null && "1".equals(taxMain.getString("cswhjssenable")) ? "1" : "0";
            String jyffjenable = taxMain != null && "2".equals(taxMain.getString("jyffjenable")) ? "1" : "0";
            String dfjyffjenable = taxMain != null && "3".equals(taxMain.getString("dfjyffjenable")) ? "1" : "0";
            // A branch with no main data, or with a place not in collectionMap, gets the cityarea
            // text; orgplace nocityarea, for example, gets the county-town text.
            String orgplace = taxMain != null ? taxMain.getString("orgplace") : "";
            param.put("pm" + i, collectionMap.getOrDefault(orgplace, collectionMap.get("cityarea")));
            param.put("ybhzcswhjss" + i, cswhjssenable);
            param.put("ybhzjyffj" + i, jyffjenable);
            param.put("ybhzdfjyffj" + i, dfjyffjenable);
            //启用的税费取政策参数中的税率，未启用为0
            param.put("ybhzcswhjsstaxrate" + i, "1".equals(cswhjssenable) ? getPolicyParams("CSWHJSS", startData, endData, String.valueOf(suborg)) : "0");
            param.put("ybhzjyffjtaxrate" + i, "1".equals(jyffjenable) ? getPolicyParams("JYFFJ", startData, endData, String.valueOf(suborg)) : "0");
            param.put("ybhzdfjyffjtaxrate" + i, "1".equals(dfjyffjenable) ? getPolicyParams("DFJYFJ", startData, endData, String.valueOf(suborg)) : "0");
        }
        //不足10个的补默认值
        for (int i = orgList.size(); i < 10; i++) {
            // Only pm keys are padded up to index 9. The ybhz keys exist only for listed branches,
            // and more than ten branches produce keys past index 9.
            param.put("pm" + i, collectionMap.get("cityarea"));
        }
    }

    /**
     * Maps place codes to localised display text loaded through ResManager. setFb5FjsfParams reads
     * it by orgplace, with cityarea as the fallback.
     */
    private static Map<String, String> collectionMap = new HashMap<String, String>(4) {
        {
            put("cityarea", ResManager.loadKDString("市区（增值税附征）", "TcvatInitParams_0", "taxc-bdtaxr-common", new Object[0]));
            put("nocityarea", ResManager.loadKDString("县城、镇（增值税附征）", "TcvatInitParams_1", "taxc-bdtaxr-common", new Object[0]));
            put("otherarea", ResManager.loadKDString("其他（增值税附征）", "TcvatInitParams_2", "taxc-bdtaxr-common", new Object[0]));
        }
    };

    /**
     * 获取城市维护建设税、教育费附加、地方教育费附加税率，没有查到的默认0
     */
    private String getPolicyParams(String param, String startdate, String enddate, String orgId) {
        // Only the first returned value is used; an empty list gives "0".
        List<String> paramList = AssistService.queryAssistParams(param, orgId, startdate, enddate);
        if (paramList.size() > 0) {
            return paramList.get(0);
        }
        return "0";
    }


    //判断组织在申报期间内是否为航空汇总组织
    private boolean isHangkongOrg(String orgid, String startData, String endData) {
        // A row must list this org as a member of a group with summaryorgtype 1 that is effective
        // on or before the start date and either not invalid before the end date or with no
        // invalid date.
        QFilter orgFilter = new QFilter("orgrow.orgid", QCP.equals, Long.valueOf(orgid));
        QFilter summaryorgtypeFilter = new QFilter("summaryorgtype", QCP.equals, "1");
        QFilter effectdateFilter = new QFilter("effectdate", QCP.less_equals, DateUtils.stringToDate(startData));
        QFilter invaliddateFilter = new QFilter("invaliddate", QCP.large_equals, DateUtils.stringToDate(endData)).or(QFilter.isNull("invaliddate"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_org_group_latest", "summaryorgtype,id",
                new QFilter[]{orgFilter, summaryorgtypeFilter, effectdateFilter, invaliddateFilter});
        if (dynamicObject != null) {
            return "1".equals(dynamicObject.getString("summaryorgtype"));
        }
        return false;
    }

    /**
     * 根据组织查询其分支机构的统一社会信用代码、纳税人名称
     *
     * @param orgId 组织id
     * @param param 参数集
     */
    private void getOrgParams(String orgId, String startData, String endData, Map<String, String> param) {
        QFilter orgIdFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startData));
        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(endData));
        QFilter declarationFilter = new QFilter("declaration", "=", "3");
        // Same branch list and seqx order as setFb5FjsfParams, so unifiedsocialcode i and taxpayer
        // i describe the same branch as pm i.
        DynamicObjectCollection orgList = QueryServiceHelper.query("tcvat_ybhz_zlb_jgfpb", "suborg",
                new QFilter[]{orgIdFilter, startFilter, endFilter, declarationFilter}, "seqx");
        if (EmptyCheckUtils.isNotEmpty(orgList)) {
            for (int i = 0; i < orgList.size(); i++) {
                if (null == orgList.get(i) || orgList.get(i).get("suborg") == null) {
                    continue;
                }
                QFilter orgFilter = new QFilter("org", "=", orgList.get(i).get("suborg"));
                // A branch with no tax org record gets empty strings instead of being skipped.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode, taxpayer", new QFilter[]{orgFilter});
                param.put("unifiedsocialcode" + i, dynamicObject == null ? "" : dynamicObject.getString("unifiedsocialcode"));
                param.put("taxpayer" + i, dynamicObject == null ? "" : dynamicObject.getString("taxpayer"));

            }
        }
        // Pads both keys with empty strings through index 9, so slots 0 to 9 are always present
        // when there are fewer branches.
        for (int i = orgList.size(); i < 10; i++) {
            param.put("unifiedsocialcode" + i, "");
            param.put("taxpayer" + i, "");
        }
    }

    /**
     * nsrsbh is written only when a tax org record exists; otherwise the key is absent from the
     * map.
     */
    private void setNsrsbh(String orgId, Map<String, String> param) {
        QFilter orgIdFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode", new QFilter[]{orgIdFilter});
        if (dynamicObject != null) {
            param.put("nsrsbh", dynamicObject.getString("unifiedsocialcode"));
        }

    }

    private void setTaxMainData(String orgId, Map<String, String> param) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
        // The registeradd written here is read by the regional checks at the end of setBizParam.
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            param.put("registeradd", result.getData().getString("registeraddress"));
        }
    }

    /**
     * Used when no difference-deduction rows exist, so every difference key is still present with
     * the value "0".
     */
    private void putDiffTypeconditionDefault(Map<String, String> param) {
        param.put("difftaxrate6", "0");
        param.put("difftaxrate9", "0");
        param.put("difftaxrate13", "0");
        param.put("difftypes", "0");
        param.put("difftypejsjts", "0");
    }

    /**
     * Only rows with jzjt 1 count. Two of the listed type ids set difftaxrate6, one sets
     * difftaxrate9 and one sets difftaxrate13, and difftypes counts how many of these three flags
     * are set. Types holding a difftaxrate6 id and the difftaxrate13 id give 1, 0, 1 and difftypes
     * 2. difftypejsjts is the row count rather than the number of distinct types, so three rows of
     * one type give 3.
     */
    private void putDiffTypeCondition(Map<String, String> param, String entity, QFilter orgFilter, QFilter skssqqzFilter, QFilter payerTypeFilter) {
        //按差异抵扣类型统计涉及的6%、9%、13%税率
        QFilter jzjt = new QFilter("jzjt", QCP.equals, "1");
        DynamicObjectCollection query = QueryServiceHelper.query(entity, "difftype", new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter, jzjt});
        Set<String> difftype = query.stream().map(a -> a.getString("difftype")).collect(Collectors.toSet());
        int difftaxrate6;
        int difftaxrate9;
        int difftaxrate13;
        difftaxrate6 = difftype.contains("859352590188589058") || difftype.contains("859352590188589059") ? 1 : 0;
        difftaxrate9 = difftype.contains("859352590188589057") ? 1 : 0;
        difftaxrate13 = difftype.contains("859352590188589056") ? 1 : 0;
        int diffTypes = difftaxrate6 + difftaxrate9 + difftaxrate13;
        param.put("difftaxrate6", String.valueOf(difftaxrate6));
        param.put("difftaxrate9", String.valueOf(difftaxrate9));
        param.put("difftaxrate13", String.valueOf(difftaxrate13));
        param.put("difftypes", String.valueOf(diffTypes));
        param.put("difftypejsjts", String.valueOf(query.size()));
    }

}
