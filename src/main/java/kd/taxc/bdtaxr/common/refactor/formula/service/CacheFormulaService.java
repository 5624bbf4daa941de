/*
 * Returns one template's type-3 (cell attribute) formulas, keyed by formula key, through
 * getFormulaVoMap.
 */
package kd.taxc.bdtaxr.common.refactor.formula.service;

import java.util.Arrays;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

/**
 * 模板公式服务
 */
public class CacheFormulaService {

    /**
     * 模板的单元格属性公式（公式类型3）：单元格key到公式，celltype为单元格类型，formulaname为下拉选项
     */
    public static Map<String, FormulaVo> getCellFormulas(Long templateId) {
        // Unlike queryDBCellConfig, this call always filters by template id. When formula keys
        // repeat, the row loaded last wins.
        return QueryFormulaService.getFormulaVoMap(Arrays.asList(
                new QFilter("templateid", "=", templateId), new QFilter("formulatype", "=", "3")));
    }
}
