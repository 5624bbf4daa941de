/*
 * Validates imported financial-statement Excel data and then fills in declaration fields in the
 * result map. validExcelData saves the template into an instance field. For template FR0011 it
 * also gathers the non-empty report-date cells from the four sheets and requires them to agree and
 * to have a dashed four-digit-year shape. initImportData reads that saved template, so on the same
 * instance validExcelData must run first. It marks the record declared or editing depending on
 * whether a report date exists, then runs the accounting-standard, org/date and existing-report
 * checks.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.util.finance.DeclareCheckFacility;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

import org.apache.commons.lang3.ObjectUtils;

public class FinanceImportHandlerImpl implements ImportExcelHandler {

    /**
     * Written by validExcelData and read by initImportData; while still null, initImportData skips
     * every check.
     */
    private DynamicObject template = null;


    /**
     * Shared static list of localized lookup keys for excelDataMap, filled once by the static
     * block.
     */
    private static List<String> declareDate = new ArrayList<>(16);

    static {

        // 各报表中报送日期单元格的标识
        declareDate.add(ResManager.loadKDString("资产负债表#3#5", "FinanceImportHandlerImpl_0", "taxc-bdtaxr-common", new Object[0]));
        declareDate.add(ResManager.loadKDString("利润表#3#3", "FinanceImportHandlerImpl_1", "taxc-bdtaxr-common", new Object[0]));
        declareDate.add(ResManager.loadKDString("现金流量表#3#3", "FinanceImportHandlerImpl_2", "taxc-bdtaxr-common", new Object[0]));
        declareDate.add(ResManager.loadKDString("所有者权益变动表#3#12", "FinanceImportHandlerImpl_3", "taxc-bdtaxr-common", new Object[0]));

    }


    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject template) {
        this.template = template;

        // 校验各报表的报送日期是否一致

        Set<String> reportDates = new HashSet<>();

        // Only template FR0011, matched ignoring case, gets the date checks; every other template
        // goes straight to success.
        if ("FR0011".equalsIgnoreCase(template.getString("number"))) {
            for(String s : declareDate){
                if(!ObjectUtils.isEmpty(excelDataMap.get(s))){
                    reportDates.add(excelDataMap.get(s));
                }
            }

            // The set drops duplicates, so the same date on all four sheets gives size 1. Two
            // different values give size 2 and throw. An empty set, where no sheet has a date,
            // passes.
            if(reportDates.size() != 1 && !ObjectUtils.isEmpty(reportDates)){
                throw new KDBizException(ResManager.loadKDString("报送日期不唯一，请检查报送日期正确性。", "FinanceImportHandlerImpl_4", "taxc-bdtaxr-common", new Object[0]));
            }

            // 校验报送日期格式如2005-05-01
            if (reportDates.size() == 1) {
                // The set holds exactly one element here, so the loop just picks it out.
                String reportDate = "";
                for(String date : reportDates){
                    reportDate = date;
                }
                // Checks only the shape of digits and dashes, not calendar validity, so a month of
                // 13 still matches.
                String regex = "^\\d{4}-\\d{2}-\\d{2}$";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(reportDate);
                boolean matches = matcher.matches();
                if (!matches){
                    throw new KDBizException(ResManager.loadKDString("“报送日期”请改为YYYY-MM-DD的格式。", "FinanceImportHandlerImpl_5", "taxc-bdtaxr-common", new Object[0]));
                }
            }
        }
        return ValidDataResultVo.success();
    }

    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String,String> resultMap) {
        // A non-empty date marks the record declared, with declaretype "0" and the current user as
        // declarer. Putting sbrq back writes the same value.
        String sbrq = resultMap.get("tcvat_nsrxx#1#sbrq");
        if (!ObjectUtils.isEmpty(sbrq)){
            resultMap.put("tcvat_nsrxx#1#declaretype", "0");
            resultMap.put("tcvat_nsrxx#1#sbrq", sbrq);
            resultMap.put("tcvat_nsrxx#1#declarer", String.valueOf(RequestContext.get().getCurrUserId()));
            resultMap.put("tcvat_nsrxx#1#declarestatus", "declared");
        } else {
            resultMap.put("tcvat_nsrxx#1#declarestatus", "editing");
        }

        String orgid = importDataVo.getOrgId();
        String orgName = importDataVo.getOrgName();
        Date startDate = importDataVo.getStartDate();
        Date endDate = importDataVo.getEndDate();

        // A non-empty org id must parse as a long, otherwise Long.parseLong throws
        // NumberFormatException.
        if(!ObjectUtils.isEmpty(template) && !ObjectUtils.isEmpty(orgid)){
            //核算标准检查
            DeclareCheckFacility.checkAccountstandard(template.getString("number"), Long.parseLong(orgid));

            // The org/date and existing-report checks need both period bounds and are skipped if
            // either is empty.
            if (!ObjectUtils.isEmpty(startDate) && !ObjectUtils.isEmpty(endDate)){
                DeclareCheckFacility.checkOrgAndDate(template, orgid, null , startDate, endDate);
                DeclareCheckFacility.queryExistsbb(Long.parseLong(orgid), orgName, startDate, endDate, template);
            }

        }
    }
}
