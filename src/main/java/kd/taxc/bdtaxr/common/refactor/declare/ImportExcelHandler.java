/*
 * Defines the steps of importing a declaration Excel as overridable hooks. Each hook defaults to
 * success, an empty result or a no-op, so an implementation overrides only the rules it needs.
 * Cell values arrive as a map keyed by sheet#row#column strings, and the template check reads the
 * hidden template id cell from that map. The existing-report lookup queries tcvat_nsrxx by
 * organization, template type and both period bounds.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * 申报表Excel导入处理器：各模板类型的导入规则（校验、初始化、已存在报表查询、编号）
 * 由 ImportHandlerFactory 按模板类型创建，未覆盖的方法按通用规则处理
 */
public interface ImportExcelHandler {

    /**
     * 模板导出时写入的隐藏页（页名#行#列），保存模板id
     */
    String TEMPLATE_ID_CELL = "TEMPLATE_ID#0#0";

    /**
     * 校验Excel是否由所选模板导出：隐藏页中的模板id须与所选模板一致
     */
    default ValidDataResultVo validExcelType(Map<String, String> excelDataMap, DynamicObject templateContent) {
        String templateId = excelDataMap.get(TEMPLATE_ID_CELL);
        // A null template skips the check. Otherwise the id is compared as text, so a missing cell
        // or a different id fails: a template with id 12 passes only if the cell holds exactly
        // "12".
        if (templateContent != null && !String.valueOf(templateContent.getLong("id")).equals(templateId)) {
            return ValidDataResultVo.fail(ResManager.loadKDString("导入文件与所选模板不一致，请下载所选模板填写后再导入", "ImportExcelHandler_0", "taxc-bdtaxr-common"));
        }
        return ValidDataResultVo.success();
    }

    /**
     * 校验Excel数据（按显示格式读取），不通过时提示用户是否继续导入
     */
    default ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        return ValidDataResultVo.success();
    }

    /**
     * 解析申报主体信息，默认无
     */
    default Map<String, Object> parseDeclareMainInfos(Map<String, String> excelDataMap, Map<String, List<Map.Entry<String, EntityField>>> sheetsMaps) {
        // Returns a new, mutable HashMap, so callers may add entries to the result.
        return new HashMap<>();
    }

    /**
     * 导入数据的补充初始化（实体#行#字段 到值）
     */
    default void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
    }

    /**
     * 校验待保存的导入数据
     */
    default ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String, String> resultMap, DynamicObject template) {
        return ValidDataResultVo.success();
    }

    /**
     * 查询组织、类型、所属期相同的已有申报表
     */
    default DynamicObject queryReportExistsId(ImportDataVo vo) {
        // Long.parseLong throws NumberFormatException when the org id is null or not numeric. The
        // four conditions are ANDed, and queryOne reads only the id and datatype columns.
        QFilter filter = new QFilter("org", "=", Long.parseLong(vo.getOrgId()))
                .and(new QFilter("type", "=", vo.getTemplateTypeId()))
                .and(new QFilter("skssqq", "=", vo.getStartDate()))
                .and(new QFilter("skssqz", "=", vo.getEndDate()));
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,datatype", new QFilter[]{filter});
    }

    /**
     * 申报表编号，默认沿用申报表id
     */
    default String getBillNo(String id, String skssqz) {
        // skssqz is ignored here, so the bill number is the id string passed in.
        return id;
    }

    /**
     * 校验动态行数据（动态行号到行数据）
     */
    default ValidDataResultVo checkDynData(Map<String, List<Map.Entry<String, List<Map.Entry<String, String>>>>> dynRowDatas, String sheetName) {
        return ValidDataResultVo.success();
    }
}
