/*
 * Base for declare-sheet form plugins. It binds an attachment panel to the tcvat_nsrxx record
 * named by sbbid and sends the post-save risk recalculation. Subclasses supply the panel and
 * container keys and override saveClick. showAttachment fills the panel from the record's
 * attachment collection, and saveAttachment writes the panel back into that collection and
 * persists it. Both methods find the record through loadDeclareMain.
 */
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.AttachmentHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * 申报表页面插件的基类：申报表附件、保存后的风险实时计算任务、保存（由向导页面按名称反射调用）
 */
public abstract class AbstractTaxDeclarePluginNew extends AbstractFormPlugin {

    /**
     * Entity of the declare master record; it is used to load the record and is also the entity
     * key passed to AttachmentHelper.
     */
    private static final String DECLARE_MAIN = "tcvat_nsrxx";

    /** 附件面板控件 */
    public abstract String getAttachmentFieldName();

    /** 附件面板所在的容器 */
    public abstract String getAttachmentPanelName();

    /**
     * 附件：申报表已保存时显示附件并放上它的文件，查看时不可编辑
     */
    public void showAttachment(String sbbid, String operation, String templateType) {
        DynamicObject declareMain = loadDeclareMain(sbbid);
        // Container visibility follows whether the record exists, so a sheet with no id or a
        // non-numeric id shows no attachments.
        getView().setVisible(declareMain != null, getAttachmentPanelName());
        if (declareMain == null) {
            return;
        }
        // Only the operation "view" disables the panel; any other value, null included, leaves it
        // editable.
        getView().setEnable(!"view".equals(operation), getAttachmentFieldName());
        AttachmentPanel panel = getControl(getAttachmentFieldName());
        List<Map<String, Object>> files = new ArrayList<>();
        for (DynamicObject row : declareMain.getDynamicObjectCollection("attachment")) {
            // Rows with no linked attachment are skipped; every other row becomes one map with
            // uid, name and url.
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            if (attachment != null) {
                Map<String, Object> file = new HashMap<>();
                file.put("uid", attachment.getString("uid"));
                file.put("name", attachment.getString("name"));
                file.put("url", attachment.getString("url"));
                files.add(file);
            }
        }
        panel.upload(files);
    }

    /**
     * 保存附件：附件面板上的文件存入附件表，写回申报表的附件字段
     */
    public void saveAttachment(String sbbid, String templateType) {
        DynamicObject declareMain = loadDeclareMain(sbbid);
        if (declareMain == null) {
            return;
        }
        AttachmentPanel panel = getControl(getAttachmentFieldName());
        // The panel data is merged into the record's collection first and then persisted on the
        // next line; in the other order the old collection would be saved.
        AttachmentHelper.updateAttachmentField(panel.getAttachmentData(), declareMain.getDynamicObjectCollection("attachment"),
                getView().getFormShowParameter().getAppId(), DECLARE_MAIN, declareMain.getLong("id"));
        SaveServiceHelper.update(declareMain);
    }

    /**
     * 保存后的风险实时计算：组织有风险管控（tctrc）许可时，申报表的改动交给风险管控计算
     */
    public void sendRiskCalRealTimeTask(DeclareRequestModel requestModel, Map<String, String> updateMap, Map<String, String> resultMap) {
        String orgId = String.valueOf(requestModel.getOrgId());
        // When this license check returns true, the method returns without calling the risk
        // service.
        if (LicenseCheckServiceHelper.check(orgId, null, "tctrc")) {
            return;
        }
        // Sends the org id as text, the template type, the period start and end, and the changed
        // values to riskCalRealTime.
        DispatchServiceHelper.invokeBizService("taxc", "tctrc", "TctrcRiskReCal", "riskCalRealTime",
                orgId, requestModel.getTemplateType(), requestModel.getSkssqq(), requestModel.getSkssqz(), updateMap);
    }

    /**
     * 保存申报表，成功返回 true；由具体的申报表插件实现
     */
    public boolean saveClick(IPageCache pageCache) {
        // By default nothing is saved and false is returned; each declare plugin overrides this.
        return false;
    }

    private static DynamicObject loadDeclareMain(String sbbid) {
        // Only all-digit ids are loaded; null, empty, signed or other text gives null, and both
        // attachment methods then stop.
        if (sbbid == null || !sbbid.matches("\\d+")) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), DECLARE_MAIN);
    }
}
