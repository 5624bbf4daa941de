/*
 * Import handler for tcwat_declare_query declarations. It draws a new bill number from the code
 * rule service and checks imported data against the template. The checks cover the template's
 * region condition and, for the henan_declareA template, the tax amount grade against the
 * organization's tax office prefix. It also looks up an already existing report for the same org,
 * template type, period, tax authority and business number.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

import org.apache.commons.collections.CollectionUtils;

public class SzysAImportServiceImpl implements ImportExcelHandler {
    private static final String TCWAT_DECLARE_QUERY = "tcwat_declare_query";

    @Override
    public String getBillNo(String id,String skssqz) {
        // A fresh, empty declaration object is what the code rule evaluates, so the number depends
        // only on the rule for this entity, not on any imported values.
        DynamicObject tcwatDeclareQueryObj = BusinessDataServiceHelper.newDynamicObject(TCWAT_DECLARE_QUERY);
        ICodeRuleService iCodeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return iCodeRuleService.getNumber(TCWAT_DECLARE_QUERY, tcwatDeclareQueryObj, null);
    }


    @Override
    public ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String, String> resultMap, DynamicObject template) {
        // Both checks below are skipped, and success is returned at the end, when the template is
        // null or orgId is empty.
        String orgId = importDataVo.getOrgId();
        //校验纳税组织是否在模板区域内
        if (template != null && StringUtils.isNotEmpty(orgId)) {
            // The template is reloaded by id from bdtaxr_template_main so that conditionjson and
            // number can be read from it.
            DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(template.getLong("id"), "bdtaxr_template_main");
            String conditionJson = templateObj.getString("conditionjson");
            if (StringUtils.isNotEmpty(conditionJson)) {
                // Long.valueOf throws NumberFormatException if orgId is not numeric.
                QFilter orgFilter = new QFilter("orgid", "=", Long.valueOf(orgId));
                QFilter taxationSysFilter = new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId());
                // The template condition is turned into a filter on tctb_tax_main_form and
                // adjusted by dealAddress. It is then ANDed with this org and the CHN taxation
                // system, and any matching tctb_tax_main row passes the region check.
                QFilter filter = FilterBuilderUtils.buildFilter(conditionJson, "tctb_tax_main_form");
                TemplateUtils.dealAddress(filter);
                DynamicObjectCollection result = QueryServiceHelper.query("tctb_tax_main", "id", new QFilter[]{filter, orgFilter, taxationSysFilter});
                if (CollectionUtils.isEmpty(result)) {
                    return ValidDataResultVo.fail(ResManager.loadKDString("引入申报数据中的税务组织不在申报模板的适用地区范围内","SzysAImportServiceImpl_0","taxc-bdtaxr-common",new Object[0]));
                }
            }

            // This grade check runs whether or not the template had a region condition.
            String number = templateObj.getString("number");
            if ("henan_declareA".equals(number)) {
                //获取主登记信息
                TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
                // Keys follow entity#row#field, so this reads field sysedc of row 1 of
                // tcwat_declare_a_base.
                String sysedc = resultMap.get("tcwat_declare_a_base#1#sysedc");
                // If the main registration lookup fails, the grade rules are skipped and the
                // import passes.
                if (taxResult.isSuccess()) {
                    String taxauthorityCode = taxResult.getData().getString("taxoffice.longnumber");
                    List<String>  hnList = Arrays.asList("1", "2", "4");
                    String name = getSysedcZh(sysedc);
                    //河南省税务组织只适用等次1、2、4
                    if (taxauthorityCode.startsWith("14100000000") && !hnList.contains(sysedc)) {
                        return ValidDataResultVo.fail(String.format(ResManager.loadKDString("适用税额等次【%s】不适用于河南省税务组织。","SzysAImportServiceImpl_1","taxc-bdtaxr-common",new Object[0]), name));
                    }

                    //山东省税务组织只适用等次6
                    if (taxauthorityCode.startsWith("13700000000") && !"6".equals(sysedc)) {
                        return ValidDataResultVo.fail(String.format(ResManager.loadKDString("适用税额等次【%s】不适用于山东省税务组织。","SzysAImportServiceImpl_2","taxc-bdtaxr-common",new Object[0]), name));
                    }
                }
            }
        }
        return ValidDataResultVo.success();
    }

    /**
     * Maps grade codes 1, 2, 4 and 6 to localized labels for error messages; null or any other
     * code gives an empty string.
     */
    private String getSysedcZh(String sysedc) {
        if(sysedc == null){
            return "";
        }
        switch (sysedc) {
            case "1":
                return  ResManager.loadKDString("设区的市","SzysAImportServiceImpl_3","taxc-bdtaxr-common",new Object[0]);
            case "2":
                return ResManager.loadKDString("县级城市及以下","SzysAImportServiceImpl_4","taxc-bdtaxr-common",new Object[0]);
            case "4":
                return ResManager.loadKDString("省辖市","SzysAImportServiceImpl_5","taxc-bdtaxr-common",new Object[0]);
            case "6":
                return ResManager.loadKDString("适用税额标准","SzysAImportServiceImpl_6","taxc-bdtaxr-common",new Object[0]);
            default:
                return "";
        }
    }
    @Override
    public DynamicObject queryReportExistsId(ImportDataVo vo){
        return TemplateUtils.queryReportExists(vo.getOrgId(),vo.getTemplateTypeId(),vo.getStartDate(),vo.getEndDate(),vo.getTaxauthority(),vo.getBusinessno());
    }
}
