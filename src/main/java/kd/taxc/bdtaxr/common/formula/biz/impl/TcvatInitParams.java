/*
 * Builds the string map of parameters that VAT declaration formulas read, from a page cache, an
 * org id and a start and end date string. setBizParam is the entry point. It derives the period
 * keys and whether the span is a quarter, and finds previous declaration ids, caching one under
 * sbbid. It then calls setParam for per-template flags and group difference totals. Private
 * helpers add invoice sums, surcharge flags, branch details and policy tax rates. deleteSelfCache
 * drops the cache keys in deleteKey, so the next setBizParam call queries the previous declaration
 * id again.
 */
package kd.taxc.bdtaxr.common.formula.biz.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.formula.biz.InitParams;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.enums.DraftTypeEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Declares no instance fields of its own; per-page state such as the previous declaration id lives
 * in the IPageCache passed into each method, and the only shared static state is the area-label
 * map.
 */
public class TcvatInitParams extends InitParams {

    /**
     * Used both as the cache key for the previous declaration id and as a key in the returned
     * parameter map.
     */
    private static final String SBBID = "sbbid";

    /**
     * Written into the parameter map with the same value as SBBID, and cleared from the cache by
     * deleteSelfCache.
     */
    private static final String YEARSBBID = "lastyearsbbid";

    /**
     * Each of these three names is both the field read from category or tax-main records and the
     * key written into the parameter map.
     */
    private static final String cswhjssenable = "cswhjssenable";
    private static final String jyffjenable = "jyffjenable";
    private static final String dfjyffjenable = "dfjyffjenable";

    /**
     * The cache keys removed by deleteSelfCache.
     */
    private static final String[] deleteKey = {SBBID, YEARSBBID};

    /**
     * Flag values used for every on/off parameter in the map.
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
     * Each period has two keys (startPeriod and sPeriod, and so on) holding the same yyyy-MM
     * value, so formulas written against either spelling resolve.
     */
    public static final String STARTPERIOD = "startPeriod";

    public static final String MIDDLEPERIOD = "middlePeriod";

    public static final String ENDPERIOD = "endPeriod";

    public static final String STARTPERIOD1 = "sPeriod";

    public static final String MIDDLEPERIOD1 = "mPeriod";

    public static final String ENDPERIOD1 = "ePeriod";

    /**
     * Set to ENABLE when DateUtils reports the start date as the first month of its year.
     */
    public static final String FIRSTMONSEA = "firstmonsea";

    /**
     * Entity queried for the difference totals and the diff flag of the general template.
     */
    private static final String TCVAT_DIFFDEDUCT_TEMP = "tcvat_diffdeduct_temp";
    private static final String TCVAT_DIFFDEDUCT_SJJT = "tcvat_diffdeduct_sjjt";
    /** 类型 */
    private static final String[] TYPE_ARY = new String[]{"mdt", "md", "jzjtsjtse"};

    @Override
    public void deleteSelfCache(IPageCache cache) {
        // After this removal, cache.get(SBBID) in setBizParam returns nothing, which forces a
        // fresh previous-declaration lookup.
        for (String key : deleteKey) {
            cache.remove(key);
        }
    }

    /**
     * Fills and returns a new map for one declaration period; startData and endData are parsed by
     * DateUtils and also cut to their first seven characters, so they must begin with a yyyy-MM
     * prefix.
     */
    @Override
    public Map<String, String> setBizParam(IPageCache cache, String type, String orgId, String startData, String endData) {
        // Holds every parameter; the 32 is only an initial capacity, and the map grows past it as
        // branch keys are added.
        Map<String, String> param = new HashMap<>(32);
        // Default deadline code for a monthly period; replaced below when the span is a quarter.
        String deadLine = "aysb";
        param.put(TYPE, DISABLE);
        Date skssqq = DateUtils.stringToDate(startData);
        Date skssqz = DateUtils.stringToDate(endData);
        int startMonth = DateUtils.getMonthOfDate(skssqq);
        int endMonth = DateUtils.getMonthOfDate(skssqz);
        // The first seven characters of a yyyy-MM-dd string give its yyyy-MM period.
        String startPeriod = startData.substring(0, 7);
        param.put(STARTPERIOD, startPeriod);
        // The middle period equals the start period unless the quarterly branch below replaces it.
        param.put(MIDDLEPERIOD, startPeriod);
        param.put(ENDPERIOD, endData.substring(0, 7));
        param.put(STARTPERIOD1, startPeriod);
        param.put(MIDDLEPERIOD1, startPeriod);
        param.put(ENDPERIOD1, endData.substring(0, 7));
        param.put(FIRSTMONSEA, DateUtils.isFirstMonthWithinYear(skssqq) ? ENABLE : DISABLE);
        // Number of months to step back to reach the previous period: one for a monthly return,
        // three for a quarter.
        int offSet = -1;
        // Quarterly when the month numbers differ by exactly two, e.g. months 4 and 6 give 2, so
        // offSet becomes -3 and type becomes ENABLE; a single month gives 0, and a span crossing a
        // year end such as 12 to 2 gives -10, so both stay monthly.
        if (endMonth - startMonth == 2) {
            offSet = -3;
            //季报
            param.put(TYPE, ENABLE);
            deadLine = "ajsb";
            // The middle month of a quarter is the start month plus one, e.g. month 5 for a
            // quarter starting in month 4.
            Date middleDate = DateUtils.addMonth(skssqq, 1);
            param.put(MIDDLEPERIOD, DateUtils.formatMonth(middleDate));
            param.put(MIDDLEPERIOD1, DateUtils.formatMonth(middleDate));
        }
        param.put(DEADLINE, deadLine);
        // The previous declaration id is queried once and then reused from the cache; a blank
        // result is stored as well and, being blank, triggers a new query on the next call.
        String preSbbid = cache.get(SBBID);
        if(StringUtil.isBlank(preSbbid)){
            preSbbid = YbnsrService.queryYbnsrPre(orgId, type, startData, endData, offSet);
            cache.put(SBBID, preSbbid);
        }
        // -- --预缴数据填充逻辑
        String predeclaresbbid="0";
        // Previous-declaration lookups by taxpayer type run only for templates listed in the TCVAT
        // or TCVAT_SJJT draft types.
        if(Arrays.asList(DraftTypeEnum.TCVAT.getTemplates()).contains(type) || Arrays.asList(DraftTypeEnum.TCVAT_SJJT.getTemplates()).contains(type)){
            // When the cache has no taxPayerType, predeclaresbbid is not put into the map, and
            // setParam later reads it as "0".
            if(StringUtil.isNotBlank(cache.get("taxPayerType"))){
                predeclaresbbid = YbnsrService.queryYbnsrPre(orgId, cache.get("taxPayerType"), startData, endData, offSet);
                // For zzsybnsr with no hit, the three related types are tried in list order,
                // stopping at the first result that is neither empty nor "0"; if none matches, the
                // last query's result is kept.
                if("zzsybnsr".equals(cache.get("taxPayerType"))
                        && (ObjectUtils.isEmpty(predeclaresbbid)||"0".equals(predeclaresbbid))){

                    List<String> list = Arrays.asList("zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg");
                    for (String t:list){
                        predeclaresbbid = YbnsrService.queryYbnsrPre(orgId, t, startData, endData, offSet);
                        if(ObjectUtils.isNotEmpty(predeclaresbbid)&&!"0".equals(predeclaresbbid)){
                            break;
                        }
                    }

                }
                param.put("predeclaresbbid", predeclaresbbid);
            }
            // Runs even when taxPayerType is absent from the cache, passing whatever cache.get
            // returns.
            String perDeclareSbbidByCurrentDateSubtractOneMonth = YbnsrService.queryYbnsrPreByDatePoint(orgId, cache.get("taxPayerType"), startData);
            param.put("perDeclareSbbidByCurrentDateSubtractOneMonth", perDeclareSbbidByCurrentDateSubtractOneMonth);
        }

        // The same cached previous id is exposed under presbbid, sbbid and lastyearsbbid.
        param.put("presbbid", preSbbid);
        param.put(SBBID,preSbbid);
        param.put("currentSbbid",cache.get("cache_sbbid"));
        param.put(YEARSBBID, preSbbid);
        // Start date moved back by offSet months, e.g. a quarter starting in month 4 gives a
        // previous start in month 1.
        param.put("prestartDate", DateUtils.format(DateUtils.addMonth(skssqq, offSet)));
        // Last day of the month reached by moving the end date back offSet months, e.g. a quarter
        // ending in month 6 gives the last day of month 3.
        param.put("preendDate", DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.getLastDateOfMonth(DateUtils.addMonth(skssqz,offSet)))));
        param.put("isHangkongOrg", isHangkongOrg(orgId,startData,endData)?"1":"0");
        param.put("taxpayertype", cache.get("taxPayerType"));
        // Plain string concatenation, so a missing taxPayerType produces "draft_null".
        param.put("templatetype", "draft_" + cache.get("taxPayerType"));
        param.put("zlbid", cache.get("zlbid"));
        param.put(MONTH, String.valueOf(DateUtils.getMonthOfDate(skssqq)));
        param.put("endMonth", String.valueOf(DateUtils.getMonthOfDate(skssqz)));
        // These three flags start at "0"; setParam switches them to ENABLE when matching rows
        // exist for the ybhz or general template.
        param.put("income", ZERO_VALUE);
        param.put("diff", ZERO_VALUE);
        param.put("deduct", ZERO_VALUE);
        // Each of these four calls runs its own bill and invoice queries, so the amount and tax
        // sums query the same bills separately.
        param.put("amount", getAmount(orgId,startData,endData,"amount"));
        param.put("taxamount",getAmount(orgId,startData,endData,"taxamount"));
        param.put("ybamount",getYbAmount(orgId,startData,endData,"ybamount"));
        param.put("ybtaxamount",getYbAmount(orgId,startData,endData,"ybtaxamount"));
        // 是否享受即征即退/先征后减政策
        String bqsfsyjzzc = setParam(cache, type, orgId, startData, endData, param, deadLine, skssqq, skssqz);
        // 查询附加税费是否享受相关税费减免优惠
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgId), "fjsf");

        // Surcharge flags come from the org's fjsf tax category; each is ENABLE only when its
        // field holds its own code ("1", "2" or "3"), and when no category is found the three keys
        // are left out of the map.
        if (category != null) {
            param.put(cswhjssenable, "1".equals(category.getString(cswhjssenable)) ? ENABLE : DISABLE);
            param.put(jyffjenable, "2".equals(category.getString(jyffjenable)) ? ENABLE : DISABLE);
            param.put(dfjyffjenable, "3".equals(category.getString(dfjyffjenable)) ? ENABLE : DISABLE);
        }
        //查询分支机构的社会信用代码、纳税人名称
        getOrgParams(orgId,startData,endData,param);
        // 获取附表政策类型信息
        String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(Long.valueOf(orgId), skssqq, skssqz, false);
        // Without a policy confirmation row from setParam, the flag falls back to "1" only when
        // the relief policy type is "gtgsh".
        if(bqsfsyjzzc == null){
            bqsfsyjzzc = "gtgsh".equals(reliefPolicyType) ? "1" : "0";
        }
        // An empty policy type is stored as null rather than as an empty string.
        param.put("reliefpolicytype", "".equals(reliefPolicyType) ? null : reliefPolicyType);
        param.put("bqsfsyjzzc", bqsfsyjzzc);
        param.put("startDate", startData);
        param.put("endDate", endData);
        String draftpurpose = cache.get("draftpurpose");
        //即征即退信息赋值
        Map<String, BigDecimal> map = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("taxc", "tcvat",
                "MdtsEngineServiceImpl", "fetchMdtsYtse", new Object[]{draftpurpose, orgId, startData, endData, TYPE_ARY});
        // The remote service is asked for the three TYPE_ARY keys; a missing value is formatted as
        // zero, and when the whole result is null the three keys are absent.
        if(map != null){
            param.put("mdtYtse", BigDecimalUtil.format(map.get("mdt") == null ? BigDecimal.ZERO : map.get("mdt"), "0.00#"));
            param.put("mdYtse", BigDecimalUtil.format(map.get("md") == null ? BigDecimal.ZERO : map.get("md"), "0.00#"));
            param.put("jzjtsjtse", BigDecimalUtil.format(map.get("jzjtsjtse") == null ? BigDecimal.ZERO : map.get("jzjtsjtse"), "0.00#"));
        }

        return param;
    }

    /**
     * Sets the income, diff and deduct flags, the three difference totals and the previous
     * table-three balance; returns the policy confirmation value, or null when the type matches
     * neither branch or no confirmation row exists.
     */
    protected String setParam(IPageCache cache, String type, String orgId, String startData, String endData, Map<String, String> param, String deadLine, Date skssqq, Date skssqz) {
        String bqsfsyjzzc = null;
        String draftpurpose = cache.get("draftpurpose");
        // A blank draftpurpose defaults to "nssb" for the confirmation query below.
        if (StringUtils.isBlank(draftpurpose)) {
            draftpurpose = "nssb";
        }
        // Defaults written at the end for any type outside both branches, so the three keys always
        // exist.
        String cekcdgBqfseHj = "0";
        String cekcdgBqfseHjJzjtF = "0";
        String cekcdgBqfseHjJzjtS = "0";
        // 合众申报表
        if ("zzsybnsr_ybhz".equals(type) || "draft_zzsybnsr_ybhz".equals(type)) {
            QFilter orgFiler = new QFilter("org", "=", Long.valueOf(orgId));
            QFilter startDataFilter = new QFilter("startdate", "=", skssqq);
            QFilter endDataFilter = new QFilter("enddate", "=", skssqz);
            QFilter typeFilter = new QFilter("taxpayertype", "=", cache.get("taxPayerType"));
            // Only existence is checked; the matching rows are not read.
            if (QueryServiceHelper.exists("tcvat_hz_account_summary", new QFilter[]{orgFiler, startDataFilter, endDataFilter, typeFilter})) {
                param.put("income", ENABLE);
            }
            if (QueryServiceHelper.exists("tcvat_hz_diffdeduct_temp", new QFilter[]{orgFiler, startDataFilter, endDataFilter, typeFilter})) {
                param.put("diff", ENABLE);
            }
            if (QueryServiceHelper.exists("tcvat_hz_deduction_sum", new QFilter[]{orgFiler, startDataFilter, endDataFilter, typeFilter})) {
                param.put("deduct", ENABLE);
            }
            // Adds the per-branch place labels, surcharge flags and rates, indexed by branch
            // order.
            setFb5FjsfParams(orgId,startData,endData,param);

            //		tcvat_ybhz_policy_confirm 合众申报表政策确认
            //		tcvat_policy_confirm 一般申报表政策确认
            QFilter qfilter1 = new QFilter("startdate", ">=", DateUtils.getDayFirst(skssqq)).and(new QFilter("enddate", "<=", DateUtils.getDayLast(skssqz)));
            // Confirmation rows must start on or after the first day and end on or before the last
            // day of the period for this draftpurpose; queryOne returns a single row even if
            // several match.
            QFilter qfilter2 = new QFilter("draftpurpose", "=", draftpurpose);
            DynamicObject tcvat_ybhz_policy_confirm = QueryServiceHelper.queryOne("tcvat_ybhz_policy_confirm", "bqsfsyjzzc", new QFilter[]{
                    new QFilter("orgid", "=", Long.parseLong(orgId)), qfilter1, qfilter2
            });
            if (tcvat_ybhz_policy_confirm != null) {
                bqsfsyjzzc = tcvat_ybhz_policy_confirm.getString("bqsfsyjzzc");
            }

            //集团差额 -> 获取 主表行字段
            cekcdgBqfseHj = getCekcdgBqfseHj("tcvat_hz_diffdeduct_temp", new QFilter[]{orgFiler, startDataFilter, endDataFilter, typeFilter});
            // The total is split by jzjt: the F sum adds jzjt != "1" and the S sum adds jzjt = "1"
            // to the same filters.
            cekcdgBqfseHjJzjtF = getCekcdgBqfseHjJzjtF("tcvat_hz_diffdeduct_temp", new QFilter[]{orgFiler, startDataFilter, endDataFilter, typeFilter});
            cekcdgBqfseHjJzjtS = getCekcdgBqfseHjJzjtS("tcvat_hz_diffdeduct_temp", new QFilter[]{orgFiler, startDataFilter, endDataFilter, typeFilter});

        }
        // 一般申报表
        if ("zzsybnsr".equals(type) || "draft_zzsybnsr".equals(type)) {
            // The general branch compares taxperiod as yyyy-MM strings and also filters by the
            // deadline code, so a monthly call does not match quarterly rows; unlike the ybhz
            // branch it sets no deduct flag.
            QFilter orgFiler = new QFilter("org", "=", Long.valueOf(orgId));
            // setBizParam always fills STARTPERIOD first; the substring default applies only when
            // the map lacks it.
            String startPeriod = param.getOrDefault(STARTPERIOD, startData.substring(0, 7));
            QFilter startDataFilter = new QFilter("taxperiod", ">=", startPeriod);
            QFilter endDataFilter = new QFilter("taxperiod", "<=", endData.substring(0, 7));
            QFilter typeFilter = new QFilter("deadline", "=", deadLine);
            if (QueryServiceHelper.exists("tcvat_account_summary", new QFilter[]{orgFiler, startDataFilter, endDataFilter, typeFilter})) {
                param.put("income", ENABLE);
            }
            if (QueryServiceHelper.exists(TCVAT_DIFFDEDUCT_TEMP, new QFilter[]{orgFiler, startDataFilter, endDataFilter, typeFilter})) {
                param.put("diff", ENABLE);
            }

            //集团差额
            cekcdgBqfseHj = getCekcdgBqfseHj(TCVAT_DIFFDEDUCT_TEMP, new QFilter[]{orgFiler, startDataFilter, endDataFilter, typeFilter});
            cekcdgBqfseHjJzjtF = getCekcdgBqfseHjJzjtF(TCVAT_DIFFDEDUCT_TEMP, new QFilter[]{orgFiler, startDataFilter, endDataFilter, typeFilter});
            cekcdgBqfseHjJzjtS = getCekcdgBqfseHjJzjtS(TCVAT_DIFFDEDUCT_TEMP, new QFilter[]{orgFiler, startDataFilter, endDataFilter, typeFilter});

            // Here the confirmation row is matched on a single reportperiod date falling within
            // the period.
            QFilter qfilter1 = new QFilter("reportperiod", ">=", DateUtils.getDayFirst(skssqq)).and(new QFilter("reportperiod", "<=", DateUtils.getDayLast(skssqz)));
            QFilter qfilter2 = new QFilter("draftpurpose", "=", draftpurpose);
            DynamicObject tcvat_ybhz_policy_confirm = QueryServiceHelper.queryOne("tcvat_policy_confirm", "bqsfsyjzzc", new QFilter[]{
                    new QFilter("orgid", "=", Long.parseLong(orgId)), qfilter1, qfilter2
            });
            if (tcvat_ybhz_policy_confirm != null) {
                bqsfsyjzzc = tcvat_ybhz_policy_confirm.getString("bqsfsyjzzc");
            }
        }
        // Always written, so templates without a matching branch see "0".
        param.put("cekcdgBqfseHj", cekcdgBqfseHj);//计算公式：&(cekcdgBqfseHj)
        param.put("cekcdgBqfseHjJzjtF", cekcdgBqfseHjJzjtF);//计算公式：&(cekcdgBqfseHjJzjtF)
        param.put("cekcdgBqfseHjJzjtS", cekcdgBqfseHjJzjtS);//计算公式：&(cekcdgBqfseHjJzjtS)

        //上期申报表附表三期末余额
        String predeclaresbbid = param.getOrDefault("predeclaresbbid", "0");
        String sqsbbFb3Qmye = getYbnsrSqsbbFb3Qmye(predeclaresbbid);
        param.put("sqsbbFb3Qmye", sqsbbFb3Qmye);
        return bqsfsyjzzc;
    }
    /**
     * Sums one field over invoices linked from bills of this org in the period: rim_inv_electric
     * records come from bills with datasources "27", rim_inv_special records from datasources "4";
     * "amount" sums invoice_amount and any other name sums effective_tax_amount.
     */
    private String getAmount(String orgId,String startData,String endData, String name){
        // Widens the bounds to the whole first and last day so bills dated inside those days are
        // matched.
        Date sdate = DateUtils.getDayFirst(DateUtils.stringToDate(startData));
        Date edate = DateUtils.getDayLast(DateUtils.stringToDate(endData));
        QFilter orgIdFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter("taxperiod", ">=", sdate);
        QFilter endFilter = new QFilter("taxperiod", "<=", edate);
        QFilter zzsDataSourceFilter = new QFilter("datasources","=","4");
        QFilter qdzpDataSourceFilter = new QFilter("datasources","=","27");
        DynamicObjectCollection zzsCollection = QueryServiceHelper.query("til_jxdk_ncpjsdk_bill", "entryentity.dataid", new QFilter[] {orgIdFilter, startFilter, endFilter, zzsDataSourceFilter});
        // distinct() keeps one id per invoice even when several bill entries point at it, so no
        // invoice is counted twice.
        List<Long> zzsdataid = zzsCollection.stream().map(s -> s.getLong("entryentity.dataid")).distinct().collect(Collectors.toList());
        DynamicObjectCollection qdzpCollection = QueryServiceHelper.query("til_jxdk_ncpjsdk_bill", "entryentity.dataid", new QFilter[] {orgIdFilter, startFilter, endFilter, qdzpDataSourceFilter});
        List<Long> qdzpdataid = qdzpCollection.stream().map(s -> s.getLong("entryentity.dataid")).distinct().collect(Collectors.toList());
        if("amount".equals(name)){
            BigDecimal amount = BigDecimal.ZERO;
            DynamicObject[] electricInvoices = BusinessDataServiceHelper.load("rim_inv_electric", "invoice_amount",
                    new QFilter[] {new QFilter("id", "in", qdzpdataid)});
            for (DynamicObject dynamicObject : electricInvoices) {
                BigDecimal invoice_amount = dynamicObject.getBigDecimal("invoice_amount");
                amount = amount.add(invoice_amount);
            }
            DynamicObject[] specialInvoices = BusinessDataServiceHelper.load("rim_inv_special", "invoice_amount",
                    new QFilter[] {new QFilter("id", "in", zzsdataid)});
            for (DynamicObject dynamicObject : specialInvoices) {
                BigDecimal invoice_amount = dynamicObject.getBigDecimal("invoice_amount");
                amount = amount.add(invoice_amount);
            }
            // Returned through BigDecimal.toString, unlike the toPlainString used by the
            // difference totals.
            return amount.toString();
        }else{
            BigDecimal taxamount = new BigDecimal(0);
            DynamicObject[] electricInvoices = BusinessDataServiceHelper.load("rim_inv_electric", "effective_tax_amount",
                    new QFilter[] {new QFilter("id", "in", qdzpdataid)});
            for (DynamicObject dynamicObject : electricInvoices) {
                BigDecimal effective_tax_amount = dynamicObject.getBigDecimal("effective_tax_amount");
                taxamount = taxamount.add(effective_tax_amount);
            }
            DynamicObject[] specialInvoices = BusinessDataServiceHelper.load("rim_inv_special", "effective_tax_amount",
                    new QFilter[] {new QFilter("id", "in", zzsdataid)});
            for (DynamicObject dynamicObject : specialInvoices) {
                BigDecimal effective_tax_amount = dynamicObject.getBigDecimal("effective_tax_amount");
                taxamount = taxamount.add(effective_tax_amount);
            }
            return taxamount.toString();
        }
    }

    /**
     * Same sums as getAmount, but over every member org of the org groups whose collecting org is
     * orgId, for tax type zzs and status "2", effective by the start date and not invalid before
     * the end date; "ybamount" picks invoice_amount and any other name effective_tax_amount.
     */
    private String getYbAmount(String orgId,String startData,String endData, String name){
        Date sdate = DateUtils.getDayFirst(DateUtils.stringToDate(startData));
        Date edate = DateUtils.getDayLast(DateUtils.stringToDate(endData));
        QFilter startFilter = new QFilter("taxperiod", ">=", sdate);
        QFilter endFilter = new QFilter("taxperiod", "<=", edate);
        QFilter zzsDataSourceFilter = new QFilter("datasources","=","4");
        QFilter qdzpDataSourceFilter = new QFilter("datasources","=","27");
        QFilter collectorgFilter = new QFilter("orgrow.collectorg","=",orgId);
        QFilter taxTypeFilter = new QFilter("taxtype","=","zzs");
        QFilter effectDateFilter = new QFilter("effectdate","<=",sdate);
        // A group row with no invalid date counts as still valid.
        QFilter invalidDateFilter = new QFilter("invaliddate",">=",edate).or(new QFilter("invaliddate","is null",null));
        QFilter statusFilter = new QFilter("status","=","2");
        DynamicObjectCollection orgGroupCollection = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.orgid", new QFilter[] {collectorgFilter, taxTypeFilter, effectDateFilter, invalidDateFilter, statusFilter});
        // Member org ids, deduplicated, become the org filter for the bill queries.
        List<Long> orglist = orgGroupCollection.stream().map(s -> s.getLong("orgrow.orgid")).distinct().collect(Collectors.toList());
        QFilter orgInFilter = new QFilter("org", "in", orglist);
        DynamicObjectCollection ybzzsCollection = QueryServiceHelper.query("til_jxdk_ncpjsdk_bill", "entryentity.dataid", new QFilter[] {orgInFilter, startFilter, endFilter, zzsDataSourceFilter});
        List<Long> ybzzsdataid = ybzzsCollection.stream().map(s -> s.getLong("entryentity.dataid")).distinct().collect(Collectors.toList());
        DynamicObjectCollection ybqdzpCollection = QueryServiceHelper.query("til_jxdk_ncpjsdk_bill", "entryentity.dataid", new QFilter[] {orgInFilter, startFilter, endFilter, qdzpDataSourceFilter});
        List<Long> ybqdzpdataid = ybqdzpCollection.stream().map(s -> s.getLong("entryentity.dataid")).distinct().collect(Collectors.toList());
        if("ybamount".equals(name)){
            BigDecimal ybamount = BigDecimal.ZERO;
            DynamicObject[] electricInvoices = BusinessDataServiceHelper.load("rim_inv_electric", "invoice_amount",
                    new QFilter[] {new QFilter("id", "in", ybqdzpdataid)});
            for (DynamicObject dynamicObject : electricInvoices) {
                BigDecimal invoice_amount = dynamicObject.getBigDecimal("invoice_amount");
                ybamount = ybamount.add(invoice_amount);
            }
            DynamicObject[] specialInvoices = BusinessDataServiceHelper.load("rim_inv_special", "invoice_amount",
                    new QFilter[] {new QFilter("id", "in", ybzzsdataid)});
            for (DynamicObject dynamicObject : specialInvoices) {
                BigDecimal invoice_amount = dynamicObject.getBigDecimal("invoice_amount");
                ybamount = ybamount.add(invoice_amount);
            }
            return ybamount.toString();
        }else{
            BigDecimal ybtaxamount = BigDecimal.ZERO;
            DynamicObject[] electricInvoices = BusinessDataServiceHelper.load("rim_inv_electric", "effective_tax_amount",
                    new QFilter[] {new QFilter("id", "in", ybqdzpdataid)});
            for (DynamicObject dynamicObject : electricInvoices) {
                BigDecimal invoice_amount = dynamicObject.getBigDecimal("effective_tax_amount");
                ybtaxamount = ybtaxamount.add(invoice_amount);
            }
            DynamicObject[] specialInvoices = BusinessDataServiceHelper.load("rim_inv_special", "effective_tax_amount",
                    new QFilter[] {new QFilter("id", "in", ybzzsdataid)});
            for (DynamicObject dynamicObject : specialInvoices) {
                BigDecimal invoice_amount = dynamicObject.getBigDecimal("effective_tax_amount");
                ybtaxamount = ybtaxamount.add(invoice_amount);
            }
            return ybtaxamount.toString();
        }
    }

    /**
     * 获取附表五的城市维护建设税税率、教育费附加、地方教育附加税率
     */
    private void  setFb5FjsfParams(String orgId,String startData,String endData,Map<String, String> param){
        // Branch rows with declaration "3" for this org and exact period, ordered by seqx; the
        // position i of each row is the suffix of all its keys, e.g. the third row writes pm2,
        // ybhzcswhjss2 and so on.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startData));
        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(endData));
        QFilter declarationFilter = new QFilter("declaration", "=", "3");
        DynamicObjectCollection orgList = QueryServiceHelper.query("tcvat_ybhz_zlb_jgfpb","suborg"
                ,new QFilter[]{orgFilter, startFilter, endFilter, declarationFilter}, "seqx");
        List<Long> suborgList = (List) orgList.stream().map(a -> {
            return a.getLong("suborg");
        }).collect(Collectors.toList());
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainFjsfByOrgId(suborgList);
        Map<Long, DynamicObject> orgidMap = new HashMap<>();
        // Maps each tax org id to the first entry of its category collection; records without
        // entries are dropped and duplicate org ids keep the first record.
        if(ObjectUtils.isNotEmpty(result.getData())) {
            orgidMap = result.getData().stream().filter(d -> {
                return EmptyCheckUtils.isNotEmpty(d.getDynamicObjectCollection("categoryentryentity"));
            }).collect(Collectors.toMap(a -> a.getLong("taxorg.id"), b -> b.getDynamicObjectCollection("categoryentryentity").get(0), (m, n) -> m));
        }
        for (int i = 0; i < orgList.size(); i++) {
            // Skipped rows leave their index's keys unset, apart from nothing; the padding loop
            // below starts after the last row.
            if(null == orgList.get(i)){continue;}
            if(orgList.get(i).get("suborg")==null){
                continue;
            }
            Long suborg = orgList.get(i).getLong("suborg");
            DynamicObject taxMain = orgidMap.get(suborg);
            String cswhjssenable1 = (taxMain != null && "1".equals(taxMain.getString(cswhjssenable))) ? ENABLE : DISABLE;
            String jyffjenable1 = (taxMain != null && "2".equals(taxMain.getString(jyffjenable))) ? ENABLE : DISABLE;
            String dfjyffjenable1 = (taxMain != null && "3".equals(taxMain.getString(dfjyffjenable))) ? ENABLE : DISABLE;
            // Without a tax-main record the place is empty, which falls back to the cityarea label
            // on the next line.
            String orgplace = taxMain != null?taxMain.getString("orgplace"):"";

            // The label is looked up by the orgplace code; an unknown code gets the cityarea
            // label.
            param.put("pm" + i, collectionMap.getOrDefault(orgplace, collectionMap.get("cityarea")));
            param.put("ybhzcswhjss" + i, cswhjssenable1);
            param.put("ybhzjyffj" + i, jyffjenable1);
            param.put("ybhzdfjyffj" + i, dfjyffjenable1);
            // A rate is fetched from policy matching only when the matching flag is ENABLE,
            // otherwise "0".
            param.put("ybhzcswhjsstaxrate" + i, "1".equals(cswhjssenable1)
                    ? getPolicyParams("CSWHJSS", startData, endData, String.valueOf(suborg)) : "0");
            param.put("ybhzjyffjtaxrate" + i, "1".equals(jyffjenable1)
                    ? getPolicyParams("JYFFJ", startData, endData, String.valueOf(suborg)) : "0");
            param.put("ybhzdfjyffjtaxrate" + i, "1".equals(dfjyffjenable1)
                    ? getPolicyParams("DFJYFJ", startData, endData, String.valueOf(suborg)) : "0");

        }
        // Pads pm keys up to index 9 so formulas for ten branch rows always find a label; with ten
        // or more rows nothing is padded.
        for (int i = orgList.size(); i < 10; i++) {
            param.put("pm" + i, collectionMap.get("cityarea"));
        }
    }

    /**
     * 判断地区名称
     */
    private static Map<String, String> collectionMap = new HashMap<String, String>(4) {
        {
            // Keys are orgplace codes; the localized labels are loaded once, when the class
            // initializes.
            put("cityarea", ResManager.loadKDString("市区（增值税附征）","TcvatInitParams_0",
                    "taxc-bdtaxr-common", new Object[0]));
            put("nocityarea", ResManager.loadKDString("县城、镇（增值税附征）","TcvatInitParams_1", "taxc-bdtaxr-common"
                    , new Object[0]));
            put("otherarea", ResManager.loadKDString("其他（增值税附征）","TcvatInitParams_2", "taxc-bdtaxr-common"
                    , new Object[0]));
        }
    };

    /**
     * 从政策匹配获取当前适用的政策税率
     */
    private String getPolicyParams(String param,String startdate,String enddate,String orgId){
        // Returns the first matched value, or "0" when the list is empty.
        List<String> paramList = AssistService.queryAssistParams(param, orgId, startdate, enddate);
        if (paramList.size() > 0) {
            return paramList.get(0);
        } else {
            return "0";
        }
    }

    /**
     * 登记信息中的汇总机构类型是否为1
     */
    private boolean isHangkongOrg(String orgid,String startData,String endData){
        // Looks for a current group row containing this org with summaryorgtype "1", effective by
        // the start date and not invalid before the end date, or with no invalid date.
        QFilter orgFilter = new QFilter("orgrow.orgid","=", Long.parseLong(orgid));
        QFilter summaryorgtypeFilter = new QFilter("summaryorgtype","=","1");
        QFilter effectdateFilter = new QFilter("effectdate", "<=",DateUtils.stringToDate(startData));
        QFilter invaliddateFilter = new QFilter("invaliddate", ">=",DateUtils.stringToDate(endData))
                .or(QFilter.isNull("invaliddate"));

        DynamicObject dynamicObject = QueryServiceHelper
                .queryOne("tctb_org_group_latest","summaryorgtype,id", new QFilter[]{orgFilter,summaryorgtypeFilter,effectdateFilter,invaliddateFilter});

        if(dynamicObject!=null){
            String summaryorgtype = dynamicObject.getString("summaryorgtype");
            // The query already filters on "1", so any row found returns true.
            if ("1".equals(summaryorgtype)){
                return true;
            }
        }
        return false;
    }

    /**
     * 获取分支机构的社会代码、纳税人登记名称
     */
    private void getOrgParams(String orgId,String startData,String endData, Map<String, String> param){
        // Same branch query as setFb5FjsfParams, so index i here matches the same branch's pm and
        // rate keys.
        QFilter orgIdFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startData));
        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(endData));
        QFilter declarationFilter = new QFilter("declaration", "=", "3");
        DynamicObjectCollection orgList = QueryServiceHelper.query("tcvat_ybhz_zlb_jgfpb","suborg"
                ,new QFilter[]{orgIdFilter, startFilter, endFilter, declarationFilter}, "seqx");
        if (EmptyCheckUtils.isNotEmpty(orgList)) {
            for(int i = 0; i < orgList.size(); i ++){
                if(null == orgList.get(i)){continue;}
                if(orgList.get(i).get("suborg")==null){
                    continue;
                }
                // One bastax_taxorg lookup per branch row; a missing record yields empty strings
                // for both keys.
                QFilter orgFilter = new QFilter("org","=",orgList.get(i).get("suborg"));
                DynamicObject dynamicObject = QueryServiceHelper
                        .queryOne("bastax_taxorg","unifiedsocialcode, taxpayer",
                                new QFilter[]{orgFilter});
                param.put("unifiedsocialcode"+i, dynamicObject == null ? "" : dynamicObject.getString("unifiedsocialcode"));
                param.put("taxpayer"+i, dynamicObject == null ? "" : dynamicObject.getString("taxpayer"));
            }
        }
        // Pads both keys with empty strings up to index 9.
        for (int i = orgList.size(); i < 10; i++) {
            param.put("unifiedsocialcode"+i, "");
            param.put("taxpayer"+i, "");
        }
    }

    //集团差额 -> 获取 主表行字段
    protected String getCekcdgBqfseHj(String entityName, QFilter[] qFilters) {
        // Sums currentamount over the filtered rows; no rows give a null sum and "0" is returned,
        // and toPlainString avoids exponent output, e.g. 1E+3 becomes "1000".
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "sum(currentamount) as currentamount", qFilters);
        if (dynamicObject != null) {
            BigDecimal currentamount = dynamicObject.getBigDecimal("currentamount");
            if (currentamount != null) {
                return currentamount.toPlainString();
            }
        }
        return BigDecimal.ZERO.toPlainString();
    }

    /**
     * Copies the filters before appending, so the caller's array is left unchanged.
     */
    protected String getCekcdgBqfseHjJzjtF(String entityName, QFilter[] qFilters) {
        List<QFilter> qFiltersList = new ArrayList<>(Arrays.asList(qFilters));
        QFilter jzjt = new QFilter("jzjt", "!=", "1");
        qFiltersList.add(jzjt);
        return getCekcdgBqfseHj(entityName, qFiltersList.toArray(new QFilter[qFiltersList.size()]));
    }

    /**
     * Counterpart of the F sum, restricted to rows where jzjt is "1".
     */
    protected String getCekcdgBqfseHjJzjtS(String entityName, QFilter[] qFilters) {
        List<QFilter> qFiltersList = new ArrayList<>(Arrays.asList(qFilters));
        QFilter jzjt = new QFilter("jzjt", "=", "1");
        qFiltersList.add(jzjt);
        return getCekcdgBqfseHj(entityName, qFiltersList.toArray(new QFilter[qFiltersList.size()]));
    }

    //上期申报表附表三期末余额
    protected String getYbnsrSqsbbFb3Qmye(String preSbbid) {
        // An empty or "0" id skips the query and yields "0".
        if(StringUtil.isNotEmpty(preSbbid) && !"0".equals(preSbbid)){
            // Sums qmye over every table-three row of the given declaration id.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvat_ybnsr_fb3", "sum(qmye) as qmye",
                    new QFilter("sbbid", "=", preSbbid).toArray());
            if (dynamicObject != null) {
                BigDecimal qmye = dynamicObject.getBigDecimal("qmye");
                if (qmye != null) {
                    return qmye.toPlainString();
                }
            }
        }
        return BigDecimal.ZERO.toPlainString();
    }

}
