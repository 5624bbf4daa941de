package kd.taxc.bdtaxr.common.formula.biz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

/**
 * 申报公式服务
 */
public class FormulaService {

    /**
     * 单元格属性公式（公式类型3）：给了模板id时取该模板的，否则取该模板类型（编码）的
     */
    public static Map<String, FormulaVo> queryCellConfig(String templateType, String startDate, String endDate, String templateId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("formulatype", "=", "3"));
        if (StringUtils.isNotBlank(templateId)) {
            filters.add(new QFilter("templateid", "=", templateId));
        } else {
            filters.add(new QFilter("taxtype.number", "=", templateType));
        }
        return QueryFormulaService.getFormulaVoMap(filters);
    }
}
