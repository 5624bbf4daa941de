/*
 * Prepares Excel import data for one declaration type: it issues a bill number, sets the tax
 * period to the current calendar month, and checks required fields according to the declaration
 * mode. Validation reads the mode from the parsed result map under the sbfs key. The value "1"
 * checks the first required-field map, "2" checks the second, and any other value skips the
 * checks. Both maps are filled once in a static initializer, and the shown code only reads them
 * afterwards.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * Every instance shares the same static required-field maps, so the maps carry no state for any
 * single import.
 */
public class KjqysdsImportServiceImpl implements ImportExcelHandler {

    /**
     * 必填项map，key：字段标识，value：必填项错误提示
     */
    private static Map<String, MultiLangEnumBridge> mustInputCheck1 = new HashMap<String, MultiLangEnumBridge>();

    /**
     * 必填项map，key：字段标识，value：必填项错误提示
     */
    private static Map<String, MultiLangEnumBridge> mustInputCheck2 = new HashMap<String, MultiLangEnumBridge>();

    static {
        // Keys take the form entity#row#field and must match the keys of the result map passed to
        // validResultMap. Each value carries the localized label used in the error message. This
        // first map holds the contract fields required when sbfs is "1".
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk#1#contractname", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#合同名称", "KjqysdsImportServiceImpl_0", "taxc-bdtaxr-common", new Object[0]), "KjqysdsImportServiceImpl_0", "taxc-bdtaxr-common"));
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk#1#contractnumber", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#合同编号", "KjqysdsImportServiceImpl_1", "taxc-bdtaxr-common", new Object[0]), "KjqysdsImportServiceImpl_1", "taxc-bdtaxr-common"));
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk#1#startdate", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#合同执行起始时间", "KjqysdsImportServiceImpl_2", "taxc-bdtaxr-common", new Object[0]), "KjqysdsImportServiceImpl_2", "taxc-bdtaxr-common"));
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk#1#enddate", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#合同执行终止时间", "KjqysdsImportServiceImpl_3", "taxc-bdtaxr-common", new Object[0]), "KjqysdsImportServiceImpl_3", "taxc-bdtaxr-common"));
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk#1#contractamount", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#合同总金额", "KjqysdsImportServiceImpl_4", "taxc-bdtaxr-common", new Object[0]), "KjqysdsImportServiceImpl_4", "taxc-bdtaxr-common"));
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk#1#currency", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#币种", "KjqysdsImportServiceImpl_5", "taxc-bdtaxr-common", new Object[0]), "KjqysdsImportServiceImpl_5", "taxc-bdtaxr-common"));

        // This second map holds the fields required when sbfs is "2", and it is checked only in
        // that mode.
        mustInputCheck2.put("tcnfep_zgswjgzdkjqk#1#zdkjwsbh", new MultiLangEnumBridge(ResManager.loadKDString("主管税务机关指定扣缴情况#指定扣缴文书编号", "KjqysdsImportServiceImpl_6", "taxc-bdtaxr-common", new Object[0]), "KjqysdsImportServiceImpl_6", "taxc-bdtaxr-common"));
        mustInputCheck2.put("tcnfep_zgswjgzdkjqk#1#hdlrl", new MultiLangEnumBridge(ResManager.loadKDString("主管税务机关指定扣缴情况#按核定利润率计算，核定利润率水平%", "KjqysdsImportServiceImpl_7", "taxc-bdtaxr-common", new Object[0]), "KjqysdsImportServiceImpl_7", "taxc-bdtaxr-common"));
        mustInputCheck2.put("tcnfep_zgswjgzdkjqk#1#paydate", new MultiLangEnumBridge(ResManager.loadKDString("主管税务机关指定扣缴情况#支付日期", "KjqysdsImportServiceImpl_8", "taxc-bdtaxr-common", new Object[0]), "KjqysdsImportServiceImpl_8", "taxc-bdtaxr-common"));
        mustInputCheck2.put("tcnfep_zgswjgzdkjqk#1#payamount", new MultiLangEnumBridge(ResManager.loadKDString("主管税务机关指定扣缴情况#支付金额（人民币，元）", "KjqysdsImportServiceImpl_9", "taxc-bdtaxr-common", new Object[0]), "KjqysdsImportServiceImpl_9", "taxc-bdtaxr-common"));
        mustInputCheck2.put("tcnfep_zgswjgzdkjqk#1#bckjskje", new MultiLangEnumBridge(ResManager.loadKDString("主管税务机关指定扣缴情况#本次扣缴税款金额", "KjqysdsImportServiceImpl_10", "taxc-bdtaxr-common", new Object[0]), "KjqysdsImportServiceImpl_10", "taxc-bdtaxr-common"));

    }


    @Override
    public String getBillNo(String id, String month) {
        // The id and month arguments are not used; the number comes from the numbering helper for
        // the fixed main entity name.
        return DeclareServiceHelper.generateSBBNo("tcnfep_kj_declare_main");
    }

    @Override
    public ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String, String> resultMap, DynamicObject template) {
        // The mode decides which required set applies. A missing value or any value other than "1"
        // or "2" passes validation without checks.
        String sbfs = resultMap.get("tcnfep_kjywrjbxx#1#sbfs");
        if ("1".equals(sbfs)) {
            // HashMap iteration order is not specified. When several fields are blank, which one
            // gets reported is not fixed, because only the first blank field found raises.
            for (Map.Entry<String, MultiLangEnumBridge> entry : mustInputCheck1.entrySet()) {
                String value = resultMap.get(entry.getKey());
                if (StringUtil.isBlank(value)) {
                    // Throwing instead of returning a failed result stops validation at the first
                    // blank field. For example, a blank contract number in mode "1" yields "请填写："
                    // followed by that field's label.
                    throw new KDBizException(String.format(ResManager.loadKDString("请填写：%s", "KjqysdsImportServiceImpl_11", "taxc-bdtaxr-common"),
                            entry.getValue().getDescription()));
                }
            }
        } else if ("2".equals(sbfs)) {
            for (Map.Entry<String, MultiLangEnumBridge> entry : mustInputCheck2.entrySet()) {
                String value = resultMap.get(entry.getKey());
                if (StringUtil.isBlank(value)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请填写：%s", "KjqysdsImportServiceImpl_11", "taxc-bdtaxr-common"),
                            entry.getValue().getDescription()));
                }
            }
        }
        // Reached only when every field of the chosen set has a value, or when no set applies.
        return ValidDataResultVo.success();
    }

    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        // 税款所属期取当月第一天至最后一天
        Date today = new Date();
        // The period covers the whole current month. For example, a call on the 15th of a 30-day
        // month gives the 1st through the 30th. Each bound goes both to the value object as a Date
        // and to the result map as a formatted string.
        Date startDate = DateUtils.getFirstDateOfMonth(today);
        importDataVo.setStartDate(startDate);
        // These period keys use the tcvat_nsrxx entity prefix, not the tcnfep prefixes checked in
        // validResultMap.
        resultMap.put("tcvat_nsrxx#1#skssqq", DateUtils.format(startDate));
        // Both bounds come from the same today value, so they always fall in the same month even
        // if the call crosses midnight.
        Date endDate = DateUtils.getLastDateOfMonth1(today);
        importDataVo.setEndDate(endDate);
        resultMap.put("tcvat_nsrxx#1#skssqz", DateUtils.format(endDate));
    }

    @Override
    public DynamicObject queryReportExistsId(ImportDataVo vo) {
        // Always returns null for any input.
        return null;
    }
}
