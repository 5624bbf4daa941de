/*
 * Reads tax registration records for an organization through TaxcMainDataServiceHelper and turns
 * them into tax settings: the filing deadline for a tax type, a relief policy type, a small
 * low-profit enterprise flag, the organizations with a tax type enabled, and a declaration period.
 * getReliefPolicyType and isXxwlqy both start from getTaxMainInfo and may go on to
 * queryQysdsXxwlqy. That method checks either the registration thresholds or the flag stored on an
 * earlier year's annual enterprise income tax return. Every method is static, and the only shared
 * state is the fixed set of register type numbers.
 */
package kd.taxc.bdtaxr.common.util;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 税务基础数据工具类
 *
 */
public class TaxBaseDataUtils {

    public static final String BASTAX_TAXORG = "bastax_taxorg";
    public static final String TCCIT_QYSDS_A000000 = "tccit_qysds_a000000";
    /**
     * Register type numbers for which getReliefPolicyType returns "gtgsh"; the set is only read.
     */
    private static HashSet<String> gtgsh = Sets.newHashSet("410", "411", "412", "413");

    /**
     * 根据企业组织获取税务登记信息
     *
     * @param orgid
     * @return
     */
    public static DynamicObject getTaxMainInfo(Long orgid) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(orgid));
        // The query is for one organization, so only the first returned record is used; a failed
        // or empty result gives null.
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            return result.getData().get(0);
        }
        return null;
    }

    /**
     * 根据税种及纳税企业组织获取申报截止时间字段
     *
     * @param taxType 税种
     * @param orgid   企业组织id
     * @return
     */
    public static String getTaxLimit(String taxType, Long orgid) {
        DynamicObject taxMainInfo = getTaxMainInfo(orgid);
        if (taxMainInfo != null) {
            DynamicObjectCollection categoryentryentity = taxMainInfo.getDynamicObjectCollection("categoryentryentity");
            // Takes the first category entry whose tax type matches and whose enable field is "1",
            // and ignores any later matches; without such an entry the method returns null.
            Optional<DynamicObject> taxtype = categoryentryentity.stream().filter(a -> StringUtil.equals(taxType, a.getString("taxtype"))).filter(a -> StringUtil.equals("1", a.getString("enable"))).findFirst();
            if (taxtype.isPresent()) {
                return taxtype.get().getString("deadline");
            }
        }
        return null;
    }

    /**
     * 获取减免政策类型
     *
     * @Param isCcxws 是否财产行为税用此方法,税种界面暂时只区分个体工商户,其他的判断用小微利企业去处理
     */
    public static String getReliefPolicyType(Long orgId, Date skssqq, Date skssqz, boolean isCcxws) {
        //组织变更下取纳税人性质
        DynamicObject changeRecord = OrgChangeRecordUtil.loadChangeRecord(orgId.toString(), skssqq, skssqz);
        //小规模纳税人直接返回
        if (changeRecord != null && "xgmnsr".equals(changeRecord.getString("taxpayertype"))) {
            // The change record for the period is checked first, so a small-scale taxpayer gets
            // "xgmnsr" before any registration data is read.
            return "xgmnsr";
        }
        DynamicObject taxMainInfo = getTaxMainInfo(orgId);
        if (null != taxMainInfo) {
            //判断注册类型是否为个体工商户
            String registerTypeNumber =  taxMainInfo.getDynamicObject("registertype")!=null? taxMainInfo.getDynamicObject("registertype").getString("number"):"";
            if (gtgsh.contains(registerTypeNumber)) {
                return "gtgsh";
            }

            //是否小型微利企业方法调用
            if (isCcxws) {
                // The flag is actually checked only when isCcxws is true; "1" maps to "xxwlqy",
                // and anything else, including "" when no data is found, maps to "".
                String xxwlqy = queryQysdsXxwlqy(orgId, skssqq, skssqz, changeRecord, taxMainInfo);
                return "1".equals(xxwlqy) ? "xxwlqy" : "";
            }

            // When isCcxws is false, any registered organization that is not an individual
            // business gets "xxwlqy" without further checks.
            return "xxwlqy";
        }
        // An organization with no registration record gets the empty policy type.
        return "";
    }


    /**
     * Returns "1" or "0" from thresholds or a filed return, and "" when the registration time is
     * missing or no matching return or A000000 row exists.
     */
    public static String queryQysdsXxwlqy(Long orgId, Date skssqq, Date skssqz, DynamicObject changeRecord, DynamicObject taxMainInfo) {
        Date registertime = taxMainInfo.getDate("registertime");
        if (registertime != null) {
            int registerYear = DateUtils.getYearOfDate(registertime);
            int year = DateUtils.getYearOfDate(skssqz);
            // If the period ends in the registration year or earlier, the registration thresholds
            // decide instead of a filed return.
            if (year <= registerYear) {
                // 取基础数据
                return checkXxwlqyByTaxMainInfo(taxMainInfo);
            }
            int month = DateUtils.getMonthOfDate(skssqz);
            Map<String, Object> extendParams = new HashMap<>();
            // Only annual returns with bill status "C" that have been declared are searched.
            extendParams.put("billstatus", "C");
            extendParams.put("declarestatus", "declared");
            String start = null;
            String end = null;
            // The return year depends on the end month: for a period ending in month 8 of year Y,
            // the year Y-1 return is used; for one ending in month 3 of year Y, the year Y-2
            // return is used.
            if (month > 6) {
                start = (year - 1) + "-01-01";
                end = (year - 1) + "-12-31";
            } else {
                start = (year - 2) + "-01-01";
                end = (year - 2) + "-12-31";
            }
            DynamicObject ybnsr = YbnsrService.queryYbnsr(orgId.toString(), "qysdsnb", start, end, extendParams);
            if (ybnsr != null) {
                // Reads the flag from the A000000 row linked to the found return by its id.
                DynamicObject a000000 = QueryServiceHelper.queryOne(TCCIT_QYSDS_A000000, "xxwlqy", new QFilter[]{new QFilter("sbbid", "=", ybnsr.getString("id"))});
                if (a000000 != null) {
                    return a000000.getString("xxwlqy");
                }
            }
        }
        return "";
    }

    public static String checkXxwlqyByTaxMainInfo(DynamicObject taxMainInfo) {
        int registernumber = taxMainInfo.getInt("registernumber");
        BigDecimal registerassets = taxMainInfo.getBigDecimal("registerassets");
        boolean restrictbanindustry = taxMainInfo.getBoolean("restrictbanindustry");
        // Returns "0" for a restricted industry, more than 300 people, or assets above 50000000.
        // The limits themselves still pass, so 300 people with assets of exactly 50000000 gives
        // "1".
        if (restrictbanindustry || registernumber > 300 || registerassets.compareTo(new BigDecimal("50000000")) > 0) {
            return "0";
        }
        return "1";
    }

    //判断对应纳税主体纳税期间是否享受小微利企业减免
    public static String isXxwlqy(String orgId, Date skssqq, Date skssqz) {
        // orgId must be numeric, because Long.valueOf throws on any other text; "" is returned
        // when no registration record exists.
        DynamicObject taxMainInfo = getTaxMainInfo(Long.valueOf(orgId));
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId,skssqq,skssqz);
        String isXxwlqy="";
        if(taxMainInfo!=null) {
            isXxwlqy = queryQysdsXxwlqy(Long.valueOf(orgId),skssqq,skssqz,dynamicObject,taxMainInfo);
        }
        return isXxwlqy;
    }

    /**
     * 获取方案中启用了对应税种主体的id
     *
     * @param filteOrgList
     * @param appid
     * @return
     */
    public static List<Long> getTaxEnableFromTaxMain(List<Long> filteOrgList, String appid) {
        // For the TCVVT app, the category lookup gives the ids, and only those with a
        // tctb_tax_main record are kept, deduplicated by org id.
        if(appid.equals(TaxAppEnum.TCVVT.getAppid())){
           List<Long> ids = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgIds(filteOrgList);
            DynamicObjectCollection list = QueryServiceHelper.query("tctb_tax_main", "orgid.id", new QFilter[]{new QFilter("orgid", "in", ids)});
            List<Long> collect = list.stream().map(b -> b.getLong("orgid.id")).distinct().collect(Collectors.toList());
            return collect;
        }
        // For other apps the app id is mapped to its category code; an unknown app id leaves
        // taxtype null.
        TaxAppEnum taxAppEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        String taxtype = null;
        if (taxAppEnum != null) {
            taxtype = taxAppEnum.getCategoryCode();
        }
        return filterEnableOrgsByTaxType(filteOrgList, taxtype);
    }

    /**
     * 查询纳税主体（税务登记信息）中启用的符合某税种的税种认定
     *
     * @param orgId
     * @param taxtype
     * @return
     */
    public static DynamicObject queryCategoryByTaxtype(Long orgId, String taxtype) {
        // Only the emptiness of the returned data is checked; the result is the first category
        // entry of the first record, or null.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainCategoryByOrgIdsAndTaxtype(Collections.singletonList(orgId), taxtype);
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            if (EmptyCheckUtils.isNotEmpty(taxMain.getDynamicObjectCollection("categoryentryentity"))) {
                return taxMain.getDynamicObjectCollection("categoryentryentity").get(0);
            }
        }
        return null;
    }

    /**
     * 纳税主体(税务登记信息)中根据税种过滤可用的orgId
     *
     * @param orgList
     * @param taxtype
     * @return
     */
    public static List<Long> filterEnableOrgsByTaxType(List<Long> orgList, String taxtype) {

        List<Long> enableOrgList = new ArrayList<>();
        // A failed or empty result yields an empty list, and organizations missing from the
        // returned map are never included.
        TaxResult<Map<Long, Map<String, Boolean>>> taxResult = TaxcMainDataServiceHelper.isTaxcMainCategoryEnableByOrgIds(orgList);
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            Map<Long, Map<String, Boolean>> map = taxResult.getData();
            for (Map.Entry<Long, Map<String, Boolean>> entry : map.entrySet()) {
                //都没有默认启用
                if (entry.getValue().getOrDefault(taxtype, Boolean.TRUE)) {
                    enableOrgList.add(entry.getKey());
                }
            }
        }
        return enableOrgList;
    }

    /**
     * 查询申报周期（维护类型为维护申报周期）
     * @param orgId 企业组织id
     * @param tax 税种id
     * @param newValue 认定实际生效日期
     * @return
     */
    public static String getDeadLine(Long orgId,String tax,Date newValue){
        // Looks up the verification record for the organization and tax that is effective at
        // newValue; a failure or missing record gives null.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxVerByOrgId(orgId, tax, newValue);
        if (!result.isSuccess()|| Objects.isNull(result.getData())){
            return null;
        }
        DynamicObject data = result.getData();
        if(CollectionUtils.isEmpty(data.getDynamicObjectCollection("entryentity"))){
            return null;
        }
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : entryentity) {
            // The first entry titled "deadline" decides the result: "aysb" gives "month", "ajsb"
            // gives "season", and any other value gives null without checking later entries.
            if ("deadline".equals(object.get("modifycontexttitleysjbs"))){
                String modifycontexafter = object.getString("modifycontexaftercode");
                return "aysb".equals(modifycontexafter)?"month":
                        "ajsb".equals(modifycontexafter)?"season":null;
            }
        }
        return null;
    }

}
