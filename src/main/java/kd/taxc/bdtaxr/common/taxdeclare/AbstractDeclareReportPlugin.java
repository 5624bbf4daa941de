/*
 * Hosts a tax declaration form. It picks a tax organization and a period, keeps orgid, skssqq and
 * skssqz in the page cache, and embeds the declaration form bdtaxr_declare_old as a child page in
 * the tabcontent container. The child's page id is cached under declarepageid. The form is entered
 * either through custom params carrying the org and both dates, or through the default permitted
 * org; subclasses supply the period setup, template type, tax limits and init. Toolbar clicks and
 * operations lead to edit, save, submit, recalc, draft viewing and one-key generation, and the
 * confirm dialogs they raise are settled in confirmCallBack by callback id. Button visibility
 * follows the bill status, and only "A" keeps the page editable.
 */
package kd.taxc.bdtaxr.common.taxdeclare;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 申报公共框架
 *
 */
public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin {
    /**
     * Localized separator that save places between the save-failure text and the message of a
     * KDBizException thrown by the child's saveClick.
     */
    private static final String COMMA = ResManager.loadKDString("，", "AbstractDeclareReportPlugin_25", "taxc-bdtaxr-common");
    private static Log logger = LogFactory.getLog(AbstractDeclareReportPlugin.class);

    protected static final String ORGID_KEY = "orgid";
    protected static final String CONTENT_TAB = "tabcontent";

    /**
     * Toolbar keys that registerListener subscribes to. Both are non-final statics, so reassigning
     * one changes the toolbar every instance of every subclass listens to.
     */
    protected static String BAR_KEY = "toolbarap";
    protected static String TOOL_BAR_DECLARE = "toolbarapdeclare";

    /**
     * Key in the root page cache under which getBillStatus stores the id of the declaration record
     * it found.
     */
    protected static final String SBBID = "cache_sbbid"; //申报id

    protected static final String EDIT_KEY = "edit";

    protected static final String SAVE_KEY = "save";

    protected static final String CANCEL_KEY = "cancel";

    protected static final String SUBMIT_KEY = "submit";

    protected static final String RECALC_KEY = "recalc";

    protected static final String VIEW_DRAFT_KEY = "viewdraft";

    protected static final String ONE_KEY_GENERATE = "onekeygenerate";

    protected static final String LINK_TO_DRAFT_LIST = "linktodraftlist";

    protected static final String ORG_SEL = "org";

    /**
     * showInnerPage opens the child with this form id, while operationSbb reopens it with
     * DECLARE_PAGE_ENTITY. Both hold the same id, so edit and read reopen the same form that was
     * first shown.
     */
    public static final String TCTB_DECLARE = "bdtaxr_declare_old";

    protected static final String DECLARE_PAGE_ENTITY = "bdtaxr_declare_old";

    /**
     * Key in the root page cache for the declaration's bill status. getBillStatus writes "A" first
     * and overwrites it only when a record is found.
     */
    protected static final String BILL_STATUS = "cache_billstatus"; //申报号单据状态

    /**
     * Child custom param, set to true whenever the bill status is anything other than "A".
     */
    protected static final String READ_ONLY = "readonly";

    /**
     * Callback ids for the imported-data dialogs in openDeclarePage. CALLBACKID_MOD is the
     * three-button dialog used for most template types; CALLBACKID_MODIFY is the two-button dialog
     * used for "yhs".
     */
    protected static final String CALLBACKID_MOD = "modifyOrDelete";
    protected static final String CALLBACKID_MODIFY = "callback_modify";

    /**
     * TEMPLATE_TYPE is the custom-param key that carries the template type. TAXPAYER_TYPE_KEY is
     * the page-cache key that the hyperlink entry fills from that param.
     */
    private static final String TEMPLATE_TYPE = "templatetype";
    private static final String TAXPAYER_TYPE_KEY = "taxPayerType";

    @Override
    public void registerListener(EventObject e) {
        // Only save and cancel are handled as item clicks in itemClick; edit, submit, recalc,
        // viewdraft and onekeygenerate arrive as operations in afterDoOperation.
        this.addItemClickListeners(new String[]{BAR_KEY, TOOL_BAR_DECLARE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides these buttons until a declaration page is shown; setBtnStatus re-shows them later
        // according to the bill status.
        getView().setVisible(Boolean.FALSE, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The hyperlink path needs all three params to be non-null. If any one is missing, the
        // form falls back to the default-org path, which hands the params to initPeriod instead.
        if (customParams.get(ORGID_KEY) != null && customParams.get("skssqq") != null && customParams.get("skssqz") != null) {
            loadFromHyperLinkClick(customParams);
        } else {
            loadFromDeclareMenu();
        }
    }

    /**
     * 从申报方案菜单进入
     * */
    private void loadFromDeclareMenu() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The app id result is discarded here; beforeOpenInnerPage reads the app id again itself.
        this.getView().getFormShowParameter().getAppId();

        //默认设置
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        // Collects the orgs the user has permission on. setDefaultOrg chooses one of them starting
        // from the request's org, and a null result means no org is usable.
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs,true);
        Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(),Long.valueOf(RequestContext.get().getOrgId()),col);
        if (orgid!= null){
            // The org goes into the cache before initPeriod runs. beforeOpenInnerPage opens the
            // page with the skssqq and skssqz strings it finds in the page cache, so initPeriod
            // must leave them there.
            this.getPageCache().put(ORGID_KEY,String.valueOf(orgid));
            // 初始化申报期
            initPeriod(this.getModel(),this.getPageCache(), String.valueOf(orgid), customParams);

            beforeOpenInnerPage(String.valueOf(orgid),customParams);

            // Runs the subclass init only after the child page has been requested.
            init();
        }else{
            this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员！", "AbstractDeclareReportPlugin_36", "taxc-bdtaxr-common"));
        }
    }

    /**
     * 从超链接点击进入
     * */
    private void loadFromHyperLinkClick(Map<String, Object> customParams) {
        // The org id must arrive as a String; any other type fails this cast with a
        // ClassCastException.
        String orgid = (String) customParams.get(ORGID_KEY);
        String appid = this.getView().getFormShowParameter().getAppId();
        TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        // The category code is null when the app id maps to no TaxAppEnum.
        String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;

        Boolean checkResult = OrgCheckUtil.check(this.getView(), orgid ,appid, categoryType);
        // The form loads only when check returns false. A true result leaves the form empty, with
        // no org, no dates and no child page.
        if (!checkResult) {
            getModel().setValue(ORG_SEL, orgid);
            getPageCache().put(ORGID_KEY, orgid);
            String skssqqstr = (String) customParams.get("skssqq");
            // Dates are parsed into Date values for the model, while the cache keeps the original
            // strings, which every later query and page open reads back.
            Date skssqq = DateUtils.stringToDate(skssqqstr);
            getModel().setValue("skssqq", skssqq);
            getPageCache().put("skssqq",skssqqstr);
            String skssqzstr = (String) customParams.get("skssqz");
            Date skssqz = DateUtils.stringToDate(skssqzstr);
            getModel().setValue("skssqz",skssqz);
            getPageCache().put("skssqz",skssqzstr);
            customParams.get("refresh");
            getPageCache().get("skssqq");
            getPageCache().get("skssqz");
            // The templatetype param is copied into the page cache under taxPayerType.
            getPageCache().put(TAXPAYER_TYPE_KEY,(String) customParams.get(TEMPLATE_TYPE));
            // refresh is true only when the param's string form equals "true", so both
            // Boolean.TRUE and "true" count. A missing param becomes "null", which gives false.
            openDeclarePage(orgid,skssqqstr, skssqzstr,"true".equals(String.valueOf(customParams.get("refresh"))));
            init();
        }
    }

    private void beforeOpenInnerPage(String orgid, Map<String, Object> customParams) {
        String appid = this.getView().getFormShowParameter().getAppId();
        // Re-caches the org, so the cached value matches the one used in the check and the page
        // open below.
        getPageCache().put(ORGID_KEY, orgid);
        TaxAppEnum taxAppEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        // As on the hyperlink path, a true check result means the org is rejected and no page
        // opens.
        Boolean checkResult = OrgCheckUtil.check(this.getView(), orgid ,appid, taxAppEnum!=null?taxAppEnum.getCategoryCode():null);
        if (!checkResult) {
            getModel().setValue(ORG_SEL, orgid);
            openDeclarePage(getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"), getPageCache().get("skssqz"),false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = this.getView().getFormShowParameter().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        // Nothing is handled without an app id or a non-empty change set, and init is skipped as
        // well.
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }

        if (e.getProperty().getName().equals("org")) {
            Object object = changeData[0].getNewValue();
            // The org was cleared while it had a previous value. If the previous org now fails the
            // tcvat check, the field stays empty and handling stops; otherwise the previous org is
            // put back and processing continues with it.
            if (StringUtils.isBlank(object) && (null != changeData[0].getOldValue())) {
                TaxAppEnum taxAppEnum = TaxAppEnum.getEnumInstanceByAppid("tcvat");
                Boolean checkResult = OrgCheckUtil.check(this.getView(), ((DynamicObject) changeData[0].getOldValue()).get("id").toString(), "tcvat", taxAppEnum!=null?taxAppEnum.getCategoryCode():null);
                if (checkResult) {
                    return;
                } else {
                    getModel().setValue("org", changeData[0].getOldValue());
                }
            }

            DynamicObject org = (DynamicObject) getModel().getValue(ORG_SEL);
            String orgid = org.getString("id");
            TaxAppEnum taxAppEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
            Boolean checkResult = OrgCheckUtil.check(this.getView(), orgid ,appid, taxAppEnum!=null?taxAppEnum.getCategoryCode():null);
            // A true result rejects the new org and restores the old one. A false result caches
            // the org, resets the period to the default for the first tax limit, and reloads the
            // page.
            if (checkResult) {
                this.getModel().setValue(ORG_SEL, changeData[0].getOldValue());
            } else {
                getPageCache().put(ORGID_KEY, orgid);
                // Passing true sets the code_change_* flags when the dates actually change. The
                // skssqq and skssqz change events that follow then return early, and loadData
                // below opens the page exactly once.
                initStartAndEndDate(true);
                loadData((Date) getModel().getValue("skssqq"),(Date) getModel().getValue("skssqz"));
            }
        }
        if (e.getProperty().getName().equals("skssqq")) {
            if(null == getModel().getValue(ORG_SEL)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPlugin_37", "taxc-bdtaxr-common"));
                return;
            }
            // The flag is consumed once: the first date change after an org change only clears it,
            // and later user edits reload normally.
            if(StringUtil.isNotEmpty(getPageCache().get("code_change_start"))) {
                // 重新设置时间
                getPageCache().remove("code_change_start");
                return;
            }
            this.getView().showLoading(null, 1000);
            // Pairs the new start with the end date currently in the model. Validation happens
            // inside loadData.
            loadData((Date) changeData[0].getNewValue(), (Date) getModel().getValue("skssqz"));
        }
        if (e.getProperty().getName().equals("skssqz")) {
            if(null == getModel().getValue(ORG_SEL)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPlugin_37", "taxc-bdtaxr-common"));
                return;
            }
            if(StringUtil.isNotEmpty(getPageCache().get("code_change_end"))) {
                // 重新设置时间
                getPageCache().remove("code_change_end");
                return;
            }
            this.getView().showLoading(null, 1000);
            loadData((Date) getModel().getValue("skssqq"),(Date) changeData[0].getNewValue());
        }

        // init runs after every change that passes the guards above, including changes to
        // properties this method otherwise ignores.
        init();
    }

    public void loadData(Date startDate, Date endDate) {
        Boolean flag = isValidDates(startDate, endDate);
        // An invalid range leaves the cached dates unchanged and keeps the current child page.
        if (flag) {
            getPageCache().put("skssqq",DateUtils.format(startDate));
            getPageCache().put("skssqz",DateUtils.format(endDate));
            openDeclarePage(getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"), getPageCache().get("skssqz"), false);
        }
    }

    /**
     * The range is valid when validDateRange accepts it for at least one tax limit. For example,
     * with limits {"month", "season"}, a range that only the "season" check accepts still passes.
     * Otherwise a tip listing every allowed limit name is shown.
     */
    protected Boolean isValidDates(Date startDate, Date endDate) {
        boolean isvalid = Boolean.FALSE;
        String[] taxLimits = getTaxLimits();
        for (String taxLimit : taxLimits) {
            boolean temp = DateUtils.validDateRange(taxLimit, startDate, endDate);
            isvalid |= temp;
        }
        if (!isvalid) {
            String errMsg = buildErrorMsg(taxLimits);
            getView().showTipNotification(errMsg);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private String buildErrorMsg(String[] taxLimits) {
        String msgTmp = ResManager.loadKDString("所属税期不合法，必须为%s", "AbstractDeclareReportPlugin_1", "taxc-bdtaxr-common");
        List<String> nameList = new ArrayList<>(4);
        // A limit missing from the name map adds a null element, which String.join renders as the
        // text "null".
        for (String taxLimit : taxLimits) {
            nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
        }
        return String.format(msgTmp, String.join("、", nameList));
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Results stored by CacheUtils for this page cache are handed to the subclass, together
        // with the client callback's name.
        Map<String, String> dataMap = CacheUtils.getInstance().getDataResult(getPageCache());
        clientCallBackMethod(dataMap, e.getName());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String orgid = getPageCache().get(ORGID_KEY);
        // Every toolbar click needs a cached org, because save and cancel both act on the child
        // page opened for that org.
        if (StringUtil.isBlank(orgid)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPlugin_37", "taxc-bdtaxr-common"));
            return;
        }

        String key = evt.getItemKey();
        switch (key) {
            case SAVE_KEY:
                LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）", "AbstractDeclareReportPlugin_8", "taxc-bdtaxr-common"));
                getView().showLoading(saveMsg, 3000);
                save();
                break;
            case CANCEL_KEY:
                LocaleString cancelMsg = new LocaleString(ResManager.loadKDString("取消编辑中，请稍等（3S）", "AbstractDeclareReportPlugin_38", "taxc-bdtaxr-common"));
                getView().showLoading(cancelMsg, 3000);
                // Cancel re-shows submit, discards pending formula edits held in the page cache
                // through FormulaService.cancel, then reopens the child read-only.
                enableSubmitBtn();
                FormulaService.cancel(getPageCache());
                operationSbb("read");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String orgid = getPageCache().get(ORGID_KEY);
        if (StringUtil.isBlank(orgid)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPlugin_37", "taxc-bdtaxr-common"));
            return;
        }

        String key = afterDoOperationEventArgs.getOperateKey();

        switch (key) {
            case EDIT_KEY:
                // Submit stays hidden while editing. Save or cancel brings it back through
                // enableSubmitBtn.
                this.getView().setVisible(Boolean.FALSE, SUBMIT_KEY);
                operationSbb("edit");
                break;
            case SUBMIT_KEY:
                submit();
                break;
            case RECALC_KEY:
                recalc();
                break;
            case VIEW_DRAFT_KEY:
                viewDraft();
                break;
            case ONE_KEY_GENERATE:
                onekeygenerate();
                break;
            default:
                break;
        }
    }

    protected void viewDraft() {
        final String orgid = getPageCache().get(ORGID_KEY);
        final String startDate = getPageCache().get("skssqq");
        final String endDate = getPageCache().get("skssqz");

        // The cached org id must parse as a long; Long.valueOf throws on a blank or non-numeric
        // value.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startDate));
        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(endDate));
        String templateType = getTemplateType();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
        QFilter templateFilter = new QFilter("templatetype", "=", templateEnum.getDraftType());
        // Finds a draft for the same org and draft type whose start and end dates equal the cached
        // period exactly.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_draft_main", "id,type",
                new QFilter[] { orgFilter, templateFilter, startFilter, endFilter });
        if (dynamicObject == null) {
            // The id "viewdraft" equals VIEW_DRAFT_KEY, so the user's answer is handled in that
            // branch of confirmCallBack.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("viewdraft", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportPlugin_9", "taxc-bdtaxr-common"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportPlugin_10", "taxc-bdtaxr-common"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            DynamicObject org = (DynamicObject) getModel().getValue(ORG_SEL);
            String orgName = org != null ? org.getString("name") : "";
            String msg = String.format(ResManager.loadKDString("【%s】尚未编制计税底稿，是否前往编制？", "AbstractDeclareReportPlugin_11", "taxc-bdtaxr-common"), orgName);
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(ORGID_KEY, orgid);
            customParams.put("skssqq", startDate);
            customParams.put("skssqz", endDate);
            // Unlike the confirm path, this direct path also passes the found draft's type to the
            // draft page.
            customParams.put("type", dynamicObject.getString("type"));
            customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());
            PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams,
                    this);
        }
    }

    public void operationSbb(String operationType) {

        // Needs a child opened earlier by showInnerPage or by this method, because the child's
        // page id is read from declarepageid.
        String oldPageId = getPageCache().get("declarepageid");

        IFormView childView = getView().getView(oldPageId);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        String sheetId = childPageCache.get("sheetid");
        String sheetname = childPageCache.get("sheetname");

        // Reuses the current child's custom params, so the reopened child keeps its org, period,
        // template type and the sheet it was on.
        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
        FormShowParameter param = new FormShowParameter();

        customParams.put("operation", operationType);

        customParams.put("sheetid", sheetId);

        // refresh is always "false" when switching between edit and read, so the child reloads
        // existing data rather than recalculating.
        customParams.put("refresh", "false");

        // Only a non-blank sheet name overwrites the one already in the params.
        if (StringUtils.isNotBlank(sheetname)) {
            customParams.put("sheetname", sheetname);
        }

        param.setFormId(DECLARE_PAGE_ENTITY);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        // A new FormShowParameter carries a new page id. It replaces declarepageid, so save and
        // later switches talk to the reopened child.
        getPageCache().put("declarepageid", pageid);
        customParams.put("declarepageid", pageid);

        param.setCustomParams(customParams);
        getView().showForm(param);
        // "edit" shows save and cancel and hides edit; any other operation type does the reverse.
        if ("edit".equals(operationType)) {
                getView().setVisible(Boolean.FALSE, "edit");
                getView().setVisible(Boolean.TRUE, "save", "cancel");
        } else {
            getView().setVisible(Boolean.TRUE, "edit");
            getView().setVisible(Boolean.FALSE, "save", "cancel");
        }
    }

    public void save() {
        String pageid = getPageCache().get("declarepageid");

        IFormView childView = getView().getView(pageid);
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        //1.如果是通过申报id打开，校验当前单据是否是暂存状态
        String sbbid = childPageCache.get("sbbid");
        if(null != sbbid) {
            // For zzs template types, saving needs a record in tcvat_zzs_declare_list with this id
            // and bill status "A". Other template types skip the check.
            QFilter qFilter = new QFilter("billstatus", "=", "A").and("id", "=", Long.valueOf(sbbid));
            String templatetype = childPageCache.get("templatetype");
            if (templatetype.startsWith("zzs") && !QueryServiceHelper.exists("tcvat_zzs_declare_list", new QFilter[] { qFilter })) {
                getView().showTipNotification(ResManager.loadKDString("非暂存状态，申报表不支持修改。", "AbstractDeclareReportPlugin_39", "taxc-bdtaxr-common"));
                return;
            }
        }
        //2.保存单据
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        // Picks the first child plugin whose name ends with TaxDeclarePlugin. getMethod only finds
        // a public saveClick(IPageCache), which is then called with the child's cache.
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("TaxDeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class);
                saveClick.invoke(taxDeclarePlugin, childPageCache);

            } catch (Exception e) {
                logger.error("保存失败", e);
                String msg = ResManager.loadKDString("保存失败", "AbstractDeclareReportPlugin_40", "taxc-bdtaxr-common");
                // A KDBizException thrown inside saveClick arrives wrapped in
                // InvocationTargetException, and its message is shown after the separator. Any
                // other failure shows only the generic text. Returning here leaves the child in
                // edit mode.
                if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
                    Throwable targetException = ((InvocationTargetException) e).getTargetException();
                    getView().showErrorNotification(msg + COMMA + targetException.getMessage());
                } else {
                    getView().showErrorNotification(msg);
                }
                return;
            }
            // After a successful save the child is reopened read-only.
            operationSbb("read");
        }

        // Also runs when no TaxDeclarePlugin is found, so submit is shown even though nothing was
        // saved.
        enableSubmitBtn();
    }

    public void enableSubmitBtn() {
        this.getView().setVisible(Boolean.TRUE, SUBMIT_KEY);
    }

    public void submit() {
        String sbbid = null;
        // The record is looked up from the cached org and period. A blank value in any of them
        // yields null and the error below.
        DynamicObject declare = queryNsrxx(getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"), getPageCache().get("skssqz"));
        if (declare != null) {
            sbbid = declare.getString("id");
        }

        if (!StringUtils.isEmpty(sbbid)) {
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            // Submits the record as tcvat_nsrxx. Once the submit succeeds, every editing button is
            // hidden, because the declaration can no longer change.
            boolean flag = DeclareUtils.submit(this.getView(), pklist, "submit", "tcvat_nsrxx", false);
            if (flag) {
                this.getView().setVisible(Boolean.FALSE, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, RECALC_KEY, CANCEL_KEY);
            }

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成", "AbstractDeclareReportPlugin_18", "taxc-bdtaxr-common"));
        }
    }

    protected DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {
        // Returns null without querying when any argument is blank.
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate)) {
            return null;
        } else {
            return YbnsrService.queryYbnsr(orgId, getTemplateType(), startdate, enddate, Collections.emptyMap());
        }
    }

    private void recalc() {
        // Only asks for confirmation. The recalculation itself happens in the RECALC_KEY branch of
        // confirmCallBack, which reopens the page with refresh true.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportPlugin_9", "taxc-bdtaxr-common"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportPlugin_10", "taxc-bdtaxr-common"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("重新计算将导致原有纳税申报数据被清空且重新计算，是否要执行此操作？", "AbstractDeclareReportPlugin_19", "taxc-bdtaxr-common");
        getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    private void onekeygenerate() {
        String orgid = getPageCache().get(ORGID_KEY);
        // A true license check result stops generation.
        if (LicenseCheckServiceHelper.check(orgid, this.getView(), "tcdrs")) {
            return;
        }
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(getTemplateType());
        String draftType = templateEnum.getDraftType();
        // Looks for an existing draft of this draft type for the org and period under "nssb".
        DynamicObject draft = StatusUtils.queryOne(draftType, orgid, skssqq, skssqz, "nssb");
        if (draft != null) {
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgid), "bos_org");
            String msg = String.format(ResManager.loadKDString("【%1$s】在【%2$s】至【%3$s】已存在底稿数据，重新生成将导致原有的底稿和申报表数据被清除，是否要执行此操作？", "AbstractDeclareReportPlugin_20", "taxc-bdtaxr-common"),
                    orgObj.getString("name"),
                    skssqq,
                    skssqz);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ONE_KEY_GENERATE, this);
            // The draft is serialized to JSON as the dialog's custom value, so the callback reads
            // billstatus and billno from it without querying again.
            getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks, null, SerializationUtils.toJsonString(draft));
        } else {
            // When no draft exists, the engine runs immediately without asking.
            executeEngineHandler(orgid, skssqq, skssqz, getTemplateType());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();

        // The context is read from the page cache at callback time, so it reflects any org or
        // period change made while the dialog was open.
        String orgId = getPageCache().get(ORGID_KEY);
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        String templateType = getTemplateType();

        switch (callBackId) {
            case RECALC_KEY:

                // The model dates are validated before the answer is checked, so an invalid period
                // shows a tip even when the user cancelled.
                if (!isValidDates((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"))) {
                    return;
                }
                if (e.getResult() == MessageBoxResult.Yes) {
                    if (orgId == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPlugin_37", "taxc-bdtaxr-common"));
                        return;
                    }
                    openDeclarePage(orgId, skssqq, skssqz, true);
                }
                // Edit is shown and save and cancel are hidden whatever the answer, which leaves
                // the form in read mode.
                getView().setVisible(Boolean.TRUE, EDIT_KEY);
                getView().setVisible(Boolean.FALSE, SAVE_KEY, CANCEL_KEY);
                break;
            case VIEW_DRAFT_KEY:
                if (e.getResult() == MessageBoxResult.Yes) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());
                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(),
                            customParams, this);
                }
                break;
            case CALLBACKID_MODIFY:
                // In the yhs dialog, Yes ("修改数据") opens the imported data. Any other answer closes
                // the whole form.
                if (e.getResult() == MessageBoxResult.Yes) {
                    showInnerPage(orgId, skssqq, skssqz, false);
                } else {
                    getView().close();
                }
                break;
            case CALLBACKID_MOD:
                // Yes ("重新计税") deletes the reports and the draft status for the period, opens a
                // fresh draft page and closes this form. No ("修改数据") opens the imported data;
                // Cancel closes the form.
                if (e.getResult() == MessageBoxResult.Yes) {
                    //清除底稿、申报数据
                    TemplateUtilsOld.deleteReport(Long.valueOf(Long.parseLong(orgId)), templateType, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), null);
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    StatusUtils.delete(templateEnum.getDraftType(), orgId, skssqq, skssqz, "nssb");
                    //计税底稿
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
                    getView().close();
                } else if (e.getResult() == MessageBoxResult.No) {
                    showInnerPage(orgId, skssqq, skssqz, false);
                } else {
                    getView().close();
                }
                break;
            case ONE_KEY_GENERATE:
                if (e.getResult() == MessageBoxResult.Yes) {
                    String customVaule = e.getCustomVaule();
                    JSONObject object = JSONObject.parseObject(customVaule);
                    // A draft whose bill status is not "A" is not regenerated. The user is instead
                    // offered the draft list, with the bill number as the next dialog's custom
                    // value.
                    if (!"A".equals(object.getString("billstatus"))) {
                        String msg = String.format(ResManager.loadKDString("【%s】已提交审核，无法删除，是否需要前往底稿查询界面修改？", "AbstractDeclareReportPlugin_23", "taxc-bdtaxr-common"), object.getString("billno"));
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(LINK_TO_DRAFT_LIST, this);
                        getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null, object.getString("billno"));
                    } else {
                        executeEngineHandler(orgId, skssqq, skssqz, templateType);
                    }
                }
                break;
            case LINK_TO_DRAFT_LIST:
                if (e.getResult() == MessageBoxResult.Yes) {
                    String draftQueryPage = TemplateEnum.getEnumByDeclareType(getTemplateType()).getDraftQueryPage();
                    Map<String, Object> customParams = new HashMap<>();
                    // The org id is passed as a Long and the dates as Date values, unlike the
                    // string params given to the other pages.
                    customParams.put("orgid", Long.parseLong(orgId));
                    customParams.put("startdate", DateUtils.stringToDate(skssqq));
                    customParams.put("enddate", DateUtils.stringToDate(skssqz));
                    PageShowCommon.showBillList(ShowType.MainNewTabPage, draftQueryPage, getView(), customParams);
                }
                break;
            case "handle_onekey_generate_exception":
                // Yes opens the draft page for the cached org and period.
                if (e.getResult() == MessageBoxResult.Yes) {
                    String declareType = getTemplateType();
                    String draftPage = TemplateEnum.getEnumByDeclareType(declareType).getDraftPage();
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, draftPage, getView(), customParams, this);
                }
                break;
            default:
                break;
        }
    }

    private void executeEngineHandler(String orgId, String skssqq, String skssqz, String templateType) {
        EngineHandler handler = EngineHandlerFactory.createHandler(templateType);
        EngineModel engineModel = buildEngineModel(orgId, skssqq, skssqz, templateType, getPageCache());
        try {
            // validate runs before execute. A KDBizException from either one goes to
            // handleException together with this plugin, and the page is not reopened. Other
            // exceptions propagate.
            handler.validate(engineModel);
            handler.execute(engineModel);
        } catch (KDBizException exception) {
            handler.handleException(exception, getView(), this);
            return;
        }
        // After a successful run the page reopens with refresh true, so the child recalculates
        // from the new data.
        openDeclarePage(orgId, skssqq, skssqz, true);
    }

    /**
     * 查询申报表单据状态，并缓存到根页面
     *
     * @return
     */
    private String getBillStatus(String rootPageId, String orgId, String startdate, String enddate) {
        DynamicObject declare = queryNsrxx(orgId, startdate, enddate);

        IFormView rootView = getView().getView(rootPageId);

        IPageCache rootCache = rootView.getService(IPageCache.class);
        // Resets the root status to "A" and clears templateid before querying, so values from a
        // previous org or period do not carry over when no record exists.
        rootCache.put(BILL_STATUS, "A");
        getPageCache().remove("templateid");

        if (declare != null) {
            if (StringUtil.isNotEmpty(declare.getString("templateid"))) {
                getPageCache().put("templateid", declare.getString("templateid"));
            }
            String status = declare.getString("declarestatus");
            String billstatus = declare.getString("billstatus");
            String id = declare.getString("id");
            rootCache.put(BILL_STATUS, billstatus);
            rootCache.put(SBBID, id);

            // A blank bill status falls through and returns "A", although the root cache then
            // holds the blank value.
            if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
                DynamicObject org = (DynamicObject) rootView.getModel().getValue(ORG_SEL);
                String orgName = null != org ? org.getString("name") : "";
                String statusName = getStatusLocaleName(status, billstatus);
                String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                // The tip appears only when the period maps to a tax-limit tip. The status
                // returned is non-"A" either way.
                if (!taxlimitStr.equals("")) {
                    String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已%3$s，不支持修改。", "AbstractDeclareReportPlugin_41", "taxc-bdtaxr-common"),
                            orgName, taxlimitStr, statusName);
                    rootView.showTipNotification(msg, 5000);
                    getView().sendFormAction(rootView);
                }
                return billstatus;
            }
        }
        return "A";
    }

    private String getStatusLocaleName(String status, String billstatus) {
        // The default is the submit-for-approval label, billstatus "C" switches it to the approval
        // label, and declarestatus "declared" overrides both. For example, billstatus "C" with
        // status "declared" gives the declaration label.
        String statusName = ResManager.loadKDString("提交审批", "AbstractDeclareReportPlugin_25", "taxc-bdtaxr-common");
        if ("C".equals(billstatus)) {
            statusName = ResManager.loadKDString("审批", "AbstractDeclareReportPlugin_26", "taxc-bdtaxr-common");
        }
        if ("declared".equals(status)) {
            statusName = ResManager.loadKDString("申报", "AbstractDeclareReportPlugin_27", "taxc-bdtaxr-common");
        }
        return statusName;
    }

    /**
     * 不同税种不同的申报周期
     * @return
     */
    protected String[] getTaxLimits() {
        // Subclasses override this for other periods. The first element alone sets the default
        // period in initStartAndEndDate.
        return new String[]{"month"};// 默认月度
    }

    protected void initStartAndEndDate(boolean orgChange) {
        // The default is the last complete period before today for the first limit. For "month" on
        // any day of a month, that is the first to last day of the previous month; "year" gives
        // the whole previous calendar year.
        String taxLimit = this.getTaxLimits()[0];
        Date skssqq, skssqz;
        switch (taxLimit) {
            case "year":
                skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(),-1));
                skssqz = DateUtils.getLastDateOfYear(skssqq);
                break;
            case "halfyear":
                skssqq = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(new Date(),-6));
                skssqz = DateUtils.getLastDateOfHalfYear(skssqq);
                break;
            case "season":
                skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(),-3));
                skssqz = DateUtils.getLastDateOfSeason(skssqq);
                break;
            default:
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(),-1));
                skssqz = DateUtils.getLastDateOfMonth(skssqq);
                break;}
        // The flag is set only when the formatted date actually changes. If no change event
        // follows, a leftover flag would swallow the user's next date edit.
        if(orgChange && !StringUtil.equals(DateUtils.format(skssqq), DateUtils.format((Date)getModel().getValue("skssqq")))) {
            getPageCache().put("code_change_start", "true");
        }
        getModel().setValue("skssqq", skssqq);
        getPageCache().put("skssqq",DateUtils.format(skssqq));
        if(orgChange && !StringUtil.equals(DateUtils.format(skssqz), DateUtils.format((Date)getModel().getValue("skssqz")))) {
            getPageCache().put("code_change_end", "true");
        }
        getModel().setValue("skssqz", skssqz);
        getPageCache().put("skssqz",DateUtils.format(skssqz));
    }

    private void openDeclarePage(String orgid,String skssqq, String skssqz, boolean refresh) {
        String templateType = getTemplateType();
        Map<String, Object> map = chooseDeclareFormByDataType(orgid,templateType,skssqq,skssqz);
        // flag is true only for a record with datatype "2". Such a record with bill status "A"
        // gets a dialog instead of opening directly.
        if((Boolean)map.get("flag")){
            if (StringUtils.equals("A",(String)map.get("billstatus"))){
                Map<Integer, String> btnNameMaps = new HashMap<>();
                String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
                String orgname = getModel().getValue(ORG_SEL) == null ? "" :
                        ((DynamicObject)getModel().getValue(ORG_SEL)).getString("name");
                String msg = ResManager.loadKDString("%1$s组织%2$s属期申报表已存在引入的申报数据，可选择以下操作",
                        "AbstractDeclareReportPlugin_28", "taxc-bdtaxr-common");
                // yhs offers two buttons: Yes to modify the data and No to return. Other types add
                // Yes to recalculate, with No to modify and Cancel to return. confirmCallBack
                // reads the results with these meanings.
                if ("yhs".equals(templateType)) {
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportPlugin_29", "taxc-bdtaxr-common"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportPlugin_30", "taxc-bdtaxr-common"));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改引入的申报数据", "AbstractDeclareReportPlugin_31", "taxc-bdtaxr-common"),
                            MessageBoxOptions.YesNo, ConfirmTypes.Save, new ConfirmCallBackListener(CALLBACKID_MODIFY, this), btnNameMaps);
                } else {
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportPlugin_29", "taxc-bdtaxr-common"));
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportPlugin_30", "taxc-bdtaxr-common"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("重新计税", "AbstractDeclareReportPlugin_32", "taxc-bdtaxr-common"));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改引入的申报数据\n重新计税：清空引入的申报数据，并使用自动计税",
                                    "AbstractDeclareReportPlugin_33", "taxc-bdtaxr-common"),
                            MessageBoxOptions.YesNoCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(CALLBACKID_MOD, this), btnNameMaps);
                }
            } else {
                // Imported data that is no longer in status "A", and any data that is not
                // imported, opens directly.
                showInnerPage(orgid,skssqq,skssqz,refresh);
            }
        } else {
            showInnerPage(orgid,skssqq,skssqz,refresh);
        }
    }
    private Map<String,Object> chooseDeclareFormByDataType(String orgid,String type,String startDate, String endDate) {
        Map<String, Object> map = new HashMap<>(16);
        // Passes null as the extra params, whereas queryNsrxx passes an empty map.
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, type, startDate, endDate, null);
        Boolean flag = Boolean.FALSE;
        String declareStatus = "";
        if (null != dyo) {
            // billstatus is put in the map only for datatype "2"; otherwise the map holds only
            // declarestatus "" and flag false.
            if (StringUtils.equals("2", dyo.getString("datatype"))){
                declareStatus = dyo.getString("declarestatus");
                map.put("billstatus",dyo.getString("billstatus"));
                flag = Boolean.TRUE;
            }
        }
        map.put("declarestatus", declareStatus);
        map.put("flag", flag);
        return map;
    }

    private void showInnerPage(String orgid,String startDate, String endDate, boolean refresh) {
        Map<String, Object> customParams = new HashMap<>(16);
        // The child receives this page's id, so getBillStatus and the child can reach the root
        // page cache.
        customParams.put("rootPageId", getView().getPageId());
        customParams.put("refresh", refresh?"true":"false");
        customParams.put(ORGID_KEY, orgid);
        customParams.put("skssqq",startDate);
        customParams.put("skssqz",endDate);
        String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        customParams.put("taxlimit",taxLimit);
        customParams.put(TEMPLATE_TYPE,getTemplateType());
        customParams.put("ParentCache", "true");
        // The zzsybnsr_ybfz, zzsybnsr_fzjg and zzsybnsr_zjg types stop here with a message, and no
        // page opens.
        if ("zzsybnsr_ybfz".equals(customParams.get(TEMPLATE_TYPE))) {
            getView().showConfirm(ResManager.loadKDString("被汇总组织无须申报",
                    "AbstractDeclareReportPlugin_34", "taxc-bdtaxr-common"), null);
            return;
        }
        if ("zzsybnsr_fzjg".equals(customParams.get(TEMPLATE_TYPE)) || "zzsybnsr_zjg".equals(customParams.get(TEMPLATE_TYPE))) {
            getView().showConfirm(ResManager.loadKDString("汇总航空暂不支持纳税申报",
                    "AbstractDeclareReportPlugin_35", "taxc-bdtaxr-common"), null);
            return;
        }
        // For the yz types, a missing head-office draft only shows a tip; the page still opens.
        if (("zzsybnsr_yz_zjg".equals(customParams.get(TEMPLATE_TYPE)) || "zzsybnsr_yz_fzjg".equals(customParams.get(TEMPLATE_TYPE))) && !isYzZjgDraftExist()) {
            getView().showTipNotification(ResManager.loadKDString("请先生成总机构纳税总览表。",
                    "AbstractDeclareReportPlugin_42", "taxc-bdtaxr-common"));
        }
        // The bill status decides both the toolbar and the child's read-only flag. Only "A" leaves
        // it editable.
        String billStatus = getBillStatus(getView().getPageId(), orgid, startDate, endDate);
        this.setBtnStatus(billStatus);
        customParams.put(READ_ONLY, !"A".equals(billStatus));
        customParams.put("templateid",  getPageCache().get("templateid"));

        FormShowParameter param = new FormShowParameter();
        param.setFormId(TCTB_DECLARE);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        // The new page id replaces declarepageid, and operationSbb and save use it to find this
        // child.
        getPageCache().put("declarepageid", pageid);
        param.setCustomParams(customParams);
        this.getView().showForm(param);
        getView().updateView(CONTENT_TAB);
    }

    private boolean isYzZjgDraftExist() {
        String orgid = getPageCache().get(ORGID_KEY);
        String startDateStr = getPageCache().get("skssqq");
        String endDateStr = getPageCache().get("skssqz");

        Date startDate = DateUtils.stringToDate(startDateStr);
        Date endDate = DateUtils.stringToDate(endDateStr);

        // When the zero-declaration parameter is on for the org, the check counts as passed
        // without looking for a draft.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(orgid));
        if (zerodeclare) {
            return true;
        }

        DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgid), startDate, endDate);
        if (declarePlanObject == null) {
            return false;
        }
        DynamicObjectCollection orgrow = declarePlanObject.getDynamicObjectCollection("orgrow");
        // The first plan row with declaration "2" names the org whose yz_zjg draft must exist. No
        // plan or no such row gives false.
        Optional<DynamicObject> mainObj = orgrow.stream().filter(o -> "2".equals(o.getString("declaration"))).findFirst();
        if (!mainObj.isPresent()) {
            return false;
        }
        orgid = mainObj.get().getDynamicObject("orgid").getString("id");
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter startFilter = new QFilter("startdate", "=", startDate);
        QFilter endFilter = new QFilter("enddate", "=", endDate);
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType("zzsybnsr_yz_zjg");
        QFilter templateFilter = new QFilter("templatetype", "=", templateEnum.getDraftType());
        // The draft must match the main org, the yz_zjg draft type and the exact cached start and
        // end dates.
        return QueryServiceHelper.exists("tctb_draft_main", new QFilter[] { orgFilter, templateFilter, startFilter, endFilter });
    }

    private void setBtnStatus(String billStatus) {
        // "A" shows the full editing set apart from save and cancel. Every other status leaves
        // only viewdraft.
        if ("A".equals(billStatus)) {
            getView().setVisible(true, EDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, RECALC_KEY, ONE_KEY_GENERATE);
            getView().setVisible(false, SAVE_KEY, CANCEL_KEY);
        } else {
            getView().setVisible(true, VIEW_DRAFT_KEY);
            getView().setVisible(false, EDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, SUBMIT_KEY, ONE_KEY_GENERATE);
        }
    }

    /**
     * Hook for subclasses that need a richer engine model. The page cache is handed on to the
     * engine.
     */
    protected EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        return new EngineModel(orgId, skssqq, skssqz, templateType, pageCache);
    }

    /**
     * Called after the child page is requested on entry, and after every handled property change.
     */
    public abstract void init();

    public abstract String getTaxType();

    /**
     * Drives draft lookup, record queries, engine choice and the template types that showInnerPage
     * blocks.
     */
    public abstract String getTemplateType();

    public abstract void clientCallBackMethod(Map<String, String> dataMap, String name);

    /**
     * Called once on the default-org entry before the page opens, with the chosen org; it must
     * leave skssqq and skssqz in the page cache.
     */
    public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgid, Map<String, Object> customParams);
}
