/*
 * Drives a list of tax declaration records (entity tcvat_nsrxx). It limits the rows to the
 * template types allowed by the page parameters, rewrites some filter conditions, formats columns,
 * and responds to toolbar operations after the platform has run them. Most status operations
 * follow one path: take the successful or selected primary keys, reload the records, and check
 * each one's bill, declare and pay status. Each rejected record adds one localized line; the lines
 * are then either shown, or the records are updated, saved and reported to a business service.
 * Some paths stop to ask the user, and confirmCallBack and closedCallBack continue them by
 * reloading the rows selected at that moment; the direct declare and pay paths carry their payload
 * through the confirm box as a JSON string. getTemplateTypeList is the single source of allowed
 * types for initialize, the filter container, new and import.
 */
package kd.taxc.bdtaxr.common.refactor.declare.old;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.list.column.AbstractColumnDesc;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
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
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.CommonInfoUtil;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.JobUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TaxDeclareQueryListPlugin extends AbstractListPlugin {

    /**
     * Logger used for the configuration trace in getTemplateTypeList and for the exceptions caught
     * while opening a flowchart or running a direct declare or pay.
     */
    private static Log LOGGER = LogFactory.getLog(TaxDeclareQueryListPlugin.class);

    /**
     * Key under which the organization id is written into hyperlink custom parameters and into
     * each direct declare or pay JSON entry; confirmCallBack reads that entry back with the
     * literal "orgid".
     */
    private static final String ORGID_KEY = "orgid";
    /**
     * Key for the organization name in the custom parameters sent to the declare page from a
     * hyperlink click.
     */
    private static final String ORGNAME_KEY = "orgname";

    /**
     * JSON key recording which button, DIRECT_DECLARE or DIRECT_PAY, built a payload entry.
     */
    private static final String ITEM_KEY = "itemKey";

    /**
     * Control key of the bill list. Every handler looks the list up by this key to read the
     * selection and to refresh it after changes.
     */
    private static final String BILL_LIST = "billlistap";

    /**
     * Operation key of the online declare button. It is also the toolbar item hidden in
     * initialize, the confirm callback id, and the transrc value sent with every direct job.
     */
    private static final String DIRECT_DECLARE = "directdeclare";

    /**
     * Operation key of the online pay button. It is also a toolbar item hidden in initialize and
     * the confirm callback id for the pay branch of confirmCallBack.
     */
    private static final String DIRECT_PAY = "fastpay";

    /**
     * Operation key that opens the declaration execution log. The same key names the toolbar item
     * hidden in initialize.
     */
    private static final String VIEWLOG_KEY = "viewlog";

    /**
     * Defer pay operation key. It is reused as the confirm callback id and as the close callback
     * id of the defer pay dialog, so closedCallBack and confirmCallBack recognize both by this
     * value.
     */
    private static final String DEFER_PAY_KEY = "applydeferpay";

    /**
     * APPLY and PAY are also confirm callback ids. APPLY, PAY and CANCELPAY are passed to
     * calcElement as its act argument.
     */
    private static final String APPLY = "apply";

    private static final String CANCELAPPLY = "cancelapply";

    private static final String PAY = "pay";

    private static final String CANCELPAY = "cancelpay";

    /**
     * Platform line separator appended after each rejection line. The display code splits on the
     * same system property, so "a" + SEPARATOR + "b" + SEPARATOR splits into two pieces:
     * String.split drops the trailing empty piece.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void registerListener(EventObject e) {
        // Registers item click listeners on the "toolbarap" toolbar.
        addItemClickListeners("toolbarap");
    }

    /**
     * Runs before the list loads. When the allowed type list is non-empty it hides the three
     * online buttons and restricts rows to those types, sorted by id descending and then by the
     * entry's tax type ascending.
     */
    @Override
    public void initialize() {
        BillList billlist = this.getControl(BILL_LIST);
        List<String> list = getTemplateTypeList();
        if (!CollectionUtils.isEmpty(list)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{DIRECT_DECLARE});
            this.getView().setVisible(Boolean.FALSE, new String[]{DIRECT_PAY});
            this.getView().setVisible(Boolean.FALSE, new String[]{VIEWLOG_KEY});
            QFilter qFilter = new QFilter("type", "in", list);
            billlist.setFilter(qFilter);
            billlist.setOrderBy("id desc,entryentity.taxtypes asc");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The custom parameters of the show parameter supply querytype, which preselects a type,
        // and nolimit, which makes the type filter mandatory.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
        List<String> templates = getTemplateTypeList();
        // One combo item per allowed type, in the same order as getTemplateTypeList, captioned
        // with that type's entry in the nsrtype map.
        List<ComboItem> combos = new ArrayList<>(templates.size());
        for(String template : templates){
            ComboItem item = new ComboItem();
            item.setValue(template);
            item.setCaption(new LocaleString(TemplateTypeConstant.getNsrtypemap().get(template)));
            combos.add(item);
        }
        for(FilterColumn column : filterColumnList){
            // Only the common filter column on "type" is changed. A non-empty querytype becomes
            // its default value; nolimit equal to "false" makes it required, and any other value
            // leaves it optional.
            if("type".equals(column.getFieldName())){
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                String querytype = (String) customParams.get("querytype");
                if(!StringUtils.isEmpty(querytype)){
                    typeColumn.setDefaultValue(querytype);
                }
                String nolimit = (String) customParams.get("nolimit");
                if("false".equals(nolimit)){
                    typeColumn.setMustInput(true);
                }
                typeColumn.setComboItems(combos);
            }
        }
        // The scheme filter column on "type" gets the same combo choices; the loop stops at the
        // first match.
        for(FilterColumn column : schemeColumnList){
            if("type".equals(column.getFieldName())){
                SchemeFilterColumn typeColumn = (SchemeFilterColumn) column;
                typeColumn.setComboItems(combos);
                break;
            }
        }
        // Applies the same type restriction as initialize, here without the emptiness check, and
        // sorts the query by id descending only.
        QFilter typeFilter = new QFilter("type", "in", templates);
        BillList billlist = (BillList)this.getControl(BILL_LIST);
        billlist.setFilter(typeFilter);
        billlist.getQueryFilterParameter().setOrderBy("id desc");

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Runs when the filter container's search button is clicked. It reads the "customfilter"
        // group from the submitted filter values; the group is absent or empty when no custom
        // filter was used.
        Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");
        if(null != customList && customList.size()>0){
            for (Map<String, List<Object>> map : customList) {
                List<Object> fileName = map.get("FieldName");
                // Any entry whose FieldName list contains "skssqq" has its Value list stored as
                // JSON in the page cache under "skssqq"; a later matching entry overwrites an
                // earlier one.
                int index = fileName.indexOf("skssqq");
                if(index != -1){
                    List<Object> valueList = map.get("Value");
                    getPageCache().put("skssqq", SerializationUtils.toJsonString(valueList));
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> resultFilter = new ArrayList<>();
        for (QFilter eQFilter : e.getQFilters()) {
            for (QFilter qFilter : eQFilter.recombine()) {
                // Only a "<" condition on the period start is rewritten, into the same "<" bound
                // on the period end. For example, skssqq >= X and skssqq < Y become skssqq >= X
                // and skssqz < Y, so a record whose period starts before Y but ends at or after Y
                // no longer matches. Other operators on skssqq, such as "<=", are kept as they
                // are.
                if("skssqq".equals(qFilter.getProperty())){
                    if("<".equals(qFilter.getCP())){
                        resultFilter.add(new QFilter("skssqz","<",qFilter.getValue()));
                    }else{
                        resultFilter.add(qFilter);
                    }
                }else{
                    resultFilter.add(qFilter);
                }

            }
        }
        // The event's own list is cleared and refilled, so the rewritten conditions replace the
        // originals rather than sitting beside them.
        e.getQFilters().clear();
        e.getQFilters().addAll(resultFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // appId decides in several branches whether the defer pay flag is read from the entry rows
        // (app "tcvat") or from the header field.
        String appId = this.getView().getFormShowParameter().getAppId();
        // New: the type comes from the first value of the list's "type" filter when that value is
        // present and non-blank.
        if ("new".equals(evt.getOperateKey())) {
            ControlFilter typeFilter = this.getControlFilters().getFilters().get("type");
            String type;
            if (typeFilter != null && !CollectionUtils.isEmpty(typeFilter.getValue()) && !StringUtil.isEmpty(typeFilter.getValue().get(0).toString())) {
                type = (String) typeFilter.getValue().get(0);
            } else {
                // Otherwise the querytype custom parameter is used. When the parameters are null
                // or lack querytype, the first allowed template type is used instead.
                type = (String) Optional.ofNullable(this.getView().getFormShowParameter().getCustomParams()).map(s -> s.get("querytype")).orElseGet(()->{
                    List<String> templateTypeList = getTemplateTypeList();
                    return templateTypeList.get(0);
                });
            }
            // Type "fjsf" is refused with a tip, and no page opens.
            if ("fjsf".equals(type)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6839\u636e\u653f\u7b56\uff0c\u9644\u52a0\u7a0e\u8d39\u4e0d\u518d\u5355\u72ec\u7533\u62a5\u3002", "TaxDeclareQueryListPlugin_0", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            Map<String, Object> custom = new HashMap<>(16);
            custom.put("type", type);
            // Opens the editable declare page: showDeclarePage gets a null declare status, so it
            // chooses the declare page, not the show page.
            showDeclarePage(type, custom, null);
        } else if ("export".equals(evt.getOperateKey())) {
            // Export works on exactly one record. An empty selection or more than one distinct
            // primary key ends with a tip.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u5bfc\u51fa\u7684\u8bb0\u5f55\u3002", "TaxDeclareQueryListPlugin_1", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            // Keys are made distinct first, so several selected rows with the same primary key
            // still count as one record.
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6682\u4e0d\u652f\u6301\u5bfc\u51fa\u591a\u4efd\u7533\u62a5\u8868\uff0c\u8bf7\u9009\u62e9\u4e00\u6761\u7533\u62a5\u8bb0\u5f55\u518d\u64cd\u4f5c\u5bfc\u51fa\u3002", "TaxDeclareQueryListPlugin_2", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            ListSelectedRow r = list.get(0);
            String pk = r.getPrimaryKeyValue().toString();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "tcvat_nsrxx");
            DynamicObject org = obj.getDynamicObject("org");
            String type = obj.getString("type");
            // The file name starts with the type caption (or the raw type when the map has no
            // caption), then "_", then the organization name if the record has one.
            String fileName = TemplateTypeConstant.getNsrtypemap().getOrDefault(type, type) + "_";
            if (org != null) {
                fileName = fileName + org.getString("name");
            }
            Date date = (Date) obj.get("skssqq");
            String orgid = obj.getString("org.id");
            DynamicObject template = null;
            // The record's stored templateid is tried first. If it is blank or finds nothing, the
            // template is looked up by configuration, with the period start passed as both dates.
            String templateid = obj.getString("templateid");
            if (StringUtils.isNotEmpty(templateid)) {
                template = TemplateUtilsOld.getTemplateObjectById(type, templateid);
            }
            if (template == null) {
                template = TemplateUtilsOld.getTemplateObjectByConfig(type, orgid, date, date);
            }
            if (template == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u5bfc\u51fa\u5931\u8d25\uff0c\u6a21\u677f\u4e0d\u5b58\u5728\u3002", "TaxDeclareQueryListPlugin_3", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            // The period start is appended as yyyy-MM right after the organization name, with no
            // separator between them. For caption "T" and org "O" the name becomes "T_O" followed
            // by the year and month, plus ".xlsx".
            fileName = fileName + DateUtils.format(date, "yyyy-MM");
            // queryData builds the cell value map for this record; the workbook is filled from it
            // together with the resolved template.
            Map<String, String> valMap = TemplateShowUtils.queryData(type, pk, "_");
            // try-with-resources closes the workbook stream once it is stored. The temp file URL
            // then gets a permission entry for this service app and list form before the browser
            // is sent to it. An IOException becomes a KDBizException with an empty error code.
            try (InputStream in = TemplateShowUtils.getDownResultExcelFile(template, valMap);) {
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000);
                String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
                String entityNum = ((IListView) this.getView()).getBillFormId();
                PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum, "4730fc9f000004ae");
                this.getView().openUrl(urls);
            } catch (IOException e) {
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            }
        }  else if (APPLY.equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u6267\u884c\u7684\u8bb0\u5f55\u3002", "TaxDeclareQueryListPlugin_4", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            // A failed operation with no successful ids stops here. Otherwise the successful ids
            // are used; if there are none despite success, the distinct selected keys are used.
            List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
            if (!evt.getOperationResult().isSuccess() && successPkIds.isEmpty()) {
                return;
            }
            List<Object> pklist;
            if (successPkIds.isEmpty()) {
                pklist = list.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().collect(Collectors.toList());
            } else {
                pklist = successPkIds;
            }
            StringBuilder message = new StringBuilder();
            StringBuilder fzybhzMessage = new StringBuilder();
            Object[] pkIds = pklist.toArray();
            // Reloads every target record with the main field set, so the checks below see stored
            // values rather than the list row.
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING, new QFilter[]{new QFilter("id", "in", pkIds)});
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    String type = declare.getString("type");
                    String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                    String billStatus = declare.getString("billstatus");
                    // Runs for every record before the status checks and appends any text it
                    // produces to fzybhzMessage, which only matters when no record is rejected.
                    OrgUtils.getfzybqyMessage(type, org.getString("id"), DateUtils.format(declare.getDate("skssqq")),
                            DateUtils.format(declare.getDate("skssqz")), fzybhzMessage);
                    // Only audited records (billstatus "C") can be declared manually; a failing
                    // record adds one line and skips the rest of the checks.
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("\u5df2\u5ba1\u6838\u7684\u7533\u62a5\u8868\u624d\u80fd\u63d0\u4ea4\u7533\u62a5: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_5", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // The declare status must be "editing" or "declarefailed".
                    if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u7533\u62a5\u72b6\u6001\u672a\u7533\u62a5\u6216\u7533\u62a5\u5931\u8d25\u72b6\u6001\u53ef\u786e\u8ba4\u7533\u62a5: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_6", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // A tax amount at or below zero sets the pay status to "nopay": zero or a
                    // negative amount gives "nopay", while a positive amount leaves the pay status
                    // as it was. The check runs before the declare status is changed.
                    BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
                    if(BigDecimal.ZERO.compareTo(bqybtse) >= 0){
                        declare.set("paystatus", "nopay");
                    }
                    // Marks the record declared with declare type "0", and stamps the modify time,
                    // modifier, declare date and declarer with the current user and time.
                    declare.set("declarestatus", "declared");
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    declare.set("declaretype", "0");
                    declare.set("sbrq", new Date());
                    declare.set("declarer", RequestContext.get().getUserId());
                    modifyDynamicObjects.add(declare);
                }
                // Any rejection blocks the whole batch: the method returns before anything is
                // saved, including records that passed.
                if (StringUtils.isNotBlank(message.toString())) {
                    // One line goes to an error notification. Two or more lines, for example two
                    // rejected records, go to a modal operation result dialog; its show type is
                    // set on this list's own open style first.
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
                    return;
                }
                // A non-empty fzybhzMessage stops here and asks for confirmation. Nothing is saved
                // yet; the APPLY branch of confirmCallBack repeats the update on the rows selected
                // when the user answers.
                if(StringUtils.isNotBlank(fzybhzMessage.toString())){
                    this.getView().showConfirm(fzybhzMessage.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(APPLY, this));
                    return;
                }
                if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                    List<Long> sbbIds = modifyDynamicObjects.stream().map(d->d.getLong("id")).collect(Collectors.toList());
                    // The business service gets the record ids before the save. After saving, the
                    // list is refreshed and calcElement sends one message per saved record.
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualDeclare", new Object[]{sbbIds});
                    SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f\u3002", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr-common", new Object[0]));
                    billlist.refresh();
                    calcElement(modifyDynamicObjects,APPLY);
                }
            }
        }  else if (CANCELAPPLY.equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u6267\u884c\u7684\u8bb0\u5f55\u3002", "TaxDeclareQueryListPlugin_4", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
            if (!evt.getOperationResult().isSuccess() && successPkIds.isEmpty()) {
                return;
            }
            List<Object> pklist;
            if (successPkIds.isEmpty()) {
                pklist = list.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().collect(Collectors.toList());
            } else {
                pklist = successPkIds;
            }
            // Unlike apply, this branch needs no fzybhzMessage, because cancelling has no
            // confirmation step.
            StringBuilder message = new StringBuilder();
            Object[] pkIds = pklist.toArray();
            // Also loads the entry field deferpayapply1, needed for the per-entry defer pay check
            // in app "tcvat".
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING+",entryentity.deferpayapply1", new QFilter[]{new QFilter("id", "in", pkIds)});
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    String type = declare.getString("type");
                    String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                    String declareType = declare.getString("declaretype");
                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                    String billStatus = declare.getString("billstatus");
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("\u5df2\u5ba1\u6838\u7684\u7533\u62a5\u8868\u624d\u80fd\u53d6\u6d88\u7533\u62a5: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_8", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // In app "tcvat" a record counts as deferred when any of its entry rows has
                    // deferpayapply1 set; in other apps the header field deferpayapply decides.
                    boolean deferpayapply;
                    if("tcvat".equals(appId)){
                        DynamicObjectCollection entryentity = declare.getDynamicObjectCollection("entryentity");
                        deferpayapply = entryentity.stream().anyMatch(e -> e.getBoolean("deferpayapply1"));
                    }else{
                        deferpayapply = declare.getBoolean("deferpayapply");
                    }
                    // && binds tighter than ||. The record is rejected when its pay status is
                    // outside {payfailed, unpaid, nopay, blank}, or when a deferral was applied.
                    // So "paid" is rejected, and so is "unpaid" with one flagged entry row.
                    if (!"payfailed".equals(declare.getString("paystatus")) && !"unpaid".equals(declare.getString("paystatus")) && !"nopay".equals(declare.getString("paystatus")) && !StringUtils.isBlank(declare.getString("paystatus")) || deferpayapply) {
                        message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u7f34\u6b3e\u72b6\u6001\u4e3a\u672a\u7f34\u6b3e\u3001\u7f34\u6b3e\u5931\u8d25\u3001\u65e0\u9700\u7f34\u6b3e\u6216\u672a\u7533\u8bf7\u7f13\u7f34\u7684\u6570\u636e\u53ef\u53d6\u6d88\u7533\u62a5: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_9", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    if (!"declared".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u7533\u62a5\u72b6\u6001\u4e3a\u7533\u62a5\u6210\u529f\u53ef\u53d6\u6d88\u7533\u62a5: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_10", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // Only records declared manually (declare type "0") can be cancelled here.
                    if(!"0".equals(declareType)){
                        message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u7533\u62a5\u65b9\u5f0f\u4e3a\u624b\u5de5\u7533\u62a5\u53ef\u53d6\u6d88\u7533\u62a5: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_11", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // Rejects the record when a pay record with isvoucher "1" exists for it,
                    // matched by the record id written as a string in sbbid.
                    QFilter voucherFilter = new QFilter("isvoucher", "=", "1");
                    QFilter sbbidfilter = new QFilter("sbbid", "=", String.valueOf(declare.getLong("id")));
                    boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[] {sbbidfilter, voucherFilter});
                    if(exists){
                        message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u672a\u751f\u6210\u51ed\u8bc1\u7684\u6570\u636e\u53ef\u8fdb\u884c\u53d6\u6d88\u7533\u62a5\u64cd\u4f5c: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_12", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // Resets the record to editing and unpaid, clears the declare type, pay type,
                    // declare date and pay date, and sets the payer and declarer to 0.
                    declare.set("declarestatus", "editing");
                    declare.set("paystatus", "unpaid");
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    declare.set("declaretype", "");
                    declare.set("paytype", "");
                    declare.set("sbrq", null);
                    declare.set("paydate",(Date) null);
                    declare.set("payer",0L);
                    declare.set("declarer", 0L);
                    modifyDynamicObjects.add(declare);
                }
                // Rejections are shown without returning, so records that passed are still saved
                // in the same action.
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
                if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                    List<Long> sbbIds = modifyDynamicObjects.stream().map(d->d.getLong("id")).collect(Collectors.toList());
                    // The cancel service is called with the ids and the records are then saved;
                    // this branch does not call calcElement.
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare", new Object[]{sbbIds});

                    SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f\u3002", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr-common", new Object[0]));
                    billlist.refresh();
                }
            }
        }else if (PAY.equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u6267\u884c\u7684\u8bb0\u5f55\u3002", "TaxDeclareQueryListPlugin_4", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
            if (!evt.getOperationResult().isSuccess() && successPkIds.isEmpty()) {
                return;
            }
            List<Object> pklist;
            if (successPkIds.isEmpty()) {
                pklist =
                        list.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().collect(Collectors.toList());
            } else {
                pklist = successPkIds;
            }
            Object[] pkIds = pklist.toArray();
            StringBuilder message = new StringBuilder();
            StringBuilder fzybhzMessage = new StringBuilder();
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING+",entryentity.deferpayapply1", new QFilter[]{new QFilter("id", "in", pkIds)});
            if (declares != null && declares.length > 0) {
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    String type = declare.getString("type");
                    String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                    String payStatus = declare.getString("paystatus");
                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                    String billStatus = declare.getString("billstatus");
                    // Collects the fzybhzMessage text for every record, the same way the apply
                    // branch does.
                    OrgUtils.getfzybqyMessage(type, org.getString("id"), DateUtils.format(declare.getDate("skssqq")),
                            DateUtils.format(declare.getDate("skssqz")), fzybhzMessage);
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("\u5df2\u5ba1\u6838\u7684\u7533\u62a5\u8868\u624d\u80fd\u63d0\u4ea4\u7f34\u6b3e: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_13", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    if (!"declared".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u7533\u62a5\u72b6\u6001\u4e3a\u7533\u62a5\u6210\u529f\u7684\u6570\u636e\u53ef\u786e\u8ba4\u7f34\u6b3e: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_14", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // The pay status must be "payfailed", "unpaid" or blank, so "nopay" is
                    // rejected here, unlike in cancel apply.
                    if (!"payfailed".equals(payStatus) && !"unpaid".equals(payStatus) && !StringUtils.isBlank(declare.getString("paystatus"))) {
                        message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u7f34\u6b3e\u72b6\u6001\u4e3a\u672a\u7f34\u6b3e\u3001\u7f34\u6b3e\u5931\u8d25\u7684\u6570\u636e\u53ef\u786e\u8ba4\u7f34\u6b3e: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_15", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    boolean deferpayapply;
                    if("tcvat".equals(appId)){
                        DynamicObjectCollection entryentity = declare.getDynamicObjectCollection("entryentity");
                        deferpayapply = entryentity.stream().anyMatch(e -> e.getBoolean("deferpayapply1"));
                    }else{
                        deferpayapply = declare.getBoolean("deferpayapply");
                    }
                    // A deferred record is rejected. This is the last check, so no continue is
                    // needed.
                    if(deferpayapply){
                        message.append(String.format(ResManager.loadKDString("\u7533\u62a5\u8bb0\u5f55\u5df2\u7533\u8bf7\u7f13\u7f34\uff0c\u8bf7\u5230\u7f13\u7f34\u7533\u8bf7\u67e5\u8be2\u754c\u9762\u64cd\u4f5c: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_16", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                    }
                }
                // Any rejection blocks the pay dialog for the whole batch.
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
                    return;
                }
                if(StringUtils.isNotBlank(fzybhzMessage.toString())){
                    this.getView().showConfirm(fzybhzMessage.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(PAY, this));
                    return;
                }
                // Opens the pay date dialog non-modally. When it closes, closedCallBack with id
                // "payDateConfirm" calls pay for the rows selected at that moment, using the
                // returned date.
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bdtaxr_paydate_confirm");
                param.getOpenStyle().setShowType(ShowType.NonModal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");
                param.setCloseCallBack(closeCallBack);
                getView().showForm(param);
            }
        }else if (CANCELPAY.equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u6267\u884c\u7684\u8bb0\u5f55\u3002", "TaxDeclareQueryListPlugin_4", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
            if (!evt.getOperationResult().isSuccess() && successPkIds.isEmpty()) {
                return;
            }
            List<Object> pklist;
            if (successPkIds.isEmpty()) {
                pklist =
                        list.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().collect(Collectors.toList());
            } else {
                pklist = successPkIds;
            }
            StringBuilder message = new StringBuilder();
            Object[] pkIds = pklist.toArray();
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING+",entryentity.deferpayapply1", new QFilter[]{new QFilter("id", "in", pkIds)});
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    String type = declare.getString("type");
                    String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                    String payType = declare.getString("paytype");
                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                    String billStatus = declare.getString("billstatus");
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("\u5df2\u5ba1\u6838\u7684\u7533\u62a5\u8868\u624d\u80fd\u53d6\u6d88\u7f34\u6b3e: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_17", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // Only records with pay status "paid" can be cancelled.
                    if (!"paid".equals(declare.getString("paystatus"))) {
                        message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u7f34\u6b3e\u72b6\u6001\u4e3a\u7f34\u6b3e\u6210\u529f\u7684\u6570\u636e\u53ef\u53d6\u6d88\u7f34\u6b3e: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_18", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }

                    boolean deferpayapply;
                    if("tcvat".equals(appId)){
                        DynamicObjectCollection entryentity = declare.getDynamicObjectCollection("entryentity");
                        deferpayapply = entryentity.stream().anyMatch(e -> e.getBoolean("deferpayapply1"));
                    }else{
                        deferpayapply = declare.getBoolean("deferpayapply");
                    }
                    if(deferpayapply){
                        message.append(String.format(ResManager.loadKDString("\u7533\u62a5\u8bb0\u5f55\u5df2\u7533\u8bf7\u7f13\u7f34\uff0c\u8bf7\u5230\u7f13\u7f34\u7533\u8bf7\u67e5\u8be2\u754c\u9762\u64cd\u4f5c: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_16", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // Only manual payments (pay type "0") can be cancelled here; deferred records
                    // have already been rejected above.
                    if (!"0".equals(payType)) {
                        message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u7f34\u6b3e\u65b9\u5f0f\u4e3a\u624b\u5de5\u7f34\u6b3e\u7684\u6570\u636e\u53ef\u53d6\u6d88\u7f34\u6b3e: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_19", "taxc-bdtaxr-common", new Object[0]),
                                org.getString("name"), skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // Returns the record to unpaid, clears the pay type and pay date, and sets the
                    // payer to 0.
                    declare.set("paystatus", "unpaid");
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    declare.set("paytype", "");
                    declare.set("paydate",(Date) null);
                    declare.set("payer",0L);
                    modifyDynamicObjects.add(declare);
                }
                // As in cancel apply, rejections are reported but the records that passed are
                // still processed.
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
                if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                    // Before saving, the pay date from each record's pay record is stored in the
                    // page cache under the record id, as Date.toString text. Records without a pay
                    // record store nothing; getPayDate queries twice for each record that has one.
                    for (DynamicObject dynamicObject : modifyDynamicObjects) {
                        if (null != getPayDate(dynamicObject))
                            getPageCache().put(dynamicObject.getString("id"), getPayDate(dynamicObject).toString());
                    }
                    List<Long> sbbIds = modifyDynamicObjects.stream().map(d->d.getLong("id")).collect(Collectors.toList());
                    // Calls the cancel pay service and saves. calcElement with CANCELPAY sends no
                    // message.
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelPay", new Object[]{sbbIds});

                    SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f\u3002", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr-common", new Object[0]));
                    billlist.refresh();
                    calcElement(modifyDynamicObjects, CANCELPAY);
                }

            }
        } else if ("import".equals(evt.getOperateKey())) {
            // Opens the import form modally with the allowed template types. When it closes,
            // closedCallBack refreshes the list.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bdtaxr_declare_import");
            parameter.setCloseCallBack(new CloseCallBack(this, "import"));
            parameter.setCustomParam("source", "declare");
            parameter.setCustomParam("templatetypelist", getTemplateTypeList());
            getView().showForm(parameter);
        } else if ("submit".equals(evt.getOperateKey()) || "unsubmit".equals(evt.getOperateKey()) || "audit".equals(evt.getOperateKey()) || "unaudit".equals(evt.getOperateKey())) {
            // Here the operation result is checked before the selection, the reverse of the other
            // branches, so a fully failed submit never shows the selection tip.
            List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
            if (!evt.getOperationResult().isSuccess() && successPkIds.isEmpty()) {
                return;
            }
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u63d0\u4ea4\u7684\u8bb0\u5f55\u3002", "TaxDeclareQueryListPlugin_20", "taxc-bdtaxr-common", new Object[0]));
                return;
            }

            List<Object> pklist;
            if (successPkIds.isEmpty()) {
                pklist =
                        list.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().collect(Collectors.toList());
            } else {
                pklist = successPkIds;
            }
            // Hands the chosen ids and the operation key to DeclareUtils.submit for entity
            // tcvat_nsrxx, then refreshes the list.
            DeclareUtils.submit(this.getView(), pklist, evt.getOperateKey(), "tcvat_nsrxx", true);
            billlist.refresh();
        } else if ("viewflowchart".equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u67e5\u770b\u7684\u8bb0\u5f55\u3002", "TaxDeclareQueryListPlugin_21", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            // Like export, the flowchart needs exactly one distinct primary key.
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6682\u4e0d\u652f\u6301\u67e5\u770b\u591a\u4e2a\u6d41\u7a0b\u8bb0\u5f55\uff0c\u8bf7\u9009\u62e9\u4e00\u6761\u7533\u62a5\u8bb0\u5f55\u518d\u64cd\u4f5c\u3002", "TaxDeclareQueryListPlugin_22", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            try {
                // Any exception from opening the flowchart is logged and shown as a localized
                // error; it is not rethrown.
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), list.get(0).getPrimaryKeyValue(), openStyle);
            } catch (Exception e) {
                LOGGER.error(ThrowableHelper.toString(e));
                this.getView().showErrorNotification(ResManager.loadKDString("\u5355\u636e\u4e0d\u5728\u6d41\u7a0b\u4e2d\uff0c\u65e0\u6cd5\u67e5\u770b\u6d41\u7a0b\u56fe\u3002", "TaxDeclareQueryListPlugin_23", "taxc-bdtaxr-common", new Object[0]));
            }

        }  else if (VIEWLOG_KEY.equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u67e5\u770b\u7684\u8bb0\u5f55\u3002", "TaxDeclareQueryListPlugin_21", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u9009\u62e9\u4e00\u6761\u6570\u636e\u67e5\u770b\u65e5\u5fd7\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "TaxDeclareQueryListPlugin_24", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            // Loads the one selected record; if it cannot be loaded, nothing opens.
            Object pkId = list.get(0).getPrimaryKeyValue();
            DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkId, "tcvat_nsrxx");
            if(declare != null) {
                Map<String, Object> customerParams = new HashMap<>();
                String orgId = declare.getDynamicObject("org").getString("id");
                String type = declare.getString("type");
                // The period is passed as a two-element list [start, end] of yyyy-MM-dd strings
                // under "skssqq", along with the org id and the type, to the tsate_declare_record
                // list opened in a new main tab.
                List<Object> skssq = new ArrayList<>();
                skssq.add(DateUtils.format(declare.getDate("skssqq"), "yyyy-MM-dd"));
                skssq.add(DateUtils.format(declare.getDate("skssqz"), "yyyy-MM-dd"));
                customerParams.put("org", orgId);
                customerParams.put("types", type);
                customerParams.put("skssqq", skssq);
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("tsate_declare_record",
                        false, 0, false);
                showParameter.setOpenStyle(openStyle);
                showParameter.setCustomParams(customerParams);
                this.getView().showForm(showParameter);
            }
        }else if (DIRECT_DECLARE.equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u6267\u884c\u7684\u8bb0\u5f55\u3002", "TaxDeclareQueryListPlugin_4", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            JSONArray jsonArray = new JSONArray();
            // Keys are turned into strings without removing duplicates, and records are loaded
            // with the full tcvat_nsrxx metadata.
            Object[] declarePkIds = list.stream().map(ListSelectedRow::getPrimaryKeyValue).map(Object::toString).toArray();
            DynamicObject[] declareData = BusinessDataServiceHelper.load(declarePkIds, MetadataServiceHelper.getDataEntityType("tcvat_nsrxx"));
            StringBuilder message = new StringBuilder();
            for (DynamicObject declare : declareData) {
                DynamicObject org = declare.getDynamicObject("org");
                String type = declare.getString("type");
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    message.append(String.format(ResManager.loadKDString("\u5df2\u5ba1\u6838\u7684\u7533\u62a5\u8868\u624d\u80fd\u63d0\u4ea4\u7533\u62a5: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_5", "taxc-bdtaxr-common", new Object[0]),
                            org.getString("name"), skssqq, skssqz, typeName))
                            .append(SEPARATOR);
                    continue;
                }
                // Online declare needs an audited record whose declare status is "editing" or
                // "declarefailed".
                if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
                    message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u7533\u62a5\u72b6\u6001\u672a\u7533\u62a5\u6216\u7533\u62a5\u5931\u8d25\u72b6\u6001\u53ef\u53d1\u9001\u7533\u62a5: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_25", "taxc-bdtaxr-common", new Object[0]),
                            org.getString("name"), skssqq, skssqz, typeName))
                            .append(SEPARATOR);
                    continue;
                }
                // Only type "zzsybnsr" is accepted for online declaring.
                if(!"zzsybnsr".equals(type)) {
                    message.append(String.format(ResManager.loadKDString("\u6682\u53ea\u652f\u6301\u589e\u503c\u7a0e\u4e00\u822c\u7eb3\u7a0e\u4eba\u7533\u62a5: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_26", "taxc-bdtaxr-common", new Object[0]),
                            org.getString("name"), skssqq, skssqz, typeName))
                            .append(SEPARATOR);
                    continue;
                }
                // Each accepted record becomes one JSON entry. confirmCallBack reads back sbbid,
                // type, nsrsbh, orgid and the yyyy-MM-dd period from it.
                JSONObject customMap = new JSONObject();
                customMap.put("sbbid", declare.getString("id"));
                customMap.put("type", declare.getString("type"));
                customMap.put("nsrsbh", declare.getString("nsrsbh"));
                customMap.put(ORGID_KEY, org.getString("id"));
                Date skssqqDate = declare.getDate("skssqq");
                customMap.put("skssqq", DateUtils.format(skssqqDate, "yyyy-MM-dd"));
                Date skssqzDate = declare.getDate("skssqz");
                customMap.put("skssqz", DateUtils.format(skssqzDate, "yyyy-MM-dd"));
                customMap.put("address", declare.getString("scjydz"));
                customMap.put(ITEM_KEY, DIRECT_DECLARE);
                jsonArray.add(customMap);
            }
            // The confirmation for accepted records and the report for rejected ones can both
            // appear from the same click. Its callback id is the operation key, which
            // confirmCallBack matches against DIRECT_DECLARE.
            if (!jsonArray.isEmpty()) {
                directDeclareConfirmTips(jsonArray, evt.getOperateKey(),
                        ResManager.loadKDString("\u53d1\u9001\u7533\u62a5\u540e\u65e0\u6cd5\u64a4\u9500\uff0c\u786e\u5b9a\u7533\u62a5\u5417\uff1f", "TaxDeclareQueryListPlugin_27", "taxc-bdtaxr-common", new Object[0]));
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
        }else if (DIRECT_PAY.equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u6267\u884c\u7684\u8bb0\u5f55\u3002", "TaxDeclareQueryListPlugin_4", "taxc-bdtaxr-common", new Object[0]));
                return;
            }
            JSONArray jsonArray = new JSONArray();
            Object[] declarePkIds = list.stream().map(ListSelectedRow::getPrimaryKeyValue).map(Object::toString).toArray();
            DynamicObject[] declareData = BusinessDataServiceHelper.load(declarePkIds, MetadataServiceHelper.getDataEntityType("tcvat_nsrxx"));
            StringBuilder message = new StringBuilder();
            for (DynamicObject declare : declareData) {
                DynamicObject org = declare.getDynamicObject("org");
                String type = declare.getString("type");
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    message.append(String.format(ResManager.loadKDString("\u5df2\u5ba1\u6838\u7684\u7533\u62a5\u8868\u624d\u80fd\u63d0\u4ea4\u7f34\u6b3e: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_13", "taxc-bdtaxr-common", new Object[0]),
                            org.getString("name"), skssqq, skssqz, typeName))
                            .append(SEPARATOR);
                    continue;
                }
                // Online pay needs the record to be declared, with pay status "unpaid" or
                // "payfailed"; a blank pay status is rejected here.
                if (!"declared".equals(declare.getString("declarestatus"))) {
                    message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u7533\u62a5\u72b6\u6001\u4e3a\u7533\u62a5\u6210\u529f\u53ef\u53d1\u9001\u7f34\u6b3e: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_28", "taxc-bdtaxr-common", new Object[0]),
                            org.getString("name"), skssqq, skssqz, typeName))
                            .append(SEPARATOR);
                    continue;
                }
                if (!"unpaid".equals(declare.getString("paystatus")) && !"payfailed".equals(declare.getString("paystatus"))) {
                    message.append(String.format(ResManager.loadKDString("\u53ea\u6709\u7f34\u6b3e\u72b6\u6001\u4e3a\u672a\u7f34\u6b3e\u6216\u7f34\u6b3e\u5931\u8d25\u53ef\u53d1\u9001\u7f34\u6b3e: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_29", "taxc-bdtaxr-common", new Object[0]),
                            org.getString("name"), skssqq, skssqz, typeName))
                            .append(SEPARATOR);
                    continue;
                }
                if(!"zzsybnsr".equals(type)) {
                    message.append(String.format(ResManager.loadKDString("\u6682\u53ea\u652f\u6301\u589e\u503c\u7a0e\u4e00\u822c\u7eb3\u7a0e\u4eba\u7533\u62a5,%1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002", "TaxDeclareQueryListPlugin_30", "taxc-bdtaxr-common", new Object[0]),
                            org.getString("name"), skssqq, skssqz, typeName))
                            .append(SEPARATOR);
                    continue;
                }
                JSONObject customMap = new JSONObject();
                customMap.put("sbbid", declare.getString("id"));
                customMap.put("type", declare.getString("type"));
                customMap.put("nsrsbh", declare.getString("nsrsbh"));
                customMap.put(ORGID_KEY, org.getString("id"));
                Date skssqqDate = declare.getDate("skssqq");
                customMap.put("skssqq", DateUtils.format(skssqqDate, "yyyy-MM-dd"));
                Date skssqzDate = declare.getDate("skssqz");
                customMap.put("skssqz", DateUtils.format(skssqzDate, "yyyy-MM-dd"));
                customMap.put("address", declare.getString("scjydz"));
                // The entry is tagged with DIRECT_PAY, and the confirm callback id is the fastpay
                // operation key.
                customMap.put(ITEM_KEY, DIRECT_PAY);
                jsonArray.add(customMap);
            }
            if (!jsonArray.isEmpty()) {
                directDeclareConfirmTips(jsonArray, evt.getOperateKey(),
                        ResManager.loadKDString("\u53d1\u9001\u7f34\u6b3e\u540e\u65e0\u6cd5\u64a4\u9500\uff0c\u786e\u5b9a\u7f34\u6b3e\u5417\uff1f", "TaxDeclareQueryListPlugin_31", "taxc-bdtaxr-common", new Object[0]));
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
        } else if (DEFER_PAY_KEY.equals(evt.getOperateKey())) {
            OperationResult operationResult = evt.getOperationResult();
            // When there is a result that failed or has no successful ids, its success id list is
            // emptied and nothing opens. A null result does not stop the flow.
            if (operationResult != null && (!operationResult.isSuccess() || operationResult.getSuccessPkIds().isEmpty())) {
                operationResult.setSuccessPkIds(Collections.emptyList());
                return;
            }
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            FormShowParameter parameter = new FormShowParameter();
            // With no selection the dialog opens with no ids; with a selection the distinct keys
            // are loaded and checked first.
            if (list != null && !list.isEmpty()) {
                List<Object> pkIds = Arrays.stream(list.getPrimaryKeyValues()).distinct().collect(Collectors.toList());
                DynamicObject[] declares;
                // Both field lists alias id as sbbid and org.name as orgname. App "tcvat" also
                // loads entry ids and per-entry flags, while other apps load the header flag.
                if("tcvat".equals(appId)){
                    declares = BusinessDataServiceHelper.load("tcvat_nsrxx",
                            "id as sbbid,org,org.name as orgname,skssqq,skssqz,type,declarestatus,paystatus,entryentity.id,entryentity.deferpayapply1",
                            new QFilter[]{new QFilter("id", "in", pkIds)});
                }else{
                    declares = BusinessDataServiceHelper.load("tcvat_nsrxx",
                            "id as sbbid,org,org.name as orgname,skssqq,skssqz,type,declarestatus,paystatus,deferpayapply",
                            new QFilter[]{new QFilter("id", "in", pkIds)});
                }
                String uniqueKey = null;
                JSONArray jsonArray = new JSONArray();
                StringBuilder message = new StringBuilder();
                StringBuilder fzybhzMessage = new StringBuilder();
                List<Long> sbbid = new ArrayList<>();
                for (DynamicObject declare : declares) {
                    String orgId = declare.getDynamicObject("org").getString("id");
                    // The period is read with getString, so these texts appear as stored, both in
                    // messages and in the grouping key below.
                    String skssqq = declare.getString("skssqq");
                    String skssqz = declare.getString("skssqz");
                    String payStatus = declare.getString("paystatus");
                    String type = declare.getString("type");
                    String orgname = declare.getDynamicObject("org").getString("name");
                    String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                    // Entry ids are collected for every record, including ones rejected later; the
                    // rejection report stops the flow before they are used.
                    sbbid.addAll(declare.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
                    OrgUtils.getfzybqyMessage(type, orgId, DateUtils.format(declare.getDate("skssqq")),
                            DateUtils.format(declare.getDate("skssqz")), fzybhzMessage);
                    if (!"declared".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(
                                        ResManager.loadKDString("\u53ea\u6709\u7533\u62a5\u72b6\u6001\u4e3a\u7533\u62a5\u6210\u529f\u7684\u6570\u636e\u53ef\u7533\u8bf7\u7f13\u7f34: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002",
                                                "TaxDeclareQueryListPlugin_32", "taxc-bdtaxr-common", new Object[0]),
                                        orgname, skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // Only "unpaid" or a blank pay status can be deferred.
                    if (!"unpaid".equals(payStatus) && !StringUtils.isBlank(declare.getString("paystatus"))) {
                        message.append(String.format(
                                        ResManager.loadKDString("\u53ea\u6709\u7f34\u6b3e\u72b6\u6001\u4e3a\u672a\u7f34\u6b3e\u7684\u6570\u636e\u53ef\u7533\u8bf7\u7f13\u7f34: %1$s %2$s \u81f3 %3$s %4$s\u4e0d\u7b26\u5408\u6761\u4ef6\u3002",
                                                "TaxDeclareQueryListPlugin_33", "taxc-bdtaxr-common", new Object[0]),
                                        orgname, skssqq, skssqz, typeName))
                                .append(SEPARATOR);
                        continue;
                    }
                    // All records that pass must share one organization and period. The key is
                    // orgId + skssqq + skssqz joined without a separator; the first record sets
                    // it, and a mismatch shows a tip and stops. Rejected records skip this check
                    // because they continue earlier.
                    if (uniqueKey == null) {
                        uniqueKey = orgId + skssqq + skssqz;
                    } else if (!uniqueKey.equals(orgId + skssqq + skssqz)) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "\u8bf7\u9009\u62e9\u7ec4\u7ec7\u3001\u6240\u5c5e\u7a0e\u671f\u76f8\u540c\u7684\u7533\u62a5\u8bb0\u5f55\u3002",
                                "TaxDeclareQueryListPlugin_34", "taxc-bdtaxr-common", new Object[0]));
                        return;
                    }
                }
                if (StringUtils.isNotBlank(message.toString())) {
                    String[] messages = message.toString().split(System.getProperty("line.separator"));
                    if (messages.length == 1) {
                        this.getView().showErrorNotification(message.toString());
                    } else {
                        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                        OperationResult operationResult2 = new OperationResult();
                        operationResult2.setSuccess(false);
                        operationResult2.setMessage(message.toString());
                        this.getView().showOperationResult(operationResult2);
                    }
                    return;
                }
                // App "tcvat" passes entry ids as sbbEntryIds. Other apps replace the list with
                // header ids read through the sbbid alias and pass them as sbbIds.
                if("tcvat".equals(appId)){
                    parameter.setCustomParam("sbbEntryIds", sbbid);
                }else{
                    sbbid = Arrays.stream(declares).map(e -> e.getLong("sbbid")).collect(Collectors.toList());
                    parameter.setCustomParam("sbbIds", sbbid);
                }
                // A non-empty fzybhzMessage puts the ids into a one-entry JSON array and asks for
                // confirmation. The DEFER_PAY_KEY branch of confirmCallBack opens the dialog
                // afterwards.
                if(StringUtils.isNotBlank(fzybhzMessage.toString())){
                    JSONObject customMap = new JSONObject();
                    customMap.put("sbbIds", sbbid);
                    jsonArray.add(customMap);
                    directDeclareConfirmTips(jsonArray, evt.getOperateKey(), fzybhzMessage.toString());
                    return;
                }
            }
            // When the modal defer pay dialog closes, closedCallBack refreshes the list and shows
            // any returned text as a success message.
            parameter.setFormId("bdtaxr_deferpay_dialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, DEFER_PAY_KEY);
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink behaviour is cancelled first; nothing happens when no current row
        // can be found.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (currentSelectedRowInfo==null) {
            return;
        }
        // The risk column opens the risk dialog for the row's primary key. Any other link opens
        // the record's declare page read-only.
        if ("riskcontent".equals(args.getFieldName())) {
            DeclareUtils.showRiskDialog(currentSelectedRowInfo.getPrimaryKeyValue().toString(), this.getView());
        } else {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_nsrxx");
            String type = object.getString("type");
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put(ORGID_KEY, object.getDynamicObject("org").getString("id"));
            customParams.put(ORGNAME_KEY, object.getDynamicObject("org").getString("name"));
            Date skssqq = object.getDate("skssqq");
            Date skssqz = object.getDate("skssqz");
            customParams.put("type", type);
            customParams.put("templatetype", type);
            customParams.put("taxPayerType", type);
            // Tax limit "month" maps to "aysb"; any other value, blank included, maps to "ajsb".
            customParams.put("deadLine", "month".equals(object.getString("taxlimit")) ? "aysb" : "ajsb");
            customParams.put("tcrettype", object.getString("tcrettype"));
            customParams.put("apanage",object.getString("apanage"));
            String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
            customParams.put("skssqq", startDate);
            customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
            customParams.put("taxlimit", DateUtils.getTaxLimit(skssqq, skssqz));
            // The first seven characters of the yyyy-MM-dd start give the tax period in yyyy-MM
            // form.
            customParams.put("taxperiod", startDate.substring(0, 7));
            customParams.put("readonly", Boolean.TRUE);
            customParams.put("from", "history");
            customParams.put("modifytime", object.getDate("modifytime"));
            String declarestatus = object.getString("declarestatus");
            String dataType = object.getString("datatype");
            customParams.put("datatype", dataType);
            customParams.put("sbbid", String.valueOf(currentSelectedRowInfo.getPrimaryKeyValue()));
            // The type is trimmed. A declared record opens the show page with a caption, and any
            // other status opens the declare page.
            showDeclarePage(StringUtils.trimToEmpty(type), customParams, declarestatus);
        }
    }

    @Override
    public void packageData(final PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Runs for every list cell the platform formats; the column key chooses the formatting.
        String type = data.getString("type");
        if ("taxtype".equals(columnDesc.getKey())) {
            if (type != null) {
                // Any type starting with "zzs" shows one localized tax name and any starting with
                // "qysds" another; other types show their map caption, or empty text when none
                // exists.
                if (type.startsWith("zzs")) {
                    e.setFormatValue(ResManager.loadKDString("\u589e\u503c\u7a0e", "TaxDeclareQueryListPlugin_35", "taxc-bdtaxr-common", new Object[0]));
                } else if (type.startsWith("qysds")) {
                    e.setFormatValue(ResManager.loadKDString("\u4f01\u4e1a\u6240\u5f97\u7a0e", "TaxDeclareQueryListPlugin_36", "taxc-bdtaxr-common", new Object[0]));
                } else {
                    e.setFormatValue(TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""));
                }
            }
        } else if ("type".equals(columnDesc.getKey())) {
            e.setFormatValue(TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""));
        } else if ("skssqq".equals(columnDesc.getKey())) {
            // Shows the period as start~end, each formatted in the current user's configured date
            // format.
            String skssqq = DateUtils.format(data.getDate("skssqq"),
                    InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            String skssqz = DateUtils.format(data.getDate("skssqz"),
                    InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(skssqq + "~" + skssqz);
        } else if ("riskcontent".equals(columnDesc.getKey())) {
            // A risk value of "normal" removes the hyperlink from that cell.
            if ("normal".equals(e.getFormatValue())) {
                e.getNoLinkKey().add("riskcontent");
            }
        }
    }

    /**
     * Resolves the allowed template types in a fixed order, and every caller relies on it. A
     * taxtype custom parameter wins; otherwise the types come from the app id.
     */
    private List<String> getTemplateTypeList() {
        String taxtype = (String) this.getView().getFormShowParameter().getCustomParam("taxtype");
        String querytype = (String) this.getView().getFormShowParameter().getCustomParam("querytype");
        if(EmptyCheckUtils.isNotEmpty(taxtype)){
            // Splits on commas and trims each part, so " a, b " gives [a, b]; empty parts are kept
            // as empty strings.
            return Arrays.stream(taxtype.split(",")).map(String::trim).collect(Collectors.toList());
        }else{
            String appId = this.getView().getFormShowParameter().getAppId();

            // When the show parameter has no app id, the custom parameter "appid" is used instead.
            if(EmptyCheckUtils.isEmpty(appId)){
                LOGGER.info("taxDeclareQueryParams --- appid: {}", appId);
                appId = (String) this.getView().getFormShowParameter().getCustomParam("appid");
            }else{
                // The querytype "qysdsnb" switches the app id to "tccit_hj", but only when the
                // show parameter had an app id.
                if("qysdsnb".equals(querytype)){
                    appId = "tccit_hj";
                }
            }
            LOGGER.info("taxDeclareQueryParams --- taxtype: {}, appid: {}", taxtype, appId);
            // A known app id gives its enum's templates. An unknown one gives every key of the
            // nsrtype map, in that map's iteration order.
            TaxTypeEnum taxTypeEnum = TaxTypeEnum.valueOfAppId(appId);
            if (taxTypeEnum != null) {
                return Stream.of(taxTypeEnum.getTemplates()).collect(Collectors.toList());
            }else{
                return new ArrayList<>(TemplateTypeConstant.getNsrtypemap().keySet());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Import and defer pay closings both refresh the list; only defer pay shows the returned
        // text.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("import") || DEFER_PAY_KEY.equals(actionId)) {
            BillList billList = this.getView().getControl(BILL_LIST);
            billList.refresh();
            if(DEFER_PAY_KEY.equals(actionId)){
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    getView().showSuccessNotification((String) returnData);
                }
            }
        }else if (actionId.equals("payDateConfirm")) {
            // A null return means the pay date dialog was closed without a date, so nothing is
            // paid.
            Date payDate = (Date) closedCallBackEvent.getReturnData();
            if (payDate == null) {
                return;
            }
            BillList billList = this.getView().getControl(BILL_LIST);
            ListSelectedRowCollection list = billList.getSelectedRows();
            // Uses the rows selected when the dialog closes, not the ids checked in
            // afterDoOperation.
            Object[] pkIds = list.getPrimaryKeyValues();
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING+",entryentity.deferpayapply1",
                    new QFilter[]{new QFilter("id", "in", pkIds)});
            pay(billList,declares,payDate);
        }
    }

    /**
     * Marks each record paid manually (pay type "0") with the chosen date and the current user as
     * payer. With no records it does nothing.
     */
    private void pay(BillList billlist, DynamicObject[] declares, Date payDate) {
        if (declares != null && declares.length > 0) {
            List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
            this.getView().getFormShowParameter().getAppId();
            for (DynamicObject declare : declares) {
                declare.set("paystatus", "paid");
                declare.set("modifytime", new Date());
                declare.set("modifier", RequestContext.get().getUserId());
                declare.set("paytype", "0");
                declare.set("paydate", payDate);
                declare.set("payer",RequestContext.get().getUserId());
                modifyDynamicObjects.add(declare);
            }
            if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                // Here the save comes before the manual pay service call, the reverse of the apply
                // order. calcElement with PAY sends no message.
                SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[0]));
                List<Long> sbbIds = modifyDynamicObjects.stream().map(d->d.getLong("id")).collect(Collectors.toList());
                DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualPay", new Object[]{sbbIds});
                this.getView().showSuccessNotification(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f\u3002", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr-common", new Object[0]));
                billlist.refresh();
                calcElement(modifyDynamicObjects,PAY);
            }
        }
    }

    /**
     * Shows an OK/Cancel confirm with localized Cancel and Yes labels. The JSON payload travels as
     * the custom value, and the callback id is the key passed in; confirmCallBack reads both back.
     */
    private void directDeclareConfirmTips(JSONArray jSONArray, String key, String msg) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("\u53d6\u6d88", "TaxDeclareQueryListPlugin_37", "taxc-bdtaxr-common", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("\u786e\u8ba4", "TaxDeclareQueryListPlugin_38", "taxc-bdtaxr-common", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save,confirmCallBacks, btnNameMaps, JSONArray.toJSONString(jSONArray));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // A confirmed pay opens the same pay date dialog as the pay branch of afterDoOperation.
        if(PAY.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes){
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bdtaxr_paydate_confirm");
            param.getOpenStyle().setShowType(ShowType.NonModal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");
            param.setCloseCallBack(closeCallBack);
            getView().showForm(param);
        }

        // A confirmed apply reloads the rows selected now and applies the same declared update as
        // afterDoOperation. The status checks ran before the confirm was raised, since it only
        // appears when no record was rejected.
        if (APPLY.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            Object[] pkIds = list.getPrimaryKeyValues();
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING, new QFilter[]{new QFilter("id", "in", pkIds)});
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                for (DynamicObject declare : declares) {
                    BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
                    if(BigDecimal.ZERO.compareTo(bqybtse) >= 0){
                        declare.set("paystatus", "nopay");
                    }
                    declare.set("declarestatus", "declared");
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    declare.set("declaretype", "0");
                    declare.set("sbrq", new Date());
                    declare.set("declarer", RequestContext.get().getUserId());
                    modifyDynamicObjects.add(declare);
                }
                if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                    List<Long> sbbIds = modifyDynamicObjects.stream().map(d->d.getLong("id")).collect(Collectors.toList());
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualDeclare", new Object[]{sbbIds});
                    SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f\u3002", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr-common", new Object[0]));
                    billlist.refresh();
                }
            }
        }
        // Reads the id list from the first JSON entry and opens the defer pay dialog under the
        // same parameter name the app uses in afterDoOperation.
        if(DEFER_PAY_KEY.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes){
            String customVaule = event.getCustomVaule();
            JSONArray.parseArray(customVaule);
            JSONArray customMaps = JSONArray.parseArray(customVaule);
            JSONObject customMap = (JSONObject) customMaps.get(0);
            List<Long> sbbid = (List<Long>) customMap.get("sbbIds");
            FormShowParameter parameter = new FormShowParameter();
            if("tcvat".equals(appId)){
                parameter.setCustomParam("sbbEntryIds", sbbid);
            }else{
                parameter.setCustomParam("sbbIds", sbbid);
            }
            parameter.setFormId("bdtaxr_deferpay_dialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, DEFER_PAY_KEY);
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);
        }
        // Online declare and online pay share this loop; each JSON entry becomes one job request.
        if ((DIRECT_DECLARE.equals(event.getCallBackId()) || DIRECT_PAY.equals(event.getCallBackId())) && event.getResult() == MessageBoxResult.Yes) {
            String customVaule = event.getCustomVaule();
            JSONArray.parseArray(customVaule);
            JSONArray customMaps = JSONArray.parseArray(customVaule);
            for (Object obj : customMaps) {
                JSONObject customMap = (JSONObject) obj;
                String sbbid = customMap.getString("sbbid");
                String type = customMap.getString("type");
                Map<String, Object> paramMap = new HashMap<>();
                // messageId is a random UUID with its dashes removed, leaving 32 hex characters.
                paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
                // transrc is DIRECT_DECLARE for both buttons; operationType below tells declare
                // and pay apart.
                paramMap.put("transrc", DIRECT_DECLARE);
                paramMap.put("businessId", sbbid);
                paramMap.put("type", type);
                String skssqq = customMap.getString("skssqq");
                String skssqz = customMap.getString("skssqz");
                paramMap.put("skssqq", skssqq);
                paramMap.put("skssqz", skssqz);
                paramMap.put("nsrsbh", customMap.getString("nsrsbh"));
                if (DIRECT_DECLARE.equals(event.getCallBackId())) {
                    paramMap.put("operationType", "declare");
                } else if (DIRECT_PAY.equals(event.getCallBackId())) {
                    paramMap.put("operationType", "fastpay");
                }
                // The area code is looked up from the taxpayer id and set as sbdq only when it is
                // non-blank.
                String dqdm = CommonInfoUtil.getAreaInfo(paramMap.get("nsrsbh").toString(), "number");
                if (StringUtils.isNotBlank(dqdm)) {
                    paramMap.put("sbdq", dqdm);
                }
                // Each entry has its own try, so a failing record is logged and reported while the
                // remaining entries still run.
                try {
                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), "tcvat_nsrxx");
                    if (event.getCallBackId().equals(DIRECT_DECLARE)) {
                        // Online declare marks the record "declaring" and creates an execution log
                        // with execute type "1". It passes that log's id to the job, saves the
                        // record, then submits the job.
                        declare.set("declarestatus", "declaring");
                        DynamicObject[] recordObj = assembleDeclareRecord(customMap.getLong("orgid"), type, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), "1");
                        DynamicObject recordLog = recordObj[0];
                        paramMap.put("id", recordLog.getLong("id"));
                        SaveServiceHelper.save(new DynamicObject[]{declare});
                        paramMap.put("key", event.getCallBackId());
                        JobUtils.submitJob(paramMap);
                        this.getView().showSuccessNotification(ResManager.loadKDString("\u5f00\u59cb\u7533\u62a5\uff01", "TaxDeclareQueryListPlugin_39", "taxc-bdtaxr-common", new Object[0]));
                    } else if (event.getCallBackId().equals(DIRECT_PAY)) {
                        // Online pay marks the record "paying", logs with execute type "2",
                        // submits the job, then sends a pay message with the pay date looked up
                        // from pay records.
                        declare.set("paystatus", "paying");
                        DynamicObject[] recordObj = assembleDeclareRecord(customMap.getLong("orgid"), type, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), "2");
                        DynamicObject recordLog = recordObj[0];
                        paramMap.put("id", recordLog.getLong("id"));
                        SaveServiceHelper.save(new DynamicObject[]{declare});
                        paramMap.put("key", event.getCallBackId());
                        JobUtils.submitJob(paramMap);
                        this.getView().showSuccessNotification(ResManager.loadKDString("\u5f00\u59cb\u7f34\u6b3e\uff01", "TaxDeclareQueryListPlugin_40", "taxc-bdtaxr-common", new Object[0]));
                        DeclareMQSender.sendMQ(declare, getPayDate(declare), DeclareMQType.PAY.name(), DIRECT_PAY);
                    }
                    // The list is refreshed after each processed entry.
                    BillList billlist = this.getControl(BILL_LIST);
                    billlist.refresh();
                } catch (Exception e) {
                    LOGGER.error("invokeBizSerivce error:" + ThrowableHelper.toString(e));
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff1a%s", "TaxDeclareQueryListPlugin_52", "taxc-bdtaxr-common", new Object[0]), e.getMessage()));
                }
            }
        }
    }

    /**
     * A declared record opens the template's show page, captioned with the type name plus the
     * declared suffix; any other status, null included, opens the template's declare page. Both
     * open in a new main tab.
     */
    private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus) {
        FormShowParameter param = new FormShowParameter();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        if ("declared".equals(declarestatus)) {
            param.setFormId(templateEnum.getDeclareShowPage());
            param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
        } else {
            param.setFormId(templateEnum.getDeclarePage());
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

    /**
     * Creates an audited execution log record for the declaration's org, type and period. It saves
     * twice so that the bill number can be made from the saved object, and returns the array from
     * the second save; callers read element 0.
     */
    private static DynamicObject[] assembleDeclareRecord(Long orgId, String type, Date skssqq, Date skssqz, String executeType){
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        dynamicObject.set("org",orgId);
        dynamicObject.set("skssqq",skssqq);
        dynamicObject.set("createtime",new Date());
        dynamicObject.set("creator",RequestContext.get().getUserId());
        dynamicObject.set("executestatus", "1");
        dynamicObject.set("skssqz", skssqz);
        dynamicObject.set("type", type);
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("executetype", executeType);
        // The first save stores the record before numbering, so the code rule service gets the
        // saved object.
        DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];
        String number = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno",number);
        // The second save stores the generated billno on the same record.
        objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return objs;

    }
    /**
     * Sends one pay-type message per record, but only when the act is neither CANCELPAY nor PAY;
     * of this class's calls, only APPLY sends.
     */
    private void calcElement(List<DynamicObject> modifyDynamicObjects, String act) {
        for (DynamicObject  modifyob : modifyDynamicObjects){
            if(!CANCELPAY.equals(act)&&!PAY.equals(act)) {
                DeclareMQSender.sendMQ(modifyob, getPayDate(modifyob), DeclareMQType.PAY.name(), act);
            }
        }
    }

    /**
     * Looks up one pay record whose sbbid equals the declaration id as a string and returns its
     * pay date, or null when there is none.
     */
    private static Date getPayDate(DynamicObject modifyob) {
        DynamicObject obj = QueryServiceHelper.queryOne("bdtaxr_pay_record", "paydate", new QFilter[]{new QFilter("sbbid", "=", modifyob.getString("id"))});
        return null==obj?null:obj.getDate("paydate");
    }
}
