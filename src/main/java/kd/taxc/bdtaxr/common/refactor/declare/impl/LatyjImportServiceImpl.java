/*
 * Checks and prepares imported spreadsheet data for tax source records typed "latyj", tied to a
 * land value added tax clearing unit found by project number. validResultMap checks the project
 * number, the org and any declaration lock, and returns a failure result for each. No check is
 * made against the unit's payment deadline. It then calls checkDynRowData, which checks each
 * detail row against the unit's prepayment entries and throws KDBizException instead of returning
 * a failure. initImportData writes the unit id into the import map as the tax source, and
 * queryReportExistsId finds an existing tcvat_nsrxx record for the same org, type, project and
 * period.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

public class LatyjImportServiceImpl implements ImportExcelHandler {

    /**
     * Prefix of detail-row keys of the form tcret_tdzzssy_mx#<row>#<field>, where row is a row
     * number or "sum".
     */
    private static final String DETAIL_PREFIX  ="tcret_tdzzssy_mx#";
    private static final String PRONUMBER ="tcret_tdzzs_base_tax#1#pronumber";

    @Override
    public String getBillNo(String id, String skssqz) {
        // Both arguments are ignored; the number comes only from the generator for the
        // tcret_tdzzs_yjsyxx form.
        return DeclareServiceHelper.generateSBBNo("tcret_tdzzs_yjsyxx");
    }

    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        //初始化税源信息字段
        String pronumber = resultMap.get(PRONUMBER);
        DynamicObject object = QueryServiceHelper.queryOne("tdm_tdzzs_clearing_unit",
                "id,taxauthority", new QFilter[]{new QFilter("number", "=", pronumber)});
        if (object != null){
            resultMap.put("tcvat_nsrxx#1#taxsourcetype", "tdm_tdzzs_clearing_unit");
            resultMap.put("tcvat_nsrxx#1#taxsourceid", object.getString("id"));
        }
    }


    @Override
    public ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String, String> resultMap, DynamicObject template) {
        String pronumber = resultMap.get(PRONUMBER);
        // Only an absent key fails here; an empty value goes on to the lookup and fails as "not
        // found" unless a unit has that number.
        if (pronumber == null){
            return ValidDataResultVo.fail(ResManager.loadKDString("请填写项目编号",
                    "LatyjImportServiceImpl_0", "taxc-bdtaxr-common"));
        }
        DynamicObject object = QueryServiceHelper.queryOne("tdm_tdzzs_clearing_unit",
                "id,taxauthority,status,enable,taxorg.number as orgnumber, taxorg.id as orgid",
                new QFilter[]{new QFilter("number", "=", pronumber)});
        if (object == null){
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("项目编号【%s】不存在",
                    "LatyjImportServiceImpl_1", "taxc-bdtaxr-common"), pronumber));
        }
        // Fails if the import org is not a taxpaying main tax org, or if it is not the org on the
        // clearing unit; a non-numeric org id makes Long.parseLong throw.
        if (!(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(Long.parseLong(importDataVo.getOrgId())).getData() || object.getLong("orgid") != Long.parseLong(importDataVo.getOrgId())){
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("当前税务组织【%s】未审核或不可用或非纳税主体，无法引入数据。",
                    "LatyjImportServiceImpl_2", "taxc-bdtaxr-common"), importDataVo.getOrgName()));
        }
        QFilter q1 = new QFilter("org", "=", Long.parseLong(importDataVo.getOrgId()));
        QFilter q2 = new QFilter("type", "=", "latyj");
        QFilter q3 = new QFilter("taxsourceid.number", "=", pronumber);
        // Both ends of the period must match exactly, so a record for a different period does not
        // block the import.
        QFilter q4 = new QFilter("skssqq", "=", importDataVo.getStartDate()).and(new QFilter("skssqz", "=", importDataVo.getEndDate()));
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,datatype,sbbid",
                new QFilter[]{q1, q2, q3, q4});
        //查询第一条数据，当前单据是否申报，如申报则不允许继续引入数据
        if (nsrxx != null && nsrxx.getLong("sbbid") != 0L){
            // An sbbid of 0 means no declaration form holds the record; any other id blocks
            // re-import.
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("【%1$s】【%2$s】【%3$s】【%4$s】的税源表被申报表锁定，不可重新引入。", "LatyjImportServiceImpl_3", "taxc-bdtaxr-common")
                    , importDataVo.getOrgName(),pronumber, DateUtils.format(importDataVo.getStartDate()), DateUtils.format(importDataVo.getEndDate())));
        }
        //校验房产类型、房产类型子目
        checkDynRowData(resultMap);
        // Reached only when checkDynRowData did not throw.
        return ValidDataResultVo.success();
    }

    /**
     * Row 1 must carry both a building type and a sub building type, or the whole check fails even
     * if no row has a yssr value. Each row that has a yssr key must then carry both fields, and
     * the pair must match a prepaymentinfo entry of the clearing unit. Errors are thrown, so the
     * caller gets an exception rather than a ValidDataResultVo.
     */
    private static void checkDynRowData(Map<String, String> resultMap) {
        // Loads every bizdef entry with no filter to map id to projectname, used only to name the
        // building type in an error message; for a duplicate id the first name is kept.
        DynamicObjectCollection bizdef = QueryServiceHelper.query("tpo_tdzzs_bizdef_entry", "id,projectname", new QFilter[]{});
        Map<String, String> map = bizdef.stream().collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("projectname"), (k1, k2) -> k1));
        //房产类型、房产类型子目不允许为空
        String buildingtype1 = resultMap.get(DETAIL_PREFIX+"1#buildingtype");
        String subbuildingtype1 = resultMap.get(DETAIL_PREFIX+"1#subbuildingtype");
        if (buildingtype1 != null && subbuildingtype1 != null){
            for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                String key = entry.getKey();
                String[] split = key.split("#");
                // Keeps only keys with exactly three parts whose field is yssr and whose row is
                // not "sum": tcret_tdzzssy_mx#2#yssr selects row 2, while
                // tcret_tdzzssy_mx#sum#yssr and the pronumber key are skipped. The entity part is
                // not compared, so a yssr key from another entity with a numeric row is also
                // checked.
                if (split.length != 3 || !"yssr".equals(split[2]) || "sum".equals(split[1])){
                    continue;
                }
                String pronumber = resultMap.get(PRONUMBER);
                String buildingtype = resultMap.get(DETAIL_PREFIX.concat(split[1]).concat("#buildingtype"));
                String subbuildingtype = resultMap.get(DETAIL_PREFIX.concat(split[1]).concat("#subbuildingtype"));

                if (buildingtype == null){
                    throw new KDBizException(ResManager.loadKDString("房产类型不存在", "LatyjImportServiceImpl_5", "taxc-bdtaxr-common"));
                }
                if (subbuildingtype == null){
                    throw new KDBizException(ResManager.loadKDString("房产类型子目不存在", "LatyjImportServiceImpl_6", "taxc-bdtaxr-common"));
                }

                //判断该项目是否维护了房产类型和房产类型子目
                DynamicObjectCollection unitObj = QueryServiceHelper.query("tdm_tdzzs_clearing_unit", "name,prepaymentinfo.buildingtype.id, prepaymentinfo.subbuildingtype.id",
                        new QFilter[]{new QFilter("number", "=", pronumber)});
                // The query runs once per selected row and returns one row per prepaymentinfo
                // entry of the unit. The first entry with this building type is taken, so when a
                // type appears in several entries only that entry's sub type is compared.
                Optional<DynamicObject> exists = unitObj.stream().filter(u -> u.getString("prepaymentinfo.buildingtype.id").equals(buildingtype)).findFirst();

                if (!exists.isPresent()){
                    // The unit name comes from the first returned row; the building type name
                    // comes from the bizdef map and is null if the id is not in it.
                    throw new KDBizException(String.format(ResManager.loadKDString("房产类型【%1$s】尚未维护，请先在土地增值税项目【%2$s】中维护。",
                            "LatyjImportServiceImpl_7", "taxc-bdtaxr-common"), map.get(buildingtype), unitObj.get(0).getString("name")));
                }
                // Example: row 2 with building type A and sub type B passes only if the first
                // entry with type A has sub type B.
                if (!exists.get().getString("prepaymentinfo.subbuildingtype.id").equals(subbuildingtype)){
                    throw new KDBizException(String.format(ResManager.loadKDString("“房产类型” “房产类型子目” 的组合值与土地增值税项目【%s】中维护的不一致，请修改。",
                            "LatyjImportServiceImpl_8", "taxc-bdtaxr-common"), unitObj.get(0).getString("name")));
                }
            }
            // Every selected row passed.
            return;
        }

        // Reached when row 1 lacks a building type or a sub building type.
        throw new KDBizException(ResManager.loadKDString("请填写房产类型或房产类型子目", "LatyjImportServiceImpl_4", "taxc-bdtaxr-common"));

    }


    /**
     * 为了防止出入已存在的单据，通过指定字段过滤数据
     */
    @Override
    public DynamicObject queryReportExistsId(ImportDataVo vo) {
        QFilter q1 = new QFilter("org", "=", Long.parseLong(vo.getOrgId()));
        // Filters on the template type id, not on the fixed "latyj" used in validResultMap; the
        // lookups agree only when the two values are equal.
        QFilter q2 = new QFilter("type", "=", vo.getTemplateTypeId());
        QFilter q3 = new QFilter("taxsourceid.number", "=", vo.getResultMap().get("tcret_tdzzs_base_tax#1#pronumber"));
        QFilter q4 = new QFilter("skssqq", "=", vo.getStartDate()).and(new QFilter("skssqz", "=", vo.getEndDate()));
        // Returns null when no record matches.
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,datatype",
                new QFilter[]{q1, q2,  q3, q4});
    }

}
