/*
 * Imports a general declaration workbook into the tax system as an ImportExcelHandler.
 * validExcelData checks the main sheet's header for the "QTSF_TYSBB" template. validResultMap runs
 * the QtsftysbbDeclareHelper checks on the parsed cell map, which is keyed as "table#row#field".
 * initImportData then derives the tax period from the "totf_sjfzsf_dtb" rows and writes it into
 * both the ImportDataVo and the map under the "tcvat_nsrxx#1" keys. It also blanks zszm on rows
 * whose zspm is not the DFSLJSJJ name.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.refactor.declare.helper.QtsftysbbDeclareHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

public class QtsftysbbImportServiceImpl implements ImportExcelHandler {

    private static final String QTSF_HNTYSBB ="QTSF_HNTYSBB";
    /**
     * Maps each of four localized zspm labels to its zsxm label, with two zspm keys per distinct
     * value, and is passed to checkDynRowImportData to validate rows. The double-brace form builds
     * an anonymous HashMap subclass filled when the class loads.
     */
    public static final Map<String, String> zspmAndzsxmMap = new HashMap<String, String>() {{
        put(ResManager.loadKDString("工会经费","QtsftysbbImportServiceImpl_0","taxc-bdtaxr-common",new Object[0]), ResManager.loadKDString("其他收入","QtsftysbbImportServiceImpl_1","taxc-bdtaxr-common",new Object[0]));
        put(ResManager.loadKDString("工会筹备金","QtsftysbbImportServiceImpl_2","taxc-bdtaxr-common",new Object[0]), ResManager.loadKDString("其他收入","QtsftysbbImportServiceImpl_1","taxc-bdtaxr-common",new Object[0]));
        put(ResManager.loadKDString("地方水利建设基金","QtsftysbbImportServiceImpl_3","taxc-bdtaxr-common",new Object[0]), ResManager.loadKDString("水利建设专项收入","QtsftysbbImportServiceImpl_4","taxc-bdtaxr-common",new Object[0]));
        put(ResManager.loadKDString("堤围防护费","QtsftysbbImportServiceImpl_5","taxc-bdtaxr-common",new Object[0]), ResManager.loadKDString("水利建设专项收入","QtsftysbbImportServiceImpl_4","taxc-bdtaxr-common",new Object[0]));
    }};

    @Override
    public String getBillNo(String id,String month) {
        // Both arguments are ignored; the number always comes from the generator for
        // "totf_tysb_declare_main".
        return DeclareServiceHelper.generateSBBNo("totf_tysb_declare_main");
    }

    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        ValidDataResultVo validDataResultVo = ValidDataResultVo.success();
        String number = templateContent.getString("number");
        // Only the "QTSF_TYSBB" template is checked, so other template numbers pass
        // unconditionally. A mismatch throws KDBizException instead of returning a failed result.
        if ("QTSF_TYSBB".equals(number) && !ResManager.loadKDString("通用申报表（税及附征税费）","QtsftysbbImportServiceImpl_6","taxc-bdtaxr-common",new Object[0]).equals(excelDataMap.get(getSheetName1()))) {
            throw new KDBizException(ResManager.loadKDString("请确认sheet页名称为“主表”且表头为“通用申报表（税及附征税费）”","QtsftysbbImportServiceImpl_7","taxc-bdtaxr-common",new Object[0]));
        }
        return validDataResultVo;
    }
	/**
	 * 导入数据——校验导入数据临时表数据
	 *
	 * @param importDataVo 申报数据
	 * @return 是否可导入
	 */
    @Override
    public ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String, String> resultMap, DynamicObject template) {
        // An empty orgId returns success immediately, so the date, template, row and zero-declare
        // checks are all skipped.
        if (StringUtils.isEmpty(importDataVo.getOrgId())) {
            return ValidDataResultVo.success();
        }
        // The helpers run in a fixed order: date, template, row zspm legality, then zero-declare
        // values. Any of them may throw before the later ones run.
        QtsftysbbDeclareHelper.checkDate(importDataVo, template);
        QtsftysbbDeclareHelper.checkTemplate(importDataVo, template);
        //校验征收品目合法性
        QtsftysbbDeclareHelper.checkDynRowImportData(resultMap, Long.parseLong(importDataVo.getOrgId()), zspmAndzsxmMap);

        // Only this last check is turned into a failed result; a non-OK code returns that result
        // carrying the helper's message.
        BaseResult<Object> broLocale = QtsftysbbDeclareHelper.checkZeroDeclareValues(resultMap, false);
        if (!BaseResult.OK.equals(broLocale.getCode())) {
            return ValidDataResultVo.fail(broLocale.getMessage());
        }
        return ValidDataResultVo.success();
    }

    /**
     * 初始化数据
     *
     * @param importDataVo 申报数据
     */
    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        //税款所属期起止：取动态行中的最小开始时间和最大结束时间
        Date startDate = null;
        Date endDate = null;
        // Keeps the minimum start date and the maximum end date across all dynamic rows. For
        // example, if row 1 starts at A and row 2 starts at an earlier B, then B wins.
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            String key = entry.getKey();
            String[] split = key.split("#");
            if (key.contains("totf_sjfzsf_dtb") && key.contains("startdate")) {
                Date startDateTepm = QtsftysbbDeclareHelper.formatDateStr(entry.getValue(), ResManager.loadKDString("税（费） 款所属期起","QtsftysbbImportServiceImpl_8","taxc-bdtaxr-common",new Object[0]));
                // A null parsed value never replaces a date already found. If nothing has been
                // found yet, the parsed value is taken even when it is null.
                startDate = (startDate == null || (startDate != null && startDateTepm != null && startDate.compareTo(startDateTepm) > 0)) ? startDateTepm : startDate;
            }
            if (key.contains("totf_sjfzsf_dtb") && key.contains("enddate")) {
                Date endDateTepm = QtsftysbbDeclareHelper.formatDateStr(entry.getValue(), ResManager.loadKDString("税（费） 款所属期止","QtsftysbbImportServiceImpl_9","taxc-bdtaxr-common",new Object[0]));
                endDate = (endDate == null || (endDate != null && endDateTepm != null && endDate.compareTo(endDateTepm) < 0))
                        ? endDateTepm : endDate;
            }
            // For each row's zszm key, reads that row's zszm and zspm. The put only replaces the
            // value of a key already present, rather than adding an entry during iteration.
            if(split.length == 3 && "zszm".equals(split[2])) {
                String zszm = resultMap.get("totf_sjfzsf_dtb#".concat(split[1]).concat("#zszm"));
                String zspm = resultMap.get("totf_sjfzsf_dtb#".concat(split[1]).concat("#zspm"));
                if (!ZspmEnum.DFSLJSJJ.getName().equals(zspm) && StringUtil.isNotBlank(zszm)) {
                    resultMap.put("totf_sjfzsf_dtb#".concat(split[1]).concat("#zszm"), "");
                }
            }
        }
        // The period is copied into the header keys skssqq/skssqz so that later steps reading the
        // map see the same dates as the vo.
        importDataVo.setStartDate(startDate);
        resultMap.put("tcvat_nsrxx#1#skssqq", DateUtils.format(startDate));
        importDataVo.setEndDate(endDate);
        resultMap.put("tcvat_nsrxx#1#skssqz", DateUtils.format(endDate));
    }

    @Override
    public DynamicObject queryReportExistsId(ImportDataVo vo){
        // Always returns null, so no existing report is looked up for this template.
        return null;
    }

    /**
     * Localized key under which the main sheet's header cell appears in the Excel data map.
     */
    private static String getSheetName1() {
        return ResManager.loadKDString("主表#0#0","QtsftysbbImportServiceImpl_10","taxc-bdtaxr-common",new Object[0]);
    }
}
