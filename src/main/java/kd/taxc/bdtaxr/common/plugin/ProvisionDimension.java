/*
 * Lets a bill plugin supply the organization field name and the base tax category through
 * overridable defaults that read from the plugin's IDataModel.
 */
package kd.taxc.bdtaxr.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 计提维度：单据上税务组织字段与税种（按此取计提、纳税共享方案），单据插件可覆盖
 */
public interface ProvisionDimension {

    IDataModel getModel();

    /** 税务组织字段，默认 org */
    default String getOrgField() {
        return "org";
    }

    /** 基础税种，默认取单据上的税种（taxcategory） */
    default Long getBaseTaxCategory() {
        Object category = getModel().getValue("taxcategory");
        // Returns null when taxcategory is empty or is not a DynamicObject; otherwise it returns
        // that object's id.
        return category instanceof DynamicObject ? ((DynamicObject) category).getLong("id") : null;
    }
}
