/*
 * Validates the data of a filled-in declaration form for other taxes and fees before it is saved
 * or imported. The form arrives as a flat map whose keys follow entity#row#field: header values
 * sit in row 1 of the header entity, and each detail row is keyed by its row number under the
 * detail entity. checkZeroDeclareValues checks zero-declaration rules per levy item.
 * checkDynRowData and checkDynRowImportData check each detail row against the organisation's
 * other-tax card, the declaration date and already stored declarations. Every check except the
 * first throws KDBizException on the first broken rule; the first instead returns a failed
 * BaseResult.
 */
package kd.taxc.bdtaxr.common.refactor.declare.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;

/**
 * Stateless holder of static checks; the only shared state is the label map filled once in the
 * static block and read afterwards.
 */
public class QtsftysbbDeclareHelper {

    private static final Log logger = LogFactory.getLog(QtsftysbbDeclareHelper.class);

    /**
     * Header keys point at row 1 of the header entity; the type, period start and period end
     * values are read as strings and parsed where needed.
     */
    private static final String ORG_KEY = "tcvat_nsrxx#1#org";
    private static final String TEMPLATE_TYPE_KEY = "tcvat_nsrxx#1#type";
    private static final String SKSSQQ_KEY = "tcvat_nsrxx#1#skssqq";
    private static final String SKSSQZ_KEY = "tcvat_nsrxx#1#skssqz";

    /**
     * Prefix of detail-row keys: a row field is read as prefix + row + "#" + field, so row 2's
     * levy item sits under "totf_sjfzsf_dtb#2#zspm".
     */
    private static final String Const1 = "totf_sjfzsf_dtb#";
    private static final String DATATYPE_SYSTEM = "1";

    /**
     * Field id to localized label, used by getFieldName only for the qtsf_fsstysbb template type
     * to replace the metadata field name in error messages; fields absent from it keep their
     * metadata name.
     */
    private static final Map<String, MultiLangEnumBridge> fieldNameMap = new HashMap<>();

    static {
        fieldNameMap.put("yjfjs", new MultiLangEnumBridge(
                "应缴费基数", "QtsftysbbDeclareHelper_30", "taxc-bdtaxr-common"));
        fieldNameMap.put("yjfjscke", new MultiLangEnumBridge(
                "应缴费基数减除额", "QtsftysbbDeclareHelper_31", "taxc-bdtaxr-common"));
        fieldNameMap.put("jsfyjs", new MultiLangEnumBridge(
                "计费依据", "QtsftysbbDeclareHelper_32", "taxc-bdtaxr-common"));
        fieldNameMap.put("flhdwse", new MultiLangEnumBridge(
                "征收标准", "QtsftysbbDeclareHelper_33", "taxc-bdtaxr-common"));
        fieldNameMap.put("sskcs", new MultiLangEnumBridge(
                "扣除数", "QtsftysbbDeclareHelper_34", "taxc-bdtaxr-common"));
        fieldNameMap.put("zsbl", new MultiLangEnumBridge(
                "征收比例", "QtsftysbbDeclareHelper_35", "taxc-bdtaxr-common"));
        fieldNameMap.put("ynse", new MultiLangEnumBridge(
                "本期应纳费额", "QtsftysbbDeclareHelper_36", "taxc-bdtaxr-common"));
        fieldNameMap.put("jmse", new MultiLangEnumBridge(
                "减免费额", "QtsftysbbDeclareHelper_37", "taxc-bdtaxr-common"));
        fieldNameMap.put("deductioncode", new MultiLangEnumBridge(
                "减免性质", "QtsftysbbDeclareHelper_38", "taxc-bdtaxr-common"));
        fieldNameMap.put("yjse", new MultiLangEnumBridge(
                "本期已缴费额", "QtsftysbbDeclareHelper_39", "taxc-bdtaxr-common"));
        fieldNameMap.put("ybse", new MultiLangEnumBridge(
                "本期应补（退）费额", "QtsftysbbDeclareHelper_40", "taxc-bdtaxr-common"));
    }

    /**
     * Returns ok or a failed result with a localized message, without throwing for rule breaks;
     * the first broken rule found ends the check. For each detail row whose levy item is a
     * zero-declare item of the template type, the row's system zero-declare parameter decides
     * whether its amount fields must be zero and its listed fields empty. With checkLicense set
     * and hasLicense false, a row that is not set to zero declaration also fails.
     */
    public static BaseResult<Object> checkZeroDeclareValues(Map<String, String> resultMap, boolean checkLicense) {
        // Long.parseLong throws NumberFormatException when the header org value is missing or not
        // numeric, so callers must fill it.
        Long orgId = Long.parseLong(resultMap.get("tcvat_nsrxx#1#org"));
        String orgName = resultMap.get("tcvat_nsrxx#1#nsrmc");
        String templateType = resultMap.get(TEMPLATE_TYPE_KEY);
        Date skssqq = DateUtils.stringToDate(resultMap.get(SKSSQQ_KEY));
        Date skssqz = DateUtils.stringToDate(resultMap.get(SKSSQZ_KEY));
        // The levy items that may be zero-declared under this template type; every later step only
        // looks at rows holding one of these items.
        List<ZspmEnum> zspmEnums = ZspmEnum.getZeroZspmEnums(templateType);
        TaxResult<Boolean> licenseResult = TaxcLicenseCheckDataServiceHelper.check(orgId, "totf");
        boolean hasLicense = Boolean.FALSE.equals(licenseResult.getData());
        // With no zero-declare items for the template type there is nothing that could excuse the
        // license state, so the save fails before any row is read.
        if (checkLicense && !hasLicense && EmptyCheckUtils.isEmpty(zspmEnums)) {
            return BaseResult.fail(String.format(ResManager.loadKDString("组织【%s】许可尚未激活且非核定零申报，保存失败。", "QtsftysbbDeclareHelper_41", "taxc-bdtaxr-common"), orgName));
        }
        // Each element pairs one levy item with the detail-row number that carries it; an item
        // present in several rows yields several elements.
        List<Map<ZspmEnum, String>> listEwblxhMap = findEwblxhForDeclareType(resultMap, zspmEnums);
        for (Map<ZspmEnum, String> zspmMap : listEwblxhMap) {
            Set<Map.Entry<ZspmEnum, String>> entries = zspmMap.entrySet();
            String ewblxh = "";
            ZspmEnum zspmEnum = null;
            // Each map built by findEwblxhForDeclareType holds exactly one entry, so this loop
            // only unpacks that entry into zspmEnum and ewblxh.
            for (Map.Entry<ZspmEnum, String> entry : entries) {
                zspmEnum = entry.getKey();
                ewblxh = entry.getValue();
            }
            // Guards against an element without a row number or item; such elements are skipped,
            // not failed.
            if (StringUtil.isBlank(ewblxh) || zspmEnum == null) {
                continue;
            }
            String zspmName = zspmEnum.getName();
            String zeroDeclareName = zspmEnum.getParamKey();
            // The zero-declare switch is a system parameter per organisation, keyed by the item's
            // parameter key under the "totf" application.
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", zeroDeclareName, orgId);
            // Same license rule as above, now per row: a row whose item is not set to zero
            // declaration fails when checkLicense is set and hasLicense is false.
            if (checkLicense && !hasLicense && !zerodeclare) {
                return BaseResult.fail(String.format(ResManager.loadKDString("组织【%s】许可尚未激活且非核定零申报，保存失败。", "QtsftysbbDeclareHelper_41", "taxc-bdtaxr-common"), orgName));
            }
            // Extra rule only for this one item: the organisation's group declaration mode for
            // "sljsjj" over the header period is looked up, and mode "3" combined with a non-zero
            // declaration is rejected.
            if (zspmEnum == ZspmEnum.DFSLJSJJ) {
                String declaration = OrgUtils.getOrgGroupDeclaration(orgId, "sljsjj", skssqq, skssqz);
                if ("3".equals(declaration) && !zerodeclare) {
                    return BaseResult.fail(ResManager.loadKDString("该组织为被汇总申报组织且水利建设基金为非零申报，因此不能生成申报表。", "QtsftysbbDeclareHelper_0", "taxc-bdtaxr-common"));
                }
            }
            // Only zero-declared rows get their field values checked; other rows pass without
            // value checks.
            if (zerodeclare) {
                // Field metadata of the detail entity supplies display names for error messages.
                EntityInfo entityInfo = MetadataUtil.getEntityById("totf_sjfzsf_dtb");
                List<EntityField> fieldList = entityInfo.getFieldList();
                // Collectors.toMap throws IllegalStateException if two fields share an id, so the
                // entity's field ids must be unique.
                Map<String, EntityField> entityFieldMap = fieldList.stream().collect(Collectors.toMap(EntityField::getFieldId, t -> t));
                if (EmptyCheckUtils.isNotEmpty(zspmEnum.getZeroFields())) {
                    for (String field : zspmEnum.getZeroFields()) {
                        // Builds the detail key for this row and field, e.g. row "3" and field
                        // "ynse" give "totf_sjfzsf_dtb#3#ynse".
                        String key = String.format("totf_sjfzsf_dtb#%s#%s", ewblxh, field);
                        String value = resultMap.get(key);
                        // Any value whose numeric form differs from zero breaks the zero
                        // declaration; compareTo is used so that 0 and 0.00 both count as zero.
                        if (BigDecimalUtil.toBigDecimal(value).compareTo(BigDecimal.ZERO) != 0) {
                            EntityField entityField = entityFieldMap.get(field);
                            String fieldName = getFieldName(templateType, entityField);
                            // deductioncode is listed among the zero fields but is a code, so its
                            // failure message says "not empty" rather than "not zero".
                            if ("deductioncode".equals(field)) {
                                return BaseResult.fail(String.format(ResManager.loadKDString("组织【%1$s】%2$s为零申报，【%3$s】的值【%4$s】不为空。",
                                        "QtsftysbbDeclareHelper_1", "taxc-bdtaxr-common"), orgName, zspmName, fieldName, value));
                            } else {
                                return BaseResult.fail(String.format(ResManager.loadKDString("组织【%1$s】%2$s为零申报，【%3$s】的值【%4$s】不为零。",
                                        "QtsftysbbDeclareHelper_2", "taxc-bdtaxr-common"), orgName, zspmName, fieldName, value));
                            }

                        }
                    }

                }
                // Fields in this list must be blank in a zero declaration; any non-empty value
                // fails, whatever it contains.
                if (EmptyCheckUtils.isNotEmpty(zspmEnum.getEmptyFields())) {
                    for (String field : zspmEnum.getEmptyFields()) {
                        String key = String.format("totf_sjfzsf_dtb#%s#%s", ewblxh, field);
                        String value = resultMap.get(key);
                        if (EmptyCheckUtils.isNotEmpty(value)) {
                            EntityField entityField = entityFieldMap.get(field);
                            String fieldName = getFieldName(templateType, entityField);
                            return BaseResult.fail(String.format(ResManager.loadKDString("组织【%1$s】%2$s为零申报，【%3$s】的值【%4$s】不为空。",
                                    "QtsftysbbDeclareHelper_1", "taxc-bdtaxr-common"), orgName, zspmName, fieldName, value));
                        }
                    }
                }

            }
        }
        // Reached only when no row broke a rule, including when no row holds a zero-declare item.
        return BaseResult.ok();
    }

    /**
     * Returns the metadata field name, replaced by the fieldNameMap label only for template type
     * qtsf_fsstysbb and only when the field id has an entry there.
     */
    private static String getFieldName(String templateType, EntityField entityField) {
        String fieldName = entityField.getFieldName();
        if ("qtsf_fsstysbb".equals(templateType)) {
            MultiLangEnumBridge multiLangEnumBridge = fieldNameMap.get(entityField.getFieldId());
            if (multiLangEnumBridge != null) {
                fieldName = multiLangEnumBridge.loadKDString();
            }

        }
        return fieldName;
    }

    /**
     * 找出多行分录的征税品目以及分录的是哪一行
     */
    private static List<Map<ZspmEnum, String>> findEwblxhForDeclareType(Map<String, String> resultMap, List<ZspmEnum> zspmEnums) {
        // One single-entry map per matching row is added, so the caller can tell apart several
        // rows with the same item.
        List<Map<ZspmEnum, String>> rows = new ArrayList<>();
        for (ZspmEnum zspmEnum : zspmEnums) {
            String zspmName = zspmEnum.getName();
            for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                String[] split = entry.getKey().split("#");
                // A key qualifies when it has exactly three parts, its field is "zspm" and its
                // value equals the item name; e.g. "totf_sjfzsf_dtb#4#zspm" holding the item's
                // name yields row "4". The entity part is not checked.
                if (split.length == 3 && "zspm".equals(split[2]) && zspmName.equals(entry.getValue())) {
                    Map<ZspmEnum, String> result = new HashMap<>();
                    result.put(zspmEnum, split[1]);
                    rows.add(result);
                }
            }
        }
        return rows;
    }


    /**
     * Validates every detail row of a form being saved and throws KDBizException on the first
     * broken rule; returns normally only if all rows pass. zspmAndzsxmMap maps each allowed levy
     * item name to its collection-project name, and both the allowed values and the pairing come
     * from it. Rows are visited in the map's iteration order, which decides which error is
     * reported when several rules are broken.
     */
    public static void checkDynRowData(Map<String, String> resultMap, Long orgid, Map<String, String> zspmAndzsxmMap) {
        String declaredateStr = resultMap.get("tcvat_nsrxx#1#declaredate");
        // A blank date yields null and an unparsable one throws, so the null check below only
        // catches a missing declaration date.
        Date declaredate = formatDateStr(declaredateStr, ResManager.loadKDString("申报日期", "QtsftysbbDeclareHelper_3", "taxc-bdtaxr-common"));
        if (declaredate == null) {
            throw new KDBizException(ResManager.loadKDString("请填写申报日期。", "QtsftysbbDeclareHelper_4", "taxc-bdtaxr-common"));
        }
        List<String> zmspStrings = Lists.newArrayList();
        // 税费基础数据-其他税费卡片信息
        DynamicObjectCollection qtsfentity = new DynamicObjectCollection();
        // Only the first returned card is used; with no card the collection stays empty and every
        // row later fails the card lookup.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgid));
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            qtsfentity = result.getData().get(0).getDynamicObjectCollection("qtsfentity");
        }

        //检查其他税费卡片是否启用
        isEnableTaxcCard(orgid, resultMap.get("tcvat_nsrxx#1#nsrmc"));
        // Collects the start dates of single-day (per-occurrence) rows; the list is shared by all
        // rows, so two single-day rows with the same date fail whatever their items.
        List<String> checkDateList = new ArrayList<>();
        // Header template type and data type, used below only to exempt one item from the
        // duplicate-declaration query.
        String type = resultMap.get("tcvat_nsrxx#1#type");
        String datatype = resultMap.get("tcvat_nsrxx#1#datatype");
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            String key = entry.getKey();
            String[] split = key.split("#");
            // Rows are found through their zsxm key; each such key starts the validation of one
            // detail row.
            if (split.length == 3 && "zsxm".equals(split[2])) {
                // The value is re-read from the detail entity using the row number, so the entity
                // part of the matched key is not used.
                String zsxm = resultMap.get(Const1.concat(split[1]).concat("#zsxm"));
                //征收项目校验
                DynamicObject zsxmObj = QueryServiceHelper.queryOne("bd_taxcategory",
                        "id", new QFilter[]{new QFilter("name", "=", zsxm)});
                // The collection project must exist by name in bd_taxcategory and be one of the
                // allowed projects, otherwise the row fails with the "project empty or invalid"
                // message at the end of this branch.
                if (zsxm != null && zsxmObj != null && zspmAndzsxmMap.values().contains(zsxm)) {
                    // The levy item is looked up by name; zspmObj is only tested for null later.
                    String zspm = resultMap.get(Const1.concat(split[1]).concat("#zspm"));
                    DynamicObject zspmObj = QueryServiceHelper.queryOne("tpo_zspm",
                            "id,taxtype", new QFilter[]{new QFilter("name", "=", zspm)});
                    //其他纳入征收范围项目： 征收品目应取0091，目前代码为0091
                    if (BaseTaxCategory.JSXZSYXSFSR.longValue() == zsxmObj.getLong("id")) {
                        zspmObj = QueryServiceHelper.queryOne("tpo_zspm", "id,taxtype",
                                new QFilter[]{new QFilter("number", "=", "0091")});
                    }
                    //征收品目校验
                    if (zspm != null && zspmObj != null && zspmAndzsxmMap.containsKey(zspm)) {
                        //征收品目选择的征收项目不匹配
                        zmspStrings.add(zspm);
                        // The item must belong to the project entered in the same row; e.g. an
                        // item mapped to project A fails in a row whose project is B.
                        if (!zsxm.equals(zspmAndzsxmMap.get(zspm))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("征收品目和征收项目不匹配：%s。",
                                    "QtsftysbbDeclareHelper_7", "taxc-bdtaxr-common"), zspm));
                        }
                        String startdate = resultMap.get(Const1.concat(split[1]).concat("#startdate"));
                        Date startdateDate = formatDateStr(startdate, ResManager.loadKDString("税（费） 款所属期起", "QtsftysbbDeclareHelper_8", "taxc-bdtaxr-common"));
                        String enddate = resultMap.get(Const1.concat(split[1]).concat("#enddate"));
                        Date enddateDate = formatDateStr(enddate, ResManager.loadKDString("税（费） 款所属期止", "QtsftysbbDeclareHelper_9", "taxc-bdtaxr-common"));

                        // Both period dates are required; blank values become null in
                        // formatDateStr and end here.
                        if (startdateDate == null || enddateDate == null) {
                            throw new KDBizException(ResManager.loadKDString("税（费） 款所属期起和止不能为空。",
                                    "QtsftysbbDeclareHelper_10", "taxc-bdtaxr-common"));
                        } else {
                            // Equal start and end mark a per-occurrence row, which only has to be
                            // unique among such rows; other rows must span whole months.
                            if (startdateDate.compareTo(enddateDate) == 0) {
                                String strart = DateUtils.format(startdateDate);
                                if (checkDateList.contains(strart)) {
                                    throw new KDBizException(ResManager.loadKDString("按次申报的多行相同征收品目，税款所属期起止范围不能相同。",
                                            "QtsftysbbDeclareHelper_19", "taxc-bdtaxr-common"));
                                } else {
                                    checkDateList.add(strart);
                                }
                            } else {
                                // A period row must start on the first day of a month and end on
                                // its last day; a start on the 2nd or an end on the 30th of a
                                // 31-day month fails.
                                if (DateUtils.getFirstDateOfMonth(startdateDate).compareTo(startdateDate) != 0 ||
                                        DateUtils.getLastDateOfMonth2(enddateDate).compareTo(enddateDate) != 0) {
                                    throw new KDBizException(ResManager.loadKDString("非按次申报的【税款所属期起】【税款所属期止】必须月头和月尾，按次申报的【税款所属期起】【税款所属期止】年月日必须一样。",
                                            "QtsftysbbDeclareHelper_17", "taxc-bdtaxr-common"));
                                }
                            }
                        }

                        // Picks the first card row for this item whose validity covers the whole
                        // period: start on or after effectivestart, and end on or before
                        // effectiveend unless effectiveend is empty, which means open-ended.
                        Optional<DynamicObject> first = qtsfentity.stream().filter(s -> {
                            return zspm.equals(s.getString("collectrate.name"));
                        }).filter(s -> {
                            return startdateDate.compareTo(s.getDate("effectivestart")) >= 0;
                        }).filter(s -> {
                            if (s.getDate("effectiveend") == null) {
                                return true;
                            }
                            return enddateDate.compareTo(s.getDate("effectiveend")) <= 0;
                        }).findFirst();
                        // Without a covering card row there is no tax period to check against, so
                        // the row fails here.
                        if (!first.isPresent()) {
                            throw new KDBizException(ResManager.loadKDString("此征收品目及其税款所属期起止没有维护到其他税费卡片。", "QtsftysbbDeclareHelper_11", "taxc-bdtaxr-common"));
                        }
                        //判断入参的纳税期间和卡片中配置的纳税期间一样。
                        if (!DateUtils.validDateRange(first.get().getString("taxperiod"), startdateDate, enddateDate)) {
                            String taxPeriodName = "";
                            // Only builds the period name for the message; a period value outside
                            // these five leaves the name empty but the row still fails.
                            switch (first.get().getString("taxperiod")) {
                                case "year":
                                    taxPeriodName = ResManager.loadKDString("该征收品目缴纳期限为【年】。", "QtsftysbbDeclareHelper_20", "taxc-bdtaxr-common");
                                    break;
                                case "halfyear":
                                    taxPeriodName = ResManager.loadKDString("该征收品目缴纳期限为【半年】。", "QtsftysbbDeclareHelper_21", "taxc-bdtaxr-common");
                                    break;
                                case "season":
                                    taxPeriodName = ResManager.loadKDString("该征收品目缴纳期限为【季】。", "QtsftysbbDeclareHelper_22", "taxc-bdtaxr-common");
                                    break;
                                case "month":
                                    taxPeriodName = ResManager.loadKDString("该征收品目缴纳期限为【月】。", "QtsftysbbDeclareHelper_23", "taxc-bdtaxr-common");
                                    break;
                                case "count":
                                    taxPeriodName = ResManager.loadKDString("该征收品目缴纳期限为【次】。", "QtsftysbbDeclareHelper_24", "taxc-bdtaxr-common");
                                    break;
                                default: //按日不存在_
                                    break;
                            }
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s： 征收品目的费款所属期不符合缴纳期限的要求，%2$s", "QtsftysbbDeclareHelper_18", "taxc-bdtaxr-common"), zspm, taxPeriodName));

                        }
                        //判断年月日对不对
                        int month = DateUtils.getMonthOfDate(declaredate);

                        boolean check = false;

                        String taxperiod = first.get().getString("taxperiod");
                        // The declaration month must fit the card's tax period: season needs month
                        // 1, 4, 7 or 10; halfyear 1 or 7; year 1. E.g. a seasonal item declared in
                        // month 5 fails; month and count periods are not checked here.
                        if ("season".equals(taxperiod) && month != 1 && month != 4 && month != 7 && month != 10) {
                            check = true;
                        } else if ("halfyear".equals(taxperiod) && month != 1 && month != 7) {
                            check = true;
                        } else if ("year".equals(taxperiod) && month != 1) {
                            check = true;
                        }
                        if (check) {
                            throw new KDBizException(ResManager.loadKDString("申报日期与征收品目的缴纳期限不符。按季申报，申报日期为4、7、10、1月，按年申报，申报日期为1月，按半年申报申报日期为7月、1月",
                                    "QtsftysbbDeclareHelper_12", "taxc-bdtaxr-common"));
                        }
                        // Per-occurrence items may be declared on or after the period end date; a
                        // declaration date before it fails.
                        if ("count".equals(taxperiod)) {
                            if (declaredate.compareTo(enddateDate) < 0) {
                                throw new KDBizException(String.format(ResManager.loadKDString("申报日期与征收品目【%s】的缴纳期限不符。按次申报，申报日期应大于等于所属税期止。",
                                        "QtsftysbbDeclareHelper_44", "taxc-bdtaxr-common"), zspm));
                            }
                        } else {
                            // Periodic items must be declared in the month after the period end: a
                            // period ending in June needs a declaration date in July, checked by
                            // moving the declaration date back one month and comparing year-month
                            // strings.
                            if (!DateUtils.formatMonth(DateUtils.addMonth(declaredate, -1)).equals(DateUtils.formatMonth(enddateDate))) {
                                throw new KDBizException(String.format(ResManager.loadKDString("申报日期与征收品目【%s】的缴纳期限不符。按期申报，申报日期应为所属期止次月。",
                                        "QtsftysbbDeclareHelper_42", "taxc-bdtaxr-common"), zspm));
                            }
                            // The duplicate-declaration query is skipped only when all three hold:
                            // template type qtsf_fsstysbb, data type "1" and the CZLJCLF item.
                            if (!("qtsf_fsstysbb".equals(type) && "1".equals(datatype) && ZspmEnum.CZLJCLF.getName().equals(zspm))) {
                                //按期 相同【税所（费）项目】在申报税款所属期内是否存在已保存或已申报的申报表
                                List<QFilter> qFilters = new ArrayList<>();
                                String sbbid = resultMap.get("tcvat_nsrxx#1#id");
                                if (EmptyCheckUtils.isNotEmpty(sbbid)) {
                                    // When the form already has an id, that stored form is
                                    // excluded so re-saving it does not count as a duplicate.
                                    qFilters.add(new QFilter("id", "!=", Long.parseLong(sbbid)));//非当前申报表

                                }
                                qFilters.add(new QFilter("org", "=", orgid));
                                // Long.parseLong throws if the header tax authority is blank or
                                // not numeric, so it must be filled before this check runs.
                                qFilters.add(new QFilter("taxauthority", "=", Long.parseLong(resultMap.get("tcvat_nsrxx#1#taxauthority"))));//税务机关
                                qFilters.add(new QFilter("entryentity.startdate", "=", startdateDate));
                                qFilters.add(new QFilter("entryentity.enddate", "=", enddateDate));
                                qFilters.add(new QFilter("entryentity.zspm", "=", zspm));
                                // A stored declaration with the same organisation, tax authority,
                                // item and exact period start and end blocks this one; its bill
                                // number is put in the message.
                                DynamicObject object = QueryServiceHelper.queryOne("totf_tysb_declare_main", "billno",
                                        qFilters.toArray(new QFilter[0]));
                                if (object != null) {
                                    String nsrmc = resultMap.get("tcvat_nsrxx#1#nsrmc");
                                    String msg = String.format(ResManager.loadKDString("【%1$s】%2$s至%3$s【%4$s】的申报表【%5$s】已存在，不允许覆盖！", "QtsftysbbDeclareHelper_43", "taxc-bdtaxr-common"),
                                            nsrmc, startdate, enddate, zspm, object.getString("billno"));
                                    throw new KDBizException(msg);
                                }
                            }
                        }
                        // The row's reduction code must belong to the row's collection project;
                        // blank or "0" means no reduction and passes.
                        String deductioncodeId = resultMap.get(Const1.concat(split[1]).concat("#deductioncode"));
                        checkTaxdeductionMap(zsxm, deductioncodeId);
                    } else {
                        // Reached when the item is blank, unknown in tpo_zspm (unless fetched by
                        // number) or not a key of zspmAndzsxmMap.
                        throw new KDBizException(String.format(ResManager.loadKDString("征收品目为空或者不符合要求：%s。", "QtsftysbbDeclareHelper_6", "taxc-bdtaxr-common"), zspm));
                    }
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("征收项目为空或者不符合要求：%s。", "QtsftysbbDeclareHelper_5", "taxc-bdtaxr-common"), zsxm));
                }
            }
        }
        // At least one row must have passed validation; a form with no detail rows fails here.
        if (zmspStrings.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("申报的“征收品目”不能为空。", "QtsftysbbDeclareHelper_13", "taxc-bdtaxr-common"));
        }

        // Every validated item must be unique across rows: two rows with the same item fail here
        // even if their periods differ.
        if (Sets.newHashSet(zmspStrings).size() != zmspStrings.size()) {
            throw new KDBizException(ResManager.loadKDString("申报的“征收品目”不能重复。", "QtsftysbbDeclareHelper_14", "taxc-bdtaxr-common"));
        }
    }

    /**
     * Import-time version of checkDynRowData. Rows are grouped by levy item: a union fee item, or
     * a union preparatory fund item, whose card has a halfyear period may arrive as two rows
     * covering one half-year. Exactly two such rows are checked as a pair; one row, or three or
     * more, go through the normal per-row rules with all other rows.
     */
    public static void checkDynRowImportData(Map<String, String> resultMap, Long orgid, Map<String, String> zspmAndzsxmMap) {
        String declaredateStr = resultMap.get("tcvat_nsrxx#1#declaredate");
        Date declaredate = formatDateStr(declaredateStr, ResManager.loadKDString("申报日期", "QtsftysbbDeclareHelper_3", "taxc-bdtaxr-common"));
        if (declaredate == null) {
            throw new KDBizException(ResManager.loadKDString("请填写申报日期。", "QtsftysbbDeclareHelper_4", "taxc-bdtaxr-common"));
        }
        List<String> zmspStrings = Lists.newArrayList();
        // 税费基础数据-其他税费卡片信息
        DynamicObjectCollection qtsfentity = new DynamicObjectCollection();
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgid));
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            qtsfentity = result.getData().get(0).getDynamicObjectCollection("qtsfentity");
        }

        //检查其他税费卡片是否启用
        isEnableTaxcCard(orgid, resultMap.get("tcvat_nsrxx#1#nsrmc"));
        List<String> checkDateList = new ArrayList<>();
        String type = resultMap.get("tcvat_nsrxx#1#type");
        String datatype = resultMap.get("tcvat_nsrxx#1#datatype");
        // Finds whether the card has a halfyear entry for the union fee item; only then can its
        // rows be checked as a half-year pair.
        Optional<DynamicObject> ghjfHalfYearOpt = qtsfentity.stream()
                .filter(e -> ZspmEnum.GHJH.getName().equals(e.getString("collectrate.name"))
                        && "halfyear".equals(e.getString("taxperiod")))
                .findFirst();
        Optional<DynamicObject> ghcbjHalfYearOpt = qtsfentity.stream()
                .filter(e -> ZspmEnum.GHCBJ.getName().equals(e.getString("collectrate.name"))
                        && "halfyear".equals(e.getString("taxperiod")))
                .findFirst();
        List<Map.Entry<String, String>> ghjfMap = new ArrayList<>(2);
        List<Map.Entry<String, String>> ghcbjMap = new ArrayList<>(2);
        List<Map.Entry<String, String>> otherEntryMap = new ArrayList<>(8);
        // Every key containing "zspm" is sorted into one of three lists by its value; keys without
        // that text are ignored here.
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            //归集征收品目到不同的list中
            if (entry.getKey().contains("zspm")) {
                // A row goes to the union fee list only if its value is that item and the card has
                // the halfyear entry; the same test then applies for the preparatory fund, and
                // anything else is an ordinary row.
                if (!ZspmEnum.GHJH.getName().equals(entry.getValue()) || !ghjfHalfYearOpt.isPresent()) {
                    if (!ZspmEnum.GHCBJ.getName().equals(entry.getValue()) || !ghcbjHalfYearOpt.isPresent()) {
                        otherEntryMap.add(entry);
                    } else {
                        ghcbjMap.add(entry);
                    }
                } else {
                    ghjfMap.add(entry);
                }
            }
        }
        //对归集到不同list中的征收品目进行不同的校验
        if (ghjfMap.size() == 2) {
            checkDynRowImportHalfYearData(resultMap, ghjfMap, orgid, zspmAndzsxmMap, declaredate, qtsfentity);
        } else {
            //导入的只有一个工会经费，需要和其他的数据进行一样的校验。
            otherEntryMap.addAll(ghjfMap);
        }
        if (ghcbjMap.size() == 2) {
            checkDynRowImportHalfYearData(resultMap, ghcbjMap, orgid, zspmAndzsxmMap, declaredate, qtsfentity);
        } else {
            //导入的只有一个工会筹备金，需要和其他的数据进行一样的校验。
            otherEntryMap.addAll(ghcbjMap);
        }
        // When every item row went into a pair, the private overload is not called, so its empty
        // and duplicate checks do not run.
        if (otherEntryMap.size() > 0) {
            //对其他的征收品目进行一样的校验
            checkDynRowImportData(resultMap, otherEntryMap, orgid, zspmAndzsxmMap, declaredate, zmspStrings, qtsfentity, checkDateList, type, datatype);
        }
    }

    /**
     * Checks a pair of rows for one half-yearly item. Each row gets the project, item,
     * whole-month, card coverage, duplicate-declaration and reduction-code checks of the normal
     * path, without the tax period, declaration-month or per-occurrence rules. After that the two
     * rows together must span a half-year, and the declaration date must fall in the month after
     * the later end. entryMap must hold exactly two entries, since the pair check reads indexes 0
     * and 1.
     */
    private static void checkDynRowImportHalfYearData(Map<String, String> resultMap, List<Map.Entry<String, String>> entryMap, Long orgid,
                                                      Map<String, String> zspmAndzsxmMap, Date declaredate, DynamicObjectCollection qtsfentity) {
        for (Map.Entry<String, String> entry : entryMap) {
            String key = entry.getKey();
            String[] split = key.split("#");
            // Only entry#row#field keys are validated; a "zspm"-containing key with another shape
            // is skipped.
            if (split.length == 3) {
                String zsxm = resultMap.get(Const1.concat(split[1]).concat("#zsxm"));
                //征收项目校验
                DynamicObject zsxmObj = QueryServiceHelper.queryOne("bd_taxcategory",
                        "id", new QFilter[]{new QFilter("name", "=", zsxm)});
                if (zsxm != null && zsxmObj != null && zspmAndzsxmMap.values().contains(zsxm)) {
                    String zspm = resultMap.get(Const1.concat(split[1]).concat("#zspm"));
                    DynamicObject zspmObj = QueryServiceHelper.queryOne("tpo_zspm",
                            "id,taxtype", new QFilter[]{new QFilter("name", "=", zspm)});
                    //其他纳入征收范围项目： 征收品目应取0091，目前代码为0091
                    if (BaseTaxCategory.JSXZSYXSFSR.longValue() == zsxmObj.getLong("id")) {
                        zspmObj = QueryServiceHelper.queryOne("tpo_zspm", "id,taxtype",
                                new QFilter[]{new QFilter("number", "=", "0091")});
                    }
                    //征收品目校验
                    if (zspm != null && zspmObj != null && zspmAndzsxmMap.containsKey(zspm)) {
                        //征收品目选择的征收项目不匹配
                        if (!zsxm.equals(zspmAndzsxmMap.get(zspm))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("征收品目和征收项目不匹配：%s。",
                                    "QtsftysbbDeclareHelper_7", "taxc-bdtaxr-common"), zspm));
                        }
                        String startdate = resultMap.get(Const1.concat(split[1]).concat("#startdate"));
                        Date startdateDate = formatDateStr(startdate, ResManager.loadKDString("税（费） 款所属期起", "QtsftysbbDeclareHelper_8", "taxc-bdtaxr-common"));
                        String enddate = resultMap.get(Const1.concat(split[1]).concat("#enddate"));
                        Date enddateDate = formatDateStr(enddate, ResManager.loadKDString("税（费） 款所属期止", "QtsftysbbDeclareHelper_9", "taxc-bdtaxr-common"));

                        if (startdateDate == null || enddateDate == null) {
                            throw new KDBizException(ResManager.loadKDString("税（费） 款所属期起和止不能为空。",
                                    "QtsftysbbDeclareHelper_10", "taxc-bdtaxr-common"));
                        } else {
                            // No per-occurrence case applies to half-year rows, so every row must
                            // start on a month's first day and end on its last day.
                            if (DateUtils.getFirstDateOfMonth(startdateDate).compareTo(startdateDate) != 0 ||
                                    DateUtils.getLastDateOfMonth2(enddateDate).compareTo(enddateDate) != 0) {
                                throw new KDBizException(ResManager.loadKDString("非按次申报的【税款所属期起】【税款所属期止】必须月头和月尾，按次申报的【税款所属期起】【税款所属期止】年月日必须一样。",
                                        "QtsftysbbDeclareHelper_17", "taxc-bdtaxr-common"));
                            }

                        }

                        // Same card coverage test as the normal path: the first card row for this
                        // item whose validity covers this row's period.
                        Optional<DynamicObject> first = qtsfentity.stream().filter(s -> {
                            return zspm.equals(s.getString("collectrate.name"));
                        }).filter(s -> {
                            return startdateDate.compareTo(s.getDate("effectivestart")) >= 0;
                        }).filter(s -> {
                            if (s.getDate("effectiveend") == null) {
                                return true;
                            }
                            return enddateDate.compareTo(s.getDate("effectiveend")) <= 0;
                        }).findFirst();
                        if (!first.isPresent()) {
                            throw new KDBizException(ResManager.loadKDString("此征收品目及其税款所属期起止没有维护到其他税费卡片。", "QtsftysbbDeclareHelper_11", "taxc-bdtaxr-common"));
                        }
                        //按期 相同【税所（费）项目】在申报税款所属期内是否存在已保存或已申报的申报表
                        List<QFilter> qFilters = new ArrayList<>();
                        String sbbid = resultMap.get("tcvat_nsrxx#1#id");
                        if (EmptyCheckUtils.isNotEmpty(sbbid)) {
                            qFilters.add(new QFilter("id", "!=", Long.parseLong(sbbid)));//非当前申报表

                        }
                        qFilters.add(new QFilter("org", "=", orgid));
                        qFilters.add(new QFilter("taxauthority", "=", Long.parseLong(resultMap.get("tcvat_nsrxx#1#taxauthority"))));//税务机关
                        qFilters.add(new QFilter("entryentity.startdate", "=", startdateDate));
                        qFilters.add(new QFilter("entryentity.enddate", "=", enddateDate));
                        qFilters.add(new QFilter("entryentity.zspm", "=", zspm));
                        DynamicObject object = QueryServiceHelper.queryOne("totf_tysb_declare_main", "billno",
                                qFilters.toArray(new QFilter[0]));
                        if (object != null) {
                            String nsrmc = resultMap.get("tcvat_nsrxx#1#nsrmc");
                            String msg = String.format(ResManager.loadKDString("【%1$s】%2$s至%3$s【%4$s】的申报表【%5$s】已存在，不允许覆盖！", "QtsftysbbDeclareHelper_43", "taxc-bdtaxr-common"),
                                    nsrmc, startdate, enddate, zspm, object.getString("billno"));
                            throw new KDBizException(msg);
                        }

                        String deductioncodeId = resultMap.get(Const1.concat(split[1]).concat("#deductioncode"));
                        checkTaxdeductionMap(zsxm, deductioncodeId);
                    } else {
                        throw new KDBizException(String.format(ResManager.loadKDString("征收品目为空或者不符合要求：%s。", "QtsftysbbDeclareHelper_6", "taxc-bdtaxr-common"), zspm));
                    }
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("征收项目为空或者不符合要求：%s。", "QtsftysbbDeclareHelper_5", "taxc-bdtaxr-common"), zsxm));
                }
            }
        }
        //先比较一下两个征收品目间，时间的差值是不是应该的6个月
        Map.Entry<String, String> entry0 = entryMap.get(0);
        String[] split0 = entry0.getKey().split("#");
        String startdate0 = resultMap.get(Const1.concat(split0[1]).concat("#startdate"));
        Date startdateDate0 = formatDateStr(startdate0, ResManager.loadKDString("税（费） 款所属期起", "QtsftysbbDeclareHelper_8", "taxc-bdtaxr-common"));
        String enddate0 = resultMap.get(Const1.concat(split0[1]).concat("#enddate"));
        Date enddateDate0 = formatDateStr(enddate0, ResManager.loadKDString("税（费） 款所属期止", "QtsftysbbDeclareHelper_9", "taxc-bdtaxr-common"));
        Map.Entry<String, String> entry1 = entryMap.get(1);
        String[] split1 = entry1.getKey().split("#");
        String startdate1 = resultMap.get(Const1.concat(split1[1]).concat("#startdate"));
        Date startdateDate1 = formatDateStr(startdate1, ResManager.loadKDString("税（费） 款所属期起", "QtsftysbbDeclareHelper_8", "taxc-bdtaxr-common"));
        String enddate1 = resultMap.get(Const1.concat(split1[1]).concat("#enddate"));
        Date enddateDate1 = formatDateStr(enddate1, ResManager.loadKDString("税（费） 款所属期止", "QtsftysbbDeclareHelper_9", "taxc-bdtaxr-common"));
        if (startdateDate0 == null || enddateDate0 == null || startdateDate1 == null || enddateDate1 == null) {
            throw new KDBizException(ResManager.loadKDString("税（费） 款所属期起和止不能为空。",
                    "QtsftysbbDeclareHelper_10", "taxc-bdtaxr-common"));
        } else {
            //取最新的enddate和最旧的startdate
            Date endDate;
            Date startDate;
            // The row with the later end supplies the end, and the other row supplies the start;
            // e.g. rows Jan–Mar and Apr–Jun give end June and start January.
            if (enddateDate0.compareTo(enddateDate1) > 0) {
                endDate = enddateDate0;
                startDate = startdateDate1;
            } else {
                endDate = enddateDate1;
                startDate = startdateDate0;
            }
            // The span between the later end and the other row's start must yield 5 from
            // getMonthDiff, as for the January–June example; any other result fails the pair.
            int monthDiff = DateUtils.getMonthDiff(endDate, startDate);
            if (monthDiff != 5) {
                throw new KDBizException(ResManager.loadKDString("工会经费/工会筹备金：征收品目的费款所属期不符合纳税期限的要求，该征收品目缴纳期限为【半年】。",
                        "QtsftysbbDeclareHelper_50", "taxc-bdtaxr-common"));
            }
            //比较一下，申报日期，是不是的该纳税期的次月
            String zspm = resultMap.get(Const1.concat(split0[1]).concat("#zspm"));
            // The declaration date must fall in the month after the later end, e.g. a pair ending
            // in June needs a July declaration.
            if (!DateUtils.formatMonth(DateUtils.addMonth(declaredate, -1)).equals(DateUtils.formatMonth(endDate))) {
                throw new KDBizException(String.format(ResManager.loadKDString("申报日期与征收品目【%s】的缴纳期限不符。按期申报，申报日期应为所属期止次月。",
                        "QtsftysbbDeclareHelper_42", "taxc-bdtaxr-common"), zspm));
            }
        }

    }

    /**
     * Applies the full per-row rules of checkDynRowData to the given item rows, then requires at
     * least one validated item and no repeated item. zmspStrings and checkDateList are filled in
     * place and start empty from the public caller.
     */
    private static void checkDynRowImportData(Map<String, String> resultMap, List<Map.Entry<String, String>> entryMap, Long orgid,
                                              Map<String, String> zspmAndzsxmMap, Date declaredate, List<String> zmspStrings,
                                              DynamicObjectCollection qtsfentity, List<String> checkDateList,
                                              String type, String datatype) {
        for (Map.Entry<String, String> entry : entryMap) {
            String key = entry.getKey();
            String[] split = key.split("#");
            // Only entry#row#field keys are validated; other keys that merely contain "zspm" are
            // skipped.
            if (split.length == 3) {
                String zsxm = resultMap.get(Const1.concat(split[1]).concat("#zsxm"));
                //征收项目校验
                DynamicObject zsxmObj = QueryServiceHelper.queryOne("bd_taxcategory",
                        "id", new QFilter[]{new QFilter("name", "=", zsxm)});
                // The collection project must exist in bd_taxcategory and be among the allowed
                // projects, or the row fails at the end of this branch.
                if (zsxm != null && zsxmObj != null && zspmAndzsxmMap.values().contains(zsxm)) {
                    String zspm = resultMap.get(Const1.concat(split[1]).concat("#zspm"));
                    DynamicObject zspmObj = QueryServiceHelper.queryOne("tpo_zspm",
                            "id,taxtype", new QFilter[]{new QFilter("name", "=", zspm)});
                    //其他纳入征收范围项目： 征收品目应取0091，目前代码为0091
                    if (BaseTaxCategory.JSXZSYXSFSR.longValue() == zsxmObj.getLong("id")) {
                        zspmObj = QueryServiceHelper.queryOne("tpo_zspm", "id,taxtype",
                                new QFilter[]{new QFilter("number", "=", "0091")});
                    }
                    logger.info("征收品目：" + zspm);
                    //征收品目校验
                    if (zspm != null && zspmObj != null && zspmAndzsxmMap.containsKey(zspm)) {
                        //征收品目选择的征收项目不匹配
                        zmspStrings.add(zspm);
                        if (!zsxm.equals(zspmAndzsxmMap.get(zspm))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("征收品目和征收项目不匹配：%s。",
                                    "QtsftysbbDeclareHelper_7", "taxc-bdtaxr-common"), zspm));
                        }
                        String startdate = resultMap.get(Const1.concat(split[1]).concat("#startdate"));
                        Date startdateDate = formatDateStr(startdate, ResManager.loadKDString("税（费） 款所属期起", "QtsftysbbDeclareHelper_8", "taxc-bdtaxr-common"));
                        String enddate = resultMap.get(Const1.concat(split[1]).concat("#enddate"));
                        Date enddateDate = formatDateStr(enddate, ResManager.loadKDString("税（费） 款所属期止", "QtsftysbbDeclareHelper_9", "taxc-bdtaxr-common"));

                        if (startdateDate == null || enddateDate == null) {
                            throw new KDBizException(ResManager.loadKDString("税（费） 款所属期起和止不能为空。",
                                    "QtsftysbbDeclareHelper_10", "taxc-bdtaxr-common"));
                        } else {
                            // Equal start and end mark a per-occurrence row; its date must not
                            // repeat among such rows across the whole import.
                            if (startdateDate.compareTo(enddateDate) == 0) {
                                String strart = DateUtils.format(startdateDate);
                                if (checkDateList.contains(strart)) {
                                    throw new KDBizException(ResManager.loadKDString("按次申报的多行相同征收品目，税款所属期起止范围不能相同。",
                                            "QtsftysbbDeclareHelper_19", "taxc-bdtaxr-common"));
                                } else {
                                    checkDateList.add(strart);
                                }
                            } else {
                                if (DateUtils.getFirstDateOfMonth(startdateDate).compareTo(startdateDate) != 0 ||
                                        DateUtils.getLastDateOfMonth2(enddateDate).compareTo(enddateDate) != 0) {
                                    throw new KDBizException(ResManager.loadKDString("非按次申报的【税款所属期起】【税款所属期止】必须月头和月尾，按次申报的【税款所属期起】【税款所属期止】年月日必须一样。",
                                            "QtsftysbbDeclareHelper_17", "taxc-bdtaxr-common"));
                                }

                            }
                        }

                        // First card row for the item whose validity covers this row's period; an
                        // empty effectiveend counts as open-ended.
                        Optional<DynamicObject> first = qtsfentity.stream().filter(s -> {
                            return zspm.equals(s.getString("collectrate.name"));
                        }).filter(s -> {
                            return startdateDate.compareTo(s.getDate("effectivestart")) >= 0;
                        }).filter(s -> {
                            if (s.getDate("effectiveend") == null) {
                                return true;
                            }
                            return enddateDate.compareTo(s.getDate("effectiveend")) <= 0;
                        }).findFirst();
                        if (!first.isPresent()) {
                            throw new KDBizException(ResManager.loadKDString("此征收品目及其税款所属期起止没有维护到其他税费卡片。", "QtsftysbbDeclareHelper_11", "taxc-bdtaxr-common"));
                        }
                        //判断入参的纳税期间和卡片中配置的纳税期间一样。
                        if (!DateUtils.validDateRange(first.get().getString("taxperiod"), startdateDate, enddateDate)) {
                            String taxPeriodName = "";
                            switch (first.get().getString("taxperiod")) {
                                case "year":
                                    taxPeriodName = ResManager.loadKDString("该征收品目缴纳期限为【年】。", "QtsftysbbDeclareHelper_20", "taxc-bdtaxr-common");
                                    break;
                                case "halfyear":
                                    taxPeriodName = ResManager.loadKDString("该征收品目缴纳期限为【半年】。", "QtsftysbbDeclareHelper_21", "taxc-bdtaxr-common");
                                    break;
                                case "season":
                                    taxPeriodName = ResManager.loadKDString("该征收品目缴纳期限为【季】。", "QtsftysbbDeclareHelper_22", "taxc-bdtaxr-common");
                                    break;
                                case "month":
                                    taxPeriodName = ResManager.loadKDString("该征收品目缴纳期限为【月】。", "QtsftysbbDeclareHelper_23", "taxc-bdtaxr-common");
                                    break;
                                case "count":
                                    taxPeriodName = ResManager.loadKDString("该征收品目缴纳期限为【次】。", "QtsftysbbDeclareHelper_24", "taxc-bdtaxr-common");
                                    break;
                                default: //按日不存在_
                                    break;
                            }
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s： 征收品目的费款所属期不符合缴纳期限的要求，%2$s", "QtsftysbbDeclareHelper_18", "taxc-bdtaxr-common"), zspm, taxPeriodName));

                        }
                        //判断年月日对不对
                        int month = DateUtils.getMonthOfDate(declaredate);

                        boolean check = false;

                        String taxperiod = first.get().getString("taxperiod");
                        // Same declaration-month rule as the save path: season months 1, 4, 7, 10;
                        // halfyear 1 or 7; year 1.
                        if ("season".equals(taxperiod) && month != 1 && month != 4 && month != 7 && month != 10) {
                            check = true;
                        } else if ("halfyear".equals(taxperiod) && month != 1 && month != 7) {
                            check = true;
                        } else if ("year".equals(taxperiod) && month != 1) {
                            check = true;
                        }
                        if (check) {
                            throw new KDBizException(ResManager.loadKDString("申报日期与征收品目的缴纳期限不符。按季申报，申报日期为4、7、10、1月，按年申报，申报日期为1月，按半年申报申报日期为7月、1月",
                                    "QtsftysbbDeclareHelper_12", "taxc-bdtaxr-common"));
                        }
                        // Per-occurrence items need a declaration date on or after the period end;
                        // the others need the month after the period end.
                        if ("count".equals(taxperiod)) {
                            if (declaredate.compareTo(enddateDate) < 0) {
                                throw new KDBizException(String.format(ResManager.loadKDString("申报日期与征收品目【%s】的缴纳期限不符。按次申报，申报日期应大于等于所属税期止。",
                                        "QtsftysbbDeclareHelper_44", "taxc-bdtaxr-common"), zspm));
                            }
                        } else {
                            if (!DateUtils.formatMonth(DateUtils.addMonth(declaredate, -1)).equals(DateUtils.formatMonth(enddateDate))) {
                                throw new KDBizException(String.format(ResManager.loadKDString("申报日期与征收品目【%s】的缴纳期限不符。按期申报，申报日期应为所属期止次月。",
                                        "QtsftysbbDeclareHelper_42", "taxc-bdtaxr-common"), zspm));
                            }
                            // Same exemption as the save path: the duplicate query is skipped only
                            // for the CZLJCLF item in a qtsf_fsstysbb form with data type "1".
                            if (!("qtsf_fsstysbb".equals(type) && "1".equals(datatype) && ZspmEnum.CZLJCLF.getName().equals(zspm))) {
                                //按期 相同【税所（费）项目】在申报税款所属期内是否存在已保存或已申报的申报表
                                List<QFilter> qFilters = new ArrayList<>();
                                String sbbid = resultMap.get("tcvat_nsrxx#1#id");
                                if (EmptyCheckUtils.isNotEmpty(sbbid)) {
                                    qFilters.add(new QFilter("id", "!=", Long.parseLong(sbbid)));//非当前申报表

                                }
                                qFilters.add(new QFilter("org", "=", orgid));
                                // The header tax authority must hold a numeric id or parseLong
                                // throws.
                                qFilters.add(new QFilter("taxauthority", "=", Long.parseLong(resultMap.get("tcvat_nsrxx#1#taxauthority"))));//税务机关
                                qFilters.add(new QFilter("entryentity.startdate", "=", startdateDate));
                                qFilters.add(new QFilter("entryentity.enddate", "=", enddateDate));
                                qFilters.add(new QFilter("entryentity.zspm", "=", zspm));
                                DynamicObject object = QueryServiceHelper.queryOne("totf_tysb_declare_main", "billno",
                                        qFilters.toArray(new QFilter[0]));
                                if (object != null) {
                                    String nsrmc = resultMap.get("tcvat_nsrxx#1#nsrmc");
                                    String msg = String.format(ResManager.loadKDString("【%1$s】%2$s至%3$s【%4$s】的申报表【%5$s】已存在，不允许覆盖！", "QtsftysbbDeclareHelper_43", "taxc-bdtaxr-common"),
                                            nsrmc, startdate, enddate, zspm, object.getString("billno"));
                                    throw new KDBizException(msg);
                                }
                            }
                        }
                        // Reduction code must be blank, "0", or a reduction record of the same
                        // collection project.
                        String deductioncodeId = resultMap.get(Const1.concat(split[1]).concat("#deductioncode"));
                        checkTaxdeductionMap(zsxm, deductioncodeId);
                    } else {
                        throw new KDBizException(String.format(ResManager.loadKDString("征收品目为空或者不符合要求：%s。", "QtsftysbbDeclareHelper_6", "taxc-bdtaxr-common"), zspm));
                    }
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("征收项目为空或者不符合要求：%s。", "QtsftysbbDeclareHelper_5", "taxc-bdtaxr-common"), zsxm));
                }
            }
        }
        // Fails when none of the rows passed to this overload produced a validated item.
        if (zmspStrings.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("申报的“征收品目”不能为空。", "QtsftysbbDeclareHelper_13", "taxc-bdtaxr-common"));
        }

        // A repeated item among the rows validated here fails, e.g. two import rows of the same
        // seasonal item.
        if (Sets.newHashSet(zmspStrings).size() != zmspStrings.size()) {
            throw new KDBizException(ResManager.loadKDString("申报的“征收品目”不能重复。", "QtsftysbbDeclareHelper_14", "taxc-bdtaxr-common"));
        }
    }


    /**
     * Returns null for a blank string so callers can report a missing value themselves. Otherwise
     * the default format is tried first and, if it throws, the Chinese year-month-day format; if
     * both fail a KDBizException naming fieldName is thrown.
     */
    public static Date formatDateStr(String dateStr, String fieldName) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }

        Date date;
        try {
            date = DateUtils.stringToDate(dateStr);
        } catch (Exception e) {
            //格式不符合规范，则按中文日期格式解析
            try {
                date = DateUtils.stringToDate(dateStr, DateUtils.YYYYMMDD_CHINESE);
            } catch (Exception e1) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s格式不符合规范。请严格按照模板格式引入，合法日期格式 xxxx年xx月xx日或yyyy-MM-dd",
                        "QtsftysbbDeclareHelper_15", "taxc-bdtaxr-common"), fieldName));

            }
        }
        return date;
    }

    public static void checkTaxdeductionMap(String zsxm, String deductioncodeId) {
        //校验减免性质代码
        if (StringUtil.isNotEmpty(deductioncodeId) && !"0".equals(deductioncodeId)) {
            if (!isExistsDeduction(zsxm, deductioncodeId)) {
                throw new KDBizException(ResManager.loadKDString("减免性质代码填写错误。", "QtsftysbbDeclareHelper_16", "taxc-bdtaxr-common"));
            }
        }
    }

    /**
     * True only when the id loads a tpo_taxdeduction record whose tax category name equals the
     * given project name. A non-numeric id, a missing record or any other exception during the
     * lookup gives false, so callers report a wrong code instead of a technical error.
     */
    private static boolean isExistsDeduction(String zsxmName, String deductioncodeId) {
        try {
            DynamicObject tpoTaxdeduction = BusinessDataServiceHelper.loadSingle(Long.parseLong(deductioncodeId), "tpo_taxdeduction");
            if (tpoTaxdeduction == null) {
                return false;
            }
            String taxname = tpoTaxdeduction.getDynamicObject("taxcategory").getString("name");
            return Objects.equals(zsxmName, taxname);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean checkOrgLicenseAndZeroDeclare(Map<String, String> resultMap) {
        return false;
    }


    /**
     * Throws the service's own message when the enablement query fails, and a localized error
     * naming the organisation when it reports the card as not enabled; returns normally only when
     * enabled.
     */
    public static void isEnableTaxcCard(Long orgid, String nsrmc) {
        // 检查其他税费卡片是否启用
        TaxResult<Boolean> result = TaxcMainDataServiceHelper.isTaxcMainQtsfEnableByOrgId(orgid);
        if (result.isSuccess()) {
            Boolean qtsfEnable = result.getData();
            if (!qtsfEnable) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”组织其他税费税种尚未启用。",
                        "QtsftysbbDeclareHelper_47", "taxc-bdtaxr-common"), nsrmc));
            }
        } else {
            throw new KDBizException(result.getMessage());
        }
    }


    /**
     * 校验导入数据的所属期起有没有在模板的有效期内
     */
    public static void checkDate(ImportDataVo importDataVo, DynamicObject template) {
        // The import start date is compared with the template's start; a null template skips the
        // check.
        Date skssqq = importDataVo.getStartDate();
        if (template != null) {
            Date tempStartDate = template.getDate("startdate");
            //《导入数据的所属期起》 ≥ 《申报表模板版本.有效期起》
            if (tempStartDate.compareTo(skssqq) > 0) {
                throw new KDBizException(ResManager.loadKDString("导入数据属期不在模板有效期范围内。",
                        "QtsftysbbDeclareHelper_48", "taxc-bdtaxr-common"));
            }
        }
    }

    /**
     * 校验导入的模板类型是不是和所属组织的模板类型一致。
     */
    public static void checkTemplate(ImportDataVo importDataVo, DynamicObject template) {
        if (template != null) {
            // Looks up which template the configuration assigns to this organisation for the
            // import period and the same template type number.
            DynamicObject templateByQuery = TemplateUtils.getTemplateObjectByConfig(template.getString("typenumber"), importDataVo.getOrgId(), importDataVo.getStartDate(), importDataVo.getEndDate());
            // Fails only when a configured template is found and its id differs from the given
            // one; no configured template means the given one is accepted.
            if (templateByQuery != null && !templateByQuery.get("id").equals(template.get("id"))) {
                throw new KDBizException(ResManager.loadKDString("导入数据的“注册登记区域”与模板的不一致。",
                        "QtsftysbbDeclareHelper_49", "taxc-bdtaxr-common"));
            }
        }
    }
}
