/*
 * Pairs a TemplateVo with a map from string keys to EntityField descriptors; both start null and
 * are set only through the setters.
 */
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TemplateStructureVo implements Serializable {
    private TemplateVo template = null;
    private Map<String, EntityField> typeMap = null;

    public TemplateVo getTemplate() {
        return template;
    }

    public void setTemplate(TemplateVo template) {
        this.template = template;
    }

    public Map<String, EntityField> getTypeMap() {
        return typeMap;
    }

    public void setTypeMap(Map<String, EntityField> typeMap) {
        this.typeMap = typeMap;
    }
}
