/*
 * Imports a declaration workbook as an ImportExcelHandler, with bill numbers generated from
 * "tcwat_declare_query". validResultMap first validates every zspm row of the
 * "tcwat_declare_a_tax" table and throws KDBizException on the first bad row. The zspm must be one
 * of three localized labels, the zszm must match a "ZSZM" business-definition entry valid across
 * the period, and the declared rate must equal that entry's value. Then, when a template and org
 * are given, it checks the org against the template's area condition. The row check reads the
 * period from the map's "tcvat_nsrxx#1" skssqq/skssqz keys, so those must already be filled.
 * queryReportExistsId delegates lookup of an existing report to TemplateUtils.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

import org.apache.commons.collections.CollectionUtils;

public class SzysBImportServiceImpl implements ImportExcelHandler {
    private static final String TCWAT_DECLARE_QUERY = "tcwat_declare_query";
    private static final String DECLARE_A_TAX_PREFIX = "tcwat_declare_a_tax#";
    private static final String NSRXX_PREFIX = "tcvat_nsrxx#";
    /**
     * Allowed zspm values, filled once in the static block; cell text is matched by exact string
     * equality.
     */
    private static final List<String> ZSPMLIST = new ArrayList<>();

    static {
        ZSPMLIST.add(ResManager.loadKDString("地表水水资源税","SzysBImportServiceImpl_0","taxc-bdtaxr-common",new Object[0]));
        ZSPMLIST.add(ResManager.loadKDString("地下水水资源税","SzysBImportServiceImpl_1","taxc-bdtaxr-common",new Object[0]));
        ZSPMLIST.add(ResManager.loadKDString("自来水水资源税","SzysBImportServiceImpl_2","taxc-bdtaxr-common",new Object[0]));
    }

    @Override
    public String getBillNo(String id,String skssqz) {
        // The skssqz argument is ignored.
        return DeclareServiceHelper.generateSBBNo(TCWAT_DECLARE_QUERY);
    }

    @Override
    public DynamicObject queryReportExistsId(ImportDataVo vo){
        // Looks up an existing report by org, template type, period start and end, tax authority
        // and business number.
        return TemplateUtils.queryReportExists(vo.getOrgId(),vo.getTemplateTypeId(),vo.getStartDate(),vo.getEndDate(),vo.getTaxauthority(),vo.getBusinessno());
    }

    @Override
    public ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String, String> resultMap, DynamicObject template) {
        String orgId = importDataVo.getOrgId();
        // Row validation runs first and regardless of template or org, and reports failure by
        // throwing rather than returning fail.
        checkDynRowData(resultMap);
        //校验纳税组织是否在模板区域内
        if (template != null && StringUtils.isNotEmpty(orgId)) {
            // The template is reloaded in full to read its conditionjson.
            DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(template.getLong("id"), "bdtaxr_template_main");
            String conditionJson = templateObj.getString("conditionjson");
            if (StringUtils.isNotEmpty(conditionJson)) {
                QFilter orgFilter = new QFilter("orgid", "=", Long.valueOf(orgId));
                QFilter taxationSysFilter = new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId());
                // Builds a filter from the stored condition JSON for "tctb_tax_main_form", adjusts
                // it with dealAddress, and ANDs it with the org and the CHN taxation system. No
                // matching tctb_tax_main row means the org is outside the template's area.
                QFilter filter = FilterBuilderUtils.buildFilter(conditionJson, "tctb_tax_main_form");
                TemplateUtils.dealAddress(filter);
                DynamicObjectCollection result = QueryServiceHelper.query("tctb_tax_main", "id", new QFilter[]{filter, orgFilter, taxationSysFilter});
                if (CollectionUtils.isEmpty(result)) {
                    return ValidDataResultVo.fail(ResManager.loadKDString("引入申报数据中的税务组织不在申报模板的适用地区范围内","SzysBImportServiceImpl_3","taxc-bdtaxr-common",new Object[0]));
                }
            }
        }
        return ValidDataResultVo.success();
    }

    private static void checkDynRowData(Map<String, String> resultMap) {
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            String key = entry.getKey();
            String[] split = key.split("#");
            // Acts once per row, on keys with exactly three parts ending in zspm; split[1] is the
            // row index used to build that row's other keys.
            if(split.length == 3 && "zspm".equals(split[2])) {
                String zspm = resultMap.get(DECLARE_A_TAX_PREFIX.concat(split[1]).concat("#zspm"));
                if(zspm == null){
                    throw new KDBizException(ResManager.loadKDString("征收品目为空","SzysBImportServiceImpl_4","taxc-bdtaxr-common",new Object[0]));
                }
                if (!ZSPMLIST.contains(zspm)) {
                    // The reported sheet row is 12 plus the row index; for example, index 1 is
                    // reported as row 13.
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行征收品目不符合要求，请选择地表水水资源税、地下水水资源税、或自来水水资源税","SzysBImportServiceImpl_5","taxc-bdtaxr-common",new Object[0]), 12 + Integer.parseInt(split[1])));
                }
                String zszm = resultMap.get(DECLARE_A_TAX_PREFIX.concat(split[1]).concat("#zszm"));
                // Business-definition entries numbered "ZSZM" are queried again for each row.
                DynamicObjectCollection zszmObj = QueryServiceHelper.query("tpo_szys_bizdef", "entry_detail.projectname,entry_detail.validfrom,entry_detail.expired,entry_detail.value", new QFilter[]{new QFilter("number","=","ZSZM")});
                //税款所属期起
                String startdate = resultMap.get(NSRXX_PREFIX.concat("1").concat("#skssqq"));
                Date startdateDate = DateUtils.stringToDate(startdate);
                //税款所属期止
                String enddate = resultMap.get(NSRXX_PREFIX.concat("1").concat("#skssqz"));
                Date enddateDate = DateUtils.stringToDate(enddate);
                String syse = resultMap.get(DECLARE_A_TAX_PREFIX.concat(split[1]).concat("#bqsybzse"));
                //查找与征收子目匹配且在税款所属期内有效的记录，查不到则提示并中断
                Optional<DynamicObject> first = zszmObj.stream()
                        .filter(s -> zszm.equals(s.getString("entry_detail.projectname")))
                        .filter(s -> startdateDate.compareTo(s.getDate("entry_detail.validfrom")) >= 0)
                        .filter(s -> s.getDate("entry_detail.expired") == null || enddateDate.compareTo(s.getDate("entry_detail.expired")) <= 0).findFirst();
                if(!first.isPresent()){
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行征收子目不符合要求，请检查征收子目是否被正确维护在税务政策运维-其他税费-水资源税-业务定义里","SzysBImportServiceImpl_6","taxc-bdtaxr-common",new Object[0]), 12 + Integer.parseInt(split[1])));
                }
                //比较表格中的适用税额与征收子目对应的适用税额是否一致
                if(first.get().getBigDecimal("entry_detail.value").compareTo(new BigDecimal(syse)) != 0){
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行适用税额不是该征收子目的适用税额","SzysBImportServiceImpl_7","taxc-bdtaxr-common",new Object[0]), 12 + Integer.parseInt(split[1])));
                }

            }
        }
    }
}
