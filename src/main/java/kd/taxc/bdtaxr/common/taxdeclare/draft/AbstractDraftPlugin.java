/*
 * Runs a multi-step tax draft workbench: the user picks a tax organization and a tax period, and
 * the plugin shows one step page at a time inside the "tabcontent" container, letting the user
 * move forward only as far as the step status stored by StatusUtils allows. State shared between
 * methods and with child pages lives in the page cache: org id, period strings, focus page, the
 * open child page id, the bill status and the draft purpose. Toolbar items reach itemClick
 * (navigation, save, cancel) and afterDoOperation (edit, submit, audit, recalc, refetch, export,
 * refresh). Refetch runs as a scheduled background job whose close callback ends in
 * taskEndCallBack. Subclasses supply the template type, the step page map, custom page parameters,
 * step checks and the engine run.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.helper.AttachmentHelper;
import kd.taxc.bdtaxr.common.helper.DistributeCacheHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.file.ExportExcelUtils;
import kd.taxc.bdtaxr.common.util.file.FileUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Abstract base for draft pages; it implements UploadListener so attachment panel uploads and
 * removals come back through afterUpload and afterRemove. Subclasses fill declarePageMap with one
 * DeclarePageType per step, keyed "1" to "n"; the map size is the step count used for step
 * listeners, step bar resets and for recognising the last (declare report) step.
 */
public abstract class AbstractDraftPlugin extends AbstractLicenseCheckFormPlugin implements UploadListener {
    private final static Log LOGGER = LogFactory.getLog(AbstractDraftPlugin.class);
    /**
     * Key under which the id of the draft record for the current org and period is kept, both in
     * the page cache and in child page parameters; showAttachment compares against it to avoid
     * reloading the same attachments.
     */
    private static final String DRAFT_ID = "draftId";
    /**
     * Toolbar control keys whose item clicks are registered in registerListener, so their items
     * reach itemClick.
     */
    protected static String BAR_KEY = "toolbarap";
    protected static String TOOL_BAR_DECLARE = "toolbarapdeclare";
    /**
     * Panel hidden together with the toolbar flex when the page is opened from a hyperlink with
     * declarefinish set.
     */
    public static final String FLEXPANELAP22 = "flexpanelap22";
    protected static final String CONTENT_TAB = "tabcontent";
    protected static final String ORGID_KEY = "orgid";
    protected static final String OLD_ORGID_KEY = "oldorgid";
    /**
     * Operation keys below double as toolbar item keys in itemClick and operation keys in
     * afterDoOperation, and as control keys in the setVisible and setEnable calls.
     */
    protected static final String NEXT_KEY = "next";
    protected static final String FORWARD_KEY = "forward";
    protected static final String EDIT_KEY = "edit";
    protected static final String SAVE_KEY = "save";
    protected static final String CANCEL_KEY = "cancel";
    protected static final String EXPORTER_KEY = "exportsheet";
    protected static final String SUBMIT_KEY = "submit";
    protected static final String UNSUBMIT_KEY = "unsubmit";
    protected static final String AUDIT_KEY = "audit";
    protected static final String UNAUDIT_KEY = "unaudit";
    protected static final String FASTSETTING_KEY = "fastsetting";
    protected static final String RECALC_KEY = "recalc";
    protected static final String FETCH_KEY = "refetch";
    protected static final String CREATESBB_KEY = "createsbb";
    protected static final String NEWJTD_KEY = "newjtd";
    protected static final String VIEWFLOWCHART_KEY = "viewflowchart";
    protected static final String REFRESH_KEY = "refresh";
    protected static final String ORG_SEL = "org";
    /**
     * Start and end of the tax period; used as model field names, page cache keys (holding
     * DateUtils.format strings) and custom parameter names for child pages.
     */
    protected static final String SKSSQQ = "skssqq";
    protected static final String SKSSQZ = "skssqz";
    /**
     * Page cache key for the current step number as a string: "1" is the first step and the map
     * size is the last.
     */
    protected static final String FOCUS_PAGE = "focuspage";
    /**
     * Page cache key for the bill status: "A" or blank means not submitted, "B" submitted and "C"
     * audited, as the button logic branches on it.
     */
    protected static final String BILL_STATUS = "cache_billstatus";
    protected static final String STATUS = "status";
    protected static final String READ_ONLY = "readonly";
    protected static final String TOOLBAR_FLEX = "toolbarapflex";
    /**
     * Model field holding the draft number; filled by setRuleCode and written as billno by
     * saveDraftNumber.
     */
    protected static final String RULE_CODE_FIELD = "draftnumber";
    protected static final String DRAFT_NUMBER_SEPARATOR = "_";
    /**
     * Read-only flag set from the "declarefinish" custom parameter; it blocks Next past the stored
     * status in lastOrNextStep and suppresses the already-submitted tip in getBillStatus.
     */
    private static boolean READONLY = false;
    /**
     * Page cache key for the declare report status, set to "A" when no report exists; only written
     * for non-"sjjt" purposes.
     */
    protected static final String DECLARE_STATUS = "cache_declarestatus";
    /**
     * Maps an app id to a tax category code, used by the license checks in loadFromMenuClick and
     * to choose the operation log target in save.
     */
    private static Map<String,String> appidCategoryMap = new HashMap<>();
    /**
     * Prefix for the per-org cache entry of the four-character attachment permission string; the
     * org id is appended.
     */
    private static final String ATTACHMENT_VISIABLE = "attachment_visiable";

    /**
     * Draft entity for the default purpose; DRAFT_SJJT_ENTITY is used when the draft purpose is
     * "sjjt".
     */
    public static final String DRAFT_ENTITY = "tctb_draft_main";
    public static final String DRAFT_SJJT_ENTITY = "tpo_declare_main_tsd";
    static {
        // Only these four app ids have a category; other apps get null from appidCategoryMap.get.
        appidCategoryMap.put("tcvat", "zzs");
        appidCategoryMap.put("tccit", "qysds");
        appidCategoryMap.put("tcsd", "yhs");
        appidCategoryMap.put("tcct", "xfs");
    }

    /**
     * Step number string to page type; the size doubles as the total step count.
     */
    protected Map<String, DeclarePageType> getDeclarePageMap() {
        return declarePageMap;
    }

    public void setDeclarePageMap(Map<String, DeclarePageType> declarePageMap) {
        this.declarePageMap = declarePageMap;
    }

    /**
     * Empty until a subclass calls setDeclarePageMap; with an empty map no step click listeners
     * are added and getDeclarePageEntity has no last page to read.
     */
    private Map<String, DeclarePageType> declarePageMap = new HashMap<>();

    /**
     * Registers a click listener per step control, item click listeners on both toolbars, and,
     * when attachments are on, this plugin as upload listener of the attachment panel.
     */
    @Override
    public void registerListener(EventObject e) {

        // Step controls are named "step1" to "stepN"; click() recognises them by the "step" prefix
        // and strips it to get the step number.
        for (int step = 1; step <= declarePageMap.size(); step++) {
            this.addClickListeners(new String[]{"step" + step});
        }

        this.addItemClickListeners(new String[]{BAR_KEY,TOOL_BAR_DECLARE});
        // hasAttachment is decided by getAttachmentPanelName while the control is looked up by
        // getAttachmentFieldName, so a subclass enabling attachments returns both names.
        if (this.hasAttachment()){
            //新增附件监听
            AttachmentPanel attachmentPanel = this.getView().getControl(getAttachmentFieldName());
            attachmentPanel.addUploadListener(this);
        }
    }
    /**
     * Default null: the attachment field key a subclass returns when it has an attachment panel.
     */
    public String getAttachmentFieldName() {
        return null;
    }
    public String getAttachmentPanelName() {
        return null;
    }

    /**
     * Attachments are on only when a subclass returns a non-null panel name.
     */
    public boolean hasAttachment() {
        return this.getAttachmentPanelName() != null;
    }

    /**
     * Hides the edit, submit, save, cancel, declare, audit, flowchart and refresh items before any
     * loading, so only later button logic shows them for the chosen step and status.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SUBMIT_KEY,
                SAVE_KEY, CANCEL_KEY, CREATESBB_KEY,AUDIT_KEY, VIEWFLOWCHART_KEY, REFRESH_KEY});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The draft purpose defaults to "nssb"; "sjjt" switches entities, messages and status
        // lookups elsewhere in this class.
        this.getPageCache().put("draftpurpose", customParams.get("draftpurpose") != null ? customParams.get("draftpurpose").toString() : "nssb");

        // 通过超链接带入组织和所属期时，直接打开对应底稿
        if (customParams.get(ORGID_KEY) != null && customParams.get(SKSSQQ) != null && customParams.get(SKSSQZ) != null) {
            loadFromHyperLinkClick(customParams);
        }else {
            loadFromMenuClick(customParams);
        }
    }

    /**
     * Opens the draft for the org and period given in the hyperlink parameters, without the
     * zero-declare and license checks of the menu route.
     */
    private void loadFromHyperLinkClick(Map<String, Object> customParams) {
        String orgid = (String) customParams.get(ORGID_KEY);
        // The cast requires declarefinish to be a Boolean; when true the toolbar and panel are
        // hidden so the draft is shown for viewing.
        READONLY = customParams.get("declarefinish") == null ? false : (boolean) customParams.get("declarefinish");
        this.getView().setVisible(!READONLY, new String[]{FLEXPANELAP22, TOOLBAR_FLEX});

        this.getModel().setValue(ORG_SEL, orgid);
        // Model and page cache are both set because later code reads the org and period strings
        // from the cache, not the model.
        getPageCache().put(ORGID_KEY, orgid);
        String skssqqstr = (String) customParams.get(SKSSQQ);
        // The period strings are parsed into Dates for the model while the raw strings go into the
        // cache unchanged.
        Date skssqq = DateUtils.stringToDate(skssqqstr);
        this.getModel().setValue(SKSSQQ, skssqq);
        this.getPageCache().put(SKSSQQ, skssqqstr);

        String skssqzstr = (String) customParams.get(SKSSQZ);
        Date skssqz = DateUtils.stringToDate(skssqzstr);
        this.getModel().setValue(SKSSQZ, skssqz);
        this.getPageCache().put(SKSSQZ, skssqzstr);

        // setRuleCode runs after the cache holds org and period, since it reads them from the
        // cache to find or generate the draft number.
        this.setRuleCode();
        this.loadData((Date) this.getModel().getValue(SKSSQQ), (Date) this.getModel().getValue(SKSSQZ));
    }
    /**
     * 从菜单入口加载数据
     * @param customParams
     */
    private void loadFromMenuClick(Map<String, Object> customParams) {
        // Picks a default org among those the user may use, fills the default period, then passes
        // a chain of gates: zero-declare, withoutLicenseCheck, draftLicenseCheck and the subclass
        // hook. Each failed gate but the hook collapses the step bar and clears the org from model
        // and cache before returning; only when all pass is loadData called.
        String appId = this.getView().getFormShowParameter().getAppId();

        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        String paramOrgid = (String) customParams.get(ORG_SEL);
        // A passed "org" parameter must be a numeric string; without one the current request org
        // is proposed, and setDefaultOrg returns the org to use from the permitted list or null.
        Long org = StringUtil.isNotBlank(paramOrgid) ? Long.parseLong(paramOrgid) : RequestContext.get().getOrgId();
        Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
        String draftpurpose = (String)customParams.getOrDefault("draftpurpose", "nssb");
        if (orgid != null) {
            this.getModel().setValue(ORG_SEL, orgid);
            getPageCache().put(ORGID_KEY, String.valueOf(orgid));
            // false means no change-suppression flags are set, so the period is filled quietly and
            // cached before the gates and the hook read it.
            this.initStartAndEndDate(false);

            String orgname = this.getModel().getValue(ORG_SEL) == null ? "" : ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("name");
            // Zero-declare orgs cannot compile drafts; the message differs only by purpose, "sjjt"
            // drafts getting the accrual wording.
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appId, "zerodeclare", orgid);
            if (zerodeclare) {
                if ("sjjt".equals(draftpurpose)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制计提底稿。", "AbstractDraftPlugin_0", "taxc-bdtaxr-common", new Object[0]),
                            orgname));
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制申报底稿。", "AbstractDraftPlugin_1", "taxc-bdtaxr-common", new Object[0]),
                            orgname));
                }
                // Resetting with focus "0" and status "0" leaves no step lit, and clearing the
                // cached org makes later navigation report that no org is chosen.
                DraftStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", this.getView());
                this.getView().setVisible(Boolean.FALSE, new String[]{FORWARD_KEY});
                this.getModel().setValue(ORG_SEL, null);
                getPageCache().put(ORGID_KEY, null);
                return;
            }
            // A true result stops loading, handled like a failed gate.
            boolean isTrue = OrgCheckUtil.withoutLicenseCheck(this.getView(), String.valueOf(orgid), appId, appidCategoryMap.get(appId));
            if (isTrue){
                DraftStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", this.getView());
                this.getModel().setValue(ORG_SEL, null);
                getPageCache().put(ORGID_KEY, null);
                return;
            }
            // 增加许可校验
            boolean hasLicense = false;
            // The draft license check is skipped for an empty app id and for "tam"; hasLicense
            // true stops loading the same way.
            if (StringUtil.isNotEmpty(appId) && !"tam".equals(appId)){
                hasLicense = OrgCheckUtil.draftLicenseCheck(this.getView(), String.valueOf(orgid), appId, appidCategoryMap.get(appId));
            }

            if (hasLicense){
                DraftStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", this.getView());
                this.getModel().setValue(ORG_SEL, null);
                getPageCache().put(ORGID_KEY, null);
                return;
            }

            // 自定义校验
            if (!doCustomInAfterCreateNewData(String.valueOf(orgid), getPageCache().get(SKSSQQ), getPageCache().get(SKSSQZ))) {
                return;
            }
            loadData((Date) this.getModel().getValue(SKSSQQ), (Date) this.getModel().getValue(SKSSQZ));
        } else {
            // No permitted org: only the step bar is reset and an error is shown.
            DraftStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", this.getView());
            this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员！", "AbstractDraftPlugin_2", "taxc-bdtaxr-common", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        // Events without change data are ignored.
        if (null == changeData || changeData.length == 0) {
            return;
        }
        String name = e.getProperty().getName();
        if (name.equals(ORG_SEL) || name.equals(SKSSQQ) || name.equals(SKSSQZ)) {
            switch (name) {
                case ORG_SEL:
                    //组织发生变化以后重新初始化所属期
                    DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                    // Clearing the org puts the cached org id back, so the field never stays empty
                    // once an org was chosen.
                    if (null == newOrg) {
                        this.getView().getModel().setValue(ORG_SEL, this.getPageCache().get(ORGID_KEY));
                        return;
                    }
                    String neworgid = newOrg.getString("id");
                    String appid = this.getView().getFormShowParameter().getAppId();
                    String draftpurpose = (String)this.getView().getFormShowParameter().getCustomParams().getOrDefault("draftpurpose", "nssb");
                    // Same zero-declare rule as the menu route, but here the field reverts to the
                    // previous cached org instead of being cleared.
                    boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appid, "zerodeclare", Long.parseLong(neworgid));
                    if (zerodeclare) {
                        if ("sjjt".equals(draftpurpose)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制计提底稿。", "AbstractDraftPlugin_0", "taxc-bdtaxr-common", new Object[0]),
                                    newOrg.getString("name")));
                        } else {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制申报底稿。", "AbstractDraftPlugin_1", "taxc-bdtaxr-common", new Object[0]),
                                    newOrg.getString("name")));
                        }
                        this.getView().getModel().setValue(ORG_SEL, this.getPageCache().get(ORGID_KEY));
                        return;
                    }

                    //判断当前组织是否有该产品的有效使用许可
                    boolean notAuthorize = LicenseCheckServiceHelper.check(neworgid, this.getView(), this.getView().getFormShowParameter().getAppId());
                    if (notAuthorize) {
                        this.getModel().setValue(ORG_SEL, this.getPageCache().get(ORGID_KEY));
                        return;
                    } else {
                        // The new org is cached before initStartAndEndDate(true), which raises
                        // code_change flags for any period field it changes so those change events
                        // skip their own reload.
                        this.getPageCache().put(ORGID_KEY, neworgid);
                        initStartAndEndDate(true);
                    }
                    break;
                case SKSSQQ:
                    //起止日期发生变化后重新查询
                    if (null == this.getModel().getValue(ORG_SEL)) {
                        // Period edits need an org; without one an error is shown and nothing
                        // reloads.
                        this.getView().showErrorNotification( ResManager.loadKDString("请先选择“税务组织”。", "AbstractDraftPlugin_3", "taxc-bdtaxr-common", new Object[0]));
                        return;
                    }
                    // A flag set by initStartAndEndDate is consumed here; the reload for the org
                    // change happens once at the end of the org case instead.
                    if (StringUtil.isNotEmpty(this.getPageCache().get("code_change_start"))) {
                        //说明是组织变化后的触发，不需要重新加载
                        this.getPageCache().remove("code_change_start");
                        return;
                    }
                    Date startDate = (Date) changeData[0].getNewValue();
                    // The cache follows the new date even when the range is invalid, so the range
                    // is checked against the latest other end when that end is edited next.
                    this.getPageCache().put(SKSSQQ,DateUtils.format(startDate));
                    // An invalid range returns silently, e.g. the start moved into a new month
                    // while the end still sits in the old one; the user can still fix the other
                    // end.
                    if (!this.isValidDateNoMsg(startDate,DateUtils.stringToDate( this.getPageCache().get(SKSSQZ)))) {
                        return;
                    }
                    break;
                case SKSSQZ:
                    //起止日期发生变化后重新查询
                    if (null == this.getModel().getValue(ORG_SEL)) {
                        this.getView().showErrorNotification( ResManager.loadKDString("请先选择“税务组织”。", "AbstractDraftPlugin_3", "taxc-bdtaxr-common", new Object[0]));
                        return;
                    }
                    if (StringUtil.isNotEmpty(this.getPageCache().get("code_change_end"))) {
                        //说明是组织变化后的触发，不需要重新加载
                        this.getPageCache().remove("code_change_end");
                        return;
                    }

                    Date endDate = (Date) changeData[0].getNewValue();
                    this.getPageCache().put(SKSSQZ,DateUtils.format(endDate));
                    if (!this.isValidDateNoMsg(DateUtils.stringToDate( this.getPageCache().get(SKSSQQ)),endDate)) {
                        return;
                    }
                    break;
            }
            // 重新加载数据
            this.loadData((Date) this.getModel().getValue(SKSSQQ), (Date) this.getModel().getValue(SKSSQZ));
        }
    }


    /**
     * 所属期校验（传参校验）
     * */
    protected boolean isValidDates(Date startDate, Date endDate){
        // Valid when any of the subclass tax limits accepts the range; with no limits it is always
        // invalid and shows nothing, otherwise an invalid range shows a tip listing the accepted
        // period kinds.
        boolean isvalid = false;
        String[] taxLimits = this.getTaxLimits();
        if (taxLimits.length == 0){
            return false;
        }
        for (String taxLimit : taxLimits) {
            boolean temp = DateUtils.validDateRange(taxLimit, startDate, endDate);
            // OR accumulation: one matching limit is enough, e.g. with month and season limits a
            // full quarter passes through the season check.
            isvalid |= temp;
        }
        if (!isvalid) {
            String errMsg = buildErrorMsg(taxLimits);
            this.getView().showTipNotification(errMsg);
            return false;
        }
        return true;
    }

    /**
     * 所属期校验（传参校验）
     * */
    protected boolean isValidDateNoMsg(Date startDate, Date endDate){
        // Same rule as isValidDates without the tip; used while the user is still editing period
        // fields.
        boolean isvalid = false;
        String[] taxLimits = this.getTaxLimits();
        if (taxLimits.length == 0){
            return false;
        }
        for (String taxLimit : taxLimits) {
            boolean temp = DateUtils.validDateRange(taxLimit, startDate, endDate);
            isvalid |= temp;
        }
        return isvalid;
    }
    /**
     * Builds the tip from the display names of the tax limits joined with "、", e.g. month and
     * season give their two names separated by that mark.
     */
    private String buildErrorMsg(String[] taxLimits) {
        String msgTmp = ResManager.loadKDString("所属期必须为%s。", "AbstractDraftPlugin_4", "taxc-bdtaxr-common", new Object[0]);
        List<String> nameList = new ArrayList<>(taxLimits.length);
        for (String taxLimit : taxLimits) {
            nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
        }
        return String.format(msgTmp, String.join("、", nameList));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        //增加所属期校验
        List<String> itemButton =  Arrays.asList(new String[] {NEXT_KEY, FORWARD_KEY, SAVE_KEY, CANCEL_KEY});
        String itemKey = evt.getItemKey();
        // 校验所属期
        if (itemButton.contains(itemKey))
        {
            if (!this.isValidDates((Date) this.getModel().getValue(SKSSQQ),
                    (Date) this.getModel().getValue(SKSSQZ)))
            {
                return;
            }
        }

        switch (itemKey) {
            case NEXT_KEY:
            case FORWARD_KEY:
                this.lastOrNextStep(itemKey);
                break;
            case SAVE_KEY:
                //保存
                LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）", "AbstractDraftPlugin_5", "taxc-bdtaxr-common", new Object[0]));
                // The loading mask is shown for 3000 ms while the save through the child plugin
                // runs.
                this.getView().showLoading(saveMsg, 3000);
                this.save();
                break;
            case CANCEL_KEY:
                //取消
                LocaleString cancelMsg = new LocaleString(ResManager.loadKDString("取消编辑中，请稍等（3S）", "AbstractDraftPlugin_6", "taxc-bdtaxr-common", new Object[0]));
                this.getView().showLoading(cancelMsg, 3000);
                // Cancel drops pending formula edits held in the page cache, then reopens the
                // declare page in "read" mode so unsaved input is discarded.
                FormulaService.cancel(this.getPageCache());
                this.operationSbb("read");
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //增加所属期校验
        if (!this.isValidDates((Date) this.getModel().getValue(SKSSQQ),
                (Date) this.getModel().getValue(SKSSQZ)))
        {
            return;
        }

        String itemKey = afterDoOperationEventArgs.getOperateKey();
        switch (itemKey) {
            case EDIT_KEY:
                this.operationSbb(EDIT_KEY);
                break;
            case SUBMIT_KEY:
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                this.submit(itemKey);
                break;
            case RECALC_KEY:
                this.recale();
                break;
            case FETCH_KEY:
                this.refetch();
                break;
            case CREATESBB_KEY:
                this.createsbb();
                break;
            case NEWJTD_KEY:
                this.newJtd();
                break;
            case EXPORTER_KEY:
                this.export();
                break;
            case VIEWFLOWCHART_KEY:
                this.viewFlowChart();
                break;
            case REFRESH_KEY:
                // 刷新按钮，刷新整个界面。
                this.refresh();
                break;
        }
    }

    /**
     * Recomputes the bill status, reapplies buttons for the focused step, and makes the declare
     * page editable again when the draft is not submitted.
     */
    protected void refresh() {
        // 1-查询底稿当前的提交状态（界面的提交状态），缓存起来
        String orgId = this.getPageCache().get(ORGID_KEY) != null ? this.getPageCache().get(ORGID_KEY) : "0";
        // isSubmitOrAudit is called for its side effect of writing BILL_STATUS into this page's
        // cache (its root page id is this page).
        isSubmitOrAudit(this.getView().getPageId(), orgId, this.getPageCache().get(SKSSQQ), this.getPageCache().get(SKSSQZ), this.getDraftpurpose());

        // 2-重新设置子页面的按钮状态
        this.setButtonVisible(this.getPageCache().get(FOCUS_PAGE));

        // 3-如果是未提交，则设置子页面为可编辑状态
        String billStatus = this.getPageCache().get(BILL_STATUS);
        if ("A".equals(billStatus)) {
            this.setChildViewStatus();
        }
    }
    /**
     * Looks up the draft bill for the current org, period and purpose; nothing happens when none
     * exists, and a workflow lookup failure is logged and reported as the bill not being in a
     * flow.
     */
    protected void viewFlowChart() {
        String draftpurpose = this.getDraftpurpose();
        DynamicObject object = queryDraftBillObject(this.getTemplateType(), this.getPageCache().get(ORGID_KEY), this.getPageCache().get(SKSSQQ), this.getPageCache().get(SKSSQZ), draftpurpose);
        if (object != null){
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            try {
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), object.get("id"), openStyle);
            }catch (Exception e){
                this.LOGGER.error("查看流程图异常", ThrowableHelper.toString(e));
                this.getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "TaxDeclareQueryListPlugin_23", "taxc-bdtaxr-common", new Object[0]));
            }
        }
    }

    /**
     * Exports the current tab's rows to an Excel file named from the draft number, org name, both
     * period strings and the cached sheet name, stores it as a temporary file URL and opens it in
     * the browser.
     */
    public void export() {
        String draftnumber = (String) this.getModel().getValue(RULE_CODE_FIELD);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
        String orgName = org.getString("name");
        String skssqq = DateUtils.format(((Date) this.getModel().getValue(SKSSQQ)));
        String skssqz = DateUtils.format(((Date) this.getModel().getValue(SKSSQZ)));
        String sheetName = this.getPageCache().get("sheetName");
        List<? extends BaseRowModel> data = getExportData(orgName, skssqq, skssqz);
        // getExportData returns null when the child page, entry name or DTO class is missing; that
        // and an empty list both end in the no-data tip.
        if (CollectionUtils.isEmpty(data)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页签没有可导出的数据！", "AbstractDraftPlugin_7", "taxc-bdtaxr-common", new Object[0]), 2000);
            return;
        }
        this.LOGGER.info("draftExport data: {}", JSONObject.toJSONString(data));
        // The Excel column layout comes from the class of the first row.
        File file = ExportExcelUtils.exportExcelWithSheet(null, null, data, data.get(0).getClass());
        this.LOGGER.info("draftExport data: {}", JSONObject.toJSONString(file));
        if (file == null) {
            return;
        }
        this.LOGGER.info("draftExport exist: {}" , file.exists());
        this.LOGGER.info("draftExport file: {}" , file.getAbsolutePath());
        String fileName = draftnumber + orgName + skssqq + skssqz + sheetName;
        //保存到临时文件缓存
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // 5000 is passed as the lifetime argument of the temporary file cache entry.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000);
            this.LOGGER.info("draftExport urls: {}" , urls);
            String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
            String entityNum = this.getView().getFormShowParameter().getFormId();
            // The temporary URL is registered for this app and form with a fixed permission item
            // id so that openUrl can serve the download.
            PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum, "4730fc9f000004ae");
            this.getView().openUrl(urls);
        } catch (Exception e) {
            // Any failure while saving or opening the file is rethrown as a KDBizException
            // carrying the exception text; the stream is closed in finally either way.
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            FileUtils.safeClose(in);
        }
    }

    //获取当前页签的导出数据
    protected List<? extends BaseRowModel> getExportData(String orgName, String skssqq, String skssqz) {
        // The export reads from the page whose id is cached under "draftPageId", which the step
        // pages set, not from "declarepageid".
        IFormView childView = this.getView().getView(getPageCache().get("draftPageId"));
        if (childView == null) {
            return null;
        }

        IDataModel childModel = childView.getModel();
        String entryEntityName = getPageCache().get("entryEntityName");
        String pluginName = this.getView().getPageCache().get("draftDataDtoPluginName");
        LOGGER.info("draftExport params --- orgName: {}, skssqq: {}, skssqz: {}, entryEntityName: {}, pluginName: {}", orgName, skssqq, skssqz, entryEntityName, pluginName);
        // The entry entity name and the DTO class name come from the page cache; without either
        // there is nothing to map.
        if (StringUtil.isBlank(entryEntityName) || StringUtil.isBlank(pluginName)) {
            return null;
        }
        //将动态属性对象转到pojo对象
        DynamicObjectCollection col = childModel.getEntryEntity(entryEntityName);
        // Rows of the entry entity are mapped into DTO objects of the class named by the cached
        // plugin name.
        List<? extends BaseRowModel> result = BeanUtils.dynamicToDto(pluginName, null, col, null);
        //如果底稿插件是二级分录，要对分录中每行的子项进行设值
        String pluginFeildExpandStr = this.getPageCache().get("pluginFeildExpandStr");
        // For two-level entries the sub-entry is the entry name plus this suffix, and its rows are
        // merged into the already mapped DTOs.
        if (StringUtil.isNotBlank(pluginFeildExpandStr)) {
            DynamicObjectCollection col1 = childModel.getEntryEntity(entryEntityName + pluginFeildExpandStr);
            result = BeanUtils.dynamicToDto(pluginName, result, col1, pluginFeildExpandStr);
        }

        //设置组织名称和所属期
        result.forEach((BaseRowModel el) -> {
            Object obj = el;
            obj = BeanUtils.setValueBySetMethodName(pluginName, "setOrgName", obj, orgName, String.class);
            obj = BeanUtils.setValueBySetMethodName(pluginName, "setSkssqq", obj, skssqq, String.class);
            obj = BeanUtils.setValueBySetMethodName(pluginName, "setSkssqz", obj, skssqz, String.class);
            el = JSONObject.parseObject(JSONObject.toJSONString(obj), el.getClass());
        });
        return result;
    }

    /**
     * Hook for the new-accrual-sheet operation; does nothing by default.
     */
    protected void newJtd() {
    }

    /**
     * Opens the declare form for this template type in a new main tab, passing org, period and
     * refresh "true" from the page cache.
     */
    private void createsbb() {
        Map<String, Object> customParams = new HashMap();
        String orgId = this.getPageCache().get(ORGID_KEY);
        String skssqq = this.getPageCache().get(SKSSQQ);
        String skssqz = this.getPageCache().get(SKSSQZ);
        customParams.put(ORGID_KEY, orgId);
        customParams.put(SKSSQQ, skssqq);
        customParams.put(SKSSQZ, skssqz);
        customParams.put("refresh", "true");
        // The target form is the declare page bound to the draft type in TemplateEnum.
        String declarePage = TemplateEnum.getEnumByDraftType(getTemplateType()).getDeclarePage();
        PageShowCommon.showForm(ShowType.MainNewTabPage, declarePage, this.getView(), customParams, this);
    }

    /**
     * Runs submit, unsubmit, audit or unaudit on the stored draft bill, in the list entity chosen
     * by template type and purpose, then updates buttons and, after undo operations, the declare
     * page's edit state.
     */
    private void submit(String itemKey) {
        String draftpurpose = this.getDraftpurpose();
        DynamicObject declare = queryDraftBillObject(this.getTemplateType(), this.getPageCache().get(ORGID_KEY), this.getPageCache().get(SKSSQQ), this.getPageCache().get(SKSSQZ), draftpurpose);
        if (declare != null) {
            String entity;
            // Entity choice, e.g. "draft_qysdsjb" with purpose "sjjt" runs on "tccit_sjjt_list"
            // and with any other purpose on "tccit_seasonal_dg_bill"; the five accrual VAT
            // templates share "tcvat_sjjt_draft_query", and every other template falls to
            // "tcvat_query_ybnsr".
            switch (getTemplateType()) {
                case "draft_qysdsjb":
                    if ("sjjt".equals(draftpurpose)) {
                        entity = "tccit_sjjt_list";
                    } else {
                        entity = "tccit_seasonal_dg_bill";
                    }
                    break;
                case "draft_qysdsnb":
                    entity = "tccit_year_dg_bill";
                    break;
                case "draft_zzsybnsr_sjjt":
                case "draft_zzsybnsr_ybhz_sjjt":
                case "draft_zzsybnsr_hz_zjg_sjjt":
                case "draft_zzsybnsr_yz_zjg_sjjt":
                case "draft_zzsxgmnsr_sjjt":
                    entity = "tcvat_sjjt_draft_query";
                    break;
                default:
                    entity = "tcvat_query_ybnsr";
            }
            OperationResult result = OperationServiceHelper.executeOperate(itemKey, entity, new Object[]{declare.get("id")}, OperateOption.create());
            boolean isSuccess = result.isSuccess();
            boolean isSubmitandaudit = false;
            String msg = "";
            // 提交成功再进行审核操作
            if (SUBMIT_KEY.equals(itemKey)) {
                // The bill parameter submitandaudit (false when absent) makes a successful submit
                // be followed at once by an audit on the same bill id.
                isSubmitandaudit = Optional.ofNullable(ParameterReader.getBillParameter(entity)).
                        map(e -> e.getBoolean("submitandaudit")).orElse(false);
                if (isSuccess) {
                    msg = ResManager.loadKDString("提交成功。", "AbstractDraftPlugin_9", "taxc-bdtaxr-common", new Object[0]);
                    if (isSubmitandaudit) {
                        result = OperationServiceHelper.executeOperate(AUDIT_KEY, entity,
                                new Object[]{declare.get("id")}, OperateOption.create());
                        // When the automatic audit fails, isSuccess turns false and the audit
                        // result is what showOperationResult displays, although the submit already
                        // went through.
                        isSuccess = result.isSuccess();
                        if (isSuccess) {
                            msg = ResManager.loadKDString("审核成功。", "AbstractDraftPlugin_8", "taxc-bdtaxr-common", new Object[0]);
                        }
                    }
                }
            } else {
                if (isSuccess) {
                    // Success text follows the key: audit, unaudit, or the revoke text for
                    // unsubmit.
                    msg = itemKey.equals(AUDIT_KEY) ? ResManager.loadKDString("审核成功。", "AbstractDraftPlugin_32", "taxc-bdtaxr-common", new Object[0]) : (itemKey.equals(UNAUDIT_KEY) ? ResManager.loadKDString("反审核成功。", "AbstractDraftPlugin_33", "taxc-bdtaxr-common", new Object[0]) :
                            ResManager.loadKDString("撤销成功。", "AbstractDraftPlugin_34", "taxc-bdtaxr-common", new Object[0]));
                }
            }

            if (isSuccess) {
                this.getView().showSuccessNotification(msg);
                // 设置按钮状态
                this.setBtnStatus(declare, itemKey, isSubmitandaudit);
                // After unsubmit or unaudit the open declare page is switched back to edit mode,
                // but only when one is recorded.
                if ((UNSUBMIT_KEY.equals(itemKey) || UNAUDIT_KEY.equals(itemKey)) && this.getPageCache().get("declarepageid") != null) {
                    //申报表恢复可编辑状态
                    this.setChildViewStatus();
                }
            } else {
                this.getView().showOperationResult(result);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("底稿数据不存在或已被删除，请重新生成！", "AbstractDraftPlugin_10", "taxc-bdtaxr-common", new Object[0]));
        }
    }

    /**
     * Sets toolbar visibility and mutual enablement after a successful operation; submit followed
     * by audit matches the audited layout, and undo operations lay out buttons by which step is
     * focused.
     */
    private void setBtnStatus(DynamicObject dynamicObject, String itemKey, boolean isSubmitandaudit) {
        if (dynamicObject != null) {
            String focuspage = this.getPageCache().get("focuspage");
            // 提交
            if (itemKey.equals(SUBMIT_KEY)) {
                if (isSubmitandaudit) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY, VIEWFLOWCHART_KEY});
                    this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SAVE_KEY, RECALC_KEY, FETCH_KEY, CANCEL_KEY, FASTSETTING_KEY});
                    // 按钮功能互斥
                    this.getView().setEnable(Boolean.TRUE, new String[]{UNAUDIT_KEY});
                    this.getView().setEnable(Boolean.FALSE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY, VIEWFLOWCHART_KEY});
                    this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SAVE_KEY, RECALC_KEY, FETCH_KEY, CANCEL_KEY, FASTSETTING_KEY});
                    // 按钮功能互斥
                    this.getView().setEnable(Boolean.TRUE, new String[]{UNSUBMIT_KEY, AUDIT_KEY});
                    this.getView().setEnable(Boolean.FALSE, new String[]{SUBMIT_KEY, UNAUDIT_KEY});
                }
            }

            // 反提交或者反审核
            if (itemKey.equals(UNSUBMIT_KEY) || itemKey.equals(UNAUDIT_KEY)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{VIEWFLOWCHART_KEY});
                // 按钮功能互斥
                this.getView().setEnable(Boolean.TRUE, new String[]{SUBMIT_KEY});
                this.getView().setEnable(Boolean.FALSE, new String[]{UNSUBMIT_KEY});
                // Step 1 and middle steps show recalc and fast setting and hide submit-related
                // items; only the last step, the declare report, shows submit, unsubmit, edit and
                // recalc.
                if ("1".equals(focuspage)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{RECALC_KEY, FASTSETTING_KEY});
                    this.getView().setVisible(Boolean.FALSE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY, EDIT_KEY});
                } else if (String.valueOf(declarePageMap.size()).equals(focuspage)) {
                    //申报表页签
                    this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, EDIT_KEY, RECALC_KEY});
                    this.getView().setVisible(Boolean.FALSE, new String[]{AUDIT_KEY, UNAUDIT_KEY});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{RECALC_KEY, FASTSETTING_KEY});
                    this.getView().setVisible(Boolean.FALSE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY, EDIT_KEY});
                }
            }
            // 审核
            if (itemKey.equals(AUDIT_KEY)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY, VIEWFLOWCHART_KEY});
                this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SAVE_KEY, RECALC_KEY, FETCH_KEY, CANCEL_KEY, FASTSETTING_KEY});
                // 按钮功能互斥
                this.getView().setEnable(Boolean.TRUE, new String[]{UNAUDIT_KEY});
                this.getView().setEnable(Boolean.FALSE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY});
            }
        }
    }

    /**
     * 一旦主页面的提交状态发生了变化，申报表的界面状态应随着变化
     */
    private void setChildViewStatus() {
        // Both the view status and its show parameter are set to EDIT, and sendFormAction pushes
        // the change of the child page to the client.
        IFormView childView = this.getView().getView(this.getPageCache().get("declarepageid"));
        if (childView != null) {
            childView.setStatus(OperationStatus.EDIT);
            childView.getFormShowParameter().setStatus(OperationStatus.EDIT);
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * Saves through the declare page's own plugin: the first child plugin whose name ends with
     * "TaxDeclarePlugin" must have a public saveClick(IPageCache), which is invoked by reflection
     * with the child's page cache.
     */
    public void save() {
        // 调用子页面插件的保存方法
        String pageid = this.getPageCache().get("declarepageid");

        IFormView childView = this.getView().getView(pageid);

        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            // 只调用名称以TaxDeclarePlugin结尾的插件
            if (name.endsWith("TaxDeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        // Without a matching plugin no save runs, yet the operation log below is still written.
        if (null != taxDeclarePlugin) {
            Class pluginClass = taxDeclarePlugin.getClass();
            try {
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class);
                saveClick.invoke(taxDeclarePlugin, childPageCache);
            } catch (Exception e) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "AbstractDraftPlugin_11", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            // After a successful save the declare page is reopened in read mode.
            this.operationSbb("read");
        }
        //记录操作日志
        Object draftnumber = this.getModel().getValue(RULE_CODE_FIELD);
        String appId = this.getView().getFormShowParameter().getAppId();
        String appname = appidCategoryMap.get(appId);
        String operateName = ResManager.loadKDString("保存", "AbstractDraftPlugin_12", "taxc-bdtaxr-common", new Object[0]);
        String operateDescription = String.format(ResManager.loadKDString("底稿编码为%s的底稿保存成功", "AbstractDraftPlugin_13", "taxc-bdtaxr-common", new Object[0]), draftnumber);
        if ("zzs".equals(appname)) {
            //增值税
            OperatorDialogUtils.operateDialog("zzs", "tcvat_draft_page", operateName, operateDescription);
        }
        if ("yhs".equals(appname)) {
            //印花税
            OperatorDialogUtils.operateDialog("yhs", "tcsd_draft_page", operateName, operateDescription);
        }
        if ("xfs".equals(appname)) {
            //消费税
            OperatorDialogUtils.operateDialog("tcct", "tcct_draft_edit", operateName, operateDescription);
        }
    }

    /**
     * Asks for confirmation; a Yes in the dialog reaches confirmCallBack with id "refetch", which
     * starts the background job.
     */
    private void refetch() {
        // 重新取数前进行二次确认
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("refetch",this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDraftPlugin_14", "taxc-bdtaxr-common", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDraftPlugin_15", "taxc-bdtaxr-common", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = getReFetchMsg();
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * Same confirmation flow as refetch with callback id "recalc"; subclasses can change the text
     * through getMsg.
     */
    protected void recale() {
        // 重新计算前进行二次确认
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("recalc",this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDraftPlugin_14", "taxc-bdtaxr-common", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDraftPlugin_15", "taxc-bdtaxr-common", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = getMsg();
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    protected String getMsg() {
        return ResManager.loadKDString("重新计算将导致原有底稿数据被清空且重新计算，是否要执行此操作？", "AbstractDraftPlugin_16", "taxc-bdtaxr-common", new Object[0]);
    }

    protected  String getReFetchMsg(){
        return ResManager.loadKDString("重新取数将导致底稿内非手工修改单元格数据被清空且重新计算，是否要执行此操作？", "AbstractDraftPlugin_30", "taxc-bdtaxr-common", new Object[0]);
    }
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String orgId = this.getPageCache().get("orgid");
        String startdate = this.getPageCache().get(SKSSQQ);
        String enddate = this.getPageCache().get(SKSSQZ);
        String draftpurpose = this.getPageCache().get("draftpurpose");

        String status = null == orgId ? "0" : StatusUtils.getStatus(this.getTemplateType(), orgId, startdate, enddate, draftpurpose);
        if (key.startsWith("step")) {
            // The org must still be a valid tax main record; getData is cast to boolean, so a null
            // result would fail here.
            if (orgId != null && !(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgId)).getData()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "AbstractDraftPlugin_17", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            String step = key.replace("step", "");
            String focuspage = this.getPageCache().get("focuspage");
            // Clicking the step already shown does nothing.
            if (step.equals(focuspage)) {
                return;
            }

            // Example: with status "3", steps 1 to 3 can be opened and a click on step 4 is
            // ignored without a message.
            if (Integer.parseInt(status) >= Integer.parseInt(step)) {
                // 切换步骤前的校验
                if (!checkBeforeNextStep(orgId, startdate, enddate, status, step)) {
                    return;
                }
                if (!showInnerTbPage(step, orgId)) {
                    return;
                } else if ("3".equals(step)) {
                    markEditStatus();
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // 重新计算：清除数据并回到第一步
        if ("recalc".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            String orgId = this.getPageCache().get("orgid");
            String startdate = this.getPageCache().get(SKSSQQ);
            String enddate = this.getPageCache().get(SKSSQZ);
            String draftpurpose = this.getPageCache().get("draftpurpose");
            if (orgId == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDraftPlugin_3", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            String templateType = getTemplateType();
            //清除数据并置为第一步
            EngineHandler handler = EngineHandlerFactory.createHandler(TemplateEnum.getEnumByDraftType(templateType).getDeclareType());
            EngineModel engineModel = getEngineModel(orgId, startdate, enddate, draftpurpose);
            handler.getEngineList().forEach(engine -> engine.deleteData(engineModel));
            deleteAllDraftData(templateType, orgId, startdate, enddate);
            StatusUtils.updateStatus(templateType, orgId, startdate, enddate, "1", draftpurpose);
            showInnerTbPage("1", orgId);
            // Cached formula results are dropped so step 1 does not show old values.
            CacheUtils.getInstance().setDataResult(this.getPageCache(), null);
        }
        // Refetch keeps hand-adjusted cells (remove flag FALSE) and runs as a background job for
        // the focused step.
        if ("refetch".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            String orgId = this.getPageCache().get("orgid");
            String startdate = this.getPageCache().get(SKSSQQ);
            String enddate = this.getPageCache().get(SKSSQZ);
            String declaretype = this.getPageCache().get("declaretype");
            String focuspage = this.getPageCache().get("focuspage");
            if (orgId == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDraftPlugin_3", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            //走重新取数逻辑，走后台任务
            dispatch(orgId, startdate, enddate, declaretype, "refetch", Boolean.FALSE, focuspage);
        }
    }

    /**
     * Packs the refetch arguments into the job parameter map, lets subclasses add more through
     * addCustomParams, then dispatches.
     */
    protected void dispatch(String orgId, String startdate, String enddate, String declaretype, String calcType, Boolean removeAdjustByHand, String focuspage) {
        Map<String, Object> params = new HashMap(16);
        params.put("orgId", orgId);
        params.put("startdate", startdate);
        params.put("enddate", enddate);
        params.put("declaretype", declaretype);
        params.put("remove_adjust_by_hand", removeAdjustByHand);
        params.put("calcType", calcType);
        params.put("focuspage", focuspage);
        addCustomParams(params);
        dispatch(params);
    }

    /**
     * Hook for extra job parameters; does nothing by default.
     */
    protected void addCustomParams(Map<String, Object> params) {
    }

    /**
     * Starts a realtime job run as the current user in the current language with the given
     * parameters; the task class comes from getTaskClassName, which a subclass supplies since the
     * default is empty.
     */
    protected void dispatch(Map<String, Object> customParams) {
        String appId = this.getView().getFormShowParameter().getAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getJobName());
        jobInfo.setId(getJobId());
        jobInfo.setTaskClassname(this.getTaskClassName());
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
        jobInfo.setParams(customParams);
        // "taskcloseback" is the action id closedCallBack waits for when the progress form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(this.getCaption());
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The progress form can be sent to the background; getClickClassName names the handler for
        // clicks on it.
        jobFormInfo.setCanBackground(true);
        String clickClassName = getClickClassName();
        jobFormInfo.setClickClassName(clickClassName);
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    protected String getCaption() {
        return ResManager.loadKDString("规则取数进度", "AbstractDraftPlugin_31", "taxc-bdtaxr-common", new Object[0]);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the progress form close is handled here: its return data must be a Map with a
        // non-blank "taskinfo" JSON string, and taskEndCallBack runs only when the decoded task
        // has ended.
        super.closedCallBack(closedCallBackEvent);
        if (StringUtil.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map) returnData;
                if (result.containsKey("taskinfo")) {
                    //任务结束后回调
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtil.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        if (taskInfo.isTaskEnd()) {
                            this.taskEndCallBack(taskInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hook run after a background task has ended; does nothing by default.
     */
    public void taskEndCallBack(TaskInfo taskInfo) {
    }

    protected String getJobName() {
        return "";
    }

    /**
     * A new random id per dispatch, so two dispatches never share a job id.
     */
    protected String getJobId() {
        return UUID.randomUUID().toString();
    }

    protected String getTaskClassName() {
        return "";
    }

    protected String getClickClassName() {
        return CalcTaskClick.class.getName();
    }

    /**
     * Builds the engine input from org and period plus custom values; deadLine and taxPayerType
     * are read from the page cache and may be null.
     */
    protected EngineModel getEngineModel(String orgId, String startdate, String enddate, String draftpurpose) {
        EngineModel engineModel = new EngineModel(orgId, startdate, enddate);
        engineModel.addCustom("draftpurpose", draftpurpose);
        // taxperiod is the first seven characters of the start string, e.g. the year-month part of
        // a formatted date; a start string shorter than seven characters throws.
        engineModel.addCustom("taxperiod", startdate.substring(0, 7));
        engineModel.addCustom("deadLine", this.getPageCache().get("deadLine"));
        engineModel.addCustom("skssqq", startdate);
        engineModel.addCustom("skssqz", enddate);
        engineModel.addCustom("taxPayerType", this.getPageCache().get("taxPayerType"));
        return engineModel;
    }

    /**
     * Redraws the step bar for this focus and status, sets buttons for the step, and records the
     * focus page.
     */
    protected void lightenForStatus(String focuspage, String status) {
        // 调整按钮状态
        DraftStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, this.getView());
        this.setButtonVisible(focuspage);
        this.getPageCache().put(FOCUS_PAGE, focuspage);
    }

    /**
     * 设置按钮状态
     *
     * @param focuspage
     */
    protected void setButtonVisible(String focuspage) {
        if ("1".equals(focuspage)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{FORWARD_KEY, FETCH_KEY, EDIT_KEY, EXPORTER_KEY, SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY, CREATESBB_KEY, SAVE_KEY, CANCEL_KEY,NEWJTD_KEY});
            this.getView().setVisible(Boolean.TRUE, new String[]{NEXT_KEY, REFRESH_KEY});
            this.setSubmitAuditButton(this.getPageCache().get(BILL_STATUS));
        } else if (focuspage.equals(String.valueOf(declarePageMap.size()))) {
            this.getView().setVisible(Boolean.TRUE, new String[]{FORWARD_KEY, CREATESBB_KEY, REFRESH_KEY});
            // On the last step submit, unsubmit and edit stay hidden once the status is non-blank
            // and not "A".
            if (!"A".equals(this.getPageCache().get(BILL_STATUS)) && !StringUtils.isBlank(this.getPageCache().get(BILL_STATUS))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, EDIT_KEY});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, EDIT_KEY});
            }
            this.setSubmitAuditButton(this.getPageCache().get(BILL_STATUS));
            this.getView().setVisible(Boolean.FALSE, new String[]{EXPORTER_KEY, NEXT_KEY, SAVE_KEY, CANCEL_KEY,FASTSETTING_KEY});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{EXPORTER_KEY, FORWARD_KEY, NEXT_KEY, REFRESH_KEY});
            this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY, CREATESBB_KEY, SAVE_KEY, CANCEL_KEY,NEWJTD_KEY});
            this.setSubmitAuditButton(this.getPageCache().get(BILL_STATUS));
            // Refetch is offered on middle steps only while the draft is not submitted.
            if ("A".equals(this.getPageCache().get(BILL_STATUS)) || StringUtils.isBlank(this.getPageCache().get(BILL_STATUS))){
                this.getView().setVisible(Boolean.TRUE, new String[]{FETCH_KEY});
            }
        }
    }

    /**
     * Applies visibility and mutual enablement for a bill status: "B" enables unsubmit and audit,
     * "C" only unaudit, and "A" or blank enables submit only and shows fast setting and recalc.
     */
    protected void setSubmitAuditButton(String billstatus) {
        if (!"A".equals(billstatus) && !StringUtils.isBlank(billstatus)) {
            if ("B".equals(billstatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY, VIEWFLOWCHART_KEY});
                this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY,FASTSETTING_KEY,RECALC_KEY});
                // 按钮功能互斥
                this.getView().setEnable(Boolean.TRUE, new String[]{UNSUBMIT_KEY, AUDIT_KEY});
                this.getView().setEnable(Boolean.FALSE, new String[]{SUBMIT_KEY, UNAUDIT_KEY});
            } else if ("C".equals(billstatus)) {
                // 已审核
                this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY, VIEWFLOWCHART_KEY});
                this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY,FASTSETTING_KEY,RECALC_KEY});
                // 按钮功能互斥
                this.getView().setEnable(Boolean.TRUE, new String[]{UNAUDIT_KEY});
                this.getView().setEnable(Boolean.FALSE, new String[]{SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY});
            }
        } else {
            // 未提交
            this.getView().setVisible( Boolean.TRUE ,new String[]{FASTSETTING_KEY , RECALC_KEY});
            this.getView().setVisible(Boolean.FALSE, new String[]{AUDIT_KEY, UNAUDIT_KEY, VIEWFLOWCHART_KEY});
            // 按钮功能互斥
            this.getView().setEnable(Boolean.TRUE, new String[]{SUBMIT_KEY});
            this.getView().setEnable(Boolean.FALSE, new String[]{UNSUBMIT_KEY});
        }
    }

    /**
     * Shows a step page after checks in order: subclass hook, period, template type, unsupported
     * aviation templates, and the jump rule. It then builds parameters, determines read-only
     * state, refreshes attachments and opens the page in the content tab. Returns false when any
     * check stops it.
     */
    protected boolean showInnerTbPage(String focuspage, String orgId) {
        if (!beforeShowInnerTbPage(focuspage, orgId)){
            return false;
        }
        //增加所属期校验
        if (!this.isValidDates((Date) this.getModel().getValue(SKSSQQ),
                (Date) this.getModel().getValue(SKSSQZ)))
        {
            return false;
        }

        // An empty string stands in for a missing date so the status lookup and parameters get a
        // string.
        String startdate = Optional.ofNullable((Date) this.getModel().getValue("skssqq")).map(date -> DateUtils.format(date)).orElseGet(() -> "");
        String enddate = Optional.ofNullable((Date) this.getModel().getValue("skssqz")).map(date -> DateUtils.format(date)).orElseGet(() -> "");
        String draftpurpose = this.getPageCache().get("draftpurpose");
        //模板类型
        String tempateType = getTemplateType();
        if (StringUtil.isBlank(tempateType)){
            return false;
        }
        //增值税总分支机构，所属期底稿不处理
        if (tempateType.endsWith("zzsybnsr_zjg") || tempateType.endsWith("zzsybnsr_fzjg")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY, FETCH_KEY});
            this.getView().showTipNotification(ResManager.loadKDString("航空运输企业暂不支持汇总申报", "AbstractDraftPlugin_18", "taxc-bdtaxr-common", new Object[0]), null);
            return false;
        }
        // Recalc and refetch are shown here and hidden again below when the draft turns out to be
        // read-only.
        this.getView().setVisible(Boolean.TRUE, new String[]{RECALC_KEY, FETCH_KEY});
        // 底稿步骤状态，由模板类型、组织、时间、底稿用途查询
        String status = StatusUtils.getStatus(tempateType, orgId, startdate, enddate, draftpurpose);
        this.getPageCache().put(STATUS, status);
        // Steps 1 to 5 cannot skip ahead: e.g. status "2" allows step 3 but not step 4; steps 6
        // and higher are not checked here.
        if (Integer.parseInt(focuspage) < 6) {
            if (Integer.parseInt(focuspage) - Integer.parseInt(status) > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("此步骤未进行完毕或失败，不能进行下一步操作!", "AbstractDraftPlugin_19", "taxc-bdtaxr-common", new Object[0]));
                return false;
            }
        }
        // Steps 1 and 6 refresh the draft number.
        if ("1".equals(focuspage) || "6".equals(focuspage)) {
            this.setRuleCode();
        }
        // 动态修改间距
        this.setButtonStyle(focuspage);
        // The standard keys are put after the subclass map, so they overwrite any same-named
        // subclass entries.
        Map<String, Object> customParams = this.createCustomParams(orgId, startdate, enddate, status, focuspage);
        customParams.put(ORGID_KEY, orgId);
        customParams.put(STATUS, status);
        // 子页面通过rootPageId访问主页面
        String rootPageId = this.getView().getPageId();
        // Child pages use rootPageId to reach this page.
        customParams.put("rootPageId", rootPageId);
        customParams.put(SKSSQQ, startdate);
        customParams.put(SKSSQZ, enddate);
        customParams.put("totalsteps", this.getDeclarePageMap().size());
        customParams.put(FOCUS_PAGE, focuspage);
        customParams.put("draftpurpose", draftpurpose);
        String draftTable = DraftService.getDraftTable(draftpurpose);
        customParams.put("draftTable", draftTable);
        // Read-only means the declare report or draft is submitted or audited; the call also
        // caches BILL_STATUS and may show a tip.
        boolean readonly = this.isSubmitOrAudit(rootPageId, orgId, startdate, enddate, draftpurpose);
        DynamicObject draftObject = StatusUtils.queryOne(tempateType, orgId, startdate, enddate, draftpurpose);
        // showAttachment runs before DRAFT_ID is cached below, so it can compare the new draft id
        // against the previous one.
        customParams.put(DRAFT_ID, null != draftObject ? draftObject.getString("id") : null);
        showAttachment(draftObject,readonly);
        if (draftObject != null){
            String draftid = draftObject.getString("id");
            this.getPageCache().put(DRAFT_ID, draftid);
        }

        this.getView().setVisible(!readonly, new String[]{RECALC_KEY, FETCH_KEY});
        customParams.put("billstatus", this.getPageCache().get(BILL_STATUS));
        customParams.put(READ_ONLY, readonly);
        Object scene = this.getView().getFormShowParameter().getCustomParam("scene");
        customParams.put("scene", scene);
        // The workflow view scene hides the toolbar flex.
        if ("workflowview".equals(scene)) {
            this.getView().setVisible(false, new String[]{"toolbarapflex"});
        }
        FormShowParameter param = createShowParameter(focuspage, orgId, startdate, enddate, readonly);
        // A page type other than Form or Bill yields no parameter: no page opens and the method
        // still returns true.
        if (null != param) {
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey(CONTENT_TAB);
            String pageid = param.getPageId();
            // The new child page id is cached before lightenForStatus so later save, cancel and
            // edit calls reach this page.
            this.getPageCache().put("declarepageid", pageid);
            this.lightenForStatus(focuspage, status);
            // 核定零申报组织不允许操作页签内容
            String appId = this.getView().getFormShowParameter().getAppId();
            // orgId must be a numeric string here; zero-declare orgs still get the page but its
            // container is disabled.
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appId, "zerodeclare", Long.parseLong(orgId));
            if (zerodeclare) {
                //核定组织,不可操作
                String orgname = OrgUtils.getOrgNameById(orgId);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制申报底稿。", "AbstractDraftPlugin_1", "taxc-bdtaxr-common", new Object[0]),
                        orgname));
            }
            this.getView().setEnable(!zerodeclare, new String[]{CONTENT_TAB});
            this.getView().showForm(param);
        }

        return true;
    }

    /**
     * 根据页签配置调整工具栏右边距
     */
    public void setButtonStyle(String focuspage) {
        Map<String, Object> style = new HashMap<>(1);
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> margin = new HashMap<>();
        DeclarePageType declarePageType = declarePageMap.get(focuspage);
        String pageTypeStyle = declarePageType.getStyle();
        if (StringUtil.isBlank(pageTypeStyle)) {
            pageTypeStyle = "0px";
        }
        margin.put("r", pageTypeStyle);
        style.put("m", margin);
        map.put("s", style);
        this.getView().updateControlMetadata(TOOLBAR_FLEX, map);
    }

    /**
     * 校验所属期不得早于企业登记时间
     *
     * @param orgId
     * @param enddate
     * @return
     */
    private boolean verifyRegisterTime(String orgId, String enddate) {
        // Fails only when the org's registration time is after the period end; no org id, no tax
        // main record or no registration time all pass.
        boolean isSuss = true;
        if (StringUtil.isNotBlank(orgId)) {
            DynamicObject dynamicObject = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
            if (dynamicObject == null) {
                return true;
            }
            java.util.Date fregistertime = dynamicObject.getDate("registertime");
            if (Objects.nonNull(fregistertime)) {
                // Example: an org registered after the end of the chosen period gets the error and
                // Next stops.
                if (fregistertime.after(DateUtils.stringToDate(enddate))){
                    isSuss = false;
                    this.getView().showErrorNotification(ResManager.loadKDString("当前确认申报的所属税期不得早于企业登记时间。", "AbstractDraftPlugin_20", "taxc-bdtaxr-common", new Object[0]));
                }
            }
            return isSuss;
        } else {
            return true;
        }
    }

    /**
     * Form pages open by form id; Bill pages also open the existing record found by
     * queryDynamicObject, or a new bill when none exists; read-only shows either in VIEW status.
     */
    private FormShowParameter createShowParameter(String focuspage, String orgId, String startdate, String enddate, boolean readonly) {
        DeclarePageType declarePageType = declarePageMap.get(focuspage);
        String entity = declarePageType.getEntity();
        if (declarePageType.getShowType().equals("Form")) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(entity);
            param.setStatus(readonly ? OperationStatus.VIEW : OperationStatus.EDIT);
           return param;
        } else if (declarePageType.getShowType().equals("Bill")) {
            //如果已存在单据，则打开该单据
            BillShowParameter billParam = new BillShowParameter();
            billParam.setFormId(entity);
            billParam.setStatus(readonly ? OperationStatus.VIEW : OperationStatus.EDIT);
            DynamicObject object = queryDynamicObject(focuspage, this.getTemplateType(), orgId,startdate,enddate);
            if (object != null){
                billParam.setPkId(object.get("id"));
            }
            return billParam;
        }
        return null;
    }

    /**
     * Decides read-only state: for non-"sjjt" drafts the declare report status is checked first,
     * and only when it is "A" is the draft status used instead, changing the message subject to
     * the draft.
     */
    private boolean isSubmitOrAudit(String rootPageId, String orgId, String startdate, String enddate, String draftpurpose) {
        String billstatus = "A";
        String message = ResManager.loadKDString("申报表", "AbstractDraftPlugin_21", "taxc-bdtaxr-common", new Object[0]);
        String templateid = getTemplateType();
        if (!"sjjt".equals(draftpurpose)){
            DynamicObject declareReportStatus = StatusUtils.queryDeclareReport(templateid, orgId, startdate, enddate);
            // A declare report found with a blank status leaves billstatus blank, so the draft is
            // not consulted and getBillStatus returns false.
            if (declareReportStatus != null) {
                //申报表状态
                billstatus = declareReportStatus.getString("billstatus");
                this.getPageCache().put(DECLARE_STATUS, billstatus);
            } else {
                this.getPageCache().put(DECLARE_STATUS, "A");
            }
        }

        if ("A".equals(billstatus)) {
            //未提交 查询底稿的状态
            DynamicObject object = StatusUtils.queryOne(this.getTemplateType(), orgId, startdate, enddate, draftpurpose);
            if (object != null) {
                billstatus = object.getString("billstatus");
                message = ResManager.loadKDString("底稿", "AbstractDraftPlugin_22", "taxc-bdtaxr-common", new Object[0]);
            }
        }
        return getBillStatus(rootPageId, billstatus, startdate, enddate, message);
    }

    /**
     * Writes the status into the root page cache and returns true for a non-blank status other
     * than "A"; the not-editable tip appears only when a tax limit tip exists, the page is not
     * read-only and the scene is not the workflow view.
     */
    private boolean getBillStatus(String rootPageId, String billstatus, String startdate, String enddate, String message) {
        IFormView rootView = this.getView().getView(rootPageId);
        IPageCache rootCache = rootView.getService(IPageCache.class);
        // 缓存状态用作刷新界面使用
        rootCache.put(BILL_STATUS, billstatus);
        // 已提交或者已审核
        if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
            DynamicObject org = (DynamicObject) rootView.getModel().getValue("org");
            String orgName = null != org ? org.getString("name") : "";
            String statusName = ResManager.loadKDString("提交", "AbstractDraftPlugin_23", "taxc-bdtaxr-common", new Object[0]);
            // "C" is reported as audited, any other non-"A" status as submitted.
            if ("C".equals(billstatus)) {
                statusName = ResManager.loadKDString("审核", "AbstractDraftPlugin_24", "taxc-bdtaxr-common", new Object[0]);
            }
            String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
            if (!taxlimitStr.equals("")) {
                if (!READONLY && !"workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene"))) {
                    String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期%3$s已%4$s，不支持修改。", "AbstractDraftPlugin_25", "taxc-bdtaxr-common", new Object[0]), orgName, taxlimitStr, message, statusName);
                    rootView.showTipNotification(msg, 5000);
                }
                this.getView().sendFormAction(rootView);
            }
            return true;
        }
        return false;
    }

    /**
     * Reopens the last-step declare page in the content tab with the old page's parameters plus
     * the operation, current sheet id and name and refresh "false", then swaps edit against save
     * and cancel.
     */
    public void operationSbb(String operationType) {
        String oldPageId = this.getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(oldPageId);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        String sheetId = childPageCache.get("sheetid");
        String sheetname = childPageCache.get("sheetname");
        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
        FormShowParameter param = new FormShowParameter();
        // The map belongs to the old child's show parameter and is changed in place before being
        // passed to the new page.
        customParams.put("operation", operationType);
        customParams.put("sheetid", sheetId);
        customParams.put("refresh", "false");
        if (StringUtils.isNotBlank(sheetname)) {
            customParams.put("sheetname", sheetname);
        }
        param.setFormId(getDeclarePageEntity());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        // The new page id replaces "declarepageid" so later save and cancel find the reopened
        // page.
        String pageid = param.getPageId();
        this.getPageCache().put("declarepageid", pageid);
        customParams.put("declarepageid", pageid);
        param.setCustomParams(customParams);
        this.getView().showForm(param);
        if (EDIT_KEY.equals(operationType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY});
            this.getView().setVisible(Boolean.TRUE, new String[]{SAVE_KEY});
            this.getView().setVisible(Boolean.TRUE, new String[]{CANCEL_KEY});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{EDIT_KEY});
            this.getView().setVisible(Boolean.FALSE, new String[]{SAVE_KEY});
            this.getView().setVisible(Boolean.FALSE, new String[]{CANCEL_KEY});
        }
    }

    /**
     * Moves one step forward or back. Forward checks read-only limits, org validity, registration
     * time, the subclass check and declare type "312", then, under a distributed cache entry,
     * saves initial data, runs engines when the step is new and opens the page; back only opens
     * the previous page.
     */
    private void lastOrNextStep(String itemKey) {
        String focusPage = this.getPageCache().get(FOCUS_PAGE);
        String orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG_SEL)).map(o -> o.getString("id")).orElseGet(() -> "0");
        String startdate = Optional.ofNullable((Date) this.getModel().getValue(SKSSQQ)).map(date -> DateUtils.format(date)).orElseGet(() -> "");
        String enddate = Optional.ofNullable((Date) this.getModel().getValue(SKSSQZ)).map(date -> DateUtils.format(date)).orElseGet(() -> "");
        String draftpurpose = this.getDraftpurpose();
        // accountorg defaults to "0" and is stored as a Long on a new draft.
        String accountorg = Optional.ofNullable(getPageCache().get("accountorg")).orElseGet(() -> "0");
        String status = StatusUtils.getStatus(getTemplateType(), orgId, startdate, enddate, draftpurpose);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // READONLY is refreshed on every navigation from the current show parameters.
        READONLY = customParams.get("declarefinish") == null ? false : (boolean) customParams.get("declarefinish");
        // Read-only drafts cannot move past stored data: with focus "2" and status "2", Next would
        // need step 3 and shows the no-data error.
        if (READONLY && NEXT_KEY.equals(itemKey) && Integer.parseInt(focusPage) + 1 > Integer.parseInt(status)) {
            this.getView().showErrorNotification(ResManager.loadKDString("系统未检测到有存储的底稿数据。", "AbstractDraftPlugin_26", "taxc-bdtaxr-common", new Object[0]));
            return;
        }
        // A missing org gives "0" here, which leads to the choose-org error.
        if (focusPage != null && !"0".equals(orgId)) {
            if (!(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgId)).getData()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "AbstractDraftPlugin_17", "taxc-bdtaxr-common", new Object[0]));
                return;
            } else {
                this.getPageCache().put(STATUS, status);
                if (NEXT_KEY.equals(itemKey)) {
                    String newFocusPage = String.valueOf(Integer.parseInt(focusPage) + 1);
                    //第一步时校验所属期不得早于企业登记时间
                    if (focusPage.equals("1")) {
                        if (!verifyRegisterTime(orgId, enddate)) {
                            return;
                        }
                    }
                    //进入下一步前的校验
                    if (!checkBeforeNextStep(orgId, startdate, enddate, status, newFocusPage)) {
                        return;
                    }
                    // 申报类型为312时不出具申请表
                    if ("312".equals(this.getPageCache().get("declaretype"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("当前组织本年度暂不需要出具申请表", "AbstractDraftPlugin_27", "taxc-bdtaxr-common", new Object[0]));
                        return;
                    }
                    String appid = this.getView().getFormShowParameter().getAppId();
                    String key = String.format("tax_%s_%s_%s", appid,orgId,startdate,enddate);
                    // 通过分布式缓存加锁，防止重复点击
                    if (StringUtil.isBlank(DistributeCacheHelper.get(key))) {
                        DistributeCacheHelper.put(key, "draft", 300);
                        this.LOGGER.info("========================createDraftCache=======,cacheKey=" + key);
                        try {
                            // 保存当前页数据，新增底稿状态和底稿数据
                            if (newFocusPage.equals("2") && "1".equals(status) || newFocusPage.equals("7") && "6".equals(status)) {
                                //保存上一页的数据
                                String policypageid = this.getPageCache().get("declarepageid");
                                DynamicObject dataEntity = this.getView().getView(policypageid).getModel().getDataEntity(true);
                                OperationResult result = OperationServiceHelper.executeOperate("save", dataEntity.getDataEntityType().getName(), new DynamicObject[]{dataEntity}, OperateOption.create());
                                if (!result.isSuccess()) {
                                    this.getView().showOperationResult(result);
                                    return;
                                }
                                //保存底稿状态
                                StatusUtils.createStatus(this.getTemplateType(), orgId, startdate, enddate, "2", draftpurpose, accountorg);
                                // 收起第一步的步骤
                                DraftStepsUtils.resetSteps(getDeclarePageMap().size(), this.getPageCache().get("focuspage"), "2", this.getView());
                                // 新增底稿数据，存储规则编码
                                saveDraftNumber(orgId, startdate, enddate, draftpurpose, accountorg);
                            }
                            // The DTO carries the old status and the target step; the subclass
                            // engine run may mark it asynchronous.
                            DraftPluginDto draftPluginDto = new DraftPluginDto(orgId, startdate, enddate, status, newFocusPage);
                            // Engines run only when the target step is beyond the stored status,
                            // and the status is raised to the target step after they finish.
                            if (Integer.parseInt(newFocusPage) > Integer.parseInt(status)) {
                            	long time1 = System.currentTimeMillis();
                                this.runEngineBeforeNextStep(draftPluginDto);
                                long time2 = System.currentTimeMillis();
                                StatusUtils.updateStatus(this.getTemplateType(), orgId, startdate, enddate, newFocusPage, draftpurpose);
                                long time3 = System.currentTimeMillis();
                                DraftStepsUtils.resetSteps(getDeclarePageMap().size(), newFocusPage, status, getView());
                                long time4 = System.currentTimeMillis();
                                this.LOGGER.info("年报第一步到第二步执行耗时 ========= runEngineBeforeNextStep：{}，updateStatus：{}，resetSteps：{}，total：{}",
                                        time2-time1, time3-time2,time4-time3,time4-time1);
                            }
                            // An asynchronous run leaves opening the page to later code.
                            if ("1".equals(draftPluginDto.getAsyn())) {
                                // 异步执行，无需进行后续
                                return;
                            }
                            if (!this.showInnerTbPage(newFocusPage, orgId)) {
                                return;
                            }
                            // The focus page is cached only after the page opened.
                            this.getPageCache().put(FOCUS_PAGE, newFocusPage);
                            if ("3".equals(newFocusPage)) {
                                markEditStatus();
                            }
                        } finally  {
                            DistributeCacheHelper.remove(key);
                            this.LOGGER.info("========================DeleteDraftCache=======,cacheKey=" + key);
                        }
                    }
                } else {
                    // Going back opens the previous step; showInnerTbPage's jump rule does not
                    // block lower steps.
                    String newFocusPage = String.valueOf(Integer.parseInt(focusPage) - 1);
                    if (!this.showInnerTbPage(newFocusPage, orgId)) {
                        return;
                    }
                    this.getPageCache().put(FOCUS_PAGE, newFocusPage);
                }
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDraftPlugin_3", "taxc-bdtaxr-common", new Object[0]));
        }
    }

    /**
     * 进入第三步时调用，由子类按需实现
     */
    protected void markEditStatus(){
    }


    /**
     * Creates the draft bill when none exists, with status "A"; "sjjt" drafts store the period in
     * skssqq and skssqz, others in startdate and enddate. An existing bill is reloaded in full.
     * Type keeps an existing non-blank value or takes getDgType, and billno is always set from the
     * model.
     */
    protected void saveDraftNumber(String orgId, String startdate, String enddate, String draftpurpose, String accountorg){
        String dgType = getDgType();
        DynamicObject billObject = queryDraftBillObject(this.getTemplateType(), orgId, startdate, enddate, draftpurpose);
        DynamicObject dynamicObject;
        if (billObject == null){
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(getDraftBillName(draftpurpose));
            dynamicObject.set("billstatus", "A");
            if ("sjjt".equals(draftpurpose)){
                dynamicObject.set(SKSSQQ, DateUtils.stringToDate(startdate));
                dynamicObject.set(SKSSQZ, DateUtils.stringToDate(enddate));
            }else {
                dynamicObject.set("startdate", DateUtils.stringToDate(startdate));
                dynamicObject.set("enddate", DateUtils.stringToDate(enddate));
            }
            dynamicObject.set("org", Long.valueOf(orgId));
            dynamicObject.set("templatetype", this.getTemplateType());
            dynamicObject.set("billno", this.getModel().getValue("draftnumber"));
            dynamicObject.set("draftpurpose", draftpurpose);
            dynamicObject.set("accountorg", Long.valueOf(accountorg));
        }else {
            dynamicObject =  BusinessDataServiceHelper.loadSingle(Long.valueOf(billObject.getLong("id")), getDraftBillName(draftpurpose));
        }

        dynamicObject.set("type", billObject != null && StringUtil.isNotBlank(billObject.getString("type")) ? billObject.getString("type") : dgType);
        dynamicObject.set("billno", this.getModel().getValue(RULE_CODE_FIELD));
        OperationResult result;

        result = OperationServiceHelper.executeOperate("save", getDraftBillName(draftpurpose), new DynamicObject[]{dynamicObject}, OperateOption.create());
        // A failed save shows the result and returns before the accrual message and the operation
        // log.
        if (!result.isSuccess()) {
            this.getView().showOperationResult(result);
            return;
        }
        // Only "sjjt" drafts send an accrual message after saving.
        if ("sjjt".equals(draftpurpose)){
            AccrualMQSender.sendMQ(dynamicObject);
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        String operateName = ResManager.loadKDString("保存", "AbstractDraftPlugin_12", "taxc-bdtaxr-common", new Object[0]);
        String operateDescription =String.format( ResManager.loadKDString("编号为%s的底稿,保存成功", "AbstractDraftPlugin_28", "taxc-bdtaxr-common", new Object[0]), this.getModel().getValue(RULE_CODE_FIELD));
        OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), "tcvat_draft_page", operateName, operateDescription);
    }

    /**
     * Runs the calculation engines for the target step; lastOrNextStep calls it only when that
     * step is beyond the stored status and before the status update.
     */
    protected abstract void runEngineBeforeNextStep(DraftPluginDto draftPluginDto);

    /**
     * On the client event "savedraftstatus" the current page's data is saved, the result shown,
     * and on success a status "1" record is created and the step bar redrawn.
     */
    public void clientCallBack(ClientCallBackEvent e) {
        if ("savedraftstatus".equals(e.getName())) {
            // 保存当前页数据并创建底稿状态
            String policypageid = this.getPageCache().get("declarepageid");
            String draftpurpose = getDraftpurpose();
            String accountorg = this.getPageCache().get("accountorg");
            DynamicObject dataEntity = this.getView().getView(policypageid).getModel().getDataEntity(true);
            OperationResult result = OperationServiceHelper.executeOperate("save", dataEntity.getDataEntityType().getName(), new DynamicObject[]{dataEntity}, OperateOption.create());
            this.getView().showOperationResult(result);
            if (result.isSuccess()) {
                StatusUtils.createStatus(this.getTemplateType(), this.getPageCache().get(ORGID_KEY), this.getPageCache().get(SKSSQQ), this.getPageCache().get(SKSSQZ), "1", draftpurpose, accountorg);
                DraftStepsUtils.resetSteps(getDeclarePageMap().size(), this.getPageCache().get("focuspage"), "1", this.getView());
            }
        }
    }

    /**
     * 刚打开的时候，默认所属期起止日期为上一个所属期
     */
    protected void initStartAndEndDate(boolean orgChange) {
        Date skssqq;
        Date skssqz;

        String[] taxLimits = this.getTaxLimits();
        if (taxLimits.length == 0){
            return ;
        }
        // Only the first tax limit sets the default period, e.g. limits {"season","month"} default
        // to the previous quarter.
        String taxLimit = this.getTaxLimits()[0];
        switch (taxLimit){
            case "year":
                // 起：年初
                skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
                // 止：年尾
                skssqz = DateUtils.getLastDateOfYear(skssqq);
                break;
            case "halfyear":
                // 起：半年初
                skssqq = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(new Date(), -6));
                // 止：半年末
                skssqz = DateUtils.getLastDateOfHalfYear(skssqq);
                break;
            case "season":
                // 起： 季度初
                skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
                // 止：季度末
                skssqz = DateUtils.getLastDateOfSeason(skssqq);
                break;
            default:
                // 起： 上个月初
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                // 止：上个月末
                skssqz = DateUtils.getLastDateOfMonth(skssqq);
        }
        //标记为组织变化触发，属性变化时不重新加载数据
        if (orgChange && !StringUtil.equals(DateUtils.format(skssqq), DateUtils.format((Date) this.getModel().getValue(SKSSQQ)))) {
            this.getPageCache().put("code_change_start", "true");
        }
        this.getModel().setValue(SKSSQQ, skssqq);
        this.getPageCache().put(SKSSQQ, DateUtils.format(skssqq));

        if (orgChange && !StringUtil.equals(DateUtils.format(skssqz), DateUtils.format((Date) this.getModel().getValue(SKSSQZ)))) {
            this.getPageCache().put("code_change_end", "true");
        }
        this.getModel().setValue(SKSSQZ, skssqz);
        this.getPageCache().put(SKSSQZ, DateUtils.format(skssqz));
    }

    /**
     * Ignores the dates passed in and shows step 1 for the cached org; subclasses can override.
     */
    protected void loadData(Date startDate, Date endDate) {
        this.showInnerTbPage("1", getPageCache().get(ORGID_KEY));
    }

    /**
     * Default tax limit is one month; subclasses return the period kinds they accept.
     */
    protected String[] getTaxLimits() {
        return new String[] {"month"};
    }

    /**
     * 展示页签前的校验，由子类按需覆盖
     */
    protected boolean beforeShowInnerTbPage(String focuspage, String orgId) {
        return true;
    }

    /**
     * 自定义createNewData方法
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     */
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        return true;
    }

    /**
     * Template type used in status lookups, entity choice, draft numbers and engine selection.
     */
    public abstract String getTemplateType();

    /**
     * The declare page is the entity of the last step, whose key equals the map size.
     */
    private String getDeclarePageEntity() {
        return declarePageMap.get(String.valueOf(declarePageMap.size())).getEntity();
    }

    /**
     * Extra parameters for the step page; standard keys put afterwards overwrite same-named
     * entries.
     */
    public abstract Map<String, Object> createCustomParams(String orgId, String startDate, String endDate, String status, String focusPage);

    /**
     * Checked before moving forward, both from Next and from the step bar.
     */
    public abstract boolean checkBeforeNextStep(String orgId, String startDate, String endDate, String status, String focusPage);

    /**
     * Finds the existing record opened by Bill-type step pages, or null for a new bill.
     */
    protected abstract DynamicObject queryDynamicObject(String focusPage, String templateType, String orgId,String startDate,String endDate);

    /**
     * Deletes all draft data for the period; used by recalc after the engine data is cleared.
     */
    protected abstract void deleteAllDraftData(String templateType, String orgId,String startDate,String endDate);

    /**
     * Sets the draft number: an existing bill's non-empty billno is reused unless
     * refreshDraftNumber is TRUE; otherwise a number is generated once per org, period and
     * template and kept in the page cache for reuse.
     */
    protected void setRuleCode() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean resetDraftNumber = (Boolean) customParams.get("refreshDraftNumber");
        String templateType = this.getTemplateType();
        //设置底稿编号
        String orgId = this.getPageCache().get(ORGID_KEY);
        String startdate = this.getPageCache().get(SKSSQQ);
        String enddate = this.getPageCache().get(SKSSQZ);
        String draftpurpose = getDraftpurpose();
        DynamicObject draftBill = queryDraftBillObject(templateType, orgId, startdate, enddate,draftpurpose);
        // 已有底稿编号且未要求重置时沿用原编号，否则重新生成
        if (!Boolean.TRUE.equals(resetDraftNumber) && EmptyCheckUtils.isNotEmpty(draftBill) && StringUtil.isNotEmpty(draftBill.getString("billno"))) {
            this.getModel().setValue(RULE_CODE_FIELD, draftBill.get("billno"));
        }else {
        	//按组织、起止日期、模板类型缓存生成的编号
        	String replaceStart = startdate.replace("-", "");
        	String replaceEnd = enddate.replace("-", "");
        	// Example: org "100" and template "T" give a key like 100_<start without dashes>_<end
        	// without dashes>_T.
        	String cacheKey = orgId+"_"+replaceStart+"_"+replaceEnd+"_"+templateType;
        	String s = this.getPageCache().get(cacheKey);
        	if(StringUtil.isEmpty(s)) {
        		String draftBillName = getDraftBillName();
        		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftBillName);
        		String draftNumberPrefix = getNumberPrefix();
        		// Without a configured prefix an error is shown and the draft number field keeps
        		// its previous value.
        		if(StringUtil.isEmpty(draftNumberPrefix)) {
        			String format = String.format(ResManager.loadKDString("%s模板的底稿编制前缀未配置", "AbstractDraftPlugin_29", "taxc-bdtaxr-common", new Object[0]), templateType);
        			this.getView().showErrorNotification(format);
        			return;
        		}
        		// Generation always uses the default draft entity (the no-argument
        		// getDraftBillName), also for "sjjt" drafts.
        		String readNumber = DeclareServiceHelper.generateSBBNo(draftBillName, dynamicObject, orgId);
        		//规则编码加入"底稿"标识
        		readNumber = getDraftNumber(draftpurpose, readNumber, draftNumberPrefix);
        		this.getPageCache().put(cacheKey, readNumber);
        		this.getModel().setValue(RULE_CODE_FIELD, readNumber);
        	}else {
        		this.getModel().setValue(RULE_CODE_FIELD, s);
        	}
        	
        }
    }

    /**
     * Falls back to "nssb" when no purpose is cached.
     */
    private String getDraftpurpose() {
        return this.getPageCache().get("draftpurpose") != null? this.getPageCache().get("draftpurpose") : "nssb";
    }

    /**
     * Every "X" in the generated number is replaced: e.g. "X-001" with prefix "P" gives "P-001",
     * and for "sjjt" gives "EITACCURE-001".
     */
    protected String getDraftNumber(String draftpurpose, String readNumber, String draftNumberPrefix) {
        return readNumber.replaceAll("X","sjjt".equals(draftpurpose) ? "EITACCURE" : draftNumberPrefix );
    }

    protected String getNumberPrefix(){
        return DraftConstant.getDraftNumberPrefix(getTemplateType());
    }

    /**
     * Default lookup of the draft record for template, org, period and purpose.
     */
    protected DynamicObject queryDraftBillObject(String templateType, String orgId, String startdate, String enddate,String draftpurpose) {
        return StatusUtils.queryOne(templateType, orgId, startdate, enddate,draftpurpose);
    }

    protected String getDraftBillName(String draftpurpose){
        if ("sjjt".equals(draftpurpose)){
            return DRAFT_SJJT_ENTITY;
        }
        return DRAFT_ENTITY;
    }

    protected String getDraftBillName(){
        return DRAFT_ENTITY;
    }

    /**
     * The draft type is the part after the first "-" in the prefix, e.g. "AB-CD-1" gives "CD"; a
     * prefix without "-" throws.
     */
    protected String getDgType(){
        String type = getNumberPrefix().split("-")[1];
        return type;
    }

    /**
     * Reloads the attachment panel for a draft when attachments are enabled for the app and an org
     * is cached: uploads are allowed only when not read-only and the user holds the upload
     * permission; no draft clears the panel, and the same draft as last time leaves it unchanged.
     */
    public void showAttachment(DynamicObject draftObject,boolean readonly){
    	String appId = this.getView().getFormShowParameter().getServiceAppId();
        if (this.hasAttachment() && AttachmentHelper.isDraftAttachmentType(appId)){
            String attachmentFieldName = this.getAttachmentFieldName();
            String formId = this.getView().getFormShowParameter().getFormId();
            String orgId = this.getPageCache().get(ORGID_KEY);
            if (StringUtil.isEmpty(orgId) || StringUtil.eqNull(orgId)) {
                return;
            }
            // The permission item id is passed as is; only the result "1" enables uploading.
            String visiableUpload = AttachmentHelper.queryPermissionByOrg("2NJ5SR4NUEJ=", RequestContext.get().getCurrUserId(), Long.parseLong(orgId), appId,formId);
            this.getView().setEnable( !Objects.equals(readonly, Boolean.TRUE) && Objects.equals("1", visiableUpload), new String[]{attachmentFieldName});
            if (draftObject == null){
                this.clearAttachment();
                this.getPageCache().remove(DRAFT_ID);
            }else {
                String draftid = draftObject.getString("id");
                String lastDraftid = this.getPageCache().get(DRAFT_ID);
                if (Objects.equals(lastDraftid, draftid)){
                    return;
                }
                this.getPageCache().put(DRAFT_ID, draftid);
                this.clearAttachment();
                List<Map<String, Object>> attachments = new ArrayList<>();
                HashMap<String, Object> uidToUserNameMap = new HashMap<>();
                String draftEntity = this.getDraftEntity();
                // Attachments are read from the draft's "attachment" entries and matched to
                // bd_attachment rows through their base data ids.
                if(QueryServiceHelper.exists(draftEntity,Long.valueOf(Long.parseLong(draftid)))){
                    DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(draftid)), draftEntity);
                    DynamicObjectCollection attachmentFields = (DynamicObjectCollection) nsrxx.get("attachment");
                    if(null != attachmentFields && attachmentFields.size() > 0){
                        Set<Object> fbasedataidIds = attachmentFields.stream().map(a -> a.get("fbasedataid_id")).collect(Collectors.toSet());
                        DynamicObjectCollection bd_attachments = QueryServiceHelper.query("bd_attachment", "number,name,status,creator,modifier,enable,createtime,modifytime,uid,previewurl,type,tempfile,pageid,description,url,size,sort,filesource,id",
                              new QFilter("id", "in",fbasedataidIds).toArray());
                        for(DynamicObject attachment : bd_attachments){
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("type",attachment.getString("type"));
                            String url = attachment.getString("url");
                            try(InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                                // Each file is copied to a temporary URL with a lifetime argument
                                // of 60 * 60 so the client can fetch it.
                                String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachment.getString("name"), new BufferedInputStream(inputStream), 60 * 60);
                                map.put("url",tempUrl);

                                map.put("uid",attachment.getString("uid"));
                                map.put("name",attachment.getString("name"));
                                map.put("size",attachment.get("size"));
                                map.put("fattachmentpanel","attachmentpanel");
                                map.put("entityNum", this.getView().getEntityId());
                                map.put("lastModified", attachment.getDate("modifytime"));
                                Date createtime = attachment.getDate("createtime");
                                if (createtime != null) {
                                    map.put("createdate", createtime.getTime());
                                    map.put("uploadTime", createtime.getTime());
                                }
                                Object creator = attachment.get("creator");
                                // creator is cast to Long to look up the user name; a missing name
                                // becomes an empty string.
                                Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID((Long) creator);
                                String name = (String) userInfoByID.getOrDefault("name", "");
                                map.put("creator", new LocaleString(name));

                                uidToUserNameMap.put(attachment.getString("uid"), new LocaleString(name));
                                map.put("status","success");
                                map.put("client","web");
                            }catch (Exception e){
                                // A failing file is logged and its partly filled map is still
                                // added below.
                                this.LOGGER.error("saveAsFullUrl errors:" + e.getMessage());
                            }
                            attachments.add(map);
                        }
                    }
                }
                if (EmptyCheckUtils.isNotEmpty(attachments)){
                    AttachmentPanel attachmentPanel = this.getControl(this.getAttachmentFieldName());
                    // codeOpAtt marks the upload as done by code, so updateUrls does not save the
                    // draft again for it.
                    this.getPageCache().put("codeOpAtt", "1");
                    try {
                        attachmentPanel.upload(attachments);
                    }catch (Exception e){
                        this.LOGGER.error("upload attachments errors:" + e.getMessage());
                    }
                    this.getPageCache().remove("codeOpAtt");
                    String visible = getAttachmentPermission();
                    // Creator names and visibility are set again before the client call, which
                    // receives the same maps.
                    attachments.forEach(a ->{
                        a.put("creator", uidToUserNameMap.getOrDefault(a.get("uid"), new LocaleString("")));
                        a.put("visible",visible);
                    });
                    IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                    clientViewProxy.invokeControlMethod(attachmentFieldName, "addAttachment", new Object[]{attachments});
                    Container panel =(Container) this.getControl(this.getAttachmentPanelName());
                    panel.setCollapse(true);
                }
            }
            // The attachment field is refreshed on the client whether or not anything changed.
            this.getView().updateView(this.getAttachmentFieldName());
        }
    }

    /**
     * Draft entity chosen by the cached purpose, as in getDraftBillName.
     */
    protected String getDraftEntity(){
        return "sjjt".equals(this.getDraftpurpose()) ? DRAFT_SJJT_ENTITY : DRAFT_ENTITY;
    }

    /**
     * Removes every attachment from the panel with codeOpAtt set, so the remove events do not save
     * the draft.
     */
    private void clearAttachment() {
        AttachmentPanel attachmentPanel = this.getControl(this.getAttachmentFieldName());
        this.getPageCache().put("codeOpAtt", "1");
        attachmentPanel.getAttachmentData().forEach(a ->{
            attachmentPanel.remove(a);
        });
    	this.getPageCache().remove("codeOpAtt");
    }
    /**
     * Writes the panel's attachments into the draft's attachment field, when attachments are
     * enabled for the app and the draft exists. The field update runs in its own new transaction,
     * rolled back and rethrown on failure, and the draft is saved afterwards; a failed save shows
     * its message.
     */
    public void saveAttachment(String draftId){
    	if (this.hasAttachment()){
    		//判断是否启用附件功能 
    		String appId = this.getView().getFormShowParameter().getServiceAppId();
    		if (!AttachmentHelper.isDraftAttachmentType(appId)) {
    			return;
    		}else {
    		AttachmentPanel attachmentPanel = this.getControl(this.getAttachmentFieldName());
    		List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
    		String draftEntity = getDraftEntity();
    		if(QueryServiceHelper.exists(draftEntity,Long.valueOf(Long.parseLong(draftId)))){
    			DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(draftId)), draftEntity);
    			DynamicObjectCollection attachmentFields = nsrxx.getDynamicObjectCollection("attachment");
    			try(TXHandle h = TX.requiresNew()){
    				try {
    					AttachmentHelper.updateAttachmentField(attachmentData,attachmentFields,"tctb",draftEntity,Long.parseLong(draftId));
    				}catch (Exception e){
    					h.markRollback();
    					this.LOGGER.error("save attachments error", e);
    					throw e;
    				}
    			}
    			OperationResult result = SaveServiceHelper.saveOperate("save", draftEntity,
    					new DynamicObject[] { nsrxx }, OperateOption.create());
    			if(!result.isSuccess()){
    				this.getView().showErrorNotification(result.getMessage());
    			}
    		}
    	}
    	}
    }

    //附件权限：预览、下载、重命名、删除，按组织缓存
    private String getAttachmentPermission(){
    	String orgId = this.getPageCache().get(ORGID_KEY);
    	if(StringUtil.isEmpty(orgId) || StringUtil.eqNull(orgId)){
    		return "0000";
    	}else {
    		String attachmentVisiable = this.getPageCache().get(ATTACHMENT_VISIABLE+orgId);
    		long org = Long.parseLong(orgId);
    		String appId = this.getView().getFormShowParameter().getServiceAppId();
    		String formId = this.getView().getFormShowParameter().getFormId();
    		if(StringUtil.isNotEmpty(attachmentVisiable)){
    			return attachmentVisiable;
    		}else {
    			Long userId = RequestContext.get().getCurrUserId();
    			String visiablePreview = AttachmentHelper.queryPermissionByOrg("2NJ5VA7D2ONF", userId, org, appId,formId);
    			String visiableDownload = AttachmentHelper.queryPermissionByOrg("2NJ5XVVCMBCL", userId, org, appId,formId);
    			String visiableRename = AttachmentHelper.queryPermissionByOrg("2NJ5W8AA040D", userId, org, appId,formId);
    			String visiableDelete = AttachmentHelper.queryPermissionByOrg("2NJ5YJOIS+MJ", userId, org, appId,formId);
    			attachmentVisiable = visiablePreview+visiableDownload+visiableRename+visiableDelete;
    			this.getPageCache().put(ATTACHMENT_VISIABLE+orgId, attachmentVisiable);
    		}
    		return attachmentVisiable;
    	}
    	
    }
    
   @Override
    public void afterUpload(UploadEvent evt) {
   		updateUrls(evt.getUrls());
   }
    
    /**
     * Stamps the permission string on each uploaded or removed entry and saves the attachments to
     * the cached draft; skipped with no org, no entries, or while codeOpAtt shows the change comes
     * from code.
     */
    private void updateUrls(Object[] urls) {
    	String orgId = this.getPageCache().get(ORGID_KEY);
    	if(StringUtil.isEmpty(orgId) || StringUtil.eqNull(orgId)){
    		return ;
    	}else {
    		if(EmptyCheckUtils.isNotEmpty(urls) && !this.getPageCache().getAll().containsKey("codeOpAtt")){
    			String visible = getAttachmentPermission();
    			for(Object url : urls){
    				Map<String, Object> map = (Map<String, Object>)url;
    				map.put("visible",visible);
    			}
    			// Without a cached draft id the entries only get visibility and nothing is saved.
    			String draftid = this.getPageCache().get(DRAFT_ID);
    			if(StringUtil.isNotEmpty(draftid)){
    				saveAttachment(draftid);
    			}
    		}
    	}
    }

	@Override
	public void afterRemove(UploadEvent evt) {
		updateUrls(evt.getUrls());
	}

}
