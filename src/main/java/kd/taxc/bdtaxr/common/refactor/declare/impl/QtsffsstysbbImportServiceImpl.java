/*
 * Handles Excel import for a general non-tax revenue declaration form. It checks the workbook
 * title for one template. It folds every start and end period found in the detail rows into one
 * overall period and writes that back as the header period. It then validates row items against
 * the shared static item-to-project map and checks zero-declaration values. The static map is
 * read-only after class load and is passed to the declare helper for row validation.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.refactor.declare.helper.QtsftysbbDeclareHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * @description: 其他收费非税通用申报表--引入服务类
 */
public class QtsffsstysbbImportServiceImpl implements ImportExcelHandler {

    /**
     * Keys are localized item names and values are the localized project each item belongs to. The
     * three soil-conservation sub-items and the plain soil-conservation item all map to the same
     * project. Lookups therefore only match rows written in the loaded language.
     */
    public static final Map<String, String> zspmAndzsxmMap = new HashMap<String, String>() {{
            put(ResManager.loadKDString("城镇垃圾处理费","QtsffsstysbbImportServiceImpl_0","taxc-bdtaxr-common", new Object[0]), ResManager.loadKDString("建设行政事业性收费收入","QtsffsstysbbImportServiceImpl_1","taxc-bdtaxr-common", new Object[0]));
            put(ResManager.loadKDString("地方水利建设基金","QtsffsstysbbImportServiceImpl_2","taxc-bdtaxr-common", new Object[0]), ResManager.loadKDString("水利建设专项收入","QtsffsstysbbImportServiceImpl_3","taxc-bdtaxr-common", new Object[0]));
            put(ResManager.loadKDString("水土保持补偿费收入","QtsffsstysbbImportServiceImpl_9","taxc-bdtaxr-common", new Object[0]), ResManager.loadKDString("水土保持补偿费收入","QtsffsstysbbImportServiceImpl_9","taxc-bdtaxr-common", new Object[0]));
            put(ResManager.loadKDString("水土保持补偿费收入-建设期收入","QtsffsstysbbImportServiceImpl_10","taxc-bdtaxr-common", new Object[0]), ResManager.loadKDString("水土保持补偿费收入","QtsffsstysbbImportServiceImpl_9","taxc-bdtaxr-common", new Object[0]));
            put(ResManager.loadKDString("水土保持补偿费收入-开采期收入","QtsffsstysbbImportServiceImpl_11","taxc-bdtaxr-common", new Object[0]), ResManager.loadKDString("水土保持补偿费收入","QtsffsstysbbImportServiceImpl_9","taxc-bdtaxr-common", new Object[0]));
            put(ResManager.loadKDString("水土保持补偿费收入-其他收入","QtsffsstysbbImportServiceImpl_12","taxc-bdtaxr-common", new Object[0]), ResManager.loadKDString("水土保持补偿费收入","QtsffsstysbbImportServiceImpl_9","taxc-bdtaxr-common", new Object[0]));
        }};

    /**
     * 按申报表实体生成单据编号
     */
    @Override
    public String getBillNo(String id, String month) {
        // The id and month arguments are ignored; the number comes only from the detail entity
        // name.
        return DeclareServiceHelper.generateSBBNo("totf_sjfzsf_dtb");
    }

    @Override
    public ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String, String> resultMap, DynamicObject template) {
        // Without an org id all row checks are skipped. Otherwise the id must parse as a long, or
        // parseLong throws before any validation runs.
        if (StringUtils.isEmpty(importDataVo.getOrgId())) {
            return ValidDataResultVo.success();
        }
        //校验主子表申报项目、征收项目
        QtsftysbbDeclareHelper.checkDynRowData(resultMap, Long.parseLong(importDataVo.getOrgId()), zspmAndzsxmMap);
        // Only a non-OK code from the zero-value check fails the import; its message is returned
        // as the failure text.
        BaseResult<Object> result = QtsftysbbDeclareHelper.checkZeroDeclareValues(resultMap, false);
        if (!BaseResult.OK.equals(result.getCode())) {
            return ValidDataResultVo.fail(result.getMessage());
        } else {
            return ValidDataResultVo.success();
        }
    }

    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        ValidDataResultVo validDataResultVo = ValidDataResultVo.success();
        // Only template QTSF_FSSTYSBB is checked, and any other template passes. A mismatched
        // title throws instead of returning a failed result, so the import stops outright.
        if ("QTSF_FSSTYSBB".equals(templateContent.getString("number")) &&
                !ResManager.loadKDString("非税收入通用申报表","QtsffsstysbbImportServiceImpl_4","taxc-bdtaxr-common", new Object[0]).equals(excelDataMap.get(getSheetName1()))) {
            throw new KDBizException(ResManager.loadKDString("请确认sheet页名称为“主表”且表头为“非税收入通用申报表”","QtsffsstysbbImportServiceImpl_5","taxc-bdtaxr-common", new Object[0]));
        }
        return validDataResultVo;
    }

    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        Date startDate = null;
        Date endDate = null;
        Iterator<Map.Entry<String, String>> iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            // Keys are matched by substring, so every detail row's start-date cell is visited in
            // map iteration order. For example, with rows starting in March and January, January
            // is kept. A value that parses to null never replaces a date already found.
            if (key.contains("totf_sjfzsf_dtb") && key.contains("startdate")) {
                Date startDateTepm = QtsftysbbDeclareHelper.formatDateStr(entry.getValue(), ResManager.loadKDString("税（费） 款所属期起","QtsffsstysbbImportServiceImpl_6","taxc-bdtaxr-common", new Object[0]));
                // 取最早的所属期起
                startDate = startDate != null && (startDateTepm == null || startDate.compareTo(startDateTepm) <= 0) ? startDate : startDateTepm;
            }
            // Mirrors the start-date fold: the latest end date wins, and null parses are ignored.
            if (key.contains("totf_sjfzsf_dtb") && key.contains("enddate")) {
                Date endDateTepm = QtsftysbbDeclareHelper.formatDateStr(entry.getValue(), ResManager.loadKDString("税（费） 款所属期止","QtsffsstysbbImportServiceImpl_7","taxc-bdtaxr-common", new Object[0]));
                // 取最晚的所属期止
                endDate = endDate != null && (endDateTepm == null || endDate.compareTo(endDateTepm) >= 0) ? endDate : endDateTepm;
            }
        }
        // The folded dates go both onto the import object and into the header period keys of
        // resultMap, overwriting any header values read from the sheet.
        importDataVo.setStartDate(startDate);
        resultMap.put("tcvat_nsrxx#1#skssqq",DateUtils.format(startDate));
        importDataVo.setEndDate(endDate);
        resultMap.put("tcvat_nsrxx#1#skssqz",DateUtils.format(endDate));
    }

    @Override
    public DynamicObject queryReportExistsId(ImportDataVo vo) {
        return null;
    }

    /**
     * Returns the localized key whose value in excelDataMap is compared to the expected title in
     * validExcelData.
     */
    private static String getSheetName1() {
        return ResManager.loadKDString("主表#0#0","QtsffsstysbbImportServiceImpl_8","taxc-bdtaxr-common", new Object[0]);
    }
}
