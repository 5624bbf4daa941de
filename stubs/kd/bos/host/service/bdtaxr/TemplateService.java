// Replacement of the bdtaxr app's TemplateService: renders a template's spread JSON, or a declaration's sheets, as
// HTML and finds a declaration's template, with this project's SpreadUtils, TemplateUtils and TemplateShowUtils.
package kd.bos.host.service.bdtaxr;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TemplateService {

    /**
     * The HTML of a template's spread JSON (one sheet when named), its cells typed by the template's cell formulas
     * when a template id is given, shown as customParams.operation says (edit or read).
     */
    public String extractTemplateJson(String json, String sheetName, Long templateId, String pageId, Map<String, Object> customParams) {
        List<Sheet> sheets = SpreadUtils.getSheets(json, sheetName);
        Map<String, EntityField> fieldMap = TemplateUtils.getAllEntityShow(SpreadUtils.getMetadataNumberMap(sheets));
        Map<String, FormulaVo> cellTypeMap = templateId == null ? new HashMap<>() : CacheFormulaService.getCellFormulas(templateId);
        String showType = customParams == null ? null : (String) customParams.get("operation");
        return TemplateShowUtils.buildSbbHtml(sheets, fieldMap, cellTypeMap, showType, pageId);
    }

    /**
     * The declaration sheet's HTML: the template's sheets (those named, or all), its cells typed by the template's
     * cell formulas, its dynamic rows (JSON) expanded, shown as customParams.operation says.
     */
    public String showTemplate(Long templateId, List<String> sheetNames, String pageId, Map<String, Object> customParams, String dynRowJson) {
        String json = TemplateUtils.getTemplateContentById(templateId);
        List<Sheet> sheets = new java.util.ArrayList<>();
        if (sheetNames == null || sheetNames.isEmpty()) {
            sheets.addAll(SpreadUtils.getSheets(json, null));
        } else {
            for (String sheetName : sheetNames) {
                sheets.addAll(SpreadUtils.getSheets(json, sheetName));
            }
        }
        Map<String, EntityField> fieldMap = TemplateUtils.getAllEntityShow(SpreadUtils.getMetadataNumberMap(sheets));
        String showType = customParams == null ? null : (String) customParams.get("operation");
        List<DynamicRowModel> dynRows = dynRowJson == null ? null : JSON.parseArray(dynRowJson, DynamicRowModel.class);
        return TemplateShowUtils.buildSbbHtml(sheets, fieldMap, CacheFormulaService.getCellFormulas(templateId), showType, pageId,
                true, customParams == null || !"0".equals(String.valueOf(customParams.get("needremark"))), java.util.Collections.emptyList(), dynRows);
    }

    public Long getTemplateId(String templateType, String orgId, Date startDate, Date endDate) {
        return idOf(TemplateUtils.getTemplateObjectByConfig(templateType, orgId, startDate, endDate));
    }

    public Long getZeroDeclareTemplateId(String templateType, String orgId, Date startDate, Date endDate) {
        return idOf(TemplateUtils.getZeroDeclareTemplate(templateType, orgId, startDate, endDate));
    }

    private static Long idOf(DynamicObject template) {
        return template == null ? null : template.getLong("id");
    }
}
