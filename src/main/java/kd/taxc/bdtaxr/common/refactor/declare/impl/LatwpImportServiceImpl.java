/*
 * Checks and prepares imported spreadsheet data for tax source records typed "latwp", tied to a
 * land value added tax clearing unit (tdm_tdzzs_clearing_unit) found by project number. The
 * imported values arrive in a map whose keys are "entity#row#field" strings. validResultMap runs
 * its checks in a fixed order and returns the first failure as a ValidDataResultVo. initImportData
 * writes the matched unit's id into that map as the tax source. queryReportExistsId finds an
 * existing tcvat_nsrxx record by org, template type, project number and exact period.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

public class LatwpImportServiceImpl implements ImportExcelHandler {

    /**
     * Key of the project number in the import map: entity, row 1 and field, joined by "#";
     * queryReportExistsId repeats the same literal instead of using this constant.
     */
    private static final String PRONUMBER ="tcret_tdzzs_base_tax#1#pronumber";

    @Override
    public String getBillNo(String id, String skssqz) {
        // Both arguments are ignored; the number comes only from the generator for the
        // tdm_tdzzs_wpxsswdj form.
        return DeclareServiceHelper.generateSBBNo("tdm_tdzzs_wpxsswdj");
    }

    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        //初始化税源信息字段
        String pronumber = resultMap.get(PRONUMBER);
        // When no clearing unit has this number, the map is left without tax source entries.
        DynamicObject object = QueryServiceHelper.queryOne("tdm_tdzzs_clearing_unit",
                "id,taxauthority", new QFilter[]{new QFilter("number", "=", pronumber)});
        if (object != null){
            // These two entries link the imported tcvat_nsrxx record to the clearing unit as its
            // tax source, which the later lookups match through taxsourceid.number.
            resultMap.put("tcvat_nsrxx#1#taxsourcetype", "tdm_tdzzs_clearing_unit");
            resultMap.put("tcvat_nsrxx#1#taxsourceid", object.getString("id"));
        }
    }


    @Override
    public ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String, String> resultMap, DynamicObject template) {
        /**
         * 1.校验项目编号是否存在（土地增值税清算单位里维护的项目编号）
         * 2.项目编号对应的组织和引入选择的组织是否一致，且引入组织为纳税主体
         * 3.所属期是否符合清算单位里维护的【缴款期限】
         * 4.如果此单据已被申报表锁定，则报错，不可重新引入生成草稿单
         */
        //1.
        String pronumber = resultMap.get(PRONUMBER);
        // Only an absent key fails here; an empty value goes on to the lookup and fails as "not
        // found" unless a unit has that number.
        if (pronumber == null){
            return ValidDataResultVo.fail(ResManager.loadKDString("请填写项目编号", "LatwpImportServiceImpl_0", "taxc-bdtaxr-common"));
        }
        DynamicObject object = QueryServiceHelper.queryOne("tdm_tdzzs_clearing_unit",
                "id,taxauthority,status,enable,name,paymentdeadline,taxorg.number as orgnumber,taxorg.id as orgid",
                new QFilter[]{new QFilter("number", "=", pronumber)});
        if (object == null){
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("项目编号【%s】不存在", "LatwpImportServiceImpl_1", "taxc-bdtaxr-common"), pronumber));
        }
        //2. 下面是通过项目编号对比税务组织和引入时的组织id
        if (!(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(Long.parseLong(importDataVo.getOrgId())).getData() || object.getLong("orgid") != Long.parseLong(importDataVo.getOrgId())){
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("当前税务组织【%s】未审核或不可用或非纳税主体，无法引入数据。",
                    "LatwpImportServiceImpl_2", "taxc-bdtaxr-common"), importDataVo.getOrgName()));
        }
        //3. 判断所属期是否符合项目中维护的缴纳期限
        if (!DateUtils.validDateRange(object.getString("paymentdeadline"), importDataVo.getStartDate(),importDataVo.getEndDate())){
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("税款所属期与土地增值税项目【%s】中维护的缴纳期限不一致，请修改。", "LatwpImportServiceImpl_3", "taxc-bdtaxr-common")
                    , object.getString("name")));
        }
        //4.
        QFilter q1 = new QFilter("org", "=", Long.parseLong(importDataVo.getOrgId()));
        QFilter q2 = new QFilter("type", "=", "latwp");
        QFilter q3 = new QFilter("taxsourceid.number", "=", pronumber);
        // Both ends of the period must match exactly, so a record for an overlapping but different
        // period is not found and does not block the import.
        QFilter q4 = new QFilter("skssqq", "=", importDataVo.getStartDate()).and(new QFilter("skssqz", "=", importDataVo.getEndDate()));
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,datatype,sbbid",
                new QFilter[]{q1, q2,  q3, q4});
        //查询第一条数据，当前单据是否申报，如申报则不允许继续引入数据
        if (nsrxx != null && nsrxx.getLong("sbbid") != 0L){
            // An sbbid of 0 means no declaration form holds the record, so re-import may go ahead;
            // any other id blocks it.
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】【%4$s】的税源表被申报表锁定，不可重新引入。", "LatwpImportServiceImpl_4", "taxc-bdtaxr-common")
                    , importDataVo.getOrgName(),pronumber, DateUtils.format(importDataVo.getStartDate()), DateUtils.format(importDataVo.getEndDate())));
        }
        return ValidDataResultVo.success();
    }

    /**
     * 为了防止出入已存在的单据，通过指定字段过滤数据
     */
    @Override
    public DynamicObject queryReportExistsId(ImportDataVo vo) {
        QFilter q1 = new QFilter("org", "=", Long.parseLong(vo.getOrgId()));
        // Filters on the template type id, not on the fixed "latwp" used in validResultMap, so
        // both lookups find the same record only when the two values are equal.
        QFilter q2 = new QFilter("type", "=", vo.getTemplateTypeId());
        QFilter q3 = new QFilter("taxsourceid.number", "=", vo.getResultMap().get("tcret_tdzzs_base_tax#1#pronumber"));
        QFilter q4 = new QFilter("skssqq", "=", vo.getStartDate()).and(new QFilter("skssqz", "=", vo.getEndDate()));
        // Returns null when no record matches; sbbid is not selected, so this result cannot show a
        // declaration lock.
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,datatype",
                new QFilter[]{q1, q2,  q3, q4});
    }


}
