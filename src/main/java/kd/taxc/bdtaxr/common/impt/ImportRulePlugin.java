/*
 * Checks the rows of a batch import of tax rule bills before they are saved, and after saving
 * copies each saved rule into the shared "tcvat_all_rule_config" entity. beforeSave walks the rows
 * with one iterator. It first runs checks chosen by the row's entity type, then resolves the row's
 * org number and checks that the org's taxc main data has the app's tax type enabled. A row that
 * fails is logged as failed and removed, so later checks and the parent save see only rows that
 * passed. orgMap and orgNameMap are instance caches that beforeSave and getCheckWsclMsg share
 * across rows of the batch. save runs the parent save first and only then syncs the saved rules
 * into the shared entity.
 */
package kd.taxc.bdtaxr.common.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxTypeComboEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public class ImportRulePlugin extends BatchImportPlugin {

    /**
     * Localized labels that are compared with imported cell text, so imported values are display
     * text rather than codes; privateRule is used both in beforeSave and in getCheckWsclMsg.
     */
    private String ybnsr = ResManager.loadKDString("一般纳税人", "ImportRulePlugin_31", "taxc-bdtaxr-common", new Object[0]);
    private String privateRule = ResManager.loadKDString("自用规则", "ImportRulePlugin_1", "taxc-bdtaxr-common", new Object[0]);
    private static Log LOG = LogFactory.getLog(ImportRulePlugin.class);
    /**
     * Case-insensitive map from the context app id to the tax type code used for the main-data
     * query; an app id that is not listed gives a null tax type.
     */
    private static Map<String, String> taxtypeMap = new CaseInsensitiveMap();

    static {
        taxtypeMap.put("tcvat", "zzs");
        taxtypeMap.put("tccit", "qysds");
        taxtypeMap.put("tcsd", "yhs");
        taxtypeMap.put("tcret", "fcscztdsys");
    }

    /**
     * Localized yes/no labels that the diff and income checks compare with imported switch
     * columns.
     */
    private String YES = ResManager.loadKDString("是", "ImportRulePlugin_25", "taxc-bdtaxr-common", new Object[0]);
    private String NO = ResManager.loadKDString("否", "ImportRulePlugin_26", "taxc-bdtaxr-common", new Object[0]);


    @Override
    public String getDefaultKeyFields() {
        return "org,number";
    }

    /**
     * Caches org number to org id for the batch. beforeSave adds an entry only after the org
     * passes its tax-category checks, while getCheckWsclMsg adds one as soon as the org exists.
     */
    private Map<String, Long> orgMap = new HashMap<>();

    /**
     * Org id to org name, filled only by getCheckWsclMsg and used only to build its message text.
     */
    private Map<Long, String> orgNameMap = new HashMap<>();

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // An explicit iterator lets failing rows be removed in place. Each failure logs at the
        // row's start index, removes the row and continues, so at most one failure is reported per
        // row.
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData data = it.next();
            int index = data.getStartIndex();
            String entityType = data.getEntityMapping().getEntityType().getName();
            // Reads the number from the nested "org" object, so every row is expected to carry an
            // org column.
            String orgNumber = (String) ((Map)data.getData().get("org")).get("number");
            // Read before any check runs, so this stays null for an org number that no earlier row
            // has cached.
            Long orgId = orgMap.get(orgNumber);
            String publicType = ResManager.loadKDString("可分配规则", "ImportRulePlugin_0", "taxc-bdtaxr-common", new Object[0]);
            String privateType = privateRule;
            // Rental-rule rows: the rule type must be one of the two labels. Public rules must not
            // name a lease contract and private rules must. For example, a private-rule row with
            // no leasecontractno fails with ImportRulePlugin_3.
            if ("tcret_rule_fcczzj".equals(entityType)) {
                    JSONObject importData = data.getData();
                    String ruletype = importData.getString("ruletype");
                    JSONObject leasecontractno = importData.getJSONObject("leasecontractno");
                    if (publicType.equals(ruletype) && leasecontractno != null) {
                        logger.log(index, String.format(ResManager.loadKDString("规则类型为(可分配规则)无须填写租赁项目", "ImportRulePlugin_2", "taxc-bdtaxr-common", new Object[0]), orgNumber)).fail();
                        it.remove();
                        continue;
                    }
                    if (privateType.equals(ruletype) && leasecontractno == null) {
                        logger.log(index, String.format(ResManager.loadKDString("规则类型为(自用规则)必须填写租赁项目", "ImportRulePlugin_3", "taxc-bdtaxr-common", new Object[0]), orgNumber)).fail();
                        it.remove();
                        continue;
                    }
                    // Reached only when neither earlier check matched, and catches any other rule
                    // type, including a missing one.
                    if (!publicType.equals(ruletype) && !privateType.equals(ruletype)) {
                        logger.log(index, String.format(ResManager.loadKDString("规则类型只能为(可分配规则)或(自用规则)", "ImportRulePlugin_4", "taxc-bdtaxr-common", new Object[0]), orgNumber)).fail();
                        it.remove();
                        continue;
                    }
                }
            // For income rules the rate-derived config values are filled into the entries before
            // the tail-difference check runs.
            if ("tcvat_rule_income".equals(entityType)) {
                JSONObject importData = data.getData();
                Object taxrate = importData.getJSONObject("taxrate");
                if (taxrate != null) {
                    doSetTcvatRuleIncomeVatRate(importData);
                }

                String str;
                // A non-null message from getCheckWsclMsg means the row fails, and that text is
                // logged as the reason.
                if ((str = getCheckWsclMsg(importData, orgNumber)) != null) {
                    logger.log(index, str).fail();
                    it.remove();
                    continue;
                }
            }
            // Deduction rules need both a deduct type and a rule purpose. The type VAT_JXDK_BQDK_9
            // must come with no amount-rule entries.
            if ("tcvat_rule_deduct".equals(entityType)) {
                JSONObject importData = data.getData();
                JSONObject deduct = importData.getJSONObject("deducttype");
                if (Objects.isNull(deduct)) {
                    logger.log(index, ResManager.loadKDString("“*抵扣类型.编码”为空，请补全", "ImportRulePlugin_5", "taxc-bdtaxr-common", new Object[0])).fail();
                    it.remove();
                    continue;
                }
                String deducttype = deduct.getString("number");
                String rulepurpose = importData.getString("rulepurpose");
                if (Objects.isNull(rulepurpose)) {
                    logger.log(index, ResManager.loadKDString("“*规则用途”为空，请补全", "ImportRulePlugin_6", "taxc-bdtaxr-common", new Object[0])).fail();
                    it.remove();
                    continue;
                }
                JSONArray entryentity = importData.getJSONArray("entryentity");
                if ("VAT_JXDK_BQDK_9".equals(deducttype) && !entryentity.isEmpty()) {
                    logger.log(index, ResManager.loadKDString("“抵扣类型”为“代扣代缴税收缴款凭证”时，无需配置“金额”取数规则，请再次确认。", "ImportRulePlugin_11", "taxc-bdtaxr-common", new Object[0])).fail();
                    it.remove();
                    continue;
                }
            }
            // Difference rules go through these checks in order and stop at the first one that
            // fails; the database duplicate check runs last.
            if ("tcvat_rule_diff".equals(entityType)) {
                JSONObject importData = data.getData();
                JSONObject difftype = importData.getJSONObject("difftype");
                String jzjt = importData.getString("jzjt");
                LOG.info("tcvat_rule_diff import param  difftype={},jzjt={},importData={}", difftype, jzjt, importData);

                if (Objects.isNull(difftype)) {
                    logger.log(index, ResManager.loadKDString("请按要求填写“差额扣除类型”。", "ImportRulePlugin_21", "taxc-bdtaxr-common", new Object[0])).fail();
                    it.remove();
                    continue;
                }

                // Two fixed difftype ids may not be combined with an immediate-refund value of
                // yes.
                if ("859352590188589062".equals(difftype.get("id"))
                        && YES.equals(jzjt)) {
                    logger.log(index, ResManager.loadKDString("“差额扣除类型”=“免抵退税的项目”时，“即征即退业务”不能等于“是”，请修改。", "ImportRulePlugin_22", "taxc-bdtaxr-common", new Object[0])).fail();
                    it.remove();
                    continue;
                }

                if ("859352590188589063".equals(difftype.get("id"))
                        && YES.equals(jzjt)) {
                    logger.log(index, ResManager.loadKDString("“差额扣除类型”=“免税的项目”时，“即征即退业务”不能等于“是”，请修改。", "ImportRulePlugin_23", "taxc-bdtaxr-common", new Object[0])).fail();
                    it.remove();
                    continue;
                }
                // With both jzjt and qzkce set to yes, entryentity1 must be empty. The check at
                // 168 applies the same rule when jzjt is no, but only for the second fixed id.
                if (YES.equals(jzjt)
                        && YES.equals(importData.getString("qzkce"))
                        && !importData.getJSONArray("entryentity1").isEmpty()) {
                    logger.log(index, ResManager.loadKDString("“取自扣除额（本期发生额）”的开关已打开，无需再填写“本期实际扣除额取数规则”。请确认是打开配置开关还是填写“本期实际扣除额取数规则”", "ImportRulePlugin_24", "taxc-bdtaxr-common", new Object[0])).fail();
                    it.remove();
                    continue;
                }

                if ("859352590188589063".equals(difftype.get("id"))
                        && NO.equals(jzjt)
                        && YES.equals(importData.getString("qzkce"))
                        && !importData.getJSONArray("entryentity1").isEmpty()) {
                    logger.log(index, ResManager.loadKDString("“取自扣除额（本期发生额）”的开关已打开，无需再填写“本期实际扣除额取数规则”。请确认是打开配置开关还是填写“本期实际扣除额取数规则”", "ImportRulePlugin_24", "taxc-bdtaxr-common", new Object[0])).fail();
                    it.remove();
                    continue;
                }
                // Uses resource key TaxConstant_0, not the key behind the ybnsr field.
                // General-taxpayer rules of the second fixed id must use the deduct project
                // "fseandkce".
                if (ResManager.loadKDString("一般纳税人", "TaxConstant_0", "taxc-bdtaxr-common", new Object[0]).equals(importData.getString("taxpayertype"))
                        && "859352590188589063".equals(difftype.get("id"))
                        && !"fseandkce".equals(importData.getString("deductproject"))) {
                    logger.log(index, String.format(ResManager.loadKDString("“免税的项目”的规则卡片的“扣除项目”只能选择“本期发生额和实际扣除额”，编码%s的扣除项目有误。", "ImportRulePlugin_27", "taxc-bdtaxr-common", new Object[0]), importData.getString("number"))).fail();
                    it.remove();
                    continue;
                }
                String s = isDiffRuleExists(importData);
                if (StringUtil.isNotEmpty(s)){
                    logger.log(index, s).fail();
                    it.remove();
                    continue;
                }
            }
            // doCheckTcvatRate removes the row itself when it fails, so this branch only skips to
            // the next row.
            if (TcvatRuleEntryEntityEnum.containsKey(entityType) && doCheckTcvatRate(logger, it, data)) {
                continue;
            }

            // Org lookup and tax-category checks run only for an org number not yet cached. Later
            // rows with a cached number skip them entirely.
            if (orgId == null) {
                // Drops any entry that getCheckWsclMsg added for this number while checking this
                // row. The id is then cached at 214 only after the category checks pass.
                orgMap.remove(orgNumber);
                QFilter qFilter = new QFilter("number", "=", orgNumber);
                DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{qFilter});
                if (org != null) {
                    orgId = org.getLong("id");
                    // The tax type comes from the current app id through taxtypeMap.
                    String taxtype = taxtypeMap.get(ctx.getAppId());
                    TaxTypeComboEnum taxTypeComboEnum = TaxTypeComboEnum.getEnumByCode(taxtype);
                    TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainCategoryByOrgIdsAndTaxtype(Collections.singletonList(orgId), taxtype);
                    // Only the first main-data record and its first category entry are examined.
                    // An empty category list, or an enable value of "0", counts as not enabled.
                    if (EmptyCheckUtils.isNotEmpty(result.getData())) {
                        DynamicObject object = result.getData().get(0);
                        DynamicObjectCollection categoryentryentity = object.getDynamicObjectCollection("categoryentryentity");

                        // False only for public rules of the three stamp-duty forms, and those
                        // skip the enable check below.
                        boolean checkCategoryEnable = doCheckCategoryEnable(data, entityType, publicType);

                        if (checkCategoryEnable && (EmptyCheckUtils.isEmpty(categoryentryentity) || Objects.equals("0", categoryentryentity.get(0).getString("enable")))) {
                            logger.log(index, String.format(ResManager.loadKDString("“%1$s”组织%2$s税种尚未启用，如需操作,请前往税务云-基础设置-纳税主体信息进行启用", "ImportRulePlugin_12", "taxc-bdtaxr-common", new Object[0]), orgNumber, taxTypeComboEnum.getTitle())).fail();
                            it.remove();
                            continue;
                        }
                        orgMap.put(orgNumber, orgId);
                    } else {
                        logger.log(index, String.format(ResManager.loadKDString("该组织“%s”尚未录入企业信息，请先到基础设置-纳税主体信息界面录入企业信息", "ImportRulePlugin_13", "taxc-bdtaxr-common", new Object[0]), orgNumber)).fail();
                        it.remove();
                        continue;
                    }
                } else {
                    logger.log(index, String.format(ResManager.loadKDString("组织数据不存在：组织 # org.number“%s”", "ImportRulePlugin_14", "taxc-bdtaxr-common", new Object[0]), orgNumber)).fail();
                    it.remove();
                    continue;
                }
            }
        }
        // The parent receives the filtered list, with failed rows already removed.
        super.beforeSave(billdatas, logger);
    }


    /**
     * 校验当前组织下是否已存在相同差额扣除类型且用途重复的本期实际扣除额自用规则
     *
     * @param importData
     * @return
     */
    private String isDiffRuleExists(JSONObject importData) {
        // The caller has already rejected a null difftype, so getJSONObject here returns an
        // object.
        String diffType = importData.getJSONObject("difftype").getString("number");
        String ruleType = importData.getString("ruletype");
        String deductProject = importData.getString("deductproject");
        String enable = importData.getString("enable");

        // 规则为自用规则,且差额类型非VAT_CEKCLX_008，且本期实际抵扣额
        if ("private".equals(ruleType) && "bqsjkce".equals(deductProject)
                && !"VAT_CEKCLX_008".equals(diffType)
                && "1".equals(enable)) {
            String org = importData.getJSONObject("org").getString("number");
            String taxpayertype = importData.getString("taxpayertype");
            String rulepurpose = importData.getString("rulepurpose");

            // Queries the enabled private rules that share the import's org, taxpayer type and
            // diff type. The message reports the number of the first stored rule whose purposes
            // overlap.
            QFilter orgFilter = new QFilter("org.number", "=", org);
            QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", taxpayertype);
            QFilter difftypeFilter = new QFilter("difftype.number", "=", diffType);
            QFilter ruletypeFilter = new QFilter("ruletype", "=", "private");
            QFilter enableFilter = new QFilter("enable", "=", "1");

            DynamicObjectCollection rules = QueryServiceHelper.query("tcvat_rule_diff", "number,rulepurpose", new QFilter[]{orgFilter, taxpayertypeFilter, difftypeFilter, ruletypeFilter, enableFilter});
            for (DynamicObject dbRule : rules) {

                String dbRulePurpose = dbRule.getString("rulepurpose");

                if (rulePurposeExists(dbRulePurpose, rulepurpose)) {
                    return String.format(ResManager.loadKDString("此税务组织已存在同一个差额扣除类型的本期实际扣除额规则配置%s，请勿重新配置。", "ImportRulePlugin_28", "taxc-bdtaxr-common", new Object[0]), dbRule.getString("number"));
                }
            }
        }
        return null;
    }

    /**
     * 判断规则是否存在重复用途
     *
     * @param dbRulePurpose
     * @param rulePurpose
     * @return
     */
    private boolean rulePurposeExists(String dbRulePurpose, String rulePurpose) {

        // The stored purposes are copied into a mutable list, because retainAll on the fixed-size
        // Arrays.asList view would throw when it removed elements. Parts are compared exactly as
        // split, without trimming: "a,b" against "b,c" shares "b" and returns true, but "a, b"
        // against "b" shares nothing.
        String[] split1 = dbRulePurpose.split(",");
        List<String> split1Arr = Lists.newArrayList(split1);
        String[] split2 = rulePurpose.split(",");
        List<String> split2Arr = Arrays.asList(split2);

        split1Arr.retainAll(split2Arr);

        return !CollectionUtils.isEmpty(split1Arr);
    }

    /**
     * Case-insensitive map from bill form id to the group set on the synced config copy. Forms
     * that are not listed are not synced.
     */
    private static Map<String, Long> ruleFormIdToGroupId = new CaseInsensitiveMap() {{
        put("tcvat_rule_income", 1870263476069751808L);
        put("tcvat_rule_rollout", 1870265525532515328L);
        put("tcvat_rule_deduct", 1870264820906220544L);
        put("tcvat_rule_jzjt_jxse", 1952160271401603072L);
        put("tcvat_rule_diff", 1870264280101051392L);
        put("tcvat_rule_perpre", 1870265821113505792L);
        put("tcvat_rule_deduction", 1870266078643771392L);
        put("tcvat_rule_mdts", 1870266309020112896L);
        put("tcvat_rule_prepay", 1889922790833095680L);
        put("tcvat_rule_apportion", 1890543755803520000L);
        put("tcvat_rule_wkpsr", 1890632930188217344L);
        put("tcvat_ncp_product_rule", 1891260790015877120L);
        put("tcvat_ncp_rule", 1891260951278477312L);
        put("tcvat_rule_refund", 1891379881984783360L);
        put("tcvat_rule_incomeproject", 1891408507782290432L);
        put("tcvat_rule_outputproject", 1891408824250915840L);
    }};

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The parent save runs first, and its result is both used for syncing and returned
        // unchanged.
        ApiResult saveResult = super.save(rowdatas, logger);
        tcvatRuleImportSyncData(saveResult);
        return saveResult;
    }

    private void tcvatRuleImportSyncData(ApiResult saveResult) {
        // Each result entry is expected to hold a Boolean "success" and the saved "id"; rows that
        // failed are skipped.
        List<Map<String, Object>> data = (List<Map<String, Object>>) saveResult.getData();
        for (Map<String, Object> datum : data) {
            if (!(Boolean) datum.get("success")) {
                continue;
            }
            // The group depends only on the form id, so an unmapped form ends the loop and syncs
            // no row at all.
            Long groupId = ruleFormIdToGroupId.get(getBillFormId());
            if (null == groupId){
                break;
            }
            // Reloads the saved rule and copies its header fields into a new config object. The
            // group is set after the copy, so the mapped value is the one stored.
            DynamicObject ruleObject = BusinessDataServiceHelper.loadSingle(datum.get("id"), getBillFormId());
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_all_rule_config");
            dynamicObject.set("issystem","0");
            BeanCopyUtils.copyDynamicObjectWithoutEntity(ruleObject, dynamicObject);
            dynamicObject.set("group",groupId);
            // Existence is checked with the saved rule's id. Reimporting the same rule therefore
            // updates its config copy instead of adding a second one.
            if (QueryServiceHelper.exists("tcvat_all_rule_config",datum.get("id"))){
                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
            }else {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
    }

    /***
     * "tcsd_rule_yshtpz", "tcsd_rule_cqzysj", "tcsd_rule_zjzb" 的可分配规则无需检查税种是否启用，其余情况需要检查
     *
     * @param data
     * @param entityType
     * @param publicType
     * @return
     */
    private boolean doCheckCategoryEnable(ImportBillData data, String entityType, String publicType) {
        // With no import data the method returns true, so the enable check still applies.
        JSONObject importData = data.getData();
        if (importData != null) {
            String ruletype = importData.getString("ruletype");
            if (publicType.equals(ruletype) && Lists.newArrayList("tcsd_rule_yshtpz", "tcsd_rule_cqzysj", "tcsd_rule_zjzb").contains(entityType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验规则分录中的税率：直接取数时不应配置税率，其他取数方式税率需在(0,1]内；不通过时移除该行并返回true
     * @param logger
     * @param it
     * @param data
     */
    private boolean doCheckTcvatRate(ImportLogger logger, Iterator<ImportBillData> it, ImportBillData data) {
        // The flag lives in an array because a lambda cannot assign a local. It keeps it.remove to
        // a single call, since a second call would throw IllegalStateException. checkVatRate still
        // runs for every entry definition, so each failing entry table is logged.
        int index = data.getStartIndex();
        String entityType = data.getEntityMapping().getEntityType().getName();
        List<TcvatEntryEntityVatRateEnum> vatRateEnums = TcvatRuleEntryEntityEnum.get(entityType);
        boolean[] removed = {false};
        vatRateEnums.forEach(v -> {
            if (checkVatRate(logger, data.getData(), index, v) && !removed[0]) {
                it.remove();
                removed[0] = true;
            }
        });
        return removed[0];
    }

    private boolean checkVatRate(ImportLogger logger, JSONObject importData, int index, TcvatEntryEntityVatRateEnum vatRateEnum) {
        // Logs at index plus the entry position and stops at the first failing entry of the table.
        JSONArray entryentity = importData.getJSONArray(vatRateEnum.getEntryEntity());
        for (int i = 0; i < entryentity.size(); i++) {
            JSONObject jsonObject = entryentity.getJSONObject(i);
            String datatype = jsonObject.getString(vatRateEnum.getDataTypeField());
            String taxrate = jsonObject.getString(vatRateEnum.getVatRateField());

            String dataTypeZJQS = ResManager.loadKDString("直接取数", "ImportRulePlugin_15", "taxc-bdtaxr-common", new Object[0]);
            if (dataTypeZJQS.equals(datatype)) {
                // In direct-fetch mode a missing or zero rate passes, and any other rate fails.
                if (taxrate == null || new BigDecimal(taxrate).compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                logger.log(index + i, ResManager.loadKDString("规则中取数方式=“直接取数”时，无需配置“增值税税率/征收率”,请删除并重新引入", "ImportRulePlugin_16", "taxc-bdtaxr-common", new Object[0])).fail();
                return true;
            } else {
                // In every other mode the rate must lie in (0,1]. For example 0.13 and 1 pass,
                // while 0 and 13 fail.
                if (taxrate == null || new BigDecimal(taxrate).compareTo(BigDecimal.ZERO) <= 0 || new BigDecimal(taxrate).compareTo(new BigDecimal(1)) > 0) {
                    logger.log(index + i, ResManager.loadKDString("规则中取数方式≠直接取数”时，“增值税税率/征收率”需在(0,1]内，请重新填写", "ImportRulePlugin_17", "taxc-bdtaxr-common", new Object[0])).fail();
                    return true;
                }
            }
        }
        return false;
    }

    private void doSetTcvatRuleIncomeVatRate(JSONObject importData) {
        // Looks up the rate's number and turns it into a fraction. "13%" becomes 13/100 = 0.13,
        // which setScale(4) makes 0.1300. A rate that needs more than four decimals makes setScale
        // throw, and the catch then keeps zero.
        Long id = importData.getJSONObject("taxrate").getLong("id");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_taxrates", "number", new QFilter[]{new QFilter("id", "=", id)});
        if (dynamicObject != null) {
            String number = dynamicObject.getString("number");
            BigDecimal rate = BigDecimal.ZERO;
            try {
                rate = new BigDecimal(number.replace("%", "")).divide(new BigDecimal(100)).setScale(4);
            } catch (Exception e) {
                // 税率编码无法解析时按0处理
            }
            JSONArray entryentity = importData.getJSONArray("entryentity");
            for (int i = 0; i < entryentity.size(); i++) {
                JSONObject entity = (JSONObject) entryentity.get(i);
                // Fills only entries that lack entryentityconfjson, so values that were already
                // imported are kept.
                if (entity.get("entryentityconfjson") == null) {
                    entity.put("entryentityconfjson", rate.toString());
                }
            }
        }
    }


    private String getCheckWsclMsg(JSONObject importData, String orgNumber) {
        String msg = null;
        // Uses resource key ImportRulePlugin_8 for "yes", not the key behind YES. With the
        // tail-difference switch on, a small-scale taxpayer fails; any other taxpayer fails unless
        // wkpseqs is also yes.
        boolean iswkpwscl = ResManager.loadKDString("是", "ImportRulePlugin_8", "taxc-bdtaxr-common", new Object[0]).equals(importData.getString("iswkpwscl"));
        if (iswkpwscl) {
            boolean isxxgmnst = ResManager.loadKDString("小规模纳税人", "ImportRulePlugin_18", "taxc-bdtaxr-common", new Object[0]).equals(importData.getString("taxpayertype"));
            if (isxxgmnst) {
                msg = ResManager.loadKDString("“小规模纳税人”暂不支持“尾数处理”开关打开，请改为“关”。", "ImportRulePlugin_19", "taxc-bdtaxr-common", new Object[0]);
            } else {
                String wkpseqs = importData.getString("wkpseqs");
                if (!ResManager.loadKDString("是", "ImportRulePlugin_8", "taxc-bdtaxr-common", new Object[0]).equals(wkpseqs)) {
                    msg = ResManager.loadKDString(" “配置税额取数”=“关”时，“尾数处理”列无需打开，请改为“关”。", "ImportRulePlugin_20", "taxc-bdtaxr-common", new Object[0]);
                }
            }
        }

        // msg is reassigned rather than appended, so a message set here replaces an earlier one
        // and only one message is returned.
        String nrjzjtjs = importData.getString("nrjzjtjs");

        if (StringUtil.isEmpty(nrjzjtjs)){
            msg=ResManager.loadKDString("请填写“纳入进项即征即退分摊计算”。如无进项即征即退的特殊处理（即无法划分的进项税额计算时的分母（即总销售额）的口径无特殊处理），请选择“否”。", "ImportRulePlugin_29", "taxc-bdtaxr-common", new Object[0]);
        }else{
            String orgname="";
            // Resolves the org through the shared cache. A fresh lookup fills both orgMap and
            // orgNameMap; a cache hit reads the name from orgNameMap.
            Long orgId = orgMap.get(orgNumber);
            if (orgId == null) {
                QFilter qFilter = new QFilter("number", "=", orgNumber);
                DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,name", new QFilter[]{qFilter});
                if (org != null) {
                    orgId = org.getLong("id");
                    orgname = org.getString("name");
                    orgMap.put(orgNumber, orgId);
                    orgNameMap.put(orgId,orgname);
                }
            }else {
                orgname=orgNameMap.get(orgId);
            }
            if (orgId != null){
                String ruletype = importData.getString("ruletype");
                String taxpayertype = importData.getString("taxpayertype");
                // The system parameter is consulted only for general-taxpayer private rules.
                if (ybnsr.equals(taxpayertype) && privateRule.equals(ruletype)) {
                    Object jzjttscl = SystemParamUtil.getAppParameter("tcvat", "jzjttscl", orgId);
                    // A missing parameter counts as off. A "no" for nrjzjtjs is then rejected with
                    // the org name in the message.
                    boolean jzjttsclB = jzjttscl != null && (boolean) jzjttscl;
                    if (NO.equals(nrjzjtjs) && !jzjttsclB){
                        msg= String.format(ResManager.loadKDString("%1$s的系统参数“即征即退进项税额分摊比例计算的收入特殊处理”未打开，不支持录入“纳入进项即征即退分摊计算”=“否”的规则。", "ImportRulePlugin_30", "taxc-bdtaxr-common", new Object[0]),orgname);
                    }
                }
            }
        }
        return msg;
    }
}
