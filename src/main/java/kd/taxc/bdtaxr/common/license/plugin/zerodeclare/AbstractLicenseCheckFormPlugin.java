/*
 * Runs a licence check that also takes zero declaration into account on the form's model and view
 * before data is bound; it adds no handling for org changes.
 */
package kd.taxc.bdtaxr.common.license.plugin.zerodeclare;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * ProjectName: bdtaxr<p>
 * Description: 组织许可校验（含零申报），基类插件
 */
public class AbstractLicenseCheckFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        LicenseCheckServiceHelper.checkOrgAuthNeedZero(this.getModel(), this.getView());
    }
}
