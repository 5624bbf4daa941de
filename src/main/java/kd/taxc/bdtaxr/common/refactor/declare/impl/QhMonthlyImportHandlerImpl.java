/*
 * Imports a monthly group report from Excel. initImportData turns the report-period cell, a
 * Chinese year-month string, into the first and last day of that month. It stores those dates and
 * the org id and name on the ImportDataVo, and writes the dates back into the cell map.
 * validExcelData rejects the workbook unless the employee-count cell is a positive integer and the
 * filling unit matches exactly one tax org. That org must also be in the list getIsTaxpayerOrg
 * builds from the current user's permissions, taxpayer flags and a category lookup.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 千户集团月度报表 - 引入服务
 */
public class QhMonthlyImportHandlerImpl implements ImportExcelHandler {

    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        // A blank period cell gives null here instead of an error. Any other text that does not
        // parse as year-month fails with a message naming the field.
        Date date = formatDateStr(resultMap.get("tcvvt_monthly_other#1#reportdate"),
                ResManager.loadKDString("报表期","QhMonthlyImportHandlerImpl_0","taxc-bdtaxr-common", new Object[0]));
        Date startDate = DateUtils.getFirstDateOfMonth(date);
        importDataVo.setStartDate(startDate);
        // The derived start and end dates are written back under the tax-period keys so later
        // import steps read them like ordinary sheet cells.
        resultMap.put("tcvat_nsrxx#1#skssqq",DateUtils.format(startDate));
        Date endDate = DateUtils.getLastDateOfMonth1(date);
        importDataVo.setEndDate(endDate);
        resultMap.put("tcvat_nsrxx#1#skssqz",DateUtils.format(endDate));

        importDataVo.setOrgId(resultMap.get("tcvat_nsrxx#1#org"));
        importDataVo.setOrgName(resultMap.get("tcvat_nsrxx#1#nsrmc"));

    }

    /**
     * Converts any parse failure into a KDBizException that names the field through sbflName, so
     * the user sees which cell was wrong.
     */
    private Date formatDateStr(String s, String sbflName) {
        if (StringUtils.isBlank(s)) {
            return null;
        }
        try {
            Date date = DateUtils.stringToDate(s, DateUtils.YYYYMM_CHINESE);
            return date;
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s格式不符合规范。请严格按照模板格式引入，合法日期格式 xxxx年xx月", "QhMonthlyImportHandlerImpl_1", "taxc-bdtaxr-common", new Object[0]), sbflName));
        }
    }

    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        String zg_number = excelDataMap.get(getSheetName1());
        // Thousands separators are stripped before checking, so "1,200" is accepted as 1200.
        zg_number = zg_number == null ? null : zg_number.replace(",", "");
        // The pattern allows only digits and needs at least one nonzero digit. "0", "000", "-5",
        // "3.5" and an empty string all fail, while "007" passes.
        if (zg_number == null || !zg_number.matches("^[0-9]*[1-9][0-9]*$") || "0".equalsIgnoreCase(zg_number)) {
            throw new KDBizException(String.format(ResManager.loadKDString("引入失败，“千户集团月度报送附表”的“本期_职工人数(个)”列必须为“正整数”，请修改。", "QhMonthlyImportHandlerImpl_2", "taxc-bdtaxr-common", new Object[0])));
        }
        String orgName = excelDataMap.get(getSheetName3());
        // Finds tax orgs whose taxpayer field equals the filling-unit text exactly.
        DynamicObject[] taxorgs = BusinessDataServiceHelper.load("bastax_taxorg", "org.id",
                new QFilter[]{new QFilter("taxpayer", QCP.equals, orgName)});

        List<Long> isTaxpayerOrg = this.getIsTaxpayerOrg();

        // Several matches make the unit ambiguous, so the import stops before the permission
        // check.
        if (taxorgs != null && taxorgs.length > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("引入失败，填报单位在系统中重复。","QhMonthlyImportHandlerImpl_3","taxc-bdtaxr-common",new Object[0])));
        }
        // Fails when nothing matched or the single match is not among the orgs this user may
        // declare for.
        if ((taxorgs == null) || taxorgs.length == 0 || !isTaxpayerOrg.contains(taxorgs[0].getLong("org.id"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("引入失败，填报单位不存在或不可用。","QhMonthlyImportHandlerImpl_4","taxc-bdtaxr-common",new Object[0])));
        }
        return ValidDataResultVo.success();
    }

    /**
     * 获取所有纳税人
     */
    protected List<Long> getIsTaxpayerOrg() {
        // Returns the orgs where the current user holds the given permission item on the monthly
        // declare list.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tcvvt",
                "tcvvt_month_declare_list", "4730fc9f000003ae", RequestContext.get().getCurrUserId());
        QFilter istaxpayerQuery = new QFilter("istaxpayer", QCP.equals, true);
        QFilter status = new QFilter("status", QCP.equals, "1");
        DynamicObjectCollection taxOrgs = null;
        // Only a non-empty result without all-org permission narrows the query. An empty permitted
        // set returns an empty list early, and a null result queries every active taxpayer org.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            if (!EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
                return new ArrayList<>();
            }
            QFilter authFilter = new QFilter("id", QCP.in, hasPermOrgResult.getHasPermOrgs());
            taxOrgs = QueryServiceHelper.query("bastax_taxorg",
                    "org.id as id", new QFilter[]{istaxpayerQuery, status, authFilter});
        } else {
            taxOrgs = QueryServiceHelper.query("bastax_taxorg",
                    "org.id as id", new QFilter[]{istaxpayerQuery, status});
        }
        if (CollectionUtils.isEmpty(taxOrgs)) {
            return new ArrayList<>();
        }
        List<Long> ids = taxOrgs.parallelStream().map(item -> item.getLong("id")).collect(Collectors.toList());

        // The active taxpayer org ids are narrowed again by category before reading the tax main
        // records.
        QFilter orgFilters = getOrgFilters(ids);
        DynamicObjectCollection results = QueryServiceHelper.query("tctb_tax_main",
                "orgid as id", new QFilter[]{orgFilters});
        return CollectionUtils.isEmpty(results) ? new ArrayList<>() : results.parallelStream().map(item -> item.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Overridable hook that keeps only org ids the category lookup returns for the given ids.
     */
    protected QFilter getOrgFilters(List<Long> ids) {
        List<Long> odoIds = TcvvtCategoryInfoBusinessImpl.queryqhjtCategoryInfoByOrgIds(ids);
        return new QFilter("orgid", QCP.in, odoIds);
    }

    /**
     * Returns the excelDataMap key of the employee-count cell checked in validExcelData.
     */
    private static String getSheetName1() {
        return String.format(ResManager.loadKDString("千户集团月度报表#22#3", "QhMonthlyImportHandlerImpl_5", "taxc-bdtaxr-common", new Object[0]));
    }

    private static String getSheetName2() {
        return String.format(ResManager.loadKDString("千户集团月度报表#1#0", "QhMonthlyImportHandlerImpl_6", "taxc-bdtaxr-common", new Object[0]));
    }
    
    /**
     * Returns the excelDataMap key of the filling-unit name cell.
     */
    private static String getSheetName3() {
        return String.format(ResManager.loadKDString("千户集团月度报表#1#1", "QhMonthlyImportHandlerImpl_7", "taxc-bdtaxr-common", new Object[0]));
    }

}
