/*
 * Guards a form's org field with licence checks. Before data binding, the helper checks the
 * current model and view. When the user changes org, the new value is checked against the form's
 * app id and is set back to the old value if the helper reports it unauthorised.
 */
package kd.taxc.bdtaxr.common.license.plugin.common;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * ProjectName: bdtaxr<p>
 * Description: 组织许可校验，基类插件
 */
public class AbstractLicenseCheckFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        LicenseCheckServiceHelper.checkOrgAuth(this.getModel(),this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        String name = e.getProperty().getName();
        if ("org".equals(name)) {
            // Only the first change entry is read; clearing the field gives a null new value and
            // skips the check.
            DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
            if(null == newOrg){
                return;
            }
            boolean notAuthorize = LicenseCheckServiceHelper.check(newOrg.getString("id"),this.getView(), this.getView().getFormShowParameter().getAppId());
            // The old value may itself be null, in which case the field is cleared again.
            if (notAuthorize) {
                // 未授权时恢复为原组织
                getModel().setValue("org", changeData[0].getOldValue());
            }
        }
    }
}
