/*
 * Imports a tax-source sheet keyed by the project number stored in the result map under PRONUMBER.
 * validResultMap looks the project up in tdm_tdzzs_clearing_unit and rejects it if it is missing,
 * unaudited or disabled, or owned by another org. It also rejects when the matching tcvat_nsrxx
 * record already carries an sbbid. initImportData records the project as the tax source, and
 * queryReportExistsId finds an existing tcvat_nsrxx row for the same org, template type and
 * project.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

public class LatqsImportServiceImpl implements ImportExcelHandler {
    private static final String PRONUMBER = "tcret_tdzzs_base_tax#1#pronumber";

    @Override
    public String getBillNo(String id, String skssqz) {
        // Both arguments are ignored, and the number comes only from the tcret_tdzzs_qssyxx key.
        return DeclareServiceHelper.generateSBBNo("tcret_tdzzs_qssyxx");
    }

    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String,String> resultMap) {
        String pronumber = resultMap.get(PRONUMBER);
        // 根据项目编号，查询项目信息
        DynamicObject object = QueryServiceHelper.queryOne("tdm_tdzzs_clearing_unit", "id,taxauthority", new QFilter[]{new QFilter("number", "=", pronumber)});
        // 记录税源类型及税源id
        if(object != null){
            // When no project matches, the map stays unchanged and the tax source is left unset.
            resultMap.put("tcvat_nsrxx#1#taxsourcetype", "tdm_tdzzs_clearing_unit");
            resultMap.put("tcvat_nsrxx#1#taxsourceid", object.getString("id"));
        }
    }

    @Override
    public ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String,String> resultMap, DynamicObject template) {
        String pronumber = resultMap.get(PRONUMBER);
        // 根据项目编号，查询项目信息
        DynamicObject object = QueryServiceHelper.queryOne("tdm_tdzzs_clearing_unit", "id,taxauthority,status,enable,taxorg,taxorg.number as orgnumber", new QFilter[]{
                new QFilter("number", "=", pronumber)});
        // 相关校验，项目是否存在、项目是否启用、项目审核状态
        if(object == null){
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("项目编码【%s】不存在", "LatqsImportServiceImpl_0", "taxc-bdtaxr-common"), pronumber));
        }
        // The project must have status "C" and enable "1"; failing either one rejects the import.
        if(!"C".equals(object.getString("status")) || !"1".equals(object.getString("enable"))) {
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("当前项目【%s】未审核或不可用，无法引入数据。", "LatqsImportServiceImpl_1", "taxc-bdtaxr-common"), pronumber));
        }
        // Compares primitive long ids. A non-numeric org id makes Long.parseLong throw instead of
        // returning a failure.
        if(object.getLong("taxorg") != Long.parseLong(importDataVo.getOrgId())) {
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("项目编码【%1$s】不属于组织【%2$s】，无法引入数据。", "LatqsImportServiceImpl_3", "taxc-bdtaxr-common"), pronumber, importDataVo.getOrgName()));
        }
        //根据项目信息重新查询税源单，判断状态是否已锁定
        QFilter q1 = new QFilter("org", "=", Long.parseLong(importDataVo.getOrgId()));
        QFilter q2 = new QFilter("type", "=", "latqs");
        QFilter q3 = new QFilter("taxsourceid.number", "=", pronumber);
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,datatype,sbbid", new QFilter[]{q1,q2,
                q3});
        // A non-zero sbbid means a declaration is locking the record. A missing record, or sbbid
        // 0, passes.
        if (nsrxx!=null &&nsrxx.getLong("sbbid")!=0L){
            //存在申报表id且不为空，代表已锁定
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("【%1$s】【%2$s】的税源表被申报表锁定，不可重新引入。", "LatqsImportServiceImpl_2", "taxc-bdtaxr-common"), importDataVo.getOrgName(), pronumber));
        }
        return ValidDataResultVo.success();
    }

    @Override
    public DynamicObject queryReportExistsId(ImportDataVo vo){
        QFilter q1 = new QFilter("org", "=", Long.parseLong(vo.getOrgId()));
        // Filters by the template type id, whereas validResultMap filters by the fixed type
        // "latqs".
        QFilter q2 = new QFilter("type", "=", vo.getTemplateTypeId());
        QFilter q3 = new QFilter("taxsourceid.number", "=", vo.getResultMap().get(PRONUMBER));
        // Returns null when no row matches, which leaves id and datatype unavailable to the
        // caller.
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,datatype", new QFilter[]{q1,q2,q3});
    }
}
