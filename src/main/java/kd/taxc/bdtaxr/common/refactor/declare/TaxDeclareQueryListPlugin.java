/*
 * Backs a list page of declaration records stored in tcvat_nsrxx. It limits the rows and the type
 * filter to the declaration types resolved by getTemplateTypeList, and rewrites date filters
 * before they run. beforeDoOperation checks the selection and the record locks, and it can cancel
 * an operation so that it can show a confirm box instead. The answer to that confirm comes back
 * through confirmCallBack, keyed by the operation key, and child forms report back through
 * closedCallBack, keyed by the action id. afterDoOperation acts on finished operations: it opens
 * pages, exports one record to Excel, or checks the selected rows for direct declare, direct pay
 * and deferred payment. Data passes between these steps through the list's current selection, the
 * page cache and JSON text carried in a confirm's custom value.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareCustomParamsHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclarePageOpenHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.CommonInfoUtil;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.JobUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

@Deprecated
public class TaxDeclareQueryListPlugin extends AbstractListPlugin {
    private static Log LOGGER = LogFactory.getLog(TaxDeclareQueryListPlugin.class);
    /**
     * Operation keys, control keys and field names, compared with operate keys, callback ids,
     * close-callback action ids and column keys throughout the plugin. A key renamed on the page
     * must be renamed here too.
     */
    private static final String ORGID_KEY = "orgid";
    private static final String ORGNAME_KEY = "orgname";
    private static final String ITEM_KEY = "itemKey";
    /**
     * Key of the list control that every handler fetches with getControl to read the selected rows
     * or to refresh.
     */
    private static final String BILL_LIST = "billlistap";
    private static final String DIRECT_DECLARE = "directdeclare";
    private static final String DIRECT_PAY = "fastpay";
    private static final String VIEWLOG_KEY = "viewlog";
    private static final String DEFER_PAY_KEY = "applydeferpay";
    private static final String APPLY = "apply";
    private static final String NEW = "new";
    /**
     * 查看历史申报表
     */
    private static final String VIEWHISTORYSBB = "viewhistorysbb";
    private static final String INVALID = "invalid";
    /**
     * 更正
     */
    private static final String RECTIFY = "rectify";
    private static final String EXPORT = "export";
    private static final String IMPORT = "import";
    private static final String CANCELAPPLY = "cancelapply";
    private static final String PAY = "pay";
    private static final String CANCELPAY = "cancelpay";
    private static final String SUBMIT = "submit";
    private static final String UNSUBMIT = "unsubmit";
    private static final String AUDIT = "audit";
    private static final String UNAUDIT = "unaudit";
    private static final String VIEWFLOWCHART = "viewflowchart";
    private static final String VIEWLOG = "viewlog";
    /**
     * Platform line separator. The same value joins per-record validation messages and later
     * splits them, to choose between a single notification (one line) and a modal operation-result
     * dialog (several lines).
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Names of the two date-bound fields of a record. setFilter turns a "<" condition on the first
     * into a "<" condition on the second.
     */
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ORG = "org";
    private static final String TYPE = "type";
    private static final String TAXLIMIT = "taxlimit";

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, clicks on the toolbarap toolbar would not reach this plugin's
        // item-click handling.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void initialize() {
        // Runs when the list is built. If any template types resolve, it hides the direct declare,
        // fast pay and view log buttons, limits the rows to those types, and sorts by id
        // descending and then by the entry field taxtypes ascending. An empty type list leaves the
        // list unfiltered and the three buttons visible.
        BillList billlist = this.getControl(BILL_LIST);
        List<String> list = getTemplateTypeList();
        if (!CollectionUtils.isEmpty(list)){
            this.getView().setVisible(Boolean.FALSE,DIRECT_DECLARE);
            this.getView().setVisible(Boolean.FALSE,DIRECT_PAY);
            this.getView().setVisible(Boolean.FALSE,VIEWLOG_KEY);
            // An "in" filter on the type field, so only records of the resolved types are queried.
            QFilter qFilter = new QFilter(TYPE,"in",list);
            billlist.setFilter(qFilter);
            billlist.setOrderBy("id desc,entryentity.taxtypes asc");
        }
    }

    /**
     * 列表过滤容器初始化
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Builds one combo item per resolved type, captioned from the type-name map, and puts the
        // same item list on the type column of both the common filter and the scheme filter. It
        // then sets the list's filter parameter to the same types, so the combos and the query
        // stay in step.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
        List<String> templates = getTemplateTypeList();
        List<ComboItem> combos = new ArrayList<>(templates.size());
        for (String template : templates) {
            ComboItem item = new ComboItem();
            item.setValue(template);
            // A type missing from the name map gets a caption built from null, because get returns
            // null for unknown keys.
            item.setCaption(new LocaleString(TemplateTypeConstant.getNsrtypemap().get(template)));
            combos.add(item);
        }
        // 设置申报表类型filter
        for (FilterColumn column : filterColumnList) {
            if (TYPE.equals(column.getFieldName())){
                // The cast assumes the common filter's type column is a CommonFilterColumn. Any
                // other subtype would throw ClassCastException.
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                // 设置默认值
                String querytype = (String) customParams.get("querytype");
                if (!StringUtils.isEmpty(querytype)) {
                    typeColumn.setDefaultValue(querytype);
                }
                String nolimit = (String) customParams.get("nolimit");
                // Only the exact string "false" makes the type column required. A missing value,
                // or any other value, leaves it optional.
                if ("false".equals(nolimit)) {
                    typeColumn.setMustInput(true);
                }
                typeColumn.setComboItems(combos);
            }
        }
        // Unlike the common-column loop, which updates every matching column, this loop stops
        // after the first scheme column named type.
        for (FilterColumn column : schemeColumnList) {
            if (TYPE.equals(column.getFieldName())) {
                SchemeFilterColumn typeColumn = (SchemeFilterColumn) column;
                typeColumn.setComboItems(combos);
                break;
            }
        }
        // Applied on top of the user's filter values, so even a cleared type filter cannot show
        // other types.
        QFilter typeFilter = new QFilter("type", "in", templates);
        BillList billlist = this.getControl(BILL_LIST);
        billlist.getFilterParameter().setFilter(typeFilter);
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Looks through the custom-filter rows of a search click for one whose FieldName list
        // contains skssqq. That row's value list is stored in the page cache as JSON under the key
        // skssqq, and if several rows match, the last one written wins.
        Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");
        // A search without custom filters leaves the cached value from an earlier search
        // unchanged.
        if (null != customList && customList.size() > 0){
            for (Map<String, List<Object>> map: customList) {
                List<Object> fileName = map.get("FieldName");
                int index = fileName.indexOf(SKSSQQ);
                if (index != -1){
                    List<Object> valueList = map.get("Value");
                    getPageCache().put(SKSSQQ,SerializationUtils.toJsonString(valueList));
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Splits each incoming filter into simple conditions with recombine. A "<" condition on
        // skssqq is replaced by skssqz "<" with the same value; other comparisons on skssqq, and
        // all other conditions, pass through as they are. Example: skssqq < X becomes skssqz < X,
        // while skssqq >= X stays.
        List<QFilter> resultFilter = new ArrayList<>();
        for (QFilter eQFilter : event.getQFilters()) {
            for (QFilter filter : eQFilter.recombine()) {
                if (SKSSQQ.equals(filter.getProperty())){
                    if(("<").equals(filter.getCP())){
                        resultFilter.add(new QFilter(SKSSQZ,"<",filter.getValue()));
                    }else{
                        resultFilter.add(filter);
                    }
                }else{
                    resultFilter.add(filter);
                }
            }
        }
        // The event's own list is cleared and refilled instead of being replaced, so the framework
        // reads the rewritten conditions from the list it already holds.
        event.getQFilters().clear();
        event.getQFilters().addAll(resultFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks operations before they run. For the listed Donothing keys, an empty selection
        // cancels the operation with a tip. Invalid and rectify are cancelled and turned into a
        // reason-entry confirm unless the operate option type is msgInput, and viewhistorysbb is
        // always cancelled because the plugin opens the history form itself. Delete and the
        // submit/unsubmit/audit/unaudit keys are then checked against bos_datalock.
        BillList billlist = this.getControl(BILL_LIST);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if(args.getSource() instanceof Donothing){
            String operateKey = ((Donothing)args.getSource()).getOperateKey();
            // The keys that need at least one selected row before anything else is checked.
            if (SUBMIT.equals(operateKey) || UNSUBMIT.equals(operateKey) || AUDIT.equals(operateKey)
                    || UNAUDIT.equals(operateKey) || PAY.equals(operateKey) || APPLY.equals(operateKey)
                    || CANCELAPPLY.equals(operateKey) || CANCELPAY.equals(operateKey)
                    || VIEWHISTORYSBB.equals(operateKey)
                    || INVALID.equals(operateKey) || RECTIFY.equals(operateKey)) {
                if (list == null || list.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "TaxDeclareQueryListPlugin_4", "taxc-bdtaxr-common", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if(INVALID.equals(operateKey) || RECTIFY.equals(operateKey)){
                    //选中数据后，如果走这个方法，说明是非法只能选择一条数据申报走这个提示，如果已经输入原因的话走后面的继续执行
                    Object source = args.getSource();
                    // The type option is read defensively: a failed cast or lookup leaves it as
                    // the empty string, which sends the call down the confirm path below.
                    String opreateType = "";
                    try{
                        FormOperate operate = (FormOperate) source;
                        opreateType = operate.getOption().getVariableValue("type");
                    }catch (Exception ex){}

                    // Any value other than msgInput sends the call through the confirm flow, which
                    // cancels the operation.
                    if("msgInput".equals(opreateType)){
                        return ;
                    }
                    // Selected rows are reduced to distinct primary keys, because several rows of
                    // one record count as a single record for the one-record rule.
                    Set<Object> collect = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                    String keyStr = (INVALID.equals(operateKey))?ResManager.loadKDString("作废","TaxDeclareQueryListPlugin_01","taxc-bdtaxr-common"):ResManager.loadKDString("更正","TaxDeclareQueryListPlugin_02","taxc-bdtaxr-common");
                    if (collect.size() != 1) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("只能选择一条数据%s申报。","TaxDeclareQueryListPlugin_03","taxc-bdtaxr-common"),keyStr));
                        args.setCancel(true);
                        return;
                    }
                    // A non-null message from checkGzZfInfo means the record may not be voided or
                    // corrected. The message is shown and the operation is cancelled.
                    String msg = DeclareUtils.checkGzZfInfo(operateKey,list.get(0).getPrimaryKeyValue());
                    if(msg != null){
                        this.getView().showErrorNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                    // The confirm is keyed by the operation key. A Yes is handled by the
                    // invalid/rectify branch of confirmCallBack, which opens the reason form,
                    // while the operation itself is cancelled just below.
                    this.getView().showConfirm(ResManager.loadKDString("操作不可撤销，如确认继续操作，请录入原因说明",
                            "TaxDeclareQueryListPlugin_07", "taxc-bdtaxr-common", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(operateKey, this));
                    args.setCancel(true);
                    return;
                }
                if (VIEWHISTORYSBB.equals(operateKey)) {
                    // Cancelled at once, so the operation never runs on its own. The remaining
                    // checks only decide whether the history form opens.
                    args.setCancel(true);
                    Set<Object> collect = list.stream().map(id -> id.getPrimaryKeyValue())
                            .collect(Collectors.toSet());
                    if (collect.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看多份历史版本，请仅勾选一条申报表数据再进行查看。", "TaxDeclareQueryListPlugin_41", "taxc-bdtaxr-common"));
                        return;
                    }
                    Object sbbid = list.get(0).getPrimaryKeyValue();
                    // Opens the history form only when bdtaxr_history_sbb has at least one row for
                    // this sbbid. Otherwise a tip says there is no history.
                    if (!QueryServiceHelper.exists("bdtaxr_history_sbb", new QFilter[] {
                            new QFilter("sbbid", "=", sbbid)
                    })) {
                        this.getView().showTipNotification(ResManager.loadKDString("此申报表无历史版本。", "TaxDeclareQueryListPlugin_42", "taxc-bdtaxr-common"));
                        return;
                    }
                    Map<String, Object> customParams = new HashMap<>(4);
                    customParams.put("sbbid", sbbid);
                    PageShowCommon.showForm(ShowType.Modal, "bdtaxr_history_sbb_view", this.getView(), customParams, this);
                }
            }
        }
        /**
         * 当有人打开申报进行编辑会锁定这条记录，其他人无法删除、提交、审核
         * 这里查询出不允许操作的记录，并给出提示
         */
        if(args.getSource() instanceof Delete || (args.getSource() instanceof Donothing
                && (SUBMIT.equals(((Donothing)args.getSource()).getOperateKey()) ||
                UNSUBMIT.equals(((Donothing)args.getSource()).getOperateKey()) ||
                AUDIT.equals(((Donothing)args.getSource()).getOperateKey()) ||
                UNAUDIT.equals(((Donothing)args.getSource()).getOperateKey())))){
            // Ids are turned into strings to match the objectid values in bos_datalock, and they
            // are parsed back to Long when the lock map is built.
            Set<String> strCollect = list.stream().map(id -> String.valueOf(id.getPrimaryKeyValue()))
                    .collect(Collectors.toSet());
            DynamicObjectCollection mutexCollection = QueryServiceHelper.query("bos_datalock", "objectid,user.name",
                    new QFilter[]{new QFilter("objectid", "in", strCollect)});
            // With no lock rows the check passes. An empty result also passes, because the nsrxx
            // lookup then finds nothing.
            if (mutexCollection == null) {
                return;
            }
            // Maps each locked record id to the name of the user holding the lock. For duplicate
            // ids the merge keeps the first name.
            Map<Long, String> mutexMap = mutexCollection.stream()
                    .collect(Collectors.toMap(lock -> Long.valueOf(lock.getString("objectid")),
                            lock -> lock.getString("user.name"), (k, v) -> k));
            // Loads billno only for the locked ids, so each message can name the record and the
            // user.
            DynamicObjectCollection nsrxxCollection = QueryServiceHelper.query("tcvat_nsrxx", "id,billno",
                    new QFilter[]{new QFilter("id", "in", mutexMap.keySet())});
            ArrayList<String> errList = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder();
            // The resource text ends in \r\n, so the joined builder reads as one line per locked
            // record.
            nsrxxCollection.stream().forEach(nsrxx -> {
                String msg = String.format(ResManager.loadKDString("%1$s正在编辑%2$s记录，请稍后再试或联系系统管理员。\r\n", "TaxDeclareQueryListPlugin_43", "taxc-bdtaxr-common", new Object[0]),
                        mutexMap.get(nsrxx.getLong("id")), nsrxx.getString("billno"));
                errList.add(msg);
                stringBuilder.append(msg);
            });
            // Any locked record cancels the whole operation, including the unlocked records in the
            // selection.
            if(errList.size() > 0){
                args.setCancel(true);
                // One conflict is shown as a tip. Several are shown as one confirm box with a
                // single confirm button and no callback, listing every message.
                if (errList.size()==1){
                    this.getView().showTipNotification(errList.get(0));
                }else {
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxDeclareQueryListPlugin_38", "taxc-bdtaxr-common"));
                    MessageBoxOptions options = MessageBoxOptions.OK;
                    this.getView().showConfirm(ResManager.loadKDString("操作失败", "TaxDeclareQueryListPlugin_44", "taxc-bdtaxr-common"), stringBuilder.toString(), options,
                            ConfirmTypes.Save, null, btnNameMaps);
                }
            }
        }


    }

    @SuppressWarnings("unused")
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Runs after an operation. A failed operation from the listed keys either returns quietly,
        // when the result holds detailed errors, or shows its message and stops. In every other
        // case the branch matching the operation key runs, and querytype is worked out first for
        // all of them.
        OperationResult opResult = evt.getOperationResult();
        String operateKey = evt.getOperateKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Without a result nothing happens, not even for new or export.
        if (opResult == null) {
            return;
        }
        // 操作失败时展示错误信息
        if (!opResult.isSuccess() && (SUBMIT.equals(operateKey) || UNSUBMIT.equals(operateKey)
                || AUDIT.equals(operateKey) || UNAUDIT.equals(operateKey) || PAY.equals(operateKey)
                || APPLY.equals(operateKey) || CANCELAPPLY.equals(operateKey) || CANCELPAY.equals(operateKey)
                    || INVALID.equals(operateKey) || RECTIFY.equals(operateKey))) {
            // When the result already carries error or validation details, this method shows
            // nothing itself and returns.
            if (opResult.getAllErrorInfo().size() > 0 || opResult.getAllErrorOrValidateInfo().size() > 0) {
                return;
            }
            String msg = opResult.getMessage();
            if (msg != null) {
                // A message containing fzybhz: is cut so it starts at that marker and is shown as
                // an OK/Cancel confirm keyed APPLY, whose answer goes to the APPLY branch of
                // confirmCallBack. Example: "text fzybhz:detail" becomes "fzybhz:detail".
                if (msg.contains("fzybhz:")) {
                    msg = msg.substring(msg.indexOf("fzybhz:"));
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(APPLY, this));
                } else {
                    // One line is shown as an error notification. Several lines are shown in a
                    // modal operation-result dialog built from the whole message.
                    String[] messages = msg.split(SEPARATOR);
                    if (messages.length == 1) {
                        this.getView().showErrorNotification(msg);
                    } else {
                        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                        OperationResult operationResult = new OperationResult();
                        operationResult.setSuccess(false);
                        operationResult.setMessage(msg);
                        this.getView().showOperationResult(operationResult);
                    }
                }
                // A failure with a message returns here, so the key branches below do not run for
                // it.
                return;
            }
        }
        // querytype comes from the custom parameters. If that map is null or has no querytype, the
        // resolved type list supplies it: its second entry for newfss and its first for any other
        // key, so newfss needs at least two types. It is worked out for every key that reaches
        // this point, although only new and newfss use it.
        String querytype = Optional.ofNullable(this.getView().getFormShowParameter().getCustomParams())
                .map(s -> (String) s.get("querytype"))
                .orElseGet(() -> {
                    List<String> templateTypeList = getTemplateTypeList();
                    if ("newfss".equals(evt.getOperateKey())) {
                        return templateTypeList.get(1);
                    }
                    return templateTypeList.get(0);
                });
        // 打开申报页面。
        if (NEW.equals(operateKey) || "newfss".equals(evt.getOperateKey())) {
            // Opens the declare page for querytype with only the type parameter and no existing
            // record, so showDeclarePage chooses the entry page.
            Map<String, Object> custom = new HashMap<>(16);
            custom.put("type", querytype);
            showDeclarePage(querytype, custom, null, null);
        } else if (EXPORT.equals(operateKey)) {
            // Export handles exactly one distinct record and stops with a tip for an empty or
            // multiple selection.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要导出的记录。", "TaxDeclareQueryListPlugin_1", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持导出多份申报表，请选择一条申报记录再操作导出。", "TaxDeclareQueryListPlugin_2", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            String pk = list.get(0).getPrimaryKeyValue().toString();
            // Loads the whole record. Its org, type, billno, skssqq and templateid drive the
            // checks, the file name and the template lookup below.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "tcvat_nsrxx");
            DynamicObject org = obj.getDynamicObject(ORG);
            String type = obj.getString(TYPE);
            String billno = obj.getString("billno");
            String orgName = org != null ? org.getString("name") : "";

            // 除通用申报表外，核定零申报表不支持引出
            if (!("qtsf_tysbb".equals(type) || "qtsf_fsstysbb".equals(type))){
                boolean zerodeclare = obj.getBoolean("zerodeclare");
                if (zerodeclare) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前选择的申报表为核定零申报表，不支持引出。","TaxDeclareQueryListPlugin_45","taxc-bdtaxr-common", new Object[0]));
                    return;
                }
            }


            QFilter qFilter = new QFilter(TYPE, "=", type);
            // If bdtaxr_template_main has a row for this type, the new template utilities are used
            // for the lookup, the data query and the Excel build alike. Otherwise the older
            // utilities are used throughout.
            boolean isNewTemplate = QueryServiceHelper.exists("bdtaxr_template_main", new QFilter[]{qFilter});

            // The file name is the type's display name (or the raw type when it is not mapped), an
            // underscore and the org name. The yyyy-MM text of skssqq is added later with no
            // separator, then .xlsx.
            String fileName = TemplateTypeConstant.getNsrtypemap().getOrDefault(type, type) + "_" + orgName;
            Date date = (Date) obj.get(SKSSQQ);
            DynamicObject template = null;
            String templateid = obj.getString("templateid");
            // The template is looked up by the stored templateid first. If that yields nothing, it
            // is looked up by type, org id and skssqq, used as both date bounds; this needs an
            // org. If both fail, the export stops with an error.
            if (StringUtils.isNotEmpty(templateid)) {
                template = isNewTemplate ? TemplateUtils.getTemplateObjectById(type, templateid) : TemplateUtilsOld.getTemplateObjectById(type, templateid);
            }
            if (template == null) {
                if (org != null) {
                    template = isNewTemplate ? TemplateUtils.getTemplateObjectByConfig(type, org.getString("id"), date, date) : TemplateUtilsOld.getTemplateObjectByConfig(type, org.getString("id"), date, date);
                }
            }
            if (template == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("导出失败，模板不存在。", "TaxDeclareQueryListPlugin_3", "taxc-bdtaxr-common", new Object[0]));
                return;
            }

            fileName += DateUtils.format(date, "yyyy-MM");
            //记录操作
            String operateName=ResManager.loadKDString("引出", "TaxDeclareQueryListPlugin_46", "taxc-bdtaxr-common");
            String operateDescription = String.format(ResManager.loadKDString("编号为%s的申报表,引出成功。","TaxDeclareQueryListPlugin_47","taxc-bdtaxr-common"),billno);
            String taxName = TaxNameUtil.getTaxName(appId);
            // The operation log entry is written before the workbook is built, so it is recorded
            // even if the file generation below throws.
            OperatorDialogUtils.operateDialog(taxName, (String) this.getView().getFormShowParameter().getCustomParams().get("billFormId"), operateName, operateDescription);

            // Cell values are fetched keyed with "_" as the separator: by template id for new
            // templates, or by type for old ones.
            Map<String, String> valMap = isNewTemplate ?
                    TemplateShowUtils.queryData(template.getLong("id"), pk, "_") :
                    kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils.queryData(type, pk, "_");
            // try-with-resources closes the workbook stream after the temp-file cache has stored
            // it.
            try (InputStream in = isNewTemplate ?
                    TemplateShowUtils.getDownResultExcelFile(template, valMap) :
                    kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils.getDownResultExcelFile(template, valMap)) {
                // Stores the workbook in the common temp-file cache, registers download permission
                // for this app and list entity, then opens the returned URL.
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000);
                String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
                String entityNum = ((IListView) this.getView()).getBillFormId();
                PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum, "4730fc9f000004ae");
                this.getView().openUrl(urls);
            } catch (IOException ioException) {
                // IO failures become a business exception with an empty error code and the IO
                // exception's text.
                throw new KDBizException(ioException, new ErrorCode("", ioException.toString()), new Object[0]);
            }
        } else if (APPLY.equals(operateKey)) {
            BillList billlist = this.getControl(BILL_LIST);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr-common", new Object[0]));
            billlist.refresh();
        } else if (CANCELAPPLY.equals(operateKey) || INVALID.equals(operateKey)) {
            BillList billlist = this.getControl(BILL_LIST);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr-common", new Object[0]));
            billlist.refresh();
        } else if (RECTIFY.equals(operateKey)){
            BillList billlist = this.getControl(BILL_LIST);
            // Rectify keeps its notification open longer, passing 5000 as the duration, because
            // its text also reports the related payment bills that were deleted.
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功，“未缴款”且“未生成凭证”的税金缴纳单也已同步删除。", "TaxDeclareQueryListPlugin_41", "taxc-bdtaxr", new Object[0]), 5000);
            billlist.refresh();
        } else if (PAY.equals(operateKey)) {
            // Pay opens bdtaxr_paydate_confirm non-modally. Its payDateConfirm close callback
            // hands the chosen date to closedCallBack, which marks the selected records as paid.
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bdtaxr_paydate_confirm");
            param.getOpenStyle().setShowType(ShowType.NonModal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        } else if (CANCELPAY.equals(operateKey)) {
            BillList billlist = this.getControl(BILL_LIST);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr-common", new Object[0]));
            billlist.refresh();
        } else if (IMPORT.equals(operateKey)) {
            // Import opens bdtaxr_import_dialog_new with source set to declare and the resolved
            // type list. Closing it refreshes the list in closedCallBack.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bdtaxr_import_dialog_new");
            parameter.setCloseCallBack(new CloseCallBack(this, IMPORT));
            parameter.setCustomParam("source", "declare");
            parameter.setCustomParam("templatetypelist", getTemplateTypeList());
            //记录操作
            String operateName=ResManager.loadKDString("引入", "TaxDeclareQueryListPlugin_48", "taxc-bdtaxr-common");
            String operateDescription = String.format(ResManager.loadKDString("打开引入申报表数据弹窗成功。","TaxDeclareQueryListPlugin_49","taxc-bdtaxr-common"));
            String taxName = TaxNameUtil.getTaxName(appId);
            OperatorDialogUtils.operateDialog(taxName, (String) this.getView().getFormShowParameter().getCustomParams().get("billFormId"), operateName, operateDescription);

            this.getView().showForm(parameter);
        } else if (SUBMIT.equals(operateKey) || UNSUBMIT.equals(operateKey)
                || AUDIT.equals(operateKey) || UNAUDIT.equals(operateKey) ) {
            BillList billlist = this.getControl(BILL_LIST);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr-common", new Object[0]));
            billlist.refresh();
        } else if (VIEWFLOWCHART.equals(operateKey)) {
            // The flow chart needs exactly one distinct record. Any exception from the workflow
            // viewer is logged and reported as the record not being in a flow.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录。", "TaxDeclareQueryListPlugin_21", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条申报记录再操作。", "TaxDeclareQueryListPlugin_22", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            try {
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), list.get(0).getPrimaryKeyValue(), openStyle);
            } catch (Exception ex) {
                LOGGER.error(ThrowableHelper.toString(ex));
                this.getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "TaxDeclareQueryListPlugin_23", "taxc-bdtaxr-common", new Object[0]));
            }
        } else if (VIEWLOG.equals(operateKey)) {
            // The log view needs exactly one distinct record. It opens the tsate_declare_record
            // list in a new main tab, passing org, types and a two-item skssqq list of yyyy-MM-dd
            // strings taken from the record's skssqq and skssqz.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录。", "TaxDeclareQueryListPlugin_21", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据查看日志，请重新选择。", "TaxDeclareQueryListPlugin_24", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            Object pkId = list.get(0).getPrimaryKeyValue();

            // If the record can no longer be loaded, nothing opens and no message is shown.
            DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkId, "tcvat_nsrxx");
            if(declare != null) {
                Map<String, Object> customerParams = new HashMap<>();
                String orgId = declare.getDynamicObject(ORG).getString("id");
                String type = declare.getString(TYPE);
                List<Object> skssq = new ArrayList<>();
                skssq.add(DateUtils.format(declare.getDate(SKSSQQ), "yyyy-MM-dd"));
                skssq.add(DateUtils.format(declare.getDate(SKSSQZ), "yyyy-MM-dd"));
                customerParams.put("org", orgId);
                customerParams.put("types", type);
                customerParams.put("skssqq", skssq);
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("tsate_declare_record", false, 0, false);

                showParameter.setOpenStyle(openStyle);
                showParameter.setCustomParams(customerParams);
                this.getView().showForm(showParameter);
            }
        } else if (DIRECT_DECLARE.equals(operateKey)) {
            // Checks each selected record in this order: audited (billstatus C), declarestatus
            // editing or declarefailed, and type zzsybnsr. The first failed check adds one message
            // line; records that pass every check become JSON entries for a confirm box.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
    		if (list == null || list.isEmpty()) {
    			 this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。","TaxDeclareQueryListPlugin_4","taxc-bdtaxr-common"));
    			return;
    		}
    		
    		JSONArray jsonArray = new JSONArray();
            // Primary keys are passed as strings when the selected records are loaded.
            Object[] declarePkIds = list.stream().map(ListSelectedRow::getPrimaryKeyValue).map(Object::toString).toArray();
            DynamicObject[] declareData = BusinessDataServiceHelper.load(declarePkIds,MetadataServiceHelper.getDataEntityType("tcvat_nsrxx"));

            StringBuilder message = new StringBuilder();
            for (DynamicObject declare : declareData) {
                DynamicObject org = declare.getDynamicObject(ORG);
                String type = declare.getString(TYPE);
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate(SKSSQQ),DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate(SKSSQZ),DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报: %1$s %2$s 至 %3$s %4$s不符合条件。","TaxDeclareQueryListPlugin_5","taxc-bdtaxr-common"), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                } else if (!("editing".equals(declare.getString("declarestatus")) || "declarefailed".equals(declare.getString("declarestatus")))) {
                    message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可发送申报: %1$s %2$s 至 %3$s %4$s不符合条件。","TaxDeclareQueryListPlugin_25","taxc-bdtaxr-common"), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                }
                else if (!"zzsybnsr".equals(type)) {
                    message.append(String.format(ResManager.loadKDString("暂只支持增值税一般纳税人申报: %1$s %2$s 至 %3$s %4$s不符合条件。","TaxDeclareQueryListPlugin_26","taxc-bdtaxr-common"), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                }
                else{
                    // Each entry carries sbbid, type, nsrsbh, orgid, both bounds as yyyy-MM-dd,
                    // the address from scjydz and itemKey. The directdeclare branch of
                    // confirmCallBack reads all of them except address and itemKey.
                    JSONObject customMap = new JSONObject();
                    customMap.put("sbbid",declare.getString("id"));
                    customMap.put(TYPE,declare.getString(TYPE));
                    customMap.put("nsrsbh",declare.getString("nsrsbh"));
                    customMap.put(ORGID_KEY,org.getString("id"));
                    Date skssqqDate = declare.getDate(SKSSQQ);
                    customMap.put(SKSSQQ, DateUtils.format(skssqqDate, "yyyy-MM-dd"));
                    Date skssqzDate = declare.getDate(SKSSQZ);
                    customMap.put(SKSSQZ,DateUtils.format(skssqzDate, "yyyy-MM-dd"));
                    customMap.put("address", declare.getString("scjydz"));
                    customMap.put(ITEM_KEY,DIRECT_DECLARE);
                    jsonArray.add(customMap);
                }
            }
            // Valid records get a confirm even when others failed, and the failure messages below
            // are shown as well, so both can appear together.
            if(!jsonArray.isEmpty()){
                directDeclareConfirmTips(jsonArray,operateKey,ResManager.loadKDString("发送申报后无法撤销，确定申报吗？","TaxDeclareQueryListPlugin_27","taxc-bdtaxr-common"));
            }
            if (StringUtils.isNotBlank(message.toString())) {
                // Splits on the platform separator that joined the lines, giving a single
                // notification for one line or a modal result dialog for several.
                String[] messages = message.toString().split(System.getProperty("line.separator"));
                if (messages.length == 1) {
                    this.getView().showErrorNotification(message.toString());
                } else {
                    this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(message.toString());
                    this.getView().showOperationResult(operationResult);
                }
            }

        }else if(DIRECT_PAY.equals(operateKey)){
            // Works like direct declare, but the checks are: audited, declarestatus declared,
            // paystatus unpaid or payfailed, and type zzsybnsr. Valid records go to a confirm
            // keyed fastpay.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。","TaxDeclareQueryListPlugin_4","taxc-bdtaxr-common"));
                return;
            }
            JSONArray jsonArray = new JSONArray();
            Object[] declarePkIds = list.stream().map(ListSelectedRow::getPrimaryKeyValue).map(Object::toString).toArray();
            DynamicObject[] declareData = BusinessDataServiceHelper.load(declarePkIds,MetadataServiceHelper.getDataEntityType("tcvat_nsrxx"));

            StringBuilder message = new StringBuilder();
            for (DynamicObject declare : declareData) {
                DynamicObject org = declare.getDynamicObject(ORG);
                String type = declare.getString(TYPE);
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate(SKSSQQ),DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate(SKSSQZ),DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交缴款: %1$s %2$s 至 %3$s %4$s不符合条件。","TaxDeclareQueryListPlugin_13","taxc-bdtaxr-common"), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                } else if (!"declared".equals(declare.getString("declarestatus")) ) {
                    message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功可发送缴款: %1$s %2$s 至 %3$s %4$s不符合条件。","TaxDeclareQueryListPlugin_28","taxc-bdtaxr-common"), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                }else if (!("unpaid".equals(declare.getString("paystatus"))) && !("payfailed".equals(declare.getString("paystatus")))) {
                    message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款或缴款失败可发送缴款: %1$s %2$s 至 %3$s %4$s不符合条件。","TaxDeclareQueryListPlugin_29","taxc-bdtaxr-common"), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                }else if (!"zzsybnsr".equals(type)) {
                    message.append(String.format(ResManager.loadKDString("暂只支持增值税一般纳税人申报,%1$s %2$s 至 %3$s %4$s不符合条件。","TaxDeclareQueryListPlugin_30","taxc-bdtaxr-common"), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                }else{
                    JSONObject customMap = new JSONObject();
                    customMap.put("sbbid",declare.getString("id"));
                    customMap.put(TYPE,declare.getString(TYPE));
                    customMap.put("nsrsbh",declare.getString("nsrsbh"));
                    customMap.put(ORGID_KEY,org.getString("id"));
                    Date skssqqDate = declare.getDate(SKSSQQ);
                    customMap.put(SKSSQQ, DateUtils.format(skssqqDate, "yyyy-MM-dd"));
                    Date skssqzDate = declare.getDate(SKSSQZ);
                    customMap.put(SKSSQZ,DateUtils.format(skssqzDate, "yyyy-MM-dd"));
                    customMap.put("address", declare.getString("scjydz"));
                    customMap.put(ITEM_KEY,DIRECT_PAY);
                    jsonArray.add(customMap);
                }
            }
            if(!jsonArray.isEmpty()){
                directDeclareConfirmTips(jsonArray,operateKey,ResManager.loadKDString("发送缴款后无法撤销，确定缴款吗？","TaxDeclareQueryListPlugin_31","taxc-bdtaxr-common"));
            }
            if (StringUtils.isNotBlank(message.toString())) {
                String[] messages = message.toString().split(System.getProperty("line.separator"));
                if (messages.length == 1) {
                    this.getView().showErrorNotification(message.toString());
                } else {
                    this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(message.toString());
                    this.getView().showOperationResult(operationResult);
                }
            }
        }else if(DEFER_PAY_KEY.equals(operateKey)) {
            /**
             * 查询出列表选中的数据
             * 弹出窗口提交申请
             * 成功后重新刷新列表
             */
            OperationResult operationResult = evt.getOperationResult();
            // A failed result, or one with no success ids, has its success-id list emptied and
            // opens nothing.
            if(operationResult != null){
                if(!operationResult.isSuccess() || operationResult.getSuccessPkIds().isEmpty()){
                    operationResult.setSuccessPkIds(Collections.emptyList());
                    return;
                }
            }
            BillList billList = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billList.getSelectedRows();
            FormShowParameter parameter = new FormShowParameter();
            // With an empty selection the checks are skipped and the deferral dialog opens without
            // any record ids.
            if (list != null && !list.isEmpty()) {
                // 先过滤重复的ID
                List<Object> pkIds =  Arrays.stream(list.getPrimaryKeyValues()).distinct().collect(Collectors.toList());
                DynamicObject[] declares;
               // For tcvat, the entry field deferpayapply1 is loaded so that entry ids can be
               // collected. Other apps load the header field deferpayapply and later pass header
               // ids instead.
               if("tcvat".equals(appId)) {
                    declares = BusinessDataServiceHelper.load("tcvat_nsrxx",
                        "id as sbbid,billno,org,org.name as orgname,skssqq,skssqz,type,declarestatus,paystatus,entryentity.id,entryentity.deferpayapply1",
                        new QFilter[] {new QFilter("id", "in", pkIds)});
               }else{
                   declares = BusinessDataServiceHelper.load("tcvat_nsrxx",
                           "id as sbbid,billno,org,org.name as orgname,skssqq,skssqz,type,declarestatus,paystatus,deferpayapply",
                           new QFilter[] {new QFilter("id", "in", pkIds)});
               }
                String uniqueKey = null;
                JSONArray jsonArray = new JSONArray();// 需要再次提示的单位
                StringBuilder message = new StringBuilder();// 不符合条件的单位
                StringBuilder fzybhzMessage = new StringBuilder();
                List<Long> sbbid = new ArrayList<>();
                for (DynamicObject declare : declares) {
                    String orgId = declare.getDynamicObject(ORG).getString("id");
                    String skssqq = declare.getString(SKSSQQ);
                    String skssqz = declare.getString(SKSSQZ);
                    String payStatus = declare.getString("paystatus");
                    String type = declare.getString(TYPE);
                    String orgname = declare.getDynamicObject(ORG).getString("name");
                    String typeName = TemplateTypeConstant.getNsrtypemap().get(type);;
                    // Entry ids are gathered only when the loaded type has entryentity, which only
                    // the tcvat field list includes.
                    if(declare.getDynamicObjectType().getProperties().containsKey("entryentity")){
                        sbbid.addAll(declare.getDynamicObjectCollection("entryentity").stream().map(entry->entry.getLong("id")).collect(Collectors.toList()));
                    }
                    // Adds fzybhz text for every record, before and regardless of the status
                    // checks below.
                    OrgUtils.getfzybqyMessage(type, orgId, DateUtils.format(declare.getDate(SKSSQQ)),DateUtils.format(declare.getDate(SKSSQZ)),fzybhzMessage);
                    if(!"declared".equals(declare.getString("declarestatus"))){
                        message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功的数据可申请缓缴: %1$s %2$s 至 %3$s %4$s不符合条件。","TaxDeclareQueryListPlugin_32","taxc-bdtaxr-common"), orgname, skssqq, skssqz, typeName)).append(SEPARATOR);
                    }else if (!("unpaid".equals(payStatus)) && !(StringUtils.isBlank(declare.getString("paystatus")))) {
                        message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款的数据可申请缓缴: %1$s %2$s 至 %3$s %4$s不符合条件。","TaxDeclareQueryListPlugin_33","taxc-bdtaxr-common"), orgname, skssqq, skssqz, typeName)).append(SEPARATOR);
                    }else {
                        // 需要保持单子的唯一性
                        if (uniqueKey == null) {
                            // The first record that passes fixes the key: org id followed by the
                            // skssqq and skssqz text. A later passing record with another key,
                            // such as the same org in a different period, ends the handler with a
                            // tip and shows none of the collected messages.
                            uniqueKey = orgId + skssqq + skssqz;
                        } else {
                            if (!uniqueKey.equals(orgId + skssqq + skssqz)) {
                                this.getView().showTipNotification(ResManager.loadKDString("请选择组织、所属税期相同的申报记录。","TaxDeclareQueryListPlugin_34","taxc-bdtaxr-common"));
                                return;
                            }
                        }
                        String billno = declare.getString("billno");
                        String nsrtype = declare.getString(TYPE);
                        // The deferral request is logged only for types starting with zzs or
                        // qysds, under the matching tax name. Other types are not logged.
                        if(StringUtils.trimToEmpty(nsrtype).startsWith("zzs")){
                            OperatorDialogUtils.operateDialog("zzs", TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(), ResManager.loadKDString("申请缓缴", "TaxDeclareQueryListPlugin_50", "taxc-bdtaxr-common"), String.format(ResManager.loadKDString("编码为%s的缴款表申请缓缴", "TaxDeclareQueryListPlugin_51", "taxc-bdtaxr-common"),billno));
                        }else if(StringUtils.trimToEmpty(nsrtype).startsWith("qysds")){
                            OperatorDialogUtils.operateDialog("qysds", TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(), ResManager.loadKDString("申请缓缴", "TaxDeclareQueryListPlugin_50", "taxc-bdtaxr-common"), String.format(ResManager.loadKDString("编码为%s的缴款表申请缓缴", "TaxDeclareQueryListPlugin_51", "taxc-bdtaxr-common"),billno));
                        }
                    }
                }
                // Any record that fails blocks the whole request: the collected lines are shown
                // and the dialog does not open.
                if (StringUtils.isNotBlank(message.toString())) {
                    String[] messages = message.toString().split(System.getProperty("line.separator"));
                    if (messages.length == 1) {
                        this.getView().showErrorNotification(message.toString());
                    } else {
                        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                        OperationResult result = new OperationResult();
                        result.setSuccess(false);
                        result.setMessage(message.toString());
                        this.getView().showOperationResult(result);
                    }
                    return;
                }
                if ("tcvat".equals(appId)) {
                    parameter.setCustomParam("sbbEntryIds", sbbid);
                }else{
                    // Outside tcvat the id list is rebuilt from the header ids, replacing anything
                    // gathered from entries.
                    sbbid = Arrays.stream(declares).map(entry->entry.getLong("id")).collect(Collectors.toList());
                    parameter.setCustomParam("sbbIds", sbbid);
                }
                // Non-empty fzybhz text asks for confirmation first. The ids travel in the
                // confirm's custom value, and the applydeferpay branch of confirmCallBack opens
                // the dialog on Yes.
                if(StringUtils.isNotBlank(fzybhzMessage.toString())){
                    JSONObject  customMap = new JSONObject();
                    customMap.put("sbbIds",sbbid);
                    jsonArray.add(customMap);
                    directDeclareConfirmTips(jsonArray,operateKey,fzybhzMessage.toString());
                    return;
                }
            }
            parameter.setFormId("bdtaxr_deferpay_dialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback uses the operation key applydeferpay, so closedCallBack refreshes
            // the list and shows the text the dialog returns.
            CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default link handling and routes by column: taxrefundstatus, riskcontent, or
        // any other column, which opens the declare page for the clicked record.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (currentSelectedRowInfo == null) {
            return;
        }
        //申报表列表界面退税列点击
        if("taxrefundstatus".equals(args.getFieldName())){
            Map<String, Object> paramMap = new HashMap<>();
            // Loads the row from tcvat_zzs_declare_list. The statuses ysq, zyts and yts open the
            // tcvat_tax_refund_apply list for that org and period; any other status opens the
            // refund result form with the sbbid.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_zzs_declare_list");
            if("ysq".equals(object.getString("taxrefundstatus")) || "zyts".equals(object.getString("taxrefundstatus")) || "yts".equals(object.getString("taxrefundstatus"))) {
                paramMap.put("orgid",object.getDynamicObject("org").getString("id"));
                paramMap.put(SKSSQQ,object.getString(SKSSQQ));
                paramMap.put(SKSSQZ,object.getString(SKSSQZ));
                PageShowCommon.showBillList(ShowType.MainNewTabPage, "tcvat_tax_refund_apply", this.getView(), paramMap);
            }else{
                paramMap.put("sbbid", currentSelectedRowInfo.getPrimaryKeyValue().toString());
                PageShowCommon.showForm(ShowType.Modal,"tcvat_taxrefund_result_de",this.getView(),paramMap,this);
            }
            // Returns so that the refund click does not also fall into the declare-page branch.
            return;
        }
        // 查看风险详情
        else if ("riskcontent".equals(args.getFieldName())) {
            DeclareUtils.showRiskDialog(currentSelectedRowInfo.getPrimaryKeyValue().toString(), this.getView());
        } else {
            DeclarePageOpenHelper.linkDeclarePageByPkId(this.getView(), currentSelectedRowInfo.getPrimaryKeyValue());
        }
    }

    /**
     * 设置显示的值
     */
    @Override
    public void packageData(PackageDataEvent event) {
        // Sets the displayed cell text per column. type shows its display name, or an empty string
        // when unmapped. skssqq shows both bounds joined by "~" in the current user's date format.
        // riskcontent and taxrefundstatus drop their link for certain values.
        DynamicObject data = event.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        String type = data.getString(TYPE);
        if (TYPE.equals(columnDesc.getKey())) {
            event.setFormatValue(TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""));
        } else if (SKSSQQ.equals(columnDesc.getKey())) {
            // Both bounds use the user's configured date format, so a yyyy-MM-dd user sees the two
            // dates in that form separated by ~.
            String skssqq = DateUtils.format(data.getDate(SKSSQQ), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            LOGGER.info("date information ----" + DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate(SKSSQZ),InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            event.setFormatValue(skssqq + "~" + skssqz);
        } else if ("riskcontent".equals(columnDesc.getKey())){
            // 如果是正常状态，直接不展示超链接
            if("normal".equals(event.getFormatValue())){
                event.getNoLinkKey().add("riskcontent");
            }
        }

        //申报表列表界面退税列, 如果状态为"--","wsq",则不显示超链接
        if("taxrefundstatus".equals(columnDesc.getKey())){
            // The values -- and wsq leave the refund column as plain text without a link.
            if("--".equals(event.getFormatValue()) || "wsq".equals(event.getFormatValue())){
                event.getNoLinkKey().add("taxrefundstatus");
            }
        }
    }

    /**
     * 获取列表可查询的申报表类型
     *
     * @return 模板类型
     */
    private List<String> getTemplateTypeList() {
        // Works out which declaration types the list may show; it is called again each time it is
        // needed. The order is: the comma list in the taxtype custom parameter, trimmed; then the
        // templates of the TaxTypeEnum for the app id; then every key of the type-name map.
        // Example: taxtype " a, b" gives [a, b].
        String taxtype = (String) getView().getFormShowParameter().getCustomParam("taxtype");
        String querytype = (String) getView().getFormShowParameter().getCustomParam("querytype");
        // 直接配置套餐类型，直接使用套餐类型
        if (EmptyCheckUtils.isNotEmpty(taxtype)) {
            return Arrays.stream(taxtype.split(",")).map(String::trim).collect(Collectors.toList());
        }
        // 使用appid获取套餐类型，所见的页面优先查找表单的AppId
        String appId = getView().getFormShowParameter().getAppId();
        // Without a form app id, the appid custom parameter is used and querytype has no effect.
        // Otherwise querytype qysdsjb, qysdsnb and lat replace the app id with tccit_yj, tccit_hj
        // and tcret_lat.
        if (EmptyCheckUtils.isEmpty(appId)) {
            LOGGER.info("taxDeclareQueryParams --- appid: {}", appId);
            appId = (String) getView().getFormShowParameter().getCustomParam("appid");
        } else if ("qysdsjb".equals(querytype)) {
            appId = "tccit_yj";
        } else if ("qysdsnb".equals(querytype)) {
            appId = "tccit_hj";
        }else if("lat".equals(querytype)){
            appId = "tcret_lat";
        }
        LOGGER.info("taxDeclareQueryParams --- taxtype: {}, appid: {}", taxtype, appId);
        // An app id that matches no TaxTypeEnum falls through to all known types in the name map.
        TaxTypeEnum taxTypeEnum = TaxTypeEnum.valueOfAppId(appId);
        if (taxTypeEnum != null) {
            return Stream.of(taxTypeEnum.getTemplates()).collect(Collectors.toList());
        }
        return new ArrayList<>(TemplateTypeConstant.getNsrtypemap().keySet());
    }

    /**
     * 弹框关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles returns from child forms by action id. Import and deferred payment refresh the
        // list, and deferred payment also shows the returned text. payDateConfirm reloads the
        // selected records and pays them with the chosen date.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals(IMPORT) || DEFER_PAY_KEY.equals(actionId)) {
            BillList billList = (BillList) this.getView().getControl(BILL_LIST);
            billList.refresh();
            // 展示缓缴申请返回的提示信息
            if(DEFER_PAY_KEY.equals(actionId)){
                Object returnData = closedCallBackEvent.getReturnData();
                if(returnData != null){
                    // The return data is cast to String, so the deferral dialog is expected to
                    // return text or null.
                    this.getView().showSuccessNotification((String)returnData);
                }
            }
        } else if (actionId.equals("payDateConfirm")) {
            Date payDate = (Date) closedCallBackEvent.getReturnData();
            // A null date means the dialog closed without a choice, so nothing is paid.
            if (payDate == null) {
                return;
            }
            BillList billList = (BillList) this.getView().getControl(BILL_LIST);
            // Uses the selection at the moment the dialog closes, not the one present when pay was
            // clicked.
            ListSelectedRowCollection list = billList.getSelectedRows();
            Object[] pkIds = list.getPrimaryKeyValues();
            // Reloads the selected records by name with a fixed field list, including the entry
            // field deferpayapply1, before they are changed and saved in pay.
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx",
                    "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,ewblxh,nsrsbh,nsrmc,"
                            + "templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,datatype,apanage,"
                            + "taxlimit,sbrq,sblx,serialno,yssr,declaretype,paytype,paydate,declarestatus,paystatus,"
                            + "taxauthority,declaredate,declarer,payer,deferpayapply,qjje,sjje,riskstatus,operator,"
                            + "operatorno,jbrphone,jbrysfzjlx,riskcontent,ismodified,type,skssqq,skssqz,org,tcrettype,groupid,bqybtse,maindataid,businessno,zerodeclare,archivestatus,archivetime,attachment,taxsourcetype,taxsourceid,sbbid,entryentity.deferpayapply1",
                    new QFilter[]{new QFilter("id", "in", pkIds)}
            );
            pay(billList, declares, payDate);
        }
    }

    private void pay(BillList billlist, DynamicObject[] declares, Date payDate) {
        // Null or empty input returns without saving, calling the service or showing a
        // notification.
        if (declares == null || declares.length <= 0) {
            return;
        }
        // Marks each record as paid with paytype 0, the given date, and the current user as both
        // modifier and payer.
        List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
        this.getView().getFormShowParameter().getAppId();
        for (DynamicObject declare : declares) {
            declare.set("paystatus", "paid");
            declare.set("modifytime", new Date());
            declare.set("modifier", RequestContext.get().getUserId());
            declare.set("paytype", "0");
            declare.set("paydate", payDate);
            declare.set("payer", RequestContext.get().getUserId());
            modifyDynamicObjects.add(declare);
        }
        if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
            // The records are saved before DeferPayApplyService.manualPay is called with their
            // ids; the success notice and refresh follow the call.
            SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[0]));
            List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id"))
                .collect(Collectors.toList());
            DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService",
                    "manualPay", new Object[] {sbbIds});
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr-common", new Object[0]));
            billlist.refresh();
            //计算相关要素
            calcElement(modifyDynamicObjects,"pay");
        }
    }

    private void directDeclareConfirmTips(JSONArray jSONArray, String key,String msg) {
        // Shows an OK/Cancel confirm with captions for the confirm and cancel buttons, keyed by
        // the given key. The JSON array is serialized into the custom value, which confirmCallBack
        // parses back.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("取消","TaxDeclareQueryListPlugin_37","taxc-bdtaxr-common"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","TaxDeclareQueryListPlugin_38","taxc-bdtaxr-common"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save,confirmCallBacks, btnNameMaps,JSONArray.toJSONString(jSONArray));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Handles confirm answers by callback id, and each branch acts only on a Yes. pay opens
        // the pay-date dialog, apply marks the selected records declared, applydeferpay opens the
        // deferral dialog, directdeclare/fastpay submit one job per record, and invalid/rectify
        // open the reason input form.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (PAY.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bdtaxr_paydate_confirm");
            param.getOpenStyle().setShowType(ShowType.NonModal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
        if (APPLY.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {

            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            Object[] pkIds = list.getPrimaryKeyValues();
            // Reloads the records selected at the time of the answer, with the same field list as
            // the pay path but without entry fields.
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx",
                    "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,ewblxh,nsrsbh,nsrmc,"
                            + "templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,datatype,apanage,"
                            + "taxlimit,sbrq,sblx,serialno,yssr,declaretype,paytype,paydate,declarestatus,paystatus,"
                            + "taxauthority,declaredate,declarer,payer,deferpayapply,qjje,sjje,riskstatus,operator,"
                            + "operatorno,jbrphone,jbrysfzjlx,riskcontent,ismodified,type,skssqq,skssqz,org,tcrettype,groupid,bqybtse,maindataid,businessno,zerodeclare,archivestatus,archivetime,attachment,taxsourcetype,taxsourceid,sbbid",
                    new QFilter[]{new QFilter("id", "in", pkIds)}
            );
            if (declares == null || declares.length <= 0) {
                return;
            }
            List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
            for (DynamicObject declare : declares) {
                // setPayStatus runs first and can only set nopay, so a record above its threshold
                // keeps its earlier paystatus.
                BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
                setPayStatus(bqybtse, declare, appId);
                // Every record becomes declared, with declaretype 0, sbrq set to now, and the
                // current user as modifier and declarer.
                declare.set("declarestatus", "declared");
                declare.set("modifytime", new Date());
                declare.set("modifier", RequestContext.get().getUserId());
                declare.set("declaretype", "0");
                declare.set("sbrq", new Date());
                declare.set("declarer", RequestContext.get().getUserId());
                modifyDynamicObjects.add(declare);
            }
            if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id"))
                    .collect(Collectors.toList());
               // manualDeclare is skipped for tcnfep. Here it runs before the save, whereas the
               // pay path saves first.
               if (!"tcnfep".equals(appId)) {
                   DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService",
                           "manualDeclare", new Object[] {sbbIds});
               }
                SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr-common", new Object[0]));
                billlist.refresh();
            }
        }

        if (DEFER_PAY_KEY.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes){
            // Reads the id list from the first JSON entry written by afterDoOperation. Under tcvat
            // these are entry ids and elsewhere header ids, matching the parameter name chosen
            // below.
            String customVaule = event.getCustomVaule();
            JSONArray.parseArray(customVaule);
            JSONArray customMaps = JSONArray.parseArray(customVaule);
            JSONObject customMap = (JSONObject)customMaps.get(0);
            List<Long> sbbid = (List<Long>)customMap.get("sbbIds");
            FormShowParameter parameter = new FormShowParameter();
            if ("tcvat".equals(appId)) {
                parameter.setCustomParam("sbbEntryIds", sbbid);
            }else{
                parameter.setCustomParam("sbbIds", sbbid);
            }
            parameter.setFormId("bdtaxr_deferpay_dialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, DEFER_PAY_KEY);
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
		if((DIRECT_DECLARE.equals(event.getCallBackId()) || DIRECT_PAY.equals(event.getCallBackId())) && event.getResult() == MessageBoxResult.Yes){
			String customVaule = event.getCustomVaule();
            JSONArray.parseArray(customVaule);
            JSONArray customMaps = JSONArray.parseArray(customVaule);
			// Each JSON entry becomes one job request: a new 32-character messageId (a UUID
			// without its four dashes), transrc directdeclare for both declare and pay, businessId
			// set to the sbbid, the period strings, nsrsbh, and operationType declare or fastpay.
			for (Object obj:customMaps) {
			JSONObject customMap = (JSONObject)obj;
    		String sbbid = customMap.getString("sbbid");
    		String type = customMap.getString(TYPE);
    		Map<String,Object> paramMap = new HashMap<>();
    		paramMap.put("messageId",UUID.randomUUID().toString().replaceAll("-", ""));
    		paramMap.put("transrc","directdeclare");
    		paramMap.put("businessId",sbbid);
    		paramMap.put(TYPE,type);
    		String skssqq = customMap.getString(SKSSQQ);
			String skssqz = customMap.getString(SKSSQZ);
    		paramMap.put(SKSSQQ,skssqq);
			paramMap.put(SKSSQZ,skssqz);
    		paramMap.put("nsrsbh",customMap.getString("nsrsbh"));
    		if(DIRECT_DECLARE.equals(event.getCallBackId())) {
    			paramMap.put("operationType","declare");
    		}else if(DIRECT_PAY.equals(event.getCallBackId())) {
    			paramMap.put("operationType","fastpay");
    		}
    		// sbdq is added only when an area number is found for the nsrsbh.
    		String dqdm = CommonInfoUtil.getAreaInfo(paramMap.get("nsrsbh").toString(), "number");
    		if(StringUtils.isNotBlank(dqdm)) {
    		    paramMap.put("sbdq",dqdm);
    		}
    		try {
    			// For each record: set declaring or paying, create a declare record bill
    			// (executetype 1 for declare, 2 for pay), pass its id to the job, save the record,
    			// then submit the job. A failure is logged and shown for that record, and the loop
    			// continues with the next entry.
    			DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), "tcvat_nsrxx");
    			if(DIRECT_DECLARE.equals(event.getCallBackId())) {
    				declare.set("declarestatus","declaring");
    				//记录操作申报记录
		            DynamicObject[] recordLog = assembleDeclareRecord(customMap.getLong(ORGID_KEY),type, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), "1");
		         	// assembleDeclareRecord has already saved the bill, so its first element
		         	// carries a stored id for the job's id parameter.
		         	DynamicObject recordObj = recordLog[0];
		        	paramMap.put("id",recordObj.getLong("id"));
    				SaveServiceHelper.save(new DynamicObject[]{declare});
    				paramMap.put("key", event.getCallBackId());
    				JobUtils.submitJob(paramMap);
    				this.getView().showSuccessNotification(ResManager.loadKDString("开始申报！","TaxDeclareQueryListPlugin_39","taxc-bdtaxr-common"));
    			}else if(DIRECT_PAY.equals(event.getCallBackId())) {
    				declare.set("paystatus","paying");
    				//记录操作申报记录
		            DynamicObject[] recordLog = assembleDeclareRecord(customMap.getLong(ORGID_KEY),type, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), "2");
		         	DynamicObject recordObj = recordLog[0];
		        	paramMap.put("id",recordObj.getLong("id"));
    				SaveServiceHelper.save(new DynamicObject[]{declare});
    				paramMap.put("key", event.getCallBackId());
    				JobUtils.submitJob(paramMap);
    				this.getView().showSuccessNotification(ResManager.loadKDString("开始缴款！","TaxDeclareQueryListPlugin_40","taxc-bdtaxr-common"));
    				// Pay also sends a PAY message. Its date comes from bdtaxr_pay_record and is
    				// null when no pay record exists yet.
    				DeclareMQSender.sendMQ(declare,getPayDate(declare), DeclareMQType.PAY.name(), DIRECT_PAY);
    			}
    			// The list refreshes after each successful record, inside the per-record try.
    			BillList billlist = this.getControl(BILL_LIST);
    			billlist.refresh();
    		}catch (Exception ex) {
    			LOGGER.error("invokeBizSerivce error:" + ThrowableHelper.toString(ex));
    			this.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败：%s","TaxDeclareQueryListPlugin_52","taxc-bdtaxr-common"), ex.getMessage()));

    		}
		 }
		}
		if((INVALID.equals(event.getCallBackId()) || RECTIFY.equals(event.getCallBackId())) && event.getResult() == MessageBoxResult.Yes){
            // Opens bdtaxr_declare_msg_input as a modal form. Its caption is built from the action
            // word, inputType is the callback id, and pkid is the first selected key.
            Map<String, Object> customParams = new HashMap<>();
            String keyStr = (INVALID.equals(event.getCallBackId()))?ResManager.loadKDString("作废","TaxDeclareQueryListPlugin_01","taxc-bdtaxr-common"):ResManager.loadKDString("更正","TaxDeclareQueryListPlugin_02","taxc-bdtaxr-common");
            customParams.put("customCaption",String.format(ResManager.loadKDString("%s申报","TaxDeclareQueryListPlugin_08","taxc-bdtaxr-common"),keyStr));
            customParams.put("inputType",event.getCallBackId());
            BillList billlist = (BillList)this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            Object[] pkIds = list.getPrimaryKeyValues();
            // Uses the first selected key. beforeDoOperation already required a single distinct
            // record before this confirm was shown.
            customParams.put("pkid",pkIds[0]);
            PageShowCommon.showForm(ShowType.Modal, "bdtaxr_declare_msg_input", this.getView(), customParams,this);
        }
	}

    private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, DynamicObject object) {
        // Picks the form by type and status. For ccxws, a declared status or datatype 2 opens the
        // show page with a declared caption, except datatype 2 with billstatus A, which opens
        // tcret_declare_import_edit; other ccxws records open the entry page. For other types,
        // declared opens the show page and copies the record's request data into the parameters,
        // and anything else opens the entry page.
        FormShowParameter param = new FormShowParameter();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        // object may be null, as the new operation passes, which leaves datatype and billstatus
        // null and leads to the entry page.
        String datatype = object != null ? object.getString("datatype") : null;
        String billstatus = object != null ? object.getString("billstatus") : null;
        if ("ccxws".equals(type)) {
            if ("declared".equals(declarestatus) || "2".equals(datatype)) {
                if ("2".equals(datatype) && "A".equals(billstatus)){
                    // 暂存的导入数据进入导入编辑页面
                    param.setFormId("tcret_declare_import_edit");
                }else{
                    param.setFormId(templateEnum.getDeclareShowPage());
                    param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
                }
            } else {
                param.setFormId(templateEnum.getDeclarePage());
            }
        } else {
            if ("declared".equals(declarestatus)) {
                param.setFormId(templateEnum.getDeclareShowPage());
                param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
                // 设置申报表中请求参数
                DeclareCustomParamsHelper.setDeclareRequestData(object, customParams);
            } else {
                param.setFormId(templateEnum.getDeclarePage());
            }
        }
        param.setCustomParams(customParams);
        // Each choice opens in a new main tab with the given custom parameters.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    private static DynamicObject[]  assembleDeclareRecord(Long orgId, String type, Date skssqq,Date skssqz, String executeType) {
        // Builds a tsate_declare_record with org, both bounds, the type, the creator,
        // executestatus 1, billstatus C and the given executetype, then saves it once.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        dynamicObject.set(ORG, orgId);
        dynamicObject.set(SKSSQQ, skssqq);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("executestatus","1");//执行中
        dynamicObject.set(SKSSQZ,skssqz);
        dynamicObject.set(TYPE,type);
        dynamicObject.set("billstatus","C");
        dynamicObject.set("executetype",executeType);
        DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];
        // The number is taken from the code rule service for the saved object, written to billno,
        // and saved again; the caller reads the id from the returned array's first element.
        String number = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno",number);
        return (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    private void calcElement(List<DynamicObject> modifyDynamicObjects,String act){
    }

    private static Date getPayDate(DynamicObject modifyob){
        // Returns the paydate of one bdtaxr_pay_record row whose sbbid matches the record's id, or
        // null when there is none.
        DynamicObject obj = QueryServiceHelper.queryOne("bdtaxr_pay_record", "paydate",
                new QFilter[] {new QFilter("sbbid", "=", modifyob.getString("id"))});
        return null == obj ? null : obj.getDate("paydate");
    }

    private void setPayStatus(BigDecimal bqybtse, DynamicObject declare, String appId) {
        // Sets paystatus to nopay when the amount owed is small enough, and never sets any other
        // status. The rule depends on the app from getAppId: tcvat, tccit and the types
        // szys_a/szys_b need bqybtse <= 1; tcret needs every per-taxtype ybse sum <= 1; all others
        // need bqybtse <= 0. Example: 0.80 gives nopay under tcvat but not under another app.
        String type = declare.getString(TYPE);
        String declareAppId = getAppId(type, appId);
        if (("tcvat".equals(declareAppId) || "tccit".equals(declareAppId)  || "szys_a".equals(type) || "szys_b".equals(type))) {

            // compareTo needs a non-null bqybtse. A value of exactly 1 still counts as nothing to
            // pay.
            if (BigDecimal.ONE.compareTo(bqybtse) >= 0 ) {
                declare.set("paystatus", "nopay");
            }
        }else if ("tcret".equals(declareAppId)) {
            // 按税种汇总应补税额，均不超过1时无需缴款
            DynamicObjectCollection entryentity = declare.getDynamicObjectCollection("entryentity");
            // Groups entries by taxtype and sums ybse per group. Example: entries 0.6 and 0.5 of
            // one taxtype sum to 1.1, so allLessOne turns false and paystatus is kept.
            Map<String, List<DynamicObject>> taxtypeMap = entryentity.stream().collect(Collectors.groupingBy(o -> o.getString("taxtype")));
            boolean allLessOne = true;
            for (List<DynamicObject> datums : taxtypeMap.values()) {
                BigDecimal ybse = datums.stream().map(o -> o.getBigDecimal("ybse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                allLessOne = allLessOne && BigDecimal.ONE.compareTo(ybse) >= 0;
            }
            // With no entries the map is empty, allLessOne stays true, and the record becomes
            // nopay.
            if (allLessOne) {
                declare.set("paystatus", "nopay");
            }
        } else {
            if (BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
                declare.set("paystatus", "nopay");
            }
        }
    }

    private String getAppId(String declareType, String appId) {
        // Only tam is remapped. It takes the app id of the first TaxTypeEnum, other than tam and
        // tsate, whose templates contain the type, cut before its first underscore; for example
        // tccit_yj becomes tccit. With no match it stays tam, and any other app id is returned
        // unchanged and uncut.
        if ("tam".equals(appId)) {
            appId = Arrays.stream(TaxTypeEnum.values())
                    .filter(taxType -> Arrays.asList(taxType.getTemplates()).contains(declareType) && !"tam".equals(taxType.getAppId()) && !"tsate".equals(taxType.getAppId()))
                    .map(TaxTypeEnum::getAppId).findFirst().orElse(appId);
            if (appId.contains("_")) {
                appId = appId.substring(0, appId.indexOf("_"));
            }
        }
        return appId;
    }
}
