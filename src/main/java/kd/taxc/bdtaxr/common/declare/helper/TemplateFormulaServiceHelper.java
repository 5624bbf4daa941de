package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;

/**
 * 申报模板公式服务
 */
public class TemplateFormulaServiceHelper {

    private TemplateFormulaServiceHelper() {
    }

    /**
     * 模板（bdtaxr_template_main）单元格取数用到的所有实体：实体标识到实体标识
     */
    public static Map<String, String> getMetaDataListByTmpId(Long templateId) {
        String json = TemplateUtils.getTemplateContentById(templateId);
        if (StringUtils.isBlank(json)) {
            return new HashMap<>(0);
        }
        return SpreadUtils.getMetadataNumberMap(SpreadUtils.getSheets(json, null));
    }
}
