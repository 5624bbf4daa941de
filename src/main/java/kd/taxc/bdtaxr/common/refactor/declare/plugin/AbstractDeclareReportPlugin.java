/*
 * Hosts an embedded tax declaration form and drives its lifecycle from a parent page. When the
 * page is created it loads in one of three ways: from a link carrying a declaration id, from
 * another page, or from the menu. Each way works out the tax org and period, stores them in the
 * page cache and embeds the "bdtaxr_declare" form in the tab container, passing a serialized
 * DeclareRequestModel. The page cache is the shared state: orgid, skssqq, skssqz, sbbid,
 * templateid, declarepageid, operation and datatype are written by the load paths and read later
 * by toolbar, operation and confirm handlers. Toolbar clicks and form operations are routed
 * through itemClick and afterDoOperation, and their confirm dialogs come back through
 * confirmCallBack keyed by callback id. Subclasses supply the template type, initial model values
 * and allowed tax periods, and registered IControlListener instances both observe property changes
 * and veto operations when input is invalid.
 */
package kd.taxc.bdtaxr.common.refactor.declare.plugin;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.DevprotalBizAppUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 模板--申报插件
 * 
 */
@Deprecated
public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin implements IDeclareHandler{

    /**
     * Used by save to record the exception when the embedded plugin's save fails.
     */
    private static Log logger = LogFactory.getLog(AbstractDeclareReportPlugin.class);

    /**
     * Serves both as the page cache key and as the custom parameter key for the tax org id, so it
     * must stay in step with the pages opened from here.
     */
    private static final String ORGID_KEY = "orgid";

    /**
     * Container into which every embedded declaration page is shown; showInnerPage also refreshes
     * it with updateView after showing the form.
     */
    private static final String CONTENT_TAB = "tabcontent";

    /** 按钮标识 顶部 */
    private static final String BAR_KEY = "toolbarap";

    /** 按钮标识 底部 */
    private static final String TOOL_BAR_DECLARE = "toolbarapdeclare";

    /**
     * Same string as the "viewdraft" operation key; viewDraft registers its confirm listener under
     * this id and confirmCallBack matches on this constant.
     */
    private static final String VIEW_DRAFT_KEY= "viewdraft";

    /**一键生成*/
    private static final String ONE_KEY_GENERATE = "onekeygenerate";

    /** 跳转草稿列表 */
    private static final String LINK_TO_DRAFT_LIST = "linktodraftlist";

    /** 其他页面跳转进入的参数标识 */
    private static final String CREATESBB = "createsbb";

    /** 组织字段标识 */
    protected static final String ORG_SEL = "org";

    /** 申报号标识 */
    protected static final String DECLARE_NUMBER = "declarenumber";

    /** 申报日期字段标识 */
    protected static final String DECLARE_DATE = "declaredate";

    /** 税务所字段标识 */
    protected static final String TAXAUTHORITY = "taxauthority";

    /**跳转增税新申报页面**/
    private static final String DECLARE_PAGE_ENTITY_NEW = "bdtaxr_declare";

    /** 确定回调删除/修改 */
    private static final String CALLBACKID_MOD = "modifyOrDelete";

    /** 确定回调 修改 */
    private static final String CALLBACKID_MODIFY = "callback_modify";

    /** 编辑 */
    protected static final String EDIT = "edit";

    /** 浏览 */
    protected static final String VIEW = "read";

    /**
     * Starts as an empty list, so with no listeners registered propertyChanged does nothing and
     * isInvalidInput reports the input as valid.
     */
    private List<IControlListener> controlListeners = new ArrayList<>();

    /**
     * Replaces the list reference rather than adding to it, so listeners set earlier are dropped.
     */
    public void setControlListeners(List<IControlListener> controlListeners) {
        this.controlListeners = controlListeners;
    }

    /**
     * Only the top and bottom toolbars are registered, so itemClick sees only item keys from these
     * two bars.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[] {BAR_KEY, TOOL_BAR_DECLARE});
    }

    /**
     * The standard bill buttons are hidden first; the chosen load path then shows the buttons that
     * fit the declaration's state through operationSbb or setBtnStatus.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[] {"bar_reset", "bar_edit", "bar_submit",
            "bar_audit", "bar_save", "bar_cancel", "bar_refresh"});
        Map<String, Object> customParams =
            this.getView().getFormShowParameter().getCustomParams();
        // The checks run in a fixed order: a "sbbid" parameter wins over "createsbb", and the menu
        // path runs only when neither is present.
        if (customParams.get("sbbid") != null) {
            loadFromHyperLinkClick(customParams);
        } else if (customParams.get(CREATESBB) != null) {
            loadFromOtherPage(customParams);
        } else {
            loadFromMenuClick();
        }
    }

    /**
     * 从其他页面跳转进入时的处理
     * 
     * @param customParams
     */
    protected void loadFromOtherPage(Map<String, Object> customParams) {

    }

    /**
     * 从菜单进入：取有权限的默认税务组织，校验通过后初始化界面并打开申报页面
     */
    private void loadFromMenuClick() {
        Map<String, Object> customParams =
                this.getView().getFormShowParameter().getCustomParams();
        // The "orgid" custom parameter must parse as a long when present, for example "100" gives
        // 100; when it is blank the current request context's org is used instead.
        String paramOrg = (String) customParams.get(ORGID_KEY);
        long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg)
                : RequestContext.get().getOrgId();

        // 权限校验
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        // Builds the list of orgs the user is permitted to use, and setDefaultOrg chooses the org
        // to show from that list, given the preferred org.
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);

        Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);

        String appId = this.getView().getFormShowParameter().getAppId();
        // When no default org can be chosen, nothing is loaded and the form stays with its buttons
        // hidden.
        if (EmptyCheckUtils.isNotEmpty(orgid)) {
            // 税务组织校验
            TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appId);
            // A true result ends loading here. The hyperlink path uses the same check the same
            // way: it loads only when the result is false.
            Boolean checkResult = OrgCheckUtil.check(this.getView(), String.valueOf(orgid),
                    appId, licenseTaxEnum != null ? licenseTaxEnum.getCategoryCode() : null);
            if (checkResult) {
                return;
            }

            // The org is also cached because the later handlers read "orgid" from the page cache,
            // not from the model.
            getModel().setValue(ORG_SEL, orgid);
            getPageCache().put(ORGID_KEY, String.valueOf(orgid));

            // 根据税务组织初始化界面字段
            boolean showSbbPage = initModelValue(false, String.valueOf(orgid));
            if (showSbbPage) {
                // 内嵌申报页面
                openDeclarePage(false);
            }
        }
    }

    /**
     * Loads the declaration record by the id passed in the link. If no record is found, a tip is
     * shown and nothing else is set up.
     */
    private void loadFromHyperLinkClick(Map<String, Object> customParams) {
        String sbbid = (String) customParams.get("sbbid");
        DynamicObject nsrxx = YbnsrService.queryYbnsr(sbbid);
        if (nsrxx == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("申报数据已删除！", "AbstractDeclareReportPlugin_0",
                            "taxc-bdtaxr-common", new Object[0]));
            return;
        }
        // 税务组织
        String orgid = nsrxx.getString("org");

        // 税务组织校验
        String appid = this.getView().getFormShowParameter().getAppId();
        // The template type from the link is combined with the app id to pick the category used by
        // the org check.
        String templatetype = (String) customParams.get("templatetype");
        String categoryType = TaxAppEnum.getCategoryType(appid, templatetype);
        boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, categoryType);

        if (!checkResult) {
            // Copies the record's org, period, id, bill number, template and authority into the
            // cache, because openDeclarePage, showInnerPage, operationSbb and save all read these
            // keys instead of the record.
            getPageCache().put(ORGID_KEY, orgid);
            Date skssqq = nsrxx.getDate("skssqq");// 所属期起
            String skssqqstr = DateUtils.format(skssqq);
            getPageCache().put("skssqq", skssqqstr);
            Date skssqz = nsrxx.getDate("skssqz");// 所属期止
            String skssqzstr = DateUtils.format(skssqz);
            getPageCache().put("skssqz", skssqzstr);
            getPageCache().put("sbbid", sbbid);
            getPageCache().put("sbbbillno", nsrxx.getString("billno"));
            getPageCache().put("businessno", nsrxx.getString("businessno"));
            getPageCache().put("templatetype",nsrxx.getString("type"));
            getPageCache().put("templateid",nsrxx.getString("templateid"));
            getPageCache().put("taxauthority", nsrxx.getString("taxauthority"));
            // Dates are stored in the cache as formatted strings and parsed back with
            // DateUtils.stringToDate where a Date is needed.
            getPageCache().put("declaredate",DateUtils.format(nsrxx.getDate("declaredate")));

            // These writes go through setModelValue, so a form that lacks any of these fields
            // still loads.
            this.setModelValue(ORG_SEL, orgid);
            this.setModelValue("skssqq", skssqq);
            this.setModelValue("skssqz", skssqz);
            this.setModelValue(DECLARE_NUMBER, nsrxx.get("billno"));
            this.setModelValue(DECLARE_DATE, nsrxx.get(DECLARE_DATE));
            this.setModelValue(TAXAUTHORITY, nsrxx.get(TAXAUTHORITY));

            // 个性化处理
            doInLoadFromHyperLinkClick(nsrxx);

            openDeclarePage(false);
        }

    }

    /**
     * 个性化处理
     * 
     * @param nsrxx
     */
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {}

    /**
     * Writes the value only when this form has a control with that key, and quietly skips fields
     * the subclass form does not declare.
     */
    private void setModelValue(String key, Object value) {
        Control control = getControl(key);
        if (control != null) {
            this.getModel().setValue(key, value);
        }
    }

    /**
     * Sets only the org on the model, then opens the page. The page cache must already hold orgid
     * and the period, because openDeclarePage and showInnerPage read them from there.
     */
    public void beforeOpenInnerPage(String orgid) {
        String appid = this.getView().getFormShowParameter().getAppId();

        Boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid,
                TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());

        if (!checkResult) {
            getModel().setValue(ORG_SEL, orgid);
            openDeclarePage(false);
        }
    }

    /**
     * Every property change is passed to each registered listener in list order, together with
     * this plugin, the view, the page cache and the model.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        controlListeners.forEach(iPropertyListener -> {
            iPropertyListener.propertyChanged(args, this, this.getView(), getPageCache(), getModel());
        });
    }

    /**
     * Fills the initial field values for the given org; returning true makes loadFromMenuClick
     * embed the declaration page at once.
     */
    public abstract boolean initModelValue(boolean isHyperLink, String orgid);

    /**
     * Caches the period and reopens the embedded page without recalculation only when the dates
     * pass isValidDates; otherwise the tip shown there is the only effect.
     */
    @Override
    public void loadData(Date skssqq, Date skssqz) {
        Boolean success = isValidDates(skssqq, skssqz);
        if (success) {
            this.getPageCache().put("skssqq", DateUtils.format(skssqq));
            this.getPageCache().put("skssqz", DateUtils.format(skssqz));
            openDeclarePage(false);
        }
    }

    /**
     * The period is accepted if validDateRange accepts it for at least one entry of getTaxLimits.
     * With the default {"month"}, a single failing check shows the error and returns FALSE.
     */
    protected Boolean isValidDates(Date skssqq, Date skssqz) {
        // 数据控制
        String[] taxLimits = getTaxLimits();
        boolean isvalid = Boolean.FALSE;
        for (String taxLimit : taxLimits) {
            boolean temp = DateUtils.validDateRange(taxLimit, skssqq, skssqz);
            // The loop ORs the results instead of stopping early, so every limit is tried and any
            // single match is enough.
            isvalid |= temp;
        }
        if (!isvalid) {
            String errMsg = buildErrorMsg(taxLimits);
            this.getView().showTipNotification(errMsg);
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Maps each limit to its display name through TaxConstant's name map and joins the names with
     * "、" into the %s of the message. For example, two limits give "name1、name2".
     */
    private String buildErrorMsg(String[] taxLimits) {
        String msgTmp = ResManager.loadKDString("所属税期不合法，必须为%s",
                "AbstractDeclareReportPlugin_1", "taxc-bdtaxr-common", new Object[0]);

        List<String> nameList = new ArrayList<>(4);
        for (String taxLimit : taxLimits) {
            nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
        }
        return String.format(msgTmp, String.join("、", nameList));
    }



    /**
     * The data result stored in this page's cache is fetched through CacheUtils and handed to the
     * hook, with the event name passed as the sheet id.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        Map<String, String> dataMap = CacheUtils.getInstance().getDataResult(getPageCache());
        clientCallBackMethod(dataMap, e.getName());
    }

    /**
     * Empty by default; subclasses override it to handle client callbacks with the cached data.
     */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {

    }

    /**
     * Input is validated for every key except bar_close, so the page can still be closed while the
     * listeners reject the input.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!"bar_close".equals(key) && isInvalidInput()) {
            return;
        }
        switch (key) {
            // 关闭
            case "bar_close":
                this.close(null);
                break;
            // 刷新
            case "bar_refresh":
                // If the declaration record no longer exists, the page is reopened with refresh
                // set to true for recalculation; otherwise it reopens in the operation mode cached
                // last.
                String sbbid = getPageCache().get("sbbid");
                boolean exists = DeclareServiceHelper.exists(sbbid);
                showInnerPage(!exists, getPageCache().get("operation"));
                break;
            // 重新计算
            case "bar_reset":
                reset();
                break;
            case "bar_cancel":
                cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Unsaved edits are detected through the embedded page's cache entry "updata_cellid". A
     * non-empty map means there are changes, so the user is asked to confirm, and the answer is
     * handled under callback id "bar_cancel".
     */
    private void cancel() {
        IFormView childPage = this.getView().getView(getPageCache().get("declarepageid"));
        IPageCache childPageCache = childPage.getPageCache();
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        boolean dataChanged = updateMap != null && updateMap.size() > 0;
        if (dataChanged) {
            ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("bar_cancel", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "AbstractDeclareReportPlugin_2",
                            "taxc-bdtaxr-common", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("退出编辑", "AbstractDeclareReportPlugin_3",
                            "taxc-bdtaxr-common", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出编辑？\r\n" + "若不保存，将丢失这些更改",
                    "AbstractDeclareReportPlugin_4", "taxc-bdtaxr-common", new Object[0]);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks,
                    btnNameMaps);
        } else {
            // With nothing changed, the form closes if the record is gone; otherwise it goes back
            // to view mode at once, the same as the confirmed branch in confirmCallBack.
            DynamicObject dyo =
                    YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
            if (dyo == null) {
                closeView();
            } else {
                enableSubmitBtn();
                // FormulaService.cancel is called on this page's cache before operationSbb(VIEW)
                // reloads the embedded page in read mode.
                FormulaService.cancel(getPageCache());
                operationSbb(VIEW);
            }
        }

    }

    /**
     * closeView sets "code_close" to "true" before it closes, so a close started by the code
     * passes through here without prompting again; any other close goes through close(e), which
     * may cancel it.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String code_close = getPageCache().get("code_close");
        if (!"true".equals(code_close)) {
            close(e);
        }
    }

    /**
     * Called with null from the toolbar and with the event from beforeClosed. In the second case
     * the close is cancelled while the confirm is shown, and the "bar_close" callback then closes
     * the form through closeView if the user answers Yes.
     */
    private void close(BeforeClosedEvent e) {
        IFormView childPage = this.getView().getView(getPageCache().get("declarepageid"));
        // Without an embedded page there are no edits to lose, so the form closes directly.
        if (childPage == null) {
            closeView();
            return;
        }
        IPageCache childPageCache = childPage.getPageCache();
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        boolean dataChanged = updateMap != null && updateMap.size() > 0;
        if (dataChanged) {
            if (e != null) {
                e.setCancel(true);
            }
            ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("bar_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回", "AbstractDeclareReportPlugin_5",
                            "taxc-bdtaxr-common", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("退出", "AbstractDeclareReportPlugin_6",
                            "taxc-bdtaxr-common", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n" + "若不保存，将丢失这些更改",
                    "AbstractDeclareReportPlugin_7", "taxc-bdtaxr-common", new Object[0]);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks,
                    btnNameMaps);
        } else {
            closeView();
        }
    }

    /**
     * Only the listed Donothing operations are cancelled when a listener rejects the input; any
     * other operation goes ahead unchecked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing) {
            String key = ((Donothing) args.getSource()).getOperateKey();
            switch (key) {
                case "edit":
                case "submit":
                case "unsubmit":
                case "audit":
                case "unaudit":
                case "save":
                    args.setCancel(isInvalidInput());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A listener signals invalid input by returning false from checkControlValue. The first such
     * listener ends the loop with true, and an empty list gives false.
     */
    protected boolean isInvalidInput() {
        for (IControlListener listener : controlListeners) {
            boolean invalidInput = listener.checkControlValue(this.getView(), getPageCache(), getModel());
            if (!invalidInput) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "edit":
                // Before switching to edit mode, the source data for this declaration is copied
                // into the temporary source entity, and the submit and audit buttons are hidden.
                this.getView().setVisible(Boolean.FALSE, new String[] {"bar_submit", "bar_audit"});
                String sbbid = getPageCache().get("sbbid");
                // 来源数据暂存表处理
                SourceOperateHelper.saveSourceTemporaryEntity(getTemplateType(), sbbid);
                operationSbb("edit");
                break;
            case "save":
                LocaleString saveMsg =
                        new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）",
                                "AbstractDeclareReportPlugin_8", "taxc-bdtaxr-common", new Object[0]));
                // A three-second loading mask (3000 ms) is shown before the save runs.
                this.getView().showLoading(saveMsg, 3000);
                save();
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                submit(key);
                break;
            case "viewdraft":
                viewDraft();
                break;
            case "onekeygenerate":
                onekeygenerate();
                break;
            case "print":
                print();
            default:
                break;
        }

    }

    /**
     * Opens the print form as a modal child of this page, passing the cached template id and
     * declaration id.
     */
    protected void print() {
        Map<String, Object> params = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        params.put("templateId", getPageCache().get("templateid"));
        params.put("sbbid", getPageCache().get("sbbid"));
        showParameter.setFormId("bdtaxr_declare_print");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    /**
     * 查看底稿
     */
    protected void viewDraft() {
        // The cached org must be numeric for Long.valueOf. The draft is looked up in
        // tctb_draft_main by org, by the template's draft type and by exact start and end dates.
        String orgid = getPageCache().get(ORGID_KEY);
        String skssqq =getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        QFilter  orgFilter =new QFilter("org","=",Long.valueOf(orgid));
        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(skssqq));
        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(skssqz));
        String templateType = getTemplateType();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
        QFilter templateFilter = new QFilter("templatetype", "=", templateEnum.getDraftType());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_draft_main", "id,type",
            new QFilter[] {orgFilter, templateFilter,
                startFilter, endFilter});
        // When no draft exists, the user is asked whether to create one; answering Yes opens the
        // draft page through the "viewdraft" branch of confirmCallBack.
        if (dynamicObject == null) {
            // 询问是否前往编制底稿
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("viewdraft", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("取消", "AbstractDeclareReportPlugin_9",
                            "taxc-bdtaxr-common", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确认", "AbstractDeclareReportPlugin_10",
                            "taxc-bdtaxr-common", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
            // An empty org field gives an empty name in the message instead of failing.
            String orgName = org != null ? org.getString("name") : "";
            String msg = String.format(ResManager.loadKDString("【%s】尚未编制计税底稿，是否前往编制？",
                    "AbstractDeclareReportPlugin_11", "taxc-bdtaxr-common", new Object[0]), orgName);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks,
                    btnNameMaps);

        } else {
            // When a draft exists, the draft page opens in a new main tab with the draft record's
            // type, and the template type is replaced by the draft type.
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(ORGID_KEY, orgid);
            customParams.put("skssqq", skssqq);
            customParams.put("skssqz", skssqz);
            customParams.put("type", dynamicObject.getString("type"));
            customParams.put("templatetype",templateEnum.getDraftType());
            PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), this.getView(),
                customParams,this);
        }

    }

    /**
     * Reuses and changes the custom parameters of the page now embedded, so an inner page must
     * already be shown. The template type comes from those parameters, not from getTemplateType,
     * and refresh is always false here.
     */
    public void operationSbb(String operationType) {
        String oldPageId = getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(oldPageId);
        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();

        FormShowParameter param = new FormShowParameter();

        DeclareRequestModel requestModel = new DeclareRequestModel();
        String sbbid = getPageCache().get("sbbid");
        // A missing sbbid gives a null id in the request, but the cached org must parse as a long.
        requestModel.setId(sbbid != null ? Long.valueOf(sbbid) : null);
        requestModel.setOrgId(Long.parseLong(getPageCache().get(ORGID_KEY)));
        requestModel.setTemplateType((String) customParams.get("templatetype"));
        requestModel.setOperation(operationType);
        requestModel.setSkssqq(getPageCache().get("skssqq"));
        requestModel.setSkssqz(getPageCache().get("skssqz"));
        requestModel.setRefresh(false);
        if (EmptyCheckUtils.isNotEmpty(getPageCache().get("templateid"))) {
            requestModel.setTemplateId(Long.parseLong( getPageCache().get("templateid")));
        }
        // The subclass hook runs after templateid is set here, whereas in showInnerPage it runs
        // before templateid is set.
        this.setRequestModel(requestModel);

        // The embedded page reads the request from "declareRequestData", so the model is
        // serialized after every field and the hook have been applied.
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));

        param.setFormId(DECLARE_PAGE_ENTITY_NEW);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        // The new page id replaces "declarepageid", so cancel, close and save look up this new
        // inner page from now on.
        String pageid = param.getPageId();
        getPageCache().put("declarepageid", pageid);
        getPageCache().put("operation", operationType);
        customParams.put("declarepageid", pageid);
        param.setCustomParams(customParams);
        this.getView().showForm(param);

        // In edit mode, bar_reset is shown only when the cached datatype is "1"; isDeclared writes
        // that value into this page's cache.
        if (EDIT.equals(operationType)) {
            this.getView().setVisible(false, new String[] {"bar_edit", "bar_submit", "bar_audit"});
            this.getView().setVisible(true,
                    new String[] {"viewdraft", "bar_save", "bar_cancel"});
            // 按数据类型控制重新计算按钮
            String datatype = getPageCache().get("datatype");
            this.getView().setVisible("1".equals(datatype), new String[] { "bar_reset" });
        } else {
            // In view mode, edit, draft and submit are shown, and the editing buttons and audit
            // are hidden.
            this.getView().setVisible(true, new String[] {"bar_edit", "viewdraft", "bar_submit"});
            this.getView().setVisible(false,
                    new String[] {"bar_audit", "bar_save", "bar_cancel", "bar_reset"});
            this.getView().setEnable(true, new String[] {"bar_submit"});
        }
    }

    /**
     * Empty by default; subclasses override it to add fields to the request model before it is
     * serialized.
     */
    protected void setRequestModel(DeclareRequestModel requestModel) {}

    public void save() {
        // 如果申报表已提交或者已审核, 不能进行保存
        try {
            String sbbid = getPageCache().get("sbbid");
            DynamicObject sbbObj = YbnsrService.queryYbnsr(sbbid);
            // A record whose billstatus is anything but "A" blocks the save; a missing record is
            // not blocked by this check.
            if (sbbObj != null && !"A".equals(sbbObj.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，申报表已提交或者已审核",
                    "AbstractDeclareReportPlugin_12", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            DynamicObject org =
                (DynamicObject)this.getModel().getValue(ORG_SEL);
            // The save also stops when the selected org is not a valid tax main-data org; this
            // check runs only when an org is selected.
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id"))
                .isSuccess()) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                        "AbstractDeclareReportPlugin_43", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
        } catch (Exception e) {
        }
        // 调用内嵌申报页面插件的保存方法

        IFormView childView = this.getView().getView(getPageCache().get("declarepageid"));
        // The embedded view's plugin proxy and page cache are fetched, so the save can be
        // delegated to the inner page's own plugin.
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);

        // The first plugin whose name ends with "TaxDeclarePlugin" is used. If no plugin matches,
        // save does nothing after the checks.
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("TaxDeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }

        if (null != taxDeclarePlugin) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            DeclareRequestModel declareRequestModel = new DeclareRequestModel();
            // The inner save runs in a new transaction. Any exception is logged, reported, marks
            // the transaction for rollback and ends the save.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    // Found by reflection, so the inner plugin must have a public
                    // saveClick(IPageCache, DeclareRequestModel) that returns a BaseResult;
                    // getMethod finds public methods only.
                    Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                    // Unlike operationSbb, this request uses refresh true, edit as the operation
                    // and getTemplateType; sbbid must be cached and numeric here.
                    declareRequestModel.setId(Long.valueOf(getPageCache().get("sbbid")));
                    declareRequestModel.setOrgId(Long.parseLong(getPageCache().get(ORGID_KEY)));
                    declareRequestModel.setTemplateType(getTemplateType());
                    declareRequestModel.setRefresh(true);
                    declareRequestModel.setOperation(EDIT);
                    declareRequestModel.setSkssqq(getPageCache().get("skssqq"));
                    declareRequestModel.setSkssqz(getPageCache().get("skssqz"));
                    BaseResult baseResult = (BaseResult)saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                    // A result code other than 200 shows the returned message and returns, so the
                    // page stays in edit mode and no sync message is sent.
                    if (baseResult.getCode() != 200) {
                        this.getView().showErrorNotification(baseResult.getMessage());
                        return;
                    }
                    // The subclass hook runs only after saveClick has succeeded, and before the
                    // success message.
                    operationBill("save");
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "AbstractDeclareReportPlugin_13", "taxc-bdtaxr-common", new Object[0]));
                    String billno = getPageCache().get("sbbbillno");
                    String templatetype = getTemplateType();
                    // Template types starting with "qtsf" also record an operation log entry that
                    // names the bill number.
                    if (StringUtils.trimToEmpty(templatetype).startsWith("qtsf")) {
                        OperatorDialogUtils.operateDialog("qtsf",
                            TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage(),
                            ResManager.loadKDString("保存", "AbstractDeclareReportPlugin_14", "taxc-bdtaxr-common", new Object[0]),
                            String.format(ResManager.loadKDString("编码为%s的申报表保存成功", "AbstractDeclareReportPlugin_15", "taxc-bdtaxr-common", new Object[0]), billno));
                    }
                } catch (Exception e) {
                    logger.error("保存失败", e);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("保存失败。", "AbstractDeclareReportPlugin_16",
                                    "taxc-bdtaxr-common", new Object[0]));
                    h.markRollback();
                    return;
                }
            }
            // Reached only on success, after the transaction has closed: the inner page switches
            // back to view mode and a sync message carries the id, template type and org.
            operationSbb(VIEW);

            DataSynchronizeMQSender.sendMessage(new SynchronizeParam(declareRequestModel.getId(),
                    getTemplateType(), declareRequestModel.getOrgId()));
        }
    }


    // 单据操作后的扩展处理
   protected void operationBill(String operationKey) {

    }

    /**
     * The template type drives the draft and engine lookups through TemplateEnum, the source
     * temporary entity handling and the request models sent to the inner page.
     */
    public abstract String getTemplateType();

    /**
     * Only shows the submit button; whether it is enabled is set elsewhere, in setBtnStatus and
     * operationSbb.
     */
    public void enableSubmitBtn() {
        this.getView().setVisible(Boolean.TRUE, new String[] {"bar_submit"});
    }

    /**
     * Loads the declaration by the cached id and submits it through DeclareUtils on entity
     * "tcvat_nsrxx" with the operation key. The operationBill hook runs whatever the result, and
     * the buttons are reset to view state only when the submit reports success.
     */
    public void submit(String key) {

        DynamicObject declare = YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
        if (declare != null) {
            // Unaudit is refused when the record's own "sbbid" field is non-zero, which the
            // message treats as locked data.
            if ("unaudit".equals(key) && declare.getLong("sbbid") != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("数据被锁定，不能进行反审核。",
                        "AbstractDeclareReportPlugin_17", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            String sbbid = declare.getString("id");
            boolean flag = DeclareUtils.submit(this.getView(),
                    Collections.singletonList(sbbid), key,
                    "tcvat_nsrxx",
                    false);
            operationBill(key);
            if (flag) {
                setBtnStatus(VIEW);
            }
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("申报表未生成或已被删除, 请重新生成",
                            "AbstractDeclareReportPlugin_18", "taxc-bdtaxr-common", new Object[0]));
        }

    }



    /**
     * 重新计算
     */
    private void reset() {
        // Only asks for confirmation; the recalculation itself runs in the "bar_reset" branch of
        // confirmCallBack when the user answers Yes.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_reset", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "AbstractDeclareReportPlugin_9",
                        "taxc-bdtaxr-common", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "AbstractDeclareReportPlugin_10",
                        "taxc-bdtaxr-common", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString(
                "重新计算将导致原有纳税申报数据被清空且重新计算，是否要执行此操作？", "AbstractDeclareReportPlugin_19",
                "taxc-bdtaxr-common", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks,
                btnNameMaps);
    }

    /**
     * 一键生成引擎
     */
    private void onekeygenerate() {
        // A true result from the license check for "tcdrs" stops generation.
        String orgid = getPageCache().get(ORGID_KEY);
        if (LicenseCheckServiceHelper.check(orgid, this.getView(), "tcdrs")) {
            return;
        }
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(getTemplateType());
        String draftType = templateEnum.getDraftType();

        // 查询草稿数据
        DynamicObject draft = StatusUtils.queryOne(draftType, orgid, skssqq, skssqz, "nssb");
        // When draft data for this org and period exists, the user must confirm first. The draft
        // is passed as JSON custom data, so the callback can read its billstatus and billno.
        if (draft != null) {
            DynamicObject orgObj = BusinessDataServiceHelper
                .loadSingleFromCache(Long.parseLong(orgid), "bos_org");
            String msg = String.format(
                ResManager.loadKDString(
                    "【%1$s】在【%2$s】至【%3$s】已存在底稿数据，重新生成将导致原有的底稿和申报表数据被清除，是否要执行此操作？",
                    "AbstractDeclareReportPlugin_20", "taxc-bdtaxr-common", new Object[0]),
                orgObj.getString("name"), skssqq, skssqz);

            ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener(ONE_KEY_GENERATE, this);
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                    confirmCallBacks, null, SerializationUtils.toJsonString(draft));
        } else {
            // Without existing draft data, generation runs at once.
            executeEngineHandler(orgid, skssqq, skssqz, getTemplateType());
        }
    }

    /***
     * 判断是否已经完成申报
     */
    private boolean isDeclared(String rootPageId, String orgId, String startdate, String enddate) {
        // Resets this page's cache to billstatus "A", datatype "1" and no sbbid, and clears
        // templateid, before the lookup by org and period. As a result, sbbid and templateid
        // afterwards reflect the record found by that lookup, not the ones loaded earlier.
        DynamicObject declare =
                queryNsrxx(orgId, getTemplateType(), startdate, enddate);
        IFormView rootView = this.getView().getView(rootPageId);
        IPageCache rootCache = rootView.getService(IPageCache.class);
        rootCache.put("billstatus", "A");
        rootCache.put("datatype", "1");
        rootCache.remove("sbbid");
        this.getPageCache().remove("templateid");
        if (declare != null) {
            if (StringUtil.isNotEmpty(declare.getString("templateid"))) {
                this.getPageCache().put("templateid",declare.getString("templateid"));
            }
            String status = declare.getString("declarestatus");
            String billstatus = declare.getString("billstatus");
            String datatype = declare.getString("datatype");
            String id = declare.getString("id");
            rootCache.put("billstatus", billstatus);
            rootCache.put("sbbid", id);
            rootCache.put("datatype", datatype);
            // A record whose billstatus is set to something other than "A" is treated as already
            // declared, and the inner page is opened read-only.
            if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
                DynamicObject org = (DynamicObject) rootView.getModel().getValue(ORG_SEL);
                String orgName = null != org ? org.getString("name") : "";
                String statusName = getStatusLocaleName(status, billstatus);
                String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate),
                    DateUtils.stringToDate(enddate));
                // The tip is skipped when getTaxLimitTips gives an empty string, but the method
                // still returns true.
                if(!taxlimitStr.equals("")){
                    String msg = String.format(ResManager.loadKDString(
                        "%1$s组织%2$s属期数据已%3$s，不支持修改。",
                        "AbstractDeclareReportPlugin_24", "taxc-bdtaxr-common", new Object[0]),
                        orgName, taxlimitStr, statusName);
                    rootView.showTipNotification(msg, 5000);
                    // The tip is shown on the root view, so the action is sent to that view's
                    // client explicitly.
                    this.getView().sendFormAction(rootView);
                }
                return true;
            }
        }
        return false;

    }

    /**
     * Later checks override earlier ones. The default label is used unless billstatus "C" switches
     * it, and declarestatus "declared" wins over both; for example "C" with "declared" gives the
     * declared label.
     */
    private String getStatusLocaleName(String status, String billstatus) {
        String statusName = ResManager.loadKDString("提交审批", "AbstractDeclareReportPlugin_25",
                "taxc-bdtaxr-common", new Object[0]);
        if ("C".equals(billstatus)) {
            statusName = ResManager.loadKDString("审批", "AbstractDeclareReportPlugin_26",
                    "taxc-bdtaxr-common", new Object[0]);
        }
        if ("declared".equals(status)) {
            statusName = ResManager.loadKDString("申报", "AbstractDeclareReportPlugin_27",
                    "taxc-bdtaxr-common", new Object[0]);
        }
        return statusName;
    }

    /**
     * Overridable lookup of the declaration by org, template type and period, with an empty map of
     * extra conditions.
     */
    protected DynamicObject queryNsrxx(String orgId,String templateType,String startdate, String enddate){
        return YbnsrService.queryYbnsr(orgId, templateType, startdate, enddate, Collections.emptyMap());
    }

    /**
     * 监听弹框回调
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The org, period and template type are read up front, because several branches pass them
        // on to other pages.
        String callBackId = e.getCallBackId();
        String orgId = getPageCache().get(ORGID_KEY);
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        String templateType = getTemplateType();

        switch (callBackId) {
            case "bar_reset":
                // Validation runs before the answer is checked, so invalid input ends this branch
                // whichever button was pressed.
                if (isInvalidInput()) {
                    return;
                }
                // After the user confirms, the operation is logged, the source temporary entity
                // for this declaration is deleted (null id when sbbid is empty), and the page is
                // reopened with recalculation.
                if (e.getResult() == MessageBoxResult.Yes) {
                    String appId = this.getView().getFormShowParameter().getAppId();
                    String entityId = this.getView().getEntityId();
                    Object declarenumber = this.getModel().getValue(DECLARE_NUMBER);
                    String operateName = ResManager.loadKDString("重新计算", "AbstractDeclareReportPlugin_21",
                            "taxc-bdtaxr-common", new Object[0]);
                    String operateDescription =
                            String.format(
                                    ResManager.loadKDString("申报编号%s，重新计算成功",
                                            "AbstractDeclareReportPlugin_22", "taxc-bdtaxr-common",
                                            new Object[0]),
                                    declarenumber);
                    OperatorDialogUtils.operateDialogByAppid(
                            DevprotalBizAppUtil.getTaxcAppByNumber(appId),
                            entityId, operateName, operateDescription);

                    String sbbid = getPageCache().get("sbbid");
                    // 来源数据暂存表处理
                    SourceOperateHelper.deleteSourceTpEntity(getTemplateType(),
                            EmptyCheckUtils.isEmpty(sbbid) ? null : Long.parseLong(sbbid));
                    openDeclarePage(true);
                }
                break;
            // Yes opens the draft page for the cached org and period, using the template's draft
            // type.
            case VIEW_DRAFT_KEY:
                if (e.getResult() == MessageBoxResult.Yes) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    customParams.put("templatetype", templateEnum.getDraftType());
                    PageShowCommon.showForm(ShowType.MainNewTabPage,
                            templateEnum.getDraftPage(), this.getView(), customParams,this);
                }
                break;
            // Answer to the two-button dialog in openDeclarePage: Yes ("modify data") reopens the
            // inner page in view mode and hides the selection and source buttons, and any other
            // answer closes this form.
            case CALLBACKID_MODIFY:
                if (e.getResult() == MessageBoxResult.Yes) {
                    this.showInnerPage(false, VIEW);
                    this.getView().setVisible(Boolean.FALSE,
                        new String[] {"bar_selectsbb", "bar_viewsource"});
                } else {
                    this.getView().close();
                }
                break;
            // Answer to the three-button dialog in openDeclarePage. Yes (recalculate) deletes the
            // draft data, opens the declare page in a new tab and closes this one. No (modify)
            // opens edit mode. Cancel closes.
            case CALLBACKID_MOD:
                if (e.getResult() == MessageBoxResult.Yes) {
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    // 删除底稿数据
                    StatusUtils.delete(templateEnum.getDraftType(), orgId, skssqq, skssqz, "nssb");
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage,
                            templateEnum.getDeclarePage(), this.getView(), customParams, this);

                    this.getView().close();

                } else if (e.getResult() == MessageBoxResult.No) {
                    this.showInnerPage(false, EDIT);
                    // Here the id comes from the form's opening parameters, not from the cache,
                    // and defaults to "0" when the form was opened without one.
                    String sbbid = (String)this.getView().getFormShowParameter().getCustomParams()
                        .getOrDefault("sbbid", "0");
                    // 来源数据暂存表处理
                    SourceOperateHelper.saveSourceTemporaryEntity(getTemplateType(), sbbid);
                    // Recalculation is hidden because this path edits the imported data by hand.
                    this.getView().setVisible(Boolean.FALSE, new String[] {"bar_reset"});
                } else {
                    this.getView().close();
                }
                break;
            // The custom value is the draft JSON passed by onekeygenerate. A draft whose
            // billstatus is not "A" cannot be regenerated, so the user is offered its query list
            // instead.
            case ONE_KEY_GENERATE:
                if (e.getResult() == MessageBoxResult.Yes) {
                    String customVaule = e.getCustomVaule();
                    JSONObject object = JSONObject.parseObject(customVaule);
                    // 已经提交
                    if (!"A".equals(object.getString("billstatus"))) {
                        String msg = String.format(
                            ResManager.loadKDString("【%s】已提交审核，无法删除，是否需要前往底稿查询界面修改？",
                                "AbstractDeclareReportPlugin_23", "taxc-bdtaxr-common", new Object[0]),
                            object.getString("billno"));
                        ConfirmCallBackListener confirmCallBacks =
                                new ConfirmCallBackListener(LINK_TO_DRAFT_LIST, this);
                        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel,
                                ConfirmTypes.Default, confirmCallBacks, null,
                                object.getString("billno"));
                    } else {
                        executeEngineHandler(orgId, skssqq, skssqz, templateType);
                    }
                }
                break;
            // Unlike the other pages opened here, the draft query list receives the org as a Long
            // and the period as Date values.
            case LINK_TO_DRAFT_LIST:
                if (e.getResult() == MessageBoxResult.Yes) {
                    TemplateEnum templateEnum =
                            TemplateEnum.getEnumByDeclareType(getTemplateType());
                    String draftQueryPage = templateEnum.getDraftQueryPage();
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, Long.parseLong(orgId));
                    customParams.put("startdate", DateUtils.stringToDate(skssqq));
                    customParams.put("enddate", DateUtils.stringToDate(skssqz));
                    PageShowCommon.showBillList(ShowType.MainNewTabPage, draftQueryPage, this.getView(),
                            customParams);
                }
                break;
            // This callback id is not raised in this class; answering Yes opens the template's
            // draft page for the cached org and period.
            case "handle_onekey_generate_exception":
                if (e.getResult() == MessageBoxResult.Yes) {
                    String declareType = getTemplateType();
                    String draftPage = TemplateEnum.getEnumByDeclareType(declareType).getDraftPage();
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, draftPage, this.getView(),
                            customParams, this);
                }
                break;
            // The close goes through closeView, so beforeClosed lets it pass without asking again.
            case "bar_close":
                if (e.getResult() == MessageBoxResult.Yes) {
                    closeView();
                }
                break;
            // The record is queried before the answer is checked. On Yes this branch repeats the
            // no-change path of cancel().
            case "bar_cancel":
                DynamicObject dyo =
                        YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
                if (e.getResult() == MessageBoxResult.Yes) {
                    if (dyo == null) {
                        closeView();
                    } else {
                        enableSubmitBtn();
                        FormulaService.cancel(getPageCache());
                        operationSbb(VIEW);
                    }
                }
            default:
                break;
        }
    }

    /**
     * The flag must be written before close(), because close() fires beforeClosed, which would
     * otherwise prompt again.
     */
    protected void closeView() {
        this.getPageCache().put("code_close", "true");
        this.getView().close();
    }

    /**
     * 底稿生成引擎入口
     */
    private void executeEngineHandler(String orgId, String skssqq, String skssqz, String templateType) {
        // 初始化处理器
        EngineHandler handler = EngineHandlerFactory.createHandler(templateType);
        // 构建引擎参数
        EngineModel engineModel = buildEngineModel(orgId, skssqq, skssqz, templateType, getPageCache());
        // Runs validate and then execute. A KDBizException from either is handed to the handler,
        // together with this plugin as the confirm listener, and the page is not reopened. Other
        // exceptions propagate.
        try {
            // 校验
            handler.validate(engineModel);
            // 处理逻辑
            handler.execute(engineModel);
        } catch (KDBizException exception) {
            // 异常处理
            handler.handleException(exception, this.getView(), this);
            return;
        }

        // After generation succeeds, the inner page is reopened with recalculation.
        openDeclarePage(true);

    }

    /**
     * 封装数据构建模型
     */
    protected EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        // Overridable so subclasses can extend the engine input; the default passes this page's
        // cache along with the org, period and template.
        return new EngineModel(orgId, skssqq, skssqz, templateType, pageCache);
    }

    /**
     * 选择是修改已生成源表数据还是重新计算
     *
     * @param refresh
     */
    protected void openDeclarePage(boolean refresh) {

        // The period is read from the cache as formatted strings, because the dialog text needs
        // the tax period tips.
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");

        Map<String, Object> map = chooseDeclareFormByDataType();
        // The decision depends on the current declaration. Imported data (datatype "2") that is
        // still billstatus "A" asks the user what to do, imported data in any other status opens
        // as is, and calculated data opens in edit or view mode.
        if (StringUtils.equals("2", (String) map.get("datatype"))) {// 引入
            if (StringUtils.equals("A", (String) map.get("billstatus"))) {
                Map<Integer, String> btnNameMaps = new HashMap<>();
                String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq),
                        DateUtils.stringToDate(skssqz));
                String orgname = this.getModel().getValue(ORG_SEL) == null ? ""
                        : ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("name");
                String msg = ResManager.loadKDString(
                        "%1$s组织%2$s属期申报表已存在引入的申报数据，可选择以下操作",
                        "AbstractDeclareReportPlugin_28", "taxc-bdtaxr-common", new Object[0]);
                // These four templates offer only "return" and "modify"; their answer is handled
                // under CALLBACKID_MODIFY.
                String templateType = getTemplateType();
                // 这些模板只提供修改数据，不提供重新计税
                if ("yhs".equals(templateType) || "szys_a".equals(templateType)
                        || "kjqysds".equals(templateType) || "szys_b".equals(templateType)) {
                    btnNameMaps.put(MessageBoxResult.No.getValue(),
                            ResManager.loadKDString("返回页面", "AbstractDeclareReportPlugin_29",
                                    "taxc-bdtaxr-common", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("修改数据", "AbstractDeclareReportPlugin_30",
                                    "taxc-bdtaxr-common", new Object[0]));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改引入的申报数据",
                                    "AbstractDeclareReportPlugin_31", "taxc-bdtaxr-common", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Save,
                            new ConfirmCallBackListener(CALLBACKID_MODIFY, this), btnNameMaps);
                } else {
                    // The other templates also offer recalculation, which maps to Yes; the answer
                    // is handled under CALLBACKID_MOD.
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                            ResManager.loadKDString("返回页面", "AbstractDeclareReportPlugin_29",
                                    "taxc-bdtaxr-common", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.No.getValue(),
                            ResManager.loadKDString("修改数据", "AbstractDeclareReportPlugin_30",
                                    "taxc-bdtaxr-common", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("重新计税", "AbstractDeclareReportPlugin_32",
                                    "taxc-bdtaxr-common", new Object[0]));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString(
                                    "修改数据：手动修改引入的申报数据\n重新计税：清空引入的申报数据，并使用自动计税",
                                    "AbstractDeclareReportPlugin_33", "taxc-bdtaxr-common", new Object[0]),
                            MessageBoxOptions.YesNoCancel, ConfirmTypes.Delete,
                            new ConfirmCallBackListener(CALLBACKID_MOD, this), btnNameMaps);
                }
            } else {
                // Imported data that has already been submitted or audited opens with the caller's
                // refresh flag in view mode.
                this.showInnerPage(refresh, VIEW);
            }
        } else { // 计算
            // With no record, billstatus is the empty string, so the page opens as
            // showInnerPage(true, EDIT); an existing record with refresh false opens as (false,
            // VIEW).
            if (StringUtil.isBlank((String) map.get("billstatus"))) {
                this.showInnerPage(true, EDIT);
            } else {
                this.showInnerPage(refresh, refresh ? EDIT : VIEW);
            }

        }
    }

    /**
     * 获取申报结果
     *
     * @return
     */
    private Map<String, Object> chooseDeclareFormByDataType() {
        // Missing values become empty strings, so the string comparisons in openDeclarePage never
        // meet null.
        Map<String, Object> map = new HashMap<>(16);
        String sbbid = getPageCache().get("sbbid");
        DynamicObject dyo = YbnsrService.queryYbnsr(sbbid);
        String declareStatus = "";
        String billstatus = "";
        String datatype = "";
        if (null != dyo) {
            declareStatus = dyo.getString("declarestatus");
            billstatus = dyo.getString("billstatus");
            datatype = dyo.getString("datatype");
        }
        map.put("declarestatus", declareStatus);
        map.put("billstatus", billstatus);
        map.put("datatype", datatype);
        return map;
    }

    /**
     * 内嵌申报页面
     *
     * @param refresh 是否重新计算
     * @param operationStatus 操作状态
     */
    protected void showInnerPage(boolean refresh, String operationStatus) {

        // The operation is cached before the early returns below, so bar_refresh reuses it even
        // when no page is embedded.
        getPageCache().put("operation", operationStatus);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("rootPageId", this.getView().getPageId());
        customParams.put("templatetype", getTemplateType());
        // 被汇总组织无须申报
        if ("zzsybnsr_ybfz".equals(customParams.get("templatetype"))) {
            this.getView().showConfirm(
                ResManager.loadKDString("被汇总组织无须申报", "AbstractDeclareReportPlugin_34",
                    "taxc-bdtaxr-common", new Object[0]),
                null);
            return;
        }
        // 总分机构模板暂不支持申报
        if ("zzsybnsr_fzjg".equals(customParams.get("templatetype"))
            || "zzsybnsr_zjg".equals(customParams.get("templatetype"))) {
            this.getView().showConfirm(
                ResManager.loadKDString("汇总航空暂不支持纳税申报", "AbstractDeclareReportPlugin_35",
                    "taxc-bdtaxr-common", new Object[0]),
                null);
            return;
        }

        boolean readonly = false;

        // Must run before the request model is built, because isDeclared rewrites the cached sbbid
        // and templateid that are read right after it.
        boolean isDeclare = this.isDeclared(this.getView().getPageId(),
            getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"), getPageCache().get("skssqz"));
        if (isDeclare) {
            readonly = true;
        }
        // The inner page receives readonly true when the declaration has already gone past
        // billstatus "A".
        customParams.put("readonly", readonly);
        FormShowParameter param = new FormShowParameter();

        DeclareRequestModel requestModel = new DeclareRequestModel();
        String sbbid = getPageCache().get("sbbid");
        requestModel.setId(sbbid != null ? Long.valueOf(sbbid) : null);
        requestModel.setBillNo(getPageCache().get("sbbbillno"));
        requestModel.setOrgId(Long.parseLong(getPageCache().get(ORGID_KEY)));
        requestModel.setTemplateType((String) customParams.get("templatetype"));
        requestModel.setOperation(operationStatus);
        requestModel.setSkssqq(getPageCache().get("skssqq"));
        requestModel.setSkssqz(getPageCache().get("skssqz"));
        requestModel.setRefresh(refresh);
        // Called before templateid is applied below, so a template id set by the hook can be
        // overwritten by the cached one.
        this.setRequestModel(requestModel);
        if (EmptyCheckUtils.isNotEmpty(getPageCache().get("templateid"))) {
            requestModel.setTemplateId(Long.parseLong( getPageCache().get("templateid")));
        }
        // 内嵌页面通过该参数获取请求模型
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        param.setFormId(DECLARE_PAGE_ENTITY_NEW);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);

        // Recorded so that later lookups of the inner page (cancel, close, save, operationSbb)
        // find the page just shown.
        String pageid = param.getPageId();
        getPageCache().put("declarepageid", pageid);

        param.setCustomParams(customParams);
        this.getView().showForm(param);

        // The container is refreshed after the form is shown, and only then are the button states
        // set.
        this.getView().updateView(CONTENT_TAB);

        setBtnStatus(operationStatus);

    }

    /**
     * Refresh is always shown. In view mode with a record, the buttons follow billstatus "A", "B"
     * or "C"; in edit mode, or when there is no record, the editing layout is shown.
     */
    private void setBtnStatus(String operationStatus) {
        this.getView().setVisible(true, new String[] {"bar_refresh"});
        DynamicObject dyo =
                YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
        if (dyo != null && VIEW.equals(operationStatus)) {
            String billstatus = dyo.getString("billstatus");
            if ("A".equals(billstatus)) {// 新增
                this.getView().setVisible(true, new String[] {"bar_edit", "viewdraft", "bar_submit"});
                this.getView().setVisible(false, new String[] {"bar_audit", "bar_save", "bar_cancel", "bar_reset"});
                this.getView().setEnable(true, new String[] {"bar_submit"});
            }
            if ("B".equals(billstatus)) {// 已提交
                this.getView().setVisible(true, new String[] {"bar_audit", "viewdraft", "bar_submit"});
                this.getView().setVisible(false, new String[] {"bar_edit", "bar_save", "bar_cancel", "bar_reset"});
                this.getView().setEnable(false, new String[] {"bar_submit"});
                this.getView().setEnable(true, new String[] {"bar_audit"});
            }
            if ("C".equals(billstatus)) {// 已审核
                this.getView().setVisible(true, new String[] {"bar_audit", "viewdraft"});
                this.getView().setVisible(false, new String[] {"bar_edit", "bar_save", "bar_cancel", "bar_reset", "bar_submit"});
                this.getView().setEnable(false, new String[] {"bar_audit"});
            }
        } else {
            this.getView().setVisible(false,
                    new String[] {"bar_edit", "bar_submit", "bar_audit"});
            this.getView().setVisible(true,
                    new String[] {"viewdraft", "bar_reset", "bar_save", "bar_cancel"});
        }
        // For "dkdj" and "kjqysds" records, bar_viewdraft is enabled only when the record's
        // datatype is "1".
        if (dyo != null && ("dkdj".equals(dyo.getString("type")) || "kjqysds".equals(dyo.getString("type")))) {
            this.getView().setEnable("1".equals(dyo.getString("datatype")),
                new String[] {"bar_viewdraft"});
        }
    }

    /**
     * 初始化开始时间和结束时间，按 getTaxLimits() 的首个税期类型取上一税期
     */
    protected void initStartAndEndDate(boolean orgChange) {
        // Only the first limit is used here, and the previous period is computed from the current
        // date. For "season", three months before a day in the second quarter falls in the first
        // quarter, which then gives the dates; the default moves back one month and takes that
        // whole month.
        String taxLimit = getTaxLimits()[0];
        Date skssqq;
        Date skssqz;
        switch (taxLimit) {
            case "year":
                skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
                skssqz = DateUtils.getLastDateOfYear(skssqq);
                break;
            case "halfyear":
                skssqq = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(new Date(), -6));
                skssqz = DateUtils.getLastDateOfHalfYear(skssqq);
                break;
            case "season":
                skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
                skssqz = DateUtils.getLastDateOfSeason(skssqq);
                break;
            default:
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                skssqz = DateUtils.getLastDateOfMonth(skssqq);
                break;
        }
        // The change flags are written before the model value changes, so code reacting to that
        // change can tell the dates were reset here because the org changed.
        if (orgChange && !StringUtil.equals(DateUtils.format(skssqq),
                DateUtils.format((Date) getModel().getValue("skssqq")))) {
            getPageCache().put("code_change_skssqq", "true");
        }
        getModel().setValue("skssqq", skssqq);
        getPageCache().put("skssqq", DateUtils.format(skssqq));
        if (orgChange && !StringUtil.equals(DateUtils.format(skssqz),
                DateUtils.format((Date) getModel().getValue("skssqz")))) {
            getPageCache().put("code_change_skssqz", "true");
        }
        getModel().setValue("skssqz", skssqz);
        getPageCache().put("skssqz", DateUtils.format(skssqz));
    }

    /**
     * 获取申报税期限制
     * <p>
     * 默认为月，有特殊情况修改
     *
     * @return {月=month，季=season，半年=halfyear，年=year}
     */
    protected String[] getTaxLimits() {
        // initStartAndEndDate uses the first entry, and isValidDates and buildErrorMsg use every
        // entry; subclasses return more than one to allow several period lengths.
        return new String[] {"month"};
    }

}
