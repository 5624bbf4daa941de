/*
 * Runs a tax declaration page that draws a server-built HTML template in a custom control and
 * keeps every edit in the page cache until it is saved. afterCreateNewData checks the request
 * passed in the form's custom parameters, caches it, queries the declaration and draws it through
 * refresh. Client events then go through customEvent to cell edits, remark and detail dialogs,
 * base-data pickers and configured hyperlinks. changeData records each edit, recalculates
 * dependent cells through the formula service and redraws. saveClick writes the merged data and
 * per-cell change records, then re-queries the declaration. Nearly every method reads the cached
 * request or response, so afterCreateNewData has to run first.
 */
package kd.taxc.bdtaxr.common.declare.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.constant.TaxDeductionConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParamsService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.request.FormulaRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.CellType;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractTaxDeclarePluginNew;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 申报表插件，废弃
 *
 * @deprecated
 */
@Deprecated
public class TaxDeclarePlugin extends AbstractTaxDeclarePluginNew {

    private static Log LOGGER = LogFactory.getLog(TaxDeclarePlugin.class);
    /**
     * Key of the custom control that refresh fills with the template, the cell data and the risk
     * warnings.
     */
    private static String CUSTOM_CONTROL = "customcontrolap";
    private static final String CACHE_CURRENT_DATA = "current_data";
    /**
     * Page-cache key for the map of edited cells only, keyed by display id (underscore form). Each
     * entry becomes one change record in saveClick and is sent to the formula service as the
     * change set.
     */
    private static final String CACHE_UPDATA_CELLID = "updata_cellid";
    private static final String CACHE_UPDATA_FOCUS = "focus";
    /**
     * Page-cache key for the remarks returned by the remark dialog, keyed by cell id; saveClick
     * copies them onto the change records.
     */
    private static final String CACHE_UPDATA_REMARK = "remark_data";
    private static final String CACHE_CELLTYPE_FORMULA_LIST = "CACHE_CELLTYPE_FORMULA_LIST";
    /**
     * Page-cache key for the full merged data map: response data plus edits plus formula results.
     * When present it takes precedence over the response data in the duplicate prompt, the risk
     * check and the save.
     */
    private static final String CACHE_UPDATA_CELLID_SAVE = "updata_cellid_save";
    /**
     * Page-cache keys for the parsed request and the queried response. Almost every handler
     * deserializes these, so they must be written before any redraw.
     */
    private static final String CACHE_DECLARE_REQUEST = "declareRequest";
    private static final String CACHE_DECLARE_DATA = "declareData";

    private static final String EVENT_SHOW_BASE_DATA = "showBaseData";
    private static final String EVENT_SELECT_SHEET = "selectSheet";
    private static final String EVENT_DETAIL = "detail";
    private static final String EVENT_SHOW_ADD_REMARK = "showAddRemark";
    private static final String EVENT_CHANGE_DATA = "changeData";
    private static final String EVENT_HREF = "datahref";
    private static final String EVENT_UPDATE_ROW = "updateRow";

    private static final String BASEDATA_ENTITY_ID = "baseEntityId";
    /**
     * Saved keys separate table, row and column with '#' (for example tbl#2#amt), while the client
     * shows the same cell as tbl_2_amt; conversions between the two forms rely on these
     * characters.
     */
    private static final char SPLIT_STRING_SAVE = '#';
    private static final char SPLIT_STRING_SHOW = '_';
    /**
     * Page-cache key for the rendered template HTML. refresh builds it only when this key is
     * blank, so the template is produced once per page.
     */
    private static final String HTML_TEMPLATE = "htmlTemplate";
    /**
     * Action id whose closed callback carries an adjusted amount back from a detail popup.
     */
    private static final String CELL_CLICK_POPUP = "cell_click_popup";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public String getAttachmentFieldName() {
        return "attachmentpanelap";
    }

    @Override
    public String getAttachmentPanelName() {
        return "attachmentflex";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The whole request arrives as a JSON string under declareRequestData and is validated
        // field by field before anything is cached.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOGGER.info("TaxDeclarePlugin customParams=" + JsonUtil.toJson(customParams));
        DeclareRequestModel declareModel = SerializationUtils.fromJsonString((String) customParams.get("declareRequestData"), DeclareRequestModel.class);
        Long orgId = declareModel.getOrgId();
        if (null == orgId) {
            throw new RuntimeException(ResManager.loadKDString("组织参数不能为空", "TaxDeclarePlugin_0", "taxc-bdtaxr-common", new Object[0]));
        }
        String templateType = declareModel.getTemplateType();
        if (StringUtils.isEmpty(templateType)) {
            throw new RuntimeException(ResManager.loadKDString("模板类型参数不能为空", "TaxDeclarePlugin_1", "taxc-bdtaxr-common", new Object[0]));
        }
        String skssqq = declareModel.getSkssqq();
        if (StringUtils.isEmpty(skssqq)) {
            throw new RuntimeException(ResManager.loadKDString("税款所属期起参数不能为空", "TaxDeclarePlugin_2", "taxc-bdtaxr-common", new Object[0]));
        }
        // SimpleDateFormat is lenient by default and parse reads only a leading date, so these
        // checks reject text that does not start with a yyyy-MM-dd shape; out-of-range parts roll
        // over and trailing text is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            sdf.parse(skssqq);
        } catch (ParseException e1) {
            throw new RuntimeException(ResManager.loadKDString("税款所属期起参数格式错误，应为[yyyy-MM-dd]", "TaxDeclarePlugin_3", "taxc-bdtaxr-common", new Object[0]), e1);
        }
        String skssqz = declareModel.getSkssqz();
        if (StringUtils.isEmpty(skssqz)) {
            throw new RuntimeException(ResManager.loadKDString("税款所属期止参数不能为空", "TaxDeclarePlugin_4", "taxc-bdtaxr-common", new Object[0]));
        }
        try {
            sdf.parse(skssqz);
        } catch (ParseException e1) {
            throw new RuntimeException(ResManager.loadKDString("税款所属期止参数格式错误，应为[yyyy-MM-dd]", "TaxDeclarePlugin_5", "taxc-bdtaxr-common", new Object[0]), e1);
        }
        String operation = declareModel.getOperation();
        if (StringUtils.isEmpty(operation)) {
            operation = "read";
        }
        String sheetName = declareModel.getSheetName();
        //save cache data
        TreeUtils.putCache(this.getPageCache(), CACHE_DECLARE_REQUEST, declareModel);
        //draw template
        this.loadDeclare(declareModel);
        // Tells the parent page which sheet is active, "0" when none has been chosen yet.
        // sendFormAction pushes that queued callback to the parent's client.
        if (null != this.getView().getParentView()) {
            this.getView().getParentView().addClientCallBack(null == this.getPageCache().get("sheetid") ? "0" : this.getPageCache().get("sheetid"), 0);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("button_save".equals(key)) {
        }
    }

    private void loadDeclare(DeclareRequestModel requestModel) {
        //load metadata & define business data cache template
        DeclareResponseModel responseModel = DeclareServiceHelper.queryData(requestModel);
        // The declaration id is kept as sbbid. showDetail, queryHasHisCell, saveClick and the
        // attachment save all read it.
        if (requestModel.getId() != null) {
            this.getPageCache().put("sbbid", String.valueOf(requestModel.getId()));
        }
        Long templateId = responseModel.getTemplateId();
        // With no template for the period, the error goes to the parent view and the method stops.
        // The response is then never cached and nothing is drawn.
        if (null == templateId) {
            this.getView().getParentView().showErrorNotification(ResManager.loadKDString("当前所属税期申报表模板尚未维护，暂不支持申报", "TaxDeclarePlugin_6", "taxc-bdtaxr-common", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
            return;
        }
        // The response must be cached before refresh, because changeToShow, getTemplateTables and
        // queryBaseData all read it from the cache.
        TreeUtils.putCache(this.getPageCache(), CACHE_DECLARE_DATA, responseModel);
        //draw datas
        this.refresh(responseModel.getData(), requestModel.getSheetName(), requestModel.getOperation());
        // The attachment panel is keyed by the id found under tcvat_nsrxx#1#id in the data, or
        // "-1" when that cell is absent.
        String sbbid = responseModel.getData().getOrDefault("tcvat_nsrxx#1#id", "-1");
        this.showAttachment(sbbid, requestModel.getOperation(), requestModel.getTemplateType());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        String eventName = e.getEventName();
        // The event arguments are a JSON object of strings, and each branch reads only the keys it
        // needs (cellid, value, sheetid, baseEntityId, hreftype, hrefpara).
        Map<String, String> argsMap = SerializationUtils.fromJsonString(args, Map.class);
        if (TaxDeclarePlugin.EVENT_CHANGE_DATA.equals(eventName)) {
            this.changeData(argsMap.get("cellid"), argsMap.get("value"), argsMap.get("sheetid"));
        } else if (TaxDeclarePlugin.EVENT_SHOW_ADD_REMARK.equals(eventName)) {
            this.showAddRemark(argsMap.get("cellid"));
        } else if (TaxDeclarePlugin.EVENT_DETAIL.equals(eventName)) {
            this.showDetail(argsMap.get("cellid"));
        } else if (TaxDeclarePlugin.EVENT_SELECT_SHEET.equals(eventName)) {
            // The chosen sheet is remembered so that later redraws target the same tab, and the
            // parent page is told about it.
            this.getPageCache().put("sheetid", argsMap.get("sheetid"));
            if (null != this.getView().getParentView()) {
                this.getView().getParentView().addClientCallBack(argsMap.get("sheetid"));
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } else if (TaxDeclarePlugin.EVENT_SHOW_BASE_DATA.equals(eventName)) {
            // The entity id and cell id are cached because the picker's closed callback carries
            // only the selected rows and must know which cell to write.
            this.getPageCache().put("baseEntityId", argsMap.get("baseEntityId"));
            this.getPageCache().put("cellid", argsMap.get("cellid"));
            // For dynamic preferential-item rows, the existing item and its amount companion are
            // looked up under the saved key. If either holds a value, the user confirms an
            // overwrite before the picker opens.
            if(argsMap.get("cellid").startsWith("tccit_qysds_ext_dyn")){
                // Uses the merged edit map when one exists; before any edit it falls back to the
                // queried response data.
                Map<String, String> currentMap = TreeUtils.getCache(this.getPageCache(), CACHE_UPDATA_CELLID_SAVE, Map.class);
                if(null == currentMap){
                	 DeclareResponseModel declareMode = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_DATA, DeclareResponseModel.class);
                	 currentMap =declareMode.getData();
                }
                String saveCellId = paraString(argsMap.get("cellid"));
                String beforeValue = currentMap.get(saveCellId);
                String amountCellId = saveCellId+"amount";
                String beforeAmountValue = currentMap.get(amountCellId);
                if(StringValueExist(beforeValue) || StringValueExist(beforeAmountValue)){
                   remindChange(argsMap); 
                }else{
                this.showBaseData(argsMap);
                }
            }else{
                this.showBaseData(argsMap);
            }
        } else if (TaxDeclarePlugin.EVENT_HREF.equals(eventName)) {
            String hreftype = argsMap.get("hreftype");
            String hrefpara = argsMap.get("hrefpara");
            // A hyperlink sent by the client must match the template's cell configuration before
            // any reflective call is made; otherwise the event fails.
            if (!isConfiguredHref(hreftype, hrefpara)) {
                throw new RuntimeException(ResManager.loadKDString("单元格超链接未在模板中配置", "TaxDeclarePlugin_14", "taxc-bdtaxr-common", new Object[0]));
            }
            // treeclick finds a plugin registered on the parent view by name, then calls its
            // public method taking one String with the configured param. Any lookup or invocation
            // failure is rethrown wrapped in a RuntimeException.
            if ("treeclick".equals(hreftype)) {
                IFormView parentView = this.getView().getParentView();
                JSONObject jsonObject = JSONObject.parseObject(hrefpara);
                String pluginName = jsonObject.getString("plugin");
                String method = jsonObject.getString("method");
                String param = jsonObject.getString("param");

                try {
                    FormViewPluginProxy pluginProxy = parentView.getService(FormViewPluginProxy.class);
                    IFormPlugin plugin = pluginProxy.getPlugin(pluginName);
                    if (plugin == null) {
                        throw new RuntimeException(String.format(ResManager.loadKDString("不存在插件%s", "TaxDeclarePlugin_7", "taxc-bdtaxr-common", new Object[0]), pluginName));
                    } else {
                        Class<?> pluginClass = plugin.getClass();
                        Method saveClick = pluginClass.getMethod(method, String.class);
                        saveClick.invoke(plugin, param);
                        this.getView().sendFormAction(parentView);
                    }
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }

            if ("hyperLinkClick".equals(hreftype)) {
                this.hyperLinkClick(argsMap);
            }
        } else if (TaxDeclarePlugin.EVENT_UPDATE_ROW.equals(eventName)) {
        	
        }
    }
    /**
     * Turns a display id into its saved key by turning the last two underscores into '#'. For
     * example, tccit_qysds_ext_dyn_3_item splits into six parts: the first three keep '_', parts
     * four and five get '#', and the result is tccit_qysds_ext_dyn#3#item. An id with one
     * underscore, a_b, becomes a#b.
     */
    private String paraString(String cellIdValue){
    	StringBuilder buf = new StringBuilder();
        String[] parts = cellIdValue.split("_");
        for(int i = 0;i<parts.length;i++){
        	if(i < parts.length-3){
        		buf.append(parts[i]);
        		buf.append(SPLIT_STRING_SHOW);
        	}else if(i == parts.length-1){
        		buf.append(parts[i]);
        	}else{
        		buf.append(parts[i]);
        		buf.append(SPLIT_STRING_SAVE);
        	}
        }
    	return buf.toString();
    }
    /**
     * Only an empty string or exactly "0" count as no value, so "0.00" still counts as existing
     * data and triggers the overwrite prompt.
     */
    private boolean StringValueExist(String value){
    	if(StringUtil.isEmpty(value) || value.equals("0")){
    		return false;
    	}
    	return true;
    }
    private void remindChange(Map<String, String> argsMap){
    	// The original event arguments are cached so that confirmCallBack can replay showBaseData
    	// after the user confirms.
    	TreeUtils.putCache(this.getPageCache(), "orgModifyParams", argsMap);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgModifyConform", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TaxDeclarePlugin_8", "taxc-bdtaxr-common", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxDeclarePlugin_9", "taxc-bdtaxr-common", new Object[0]));
        this.getView().showConfirm(ResManager.loadKDString("检测到当前行次已存在数据，重新选择优惠项目将会覆盖当前已有优惠项目及金额，请确认是否需要编辑？", "TaxDeclarePlugin_10", "taxc-bdtaxr-common", new Object[0]), "",
                MessageBoxOptions.OKCancel,
                ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base class handles its own confirm ids first; this override reacts only to
        // orgModifyConform, and only Yes opens the picker.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (org.apache.commons.lang.StringUtils.equals("orgModifyConform", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            	this.showBaseData(TreeUtils.getCache(this.getPageCache(), "orgModifyParams", Map.class));
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }
    }
    /**
     * 客户端传回的超链接须为本申报表模板所配置的
     */
    private boolean isConfiguredHref(String hreftype, String hrefpara) {
        // Loads the cell configuration for the cached template type, tax period and template id
        // (sent as "" when the id is null), then checks that the type and parameter pair is among
        // the configured links.
        DeclareRequestModel declareModel = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_REQUEST, DeclareRequestModel.class);
        String formulasStr = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "FormulaService", "queryDBCellConfig",
                new Object[]{declareModel.getTemplateType(), declareModel.getSkssqq(), declareModel.getSkssqz(),
                        null == declareModel.getTemplateId() ? "" : Long.toString(declareModel.getTemplateId())});
        return TemplateShowUtils.isConfiguredHref(JsonUtil.fromJsonList(formulasStr, FormulaVo.class), hreftype, hrefpara);
    }

    /**
     * Calls a public method on a fresh instance of the class named in hrefpara. The method must
     * take (String, JSONObject, IFormView, IFormPlugin). It receives the cell's saved key, the
     * prepared param object, this view and this plugin.
     */
    private void hyperLinkClick(Map<String, String> argsMap) {
        DeclareRequestModel requestModel = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_REQUEST,
                DeclareRequestModel.class);
        String operation = requestModel.getOperation();
        String hrefpara = argsMap.get("hrefpara");
        String sheetid = argsMap.get("sheetid");
        String cellid = argsMap.get("cellid");
        IFormView parentView = this.getView().getParentView();
        JSONObject jsonObject = JSONObject.parseObject(hrefpara);
        String pluginName = jsonObject.getString("plugin");
        String method = jsonObject.getString("method");
        // The param object is built from the configured param with cell values filled in, and then
        // sheetid, operation and cellid are added. A missing sheetid falls back to the cached
        // active sheet.
        JSONObject param = replaceCellValue(jsonObject, cellid);
        if (StringUtils.isEmpty(sheetid)) {
            sheetid = this.getPageCache().get("sheetid");
        }
        param.put("sheetid", sheetid);
        param.put("operation", operation);
        param.put("cellid", cellid);
        try {
            Class<?> aClass = Class.forName(pluginName);
            if (aClass == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("不存在插件%s", "TaxDeclarePlugin_7", "taxc-bdtaxr-common", new Object[0]), pluginName));
            } else {
                Method hyperLinkClick = aClass.getMethod(method, String.class, JSONObject.class, IFormView.class, IFormPlugin.class);
                Map<String, String> allFieldToSave = this.getAllFieldToSave();
                // The first argument is the saved key mapped from the clicked display id. It is
                // null when the template has no mapping for that cell.
                hyperLinkClick.invoke(aClass.newInstance(), allFieldToSave.get(argsMap.get("cellid")), param, this.getView(), this);
                this.getView().sendFormAction(parentView);
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Returns the hrefpara's inner param object, modified in place, with cellvalue set and any
     * value that names a saved key replaced by that key's data.
     */
    public JSONObject replaceCellValue(JSONObject jsonObject, String cellid) {
        JSONObject param = jsonObject.getJSONObject("param");
        DeclareResponseModel model = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_DATA,
                DeclareResponseModel.class);
        Map<String, String> resultCache = model.getData();
        // Reverses the id, replaces the first two underscores with '#' and reverses back. So
        // tbl_name_2_amt becomes tbl_name#2#amt, the same conversion paraString performs.
        cellid = new StringBuffer(new StringBuffer(cellid).reverse().toString().replaceFirst("_", "#").
                replaceFirst("_", "#")).reverse().toString();
        Map<String, String> saveMap = TreeUtils.getCache(this.getPageCache(), CACHE_UPDATA_CELLID_SAVE, Map.class);
        if (saveMap == null) {
            saveMap = new HashMap<>();
        }
        String cellValueFromSaveCache = saveMap.get(cellid);
        String cellValueFromDeclareCache = resultCache.get(cellid);
        // An edited value wins only when it is non-empty and differs, ignoring case, from the
        // queried value; otherwise the queried value is sent.
        if (StringUtil.isNotEmpty(cellValueFromSaveCache) &&
                !cellValueFromSaveCache.equalsIgnoreCase(cellValueFromDeclareCache)) {
            param.put("cellvalue", cellValueFromSaveCache);
        } else {
            param.put("cellvalue", cellValueFromDeclareCache);
        }
        // Any param entry whose value is a key of the queried data is replaced by that cell's
        // value. For example, a param value tbl#1#amt becomes the stored amount. Only queried data
        // is used here, not unsaved edits.
        Iterator<Map.Entry<String, Object>> iterator = param.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (resultCache.get(entry.getValue()) != null) {
                entry.setValue(resultCache.get(entry.getValue()));
            }
        }
        return param;
    }

    private void showAddRemark(String cellId) {
        // Opens the remark dialog as a modal. Its close callback id lets closedCallBack store the
        // returned remark for the cell.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_declare_remark");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("cellid", cellId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdtaxr_declare_remark");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * Opens the cell detail dialog modally for the clicked cell and the current declaration id.
     */
    private void showDetail(String cellId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_declare_detail");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("cellid", cellId);
        showParameter.setCustomParam("sbbid", this.getPageCache().get("sbbid"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdtaxr_declare_detail");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * Opens a list picker on the requested base-data entity. The selected row comes back through
     * closedCallBack under this action id.
     */
    private void showBaseData(Map<String, String> argsMap) {
        CloseCallBack closeCallBack = new CloseCallBack(this, EVENT_SHOW_BASE_DATA);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(argsMap.get(
                TaxDeclarePlugin.BASEDATA_ENTITY_ID),
                false, 2);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The discount tree entity opens as a tree list whose tree and list are filtered by the
        // dynamic-row code filter, and the list is further limited to leaf rows.
        if (showParameter.getBillFormId().equals("tpo_discount_tree")) {
            showParameter.setFormId("bos_treelistf7");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("template", "qysdsyj");
            customParams.put("type", "yhxm");
            showParameter.setCustomParams(customParams);
            listFilterParameter = showParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(appendQfiler(argsMap.get("cellid")));
            TreeFilterParameter treeFilterParameter = showParameter.getTreeFilterParameter();
            treeFilterParameter.setQFilters(qFilters);
            listFilterParameter.getQFilters().add(new QFilter("isleaf", QCP.equals, "1"));
        } else {
            this.setFilter(argsMap, listFilterParameter);

        }
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Chooses a code filter from the cell id. First-table dynamic item cells match three code
     * families by longnumber, and second-table item cells match an exact number list. Any other id
     * gets null.
     */
    private QFilter appendQfiler(String type) {
        QFilter q1 = null;

        if (type.startsWith("tccit_qysds_ext_dyn_") && type.endsWith("_item")) {
            q1 = new QFilter("longnumber", QCP.like, "%YJ-JJSR2021%").or(new QFilter("longnumber", QCP.like, "%YJ-MSSR2021%")).or(new QFilter("longnumber", QCP.like, "%YJ-JJKC2021%"));
        } else if (type.startsWith("tccit_qysds_ext_dyn2_") && type.endsWith("_item")) {
            // Builds YJ-SDJM2021-01 through YJ-SDJM2021-15 (%02d pads 1 to 01), then adds the
            // parent code itself.
            List<String> collect = IntStream.rangeClosed(1, 15).boxed().map(s -> String.format("YJ-SDJM2021-%02d", s)).collect(Collectors.toList());
            collect.add("YJ-SDJM2021");
            q1 = new QFilter("number", QCP.in, collect);
        }
        return q1;
    }

    /**
     * Filters ordinary base data by tax category and validity period, reading the type and period
     * from the original request JSON rather than the cached model.
     */
    private void setFilter(Map<String, String> argsMap, ListFilterParameter listFilterParameter) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null == customParams) {
            throw new IllegalArgumentException("Illegal parameters!!!");
        }
        JSONObject obj = JSONObject.parseObject(customParams.get("declareRequestData").toString());
        String templatetype = obj.get("templateType").toString();
        String startDate = obj.get("skssqq").toString();
        String endDate = obj.get("skssqz").toString();
        // For the fjsf template the category is chosen by the clicked cell: row 1 maps to cswhjss,
        // and rows 2 and 3 map to jyffj and dfjyffj, matching either form of their cell ids.
        if ("fjsf".equals(templatetype)) {
            String cellid = argsMap.get("cellid");
            if ("tcvat_sb_fjsf_1_jmxzdm".equals(cellid)) {//城市维护建设税
                templatetype = "cswhjss";
            }
            if ("tcvat_sb_fjsf_2_jmxzdm".equals(cellid) || "tcvat_sb_fjsf#2#sdqyjmxzdm".equals(cellid)) {//教育费附加
                templatetype = "jyffj";
            }
            if ("tcvat_sb_fjsf_3_jmxzdm".equals(cellid) || "tcvat_sb_fjsf#3#sdqyjmxzdm".equals(cellid)) {//地方教育附加
                templatetype = "dfjyffj";
            }
        }
        // A category filter is added only when TaxDeductionConstant maps the resolved type;
        // otherwise every category is listed.
        if (null != TaxDeductionConstant.getMap().get(templatetype)) {
            QFilter cateGoryFilter = new QFilter("taxcategory", QCP.equals, TaxDeductionConstant.getMap().get(templatetype));
            listFilterParameter.getQFilters().add(cateGoryFilter);
        }
        // Keeps records whose validity starts on or before the period start and either ends on or
        // after the period end or has no end, so the record covers the whole period.
        QFilter periodFilter = new QFilter("startDate", QCP.less_than_or_equals, DateUtils.stringToDate(startDate)).
                and(new QFilter("endDate", QCP.large_than_or_equals, DateUtils.stringToDate(endDate)).or("endDate", "is null", null));
        listFilterParameter.getQFilters().add(periodFilter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnObj = event.getReturnData();
        // A remark is stored only when both the cell id and the remark text are non-empty. An
        // empty remark therefore never clears an earlier one.
        if (returnObj != null && "bdtaxr_declare_remark".equals(event.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) returnObj;
            Map<String, String> remarkMap = TreeUtils.getCache(this.getPageCache(), CACHE_UPDATA_REMARK, Map.class);
            if (remarkMap == null) {
                remarkMap = new HashMap<>(16);
            }
            String cellId = (String) returnData.get("cellid");
            String remark = (String) returnData.get("remark");
            if (StringUtils.isNotEmpty(cellId) && StringUtils.isNotEmpty(remark)) {
                remarkMap.put(cellId, remark);
                TreeUtils.putCache(this.getPageCache(), CACHE_UPDATA_REMARK, remarkMap);
            }
        } else if (event.getActionId().startsWith(EVENT_SHOW_BASE_DATA) && returnObj != null) {

            String cellId = this.getPageCache().get("cellid");
            // Only the first selected row is used. Its primary key is compared with the current
            // value under the cell's saved key, and an unchanged pick does nothing.
            ListSelectedRowCollection returnList = (ListSelectedRowCollection) returnObj;
            if (returnList == null || returnList.isEmpty()) {
                return;
            }
            ListSelectedRow row = returnList.get(0);
            Map<String, String> dataMap = CacheUtils.getInstance().getDataResult(this.getCache());
            Map<String, String> saveFieldMap = this.getAllFieldToSave();
            String saveCellId = saveFieldMap.get(cellId);
            String beforeValue = dataMap.get(saveCellId);
            if (!row.getPrimaryKeyValue().toString().equals(beforeValue)) {
                String sheetId = this.getPageCache().get("sheetid");

                // A pick that repeats a preferential item already present anywhere in the
                // declaration is dropped, after duplicatCheckMap has shown the error.
                if (!this.duplicatCheck(cellId, row.getPrimaryKeyValue().toString())) {
                    return;
                }
                this.changeData(cellId, row.getPrimaryKeyValue().toString(), sheetId);
            }
        } else if (returnObj != null && CELL_CLICK_POPUP.equals(event.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) returnObj;
            // Only the detail adjustment dialog is handled here. Its saved-form cell id is turned
            // into display form by replacing every '#', and its returned amount is applied as an
            // edit.
            if ("tcvvt_detail_tz_dialog".equals(returnData.get("fromForm"))) {
                String cellid = (String) returnData.get("cellid");
                cellid = cellid.replace(SPLIT_STRING_SAVE, SPLIT_STRING_SHOW);
                // 将弹窗带回的sheetId同步到request
                DeclareRequestModel declareRequestModel = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_REQUEST, DeclareRequestModel.class);
                // The popup's sheet id is written back to the cached request so later requests see
                // the sheet the user adjusted.
                declareRequestModel.setSheetId((String) returnData.get("sheetid"));
                TreeUtils.putCache(this.getPageCache(), CACHE_DECLARE_REQUEST, declareRequestModel);
                this.changeData(cellid, (String) returnData.get("adjustsumamout"), (String) returnData.get("sheetid"));
            }
        }

    }

    /**
     * Records one cell edit, recomputes dependent cells and redraws in edit mode. An empty cell id
     * makes the method do nothing at all.
     */
    private void changeData(String cellId, String value, String sheetId) {
        Map<String, String> dataMap = TreeUtils.getCache(this.getPageCache(), CACHE_UPDATA_CELLID, Map.class);
        if (dataMap == null) {
            dataMap = new HashMap<>(16);
        }

        if (StringUtils.isNotEmpty(cellId)) {
            Map<String, EntityField> typeMap = TemplateUtils.getAllFieldTypeToShow(this.getTemplateTables());
            if (cellId.contains("_")) {
                // The field type is found by comparing ids with every digit removed, so tbl_7_amt
                // matches the template field tbl_1_amt. The first entry with the same digit-free
                // shape wins.
                String cell = cellId.replaceAll("\\d+", "");
                EntityField entityField = null;
                for (Map.Entry<String, EntityField> entry : typeMap.entrySet()) {
                    if (cell.equals(entry.getKey().replaceAll("\\d+", ""))) {
                        entityField = entry.getValue();
                        break;
                    }
                }
                //需要转换为小数类型
                if (null != entityField && "Decimal".equals(entityField.getFieldType())) {

                    // Decimal input loses its thousands separators, and blank input becomes "0"
                    // before formatting. For example, "1,234.5" is formatted from "1234.5".
                    if (StringUtils.isNotBlank(value)) {
                        value = value.replaceAll(",", "");
                    } else {
                        value = "0";
                    }
                    value = TemplateUtils.dataFormatPreSave(value, entityField);

                }
            }
            // Edits are keyed by display id, so a second edit of the same cell replaces the first
            // in the change set.
            dataMap.put(cellId, value);
            TreeUtils.putCache(this.getPageCache(), CACHE_UPDATA_CELLID, dataMap);
            DeclareResponseModel declareMode = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_DATA, DeclareResponseModel.class);
            
            // The merged map is the response data with all earlier edits and formula results laid
            // over it. When no saved map exists yet, the response data is used alone.
            Map<String, String> currentMap =  TreeUtils.getCache(this.getPageCache(), CACHE_UPDATA_CELLID_SAVE,  Map.class);
	        if(null == currentMap){
	        	currentMap=declareMode.getData();
	        }else{
	        	declareMode.getData().putAll(currentMap);
	           	currentMap = declareMode.getData();
	        }
            // Choosing a new item in a dynamic row resets its amount companion, key cellId plus
            // "amount", to an empty string, both in the response data and in the merged map.
            if(cellId.startsWith("tccit_qysds_ext_dyn") && cellId.endsWith("item")){
            	declareMode.getData().put(cellId+ "amount", "");
            	currentMap.put(cellId+ "amount", "");//动态行优惠金额初始量
            }
            // Edits are translated to formula keys. A cell without a mapping is stored and redrawn
            // but triggers no formula calculation.
            Map<String, String> showAllMap = TemplateUtils.getAllMapping(currentMap);
            Map<String, String> changeMap = Maps.newHashMapWithExpectedSize(dataMap.size());
            dataMap.entrySet().forEach(v -> changeMap.put(showAllMap.get(v.getKey()), v.getValue()));

            if (showAllMap.get(cellId) != null) {
                FormulaRequestModel formulaRequestModel = new FormulaRequestModel();
                formulaRequestModel.setTemplateId(declareMode.getTemplateId());
                formulaRequestModel.setDynRowList(declareMode.getDynRowList());
                formulaRequestModel.setCellKey(showAllMap.get(cellId));
                formulaRequestModel.setCellValue(value);
                formulaRequestModel.setChangeMap(changeMap);

                DeclareRequestModel declareRequestModel = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_REQUEST, DeclareRequestModel.class);
                // Formula parameters start from the business parameters built for the template
                // type. Data values are added last, so a data cell overrides a business parameter
                // with the same key.
                Map<String, String> businessMap = InitParamsService.getInitParams(declareRequestModel.getTemplateType()).buildBizParam(declareRequestModel);
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.putAll(businessMap);
                paramMap.putAll(declareMode.getData());
                formulaRequestModel.setParamMap(paramMap);
                // Recalculated cells are laid over the merged map, which is then cached as the new
                // full state.
                Map<String, String> resultData = TemplateFormulaServiceHelper.cal(formulaRequestModel, declareMode.getMetaDataMap());
                currentMap.putAll(resultData);
            }
            TreeUtils.putCache(this.getPageCache(), CACHE_UPDATA_CELLID_SAVE, currentMap);
            if(sheetId != null){
            	this.getPageCache().put("sheetid", sheetId);
            }
            // The edited cell is remembered as focus, and refresh sends it so the client can
            // return focus to it.
            this.getPageCache().put(CACHE_UPDATA_FOCUS, cellId);
            String sheetName = this.getPageCache().get("sheetname");
            this.refresh(currentMap, sheetName, "edit");
        }
    }
    /**
     * Returns false as soon as the picked value already sits in any preferential-item cell of the
     * queried data, of any dynamic row or of the edit map. The check covers keys with the two item
     * prefixes that end in "item".
     */
    private boolean duplicatCheck(String cellId, String value) {
        Map<String, String> dataMap = TreeUtils.getCache(this.getPageCache(), CACHE_UPDATA_CELLID, Map.class);
        DeclareResponseModel declareMode = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_DATA, DeclareResponseModel.class);
        Map<String, String> data = declareMode.getData();
        List<DynamicRowModel> dyData = declareMode.getDynRowList();
        if (null != data) {
            if (!this.duplicatCheckMap(data, value)) {
                return false;
            }
        }
        for (DynamicRowModel d : dyData) {
            if (null != d.getRowList()) {
                for (Map<String, String> m : d.getRowList()) {
                    if (!this.duplicatCheckMap(m, value)) {

                        return false;
                    }
                }
            }
        }
        if (null != dataMap) {
            if (!this.duplicatCheckMap(dataMap, value)) {
                return false;
            }
        }
        return true;

    }

    private boolean duplicatCheckMap(Map<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The value is compared with equals, so the match must be exact: "12" and "12.00"
            // count as different items.
            if ((entry.getKey().startsWith("tccit_qysds_ext_dyn") || entry.getKey().startsWith("tccit_nontax_summary_m")) && entry.getKey().endsWith("item") && entry.getValue().equals(value)) {
                this.getView().showErrorNotification(ResManager.loadKDString("已存在相同优惠项目，请重新选择", "TaxDeclarePlugin_11", "taxc-bdtaxr-common", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Persists the declaration and returns the service's result map. Along the way it builds one
     * change record per edited cell, re-queries the declaration so later edits compare against
     * stored values, and saves attachments.
     */
    public Map<String, String> saveClick(IPageCache pageCache, DeclareRequestModel declareRequestModel) {
        Map<String, String> resultMap = new HashMap<>();
        Long id = declareRequestModel.getId();
        // Edited cells come from the page cache passed in; the response, the merged map and the
        // remarks come from this plugin's own page cache.
        Map<String, String> updateMap = TreeUtils.getCache(pageCache, CACHE_UPDATA_CELLID, Map.class);
        Map<String, String> saveFieldMap = this.getAllFieldToSave();
        //添加历史记录
        ArrayList<DynamicObject> hisList = new ArrayList<>();
        DeclareResponseModel responseModel = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_DATA, DeclareResponseModel.class);
        if (updateMap != null && !updateMap.isEmpty()) {
            Map<String, String> currMap = responseModel.getData();
            Map<String, String> remarkMap = TreeUtils.getCache(pageCache, CACHE_UPDATA_REMARK, Map.class);

            Map<String, List<String>> basePkListMap = new HashMap<>();
            Map<String, List<String>> baseFieldListMap = new HashMap<>();
            Map<String, CellType> cellTypeMap = new HashMap<>();
            Map<String, DynamicObject> baseValueMap = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : basePkListMap.entrySet()) {
                QFilter qFilter = new QFilter("id", QCP.in, entry.getValue());
                DynamicObjectCollection resultCollection = QueryServiceHelper.query(entry.getKey(),
                        String.join(",", baseFieldListMap.get(entry.getKey())), new QFilter[]{qFilter});

                if (resultCollection != null) {
                    for (DynamicObject result : resultCollection) {
                        String valIndex = entry.getKey() + result.getString("id");
                        baseValueMap.put(valIndex, result);
                    }
                }
            }
            Map<String, String> listTab = this.getTemplateTables();
            Map<String, EntityField> typeMap = TemplateUtils.getAllFieldTypeToShow(listTab);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctb_declare_his");
            RequestContext context = RequestContext.get();
            // Each edited cell gets a tctb_declare_his record with the declaration id, the display
            // id, modify type "2", the original and new values, the remark, the current user and
            // the current time.
            for (Map.Entry<String, String> entry : updateMap.entrySet()) {
                DynamicObject dObj = new DynamicObject(mainEntityType);
                dObj.set("sbbid", this.getPageCache().get("sbbid"));
                dObj.set("cellid", entry.getKey());
                dObj.set("modifytype", "2");
                // The new value is formatted for its field type. Decimal values then lose commas
                // so that records compare plain numbers.
                String formatValue = TemplateUtils.dataFormatPreSave(entry.getValue(), typeMap.get(entry.getKey()));

                if (null != typeMap.get(entry.getKey()) && "Decimal".equals(typeMap.get(entry.getKey()).getFieldType()) && StringUtils.isNotBlank(formatValue)) {
                    formatValue = formatValue.replaceAll(",", "");

                }
                CellType cellType = cellTypeMap.get(entry.getKey());
                String originalvalue = null;
                if (null != currMap) {
                    // The original value is read under the saved key mapped from the display id,
                    // with commas removed for decimal fields.
                    String key = saveFieldMap.get(entry.getKey());
                    originalvalue = currMap.get(key);
                    if (null != typeMap.get(entry.getKey()) && "Decimal".equals(typeMap.get(entry.getKey()).getFieldType()) && StringUtils.isNotBlank(originalvalue)) {
                        originalvalue = originalvalue.replaceAll(",", "");
                    }
                }
                if (cellType != null && "5".equals(cellType.getCellType())) {
                    BigDecimal origDec = BigDecimalUtil.toBigDecimal(originalvalue);
                    DynamicObject baseObj;
                    if (BigDecimal.ZERO.compareTo(origDec) != 0) {
                        baseObj = baseValueMap.get(cellType.getBaseEntityId() + origDec.longValue());
                        dObj.set("originalvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(), baseObj));
                    } else {
                        baseObj = baseValueMap.get(cellType.getBaseEntityId() + originalvalue);
                        dObj.set("originalvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(), baseObj));
                    }
                    BigDecimal tarDec = BigDecimalUtil.toBigDecimal(formatValue);
                    if (BigDecimal.ZERO.compareTo(origDec) != 0) {
                        baseObj = baseValueMap.get(cellType.getBaseEntityId() + tarDec.longValue());
                        dObj.set("targetvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(), baseObj));
                    } else {
                        baseObj = baseValueMap.get(cellType.getBaseEntityId() + formatValue);
                        dObj.set("targetvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(), baseObj));
                    }
                } else if (cellType != null && cellType.getItemMap() != null) {
                    dObj.set("originalvalue", this.getItemName(originalvalue, cellType.getItemMap()));
                    dObj.set("targetvalue", this.getItemName(formatValue, cellType.getItemMap()));
                } else {
                    dObj.set("originalvalue", originalvalue);
                    dObj.set("targetvalue", formatValue);
                }
                if (remarkMap != null) {
                    dObj.set("remark", remarkMap.get(entry.getKey()));
                }
                dObj.set("modifierfield", context.getUserId());
                dObj.set("modifydatefield", new Date());
                hisList.add(dObj);
                if (null != currMap) {
                    currMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The merged map is what gets saved. Without edits the queried data is saved unchanged.
        Map<String, String> newData = TreeUtils.getCache(this.getPageCache(), CACHE_UPDATA_CELLID_SAVE, Map.class);
        if(null == newData){
        	newData = responseModel.getData();
        }
        // The id from the queried response is set on the request so the save targets that
        // declaration.
        declareRequestModel.setId(responseModel.getId());
        resultMap = DeclareServiceHelper.saveData(declareRequestModel, newData, responseModel.getData(), responseModel.getMetaDataMap());
        this.sendRiskCalRealTimeTask(declareRequestModel, updateMap, resultMap);
        // 重新获取申报表数据
        DeclareRequestModel requestModel = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_REQUEST,
                DeclareRequestModel.class);
        // The declaration is queried again with the refresh flag cleared and recached, so the next
        // comparison and any later save start from stored values.
        requestModel.setRefresh(false);
        DeclareResponseModel responseModelNew = DeclareServiceHelper.queryData(requestModel);
        TreeUtils.putCache(this.getPageCache(), CACHE_DECLARE_DATA, responseModelNew);
        // Change records are saved only when something was edited, and then the main tcvat_nsrxx
        // record is flagged with ismodified set to 1.
        if (!CollectionUtils.isEmpty(hisList)) {
            DynamicObject[] arrInsertDobj = new DynamicObject[hisList.size()];
            arrInsertDobj = hisList.toArray(arrInsertDobj);
            SaveServiceHelper.save(arrInsertDobj);
            doUpdateNxxSign(pageCache.get("sbbid"));
        }
        // An attachment failure is only logged, so the declaration save and its result map still
        // stand.
        try {
            String ssbId = this.getPageCache().get("sbbid");
            this.saveAttachment(ssbId, requestModel.getTemplateType());
        } catch (Exception e) {
            LOGGER.error("save attachments error", e);
        }
        return resultMap;
    }

    private void doUpdateNxxSign(String ssbId) {
        DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(ssbId, "tcvat_nsrxx");
        if (declareMain != null) {
            declareMain.set("ismodified", 1);
            SaveServiceHelper.update(declareMain);
        }
    }

    /**
     * Renders the template HTML through the template service for the cached template id, the given
     * sheets, this page and its dynamic rows. {PAGE_ID} placeholders in the returned HTML are
     * replaced by this page's id.
     */
    private String getTemplate(String sheetName, String editFlag) {
        DeclareRequestModel declareModel = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_REQUEST,
                DeclareRequestModel.class);
        String templateType = declareModel.getTemplateType();
        // The HTML is also written to the shared cache under TEMPLATE_ plus the edit flag,
        // template type and sheet name.
        String cacheKey = "TEMPLATE_" + editFlag + templateType + sheetName;
        String templateHtml = "";
        DeclareResponseModel declareMode = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_DATA, DeclareResponseModel.class);
        if (declareMode != null) {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("operation", editFlag);
            customParams.put("sbbid", TreeUtils.getCache(this.getCache(), "sbbid", String.class));
            if (declareModel.getBusinessMap().containsKey("needremark")) {
                customParams.put("needremark", declareModel.getBusinessMap().get("needremark"));
            }
            List<String> sheetNames = null;
            // A comma-separated sheet name becomes a list of names. A blank name sends null
            // instead of a list.
            if (StringUtils.isNotBlank(sheetName)) {
                sheetNames = new ArrayList<>(256);
                String[] sheetAry = sheetName.split(",");
                for (String name : sheetAry) {
                    sheetNames.add(name);
                }
            }
            templateHtml = (String) DispatchServiceHelper.invokeBizService("taxc",
                    "bdtaxr", "TemplateService", "showTemplate", new Object[]{declareMode.getTemplateId(),
                            sheetNames, this.getView().getPageId(), customParams,
                            JSONObject.toJSONString(declareMode.getDynRowList())});
            TreeUtils.putCache(this.getCache(), cacheKey, templateHtml);
        } else {
            // With no cached response, the parent is notified and an empty string comes back,
            // which refresh then caches as the template.
            LOGGER.info("TaxDeclarePlugin.getTemplate:申报表模板为空，模板类型:");
            this.getView().getParentView().showErrorNotification(
                    ResManager.loadKDString("当前所属税期申报表模板尚未维护，暂不支持申报", "TaxDeclarePlugin_6",
                            "taxc-bdtaxr-common", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        }
        return templateHtml.replace("{PAGE_ID}", this.getView().getPageId());
    }

    /**
     * Lists each distinct cell id that has change records for the current declaration, in query
     * order. Without a declaration id the list is empty.
     */
    private List<String> queryHasHisCell() {
        String sbbid = this.getPageCache().get("sbbid");
        List<String> cellIdList = new ArrayList<>();
        if (sbbid != null) {
            QFilter qFilter = new QFilter("sbbid", QCP.equals, sbbid);
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_declare_his", "cellid",
                    new QFilter[]{qFilter});

            for (DynamicObject obj : collection) {
                String cellid = obj.getString("cellid");
                if (!cellIdList.contains(cellid)) {
                    cellIdList.add(cellid);
                }
            }
        }
        return cellIdList;
    }

    /**
     * Converts saved keys to display keys and formats each value by its field type before it is
     * sent to the client.
     */
    private Map<String, String> changeToShow(Map<String, String> srcMap) {
        Map<String, String> listTab = this.getTemplateTables();
        Map<String, String> showAllMap = TemplateUtils.getAllFieldToShow(listTab);
        Map<String, EntityField> typeMap = TemplateUtils.getAllFieldTypeToShow(listTab);

        Map<String, String> dataMap = new HashMap<>(16);
        Set<Map.Entry<String, String>> entrySet = srcMap.entrySet();
        Iterator<Map.Entry<String, String>> it = entrySet.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> ent = it.next();
            String newkey = showAllMap.getOrDefault(ent.getKey(), ent.getKey());
            EntityField entityField = typeMap.get(newkey);
            String result = ent.getValue();
            // Keys still holding '#' are dynamic rows: the key becomes its underscore form, and
            // the value is formatted with row 1's field type. For example, tbl#5#amt is formatted
            // with the type of tbl_1_amt.
            if (newkey.contains(String.valueOf(SPLIT_STRING_SAVE))) {
                String key = newkey.replaceAll(String.valueOf(SPLIT_STRING_SAVE), String.valueOf(SPLIT_STRING_SHOW));
                String[] ary = newkey.split(String.valueOf(SPLIT_STRING_SAVE));
                String taxTypeKey = ary[0] + String.valueOf(SPLIT_STRING_SAVE) + ary[1] + String.valueOf(SPLIT_STRING_SAVE) + "taxtype";
                // In tcret_ccxws_zb_hb, a ybse value with a decimal point is forced to two
                // decimals when the same row's taxtype equals the TaxDeclarePlugin_12 resource
                // text.
                if ("tcret_ccxws_zb_hb".equals(ary[0]) && "ybse".equals(ary[2]) && result.contains(".")
                        && ResManager.loadKDString("印花税", "TaxDeclarePlugin_12", "taxc-bdtaxr-common", new Object[0]).equals(srcMap.get(taxTypeKey))) {
                    entityField = new EntityField();
                    entityField.setScale(2);
                    entityField.setFieldType("Decimal");
                    result = TemplateUtils.dataFormat(result, entityField);
                } else {
                    String ketTemp = ary[0] + SPLIT_STRING_SHOW + 1 + SPLIT_STRING_SHOW + ary[2];
                    result = TemplateUtils.dataFormat(ent.getValue(), typeMap.get(ketTemp));
                }
                newkey = key;
            } else {
                result = TemplateUtils.dataFormat(ent.getValue(), entityField);
            }
            dataMap.put(newkey, result);

        }
        return dataMap;
    }

    /**
     * Returns the map from display id to saved key. It is built from the template tables on first
     * use and then reused from the shared cache per template type.
     */
    private Map<String, String> getAllFieldToSave() {
        String templateType = this.getPageCache().get("templatetype");
        Map<String, String> saveFieldMap = TreeUtils.getCache(this.getCache(), "AllFieldToSave" + templateType, Map.class);
        if (saveFieldMap == null) {
            saveFieldMap = TemplateUtils.getAllFieldToSave(this.getTemplateTables());
            TreeUtils.putCache(this.getCache(), "AllFieldToSave" + templateType, saveFieldMap);
        }
        return saveFieldMap;
    }

    /**
     * Redraws the page. It turns data into display form, adds base-data text, reuses or builds the
     * template, asks for risk warnings and hands everything to the custom control.
     */
    private void refresh(Map<String, String> dataMap, String sheetName, String operation) {
        long start = System.currentTimeMillis();
        // The client tab id is tab-item-content plus the page id plus the sheet id, so page p1
        // with no chosen sheet targets tab-item-content p1 then 0.
        String sheetId = StringUtil.isNotBlank(this.getPageCache().get("sheetid")) ? this.getPageCache().get("sheetid") : "0";
        Map<String, String> showData = this.changeToShow(dataMap);

        this.queryBaseData(showData);
        String template = this.getPageCache().get(HTML_TEMPLATE);
        // The template is built only when none is cached for this page; later redraws with another
        // sheet name or operation reuse the first one.
        if (StringUtils.isBlank(template)) {
            template = this.getTemplate(sheetName, operation);
            this.getPageCache().put(HTML_TEMPLATE, template);
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put("template", template);
        map.put("operation", operation);
        map.put("sheetid", "tab-item-content" + this.getView().getPageId() + sheetId);
        map.put("focus", this.getPageCache().get(CACHE_UPDATA_FOCUS));
        map.put("pageid", this.getView().getPageId());
        CustomControl control = (CustomControl) this.getControl(CUSTOM_CONTROL);
        Map<String, Object> showDataMap = new HashMap<>(4);
        IPageCache pageCache = this.getCache();
        DeclareResponseModel declareMode = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_DATA, DeclareResponseModel.class);
        // The template id and type are written to the shared cache, so pages that share their
        // parent's cache can read them.
        pageCache.put("templateid", declareMode.getTemplateId().toString());
        DeclareRequestModel declareModel = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_REQUEST, DeclareRequestModel.class);
        pageCache.put("templatetype", declareModel.getTemplateType());
        Map<String, String> currentMap = TreeUtils.getCache(this.getPageCache(), CACHE_UPDATA_CELLID_SAVE, Map.class);

        // 调接口刷新风险预警数据
        List<Map<String, String>> checkFormulaList = (List<Map<String, String>>) DispatchServiceHelper.invokeBizService("taxc",
                "bdtaxr", "FormulaService", "checkFormula", new Object[]{JSON.toJSONString(declareModel),
                null != currentMap ? currentMap : declareMode.getData(), declareMode.getParamMap()});
        // 填充风险预警数据map
        if (checkFormulaList == null) {
            checkFormulaList = new ArrayList<>();
        }

        showDataMap.putAll(showData);
        showDataMap.put("riskwarning", checkFormulaList);
        showDataMap.put("riskwarningSize", checkFormulaList.size());
        map.put("data", showDataMap);
        // Read mode also sends the cells with change records, each as a map with the single key
        // id, so the client can mark edited cells.
        if ("read".equals(operation)) {
            List<String> hisCellList = this.queryHasHisCell();
            List<Map<String, String>> list = new ArrayList<>(hisCellList.size());
            for (String str : hisCellList) {
                Map<String, String> m = new HashMap<>();
                m.put("id", str);
                list.add(m);
            }
            map.put("hisCells", list);
        }
        control.setData(map);
        LOGGER.info("TaxDeclarePlugin.refresh:" + (System.currentTimeMillis() - start));
    }

    /**
     * Adds display text for option and base-data cells to showData in place. Base-data ids are
     * resolved by one query per entity and cell.
     */
    private void queryBaseData(Map<String, String> showData) {
        long start = System.currentTimeMillis();
        //单元格基础资料数据
        Map<String, List<String>> pkListMap = new HashMap<>();
        //单元格基础资料数据位置
        Map<String, List<String>> basePkCellListMap = new HashMap<>();
        //数据字段mapping
        Map<String, List<String>> baseSelectFieldMap = new HashMap<>();
        //弹窗基础数据
        Map<String, String> displayPopMap = new HashMap<>();

        DeclareRequestModel declareModel = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_REQUEST,
                DeclareRequestModel.class);
        String templateType = declareModel.getTemplateType();

        Map<String, FormulaVo> cellTypeMap = new HashMap<>();
        // The cell configuration for the template and period supplies each cell's type, and for
        // type "5" the base entity and the display config.
        String formulasStr = (String) DispatchServiceHelper.invokeBizService("taxc",
                "bdtaxr", "FormulaService", "queryDBCellConfig", new Object[]{templateType,
                        declareModel.getSkssqq(),
                        declareModel.getSkssqz(),
                        null == declareModel.getTemplateId() ? "" : Long.toString(declareModel.getTemplateId())
                });
        List<FormulaVo> formulas = JsonUtil.fromJsonList(formulasStr, FormulaVo.class);
        DeclareResponseModel declareMode = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_DATA, DeclareResponseModel.class);

        List<DynamicRowModel> dynamicRowList = declareMode.getDynRowList();

        for (FormulaVo formulaVo : formulas) {
            String celltype = formulaVo.getCellType();
            if ("3".equals(celltype) || "4".equals(celltype) || "5".equals(celltype)) {
                cellTypeMap.put(formulaVo.getFormulaKey().replace(SPLIT_STRING_SAVE, SPLIT_STRING_SHOW), formulaVo);

                //只有动态表支持
                if (CollectionUtils.isEmpty(dynamicRowList)) {
                    continue;
                }

                // A configured key such as tbl#1#item is copied to the later rows of its dynamic
                // table. If tbl#1 has 3 rows, i runs from 2 to 3, adding tbl_2_item and
                // tbl_3_item.
                String[] formulakeySplit = formulaVo.getFormulaKey().split("#");
                String dynamicRowNo = formulakeySplit[0] + "#" + formulakeySplit[1];
                DynamicRowModel dynamicRowModel = dynamicRowList.stream().filter(e -> null != e.getDynRowNo()
                        && e.getDynRowNo().equals(dynamicRowNo)).findFirst().orElse(null);

                if (null != dynamicRowModel && dynamicRowModel.getRowList() != null) {
                    int dynamicRowSize = dynamicRowModel.getRowList().size();

                    for (int i = (Integer.parseInt(formulakeySplit[1]) + 1); i < dynamicRowSize + 1; i++) {
                        String formulakey = formulakeySplit[0] + '_' + i + '_' + formulakeySplit[2];
                        cellTypeMap.put(formulakey, formulaVo);
                    }
                }
            }
        }


        for (Map.Entry<String, FormulaVo> entry : cellTypeMap.entrySet()) {
            String key = entry.getKey();
            String text = showData.get(key);

            // Cells with blank or whitespace-only values are skipped, so they get no option keys
            // and no display text.
            if (StringUtils.isEmpty(StringUtils.trimToEmpty(text))) {
                continue;
            }
            FormulaVo formulaVo = cellTypeMap.get(key);
            String celltype = formulaVo.getCellType();
            if ("3".equals(celltype) || "4".equals(celltype) || "5".equals(celltype)) {
                if ("3".equals(celltype) || "4".equals(celltype)) {
                    // A multi-value cell holding A,B in cell c gets extra entries cA mapped to A
                    // and cB mapped to B.
                    String[] strs = text.split(",");
                    for (String s : strs) {
                        showData.put(key + s, s);
                    }
                } else if ("5".equals(celltype)) {
                    Map<String, String> itemMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
                    if (!itemMap.isEmpty()) {
                        Map.Entry<String, String> cellTypeEntry = itemMap.entrySet().iterator().next();
                        // The query group key joins the entity and the cell key with '&', so every
                        // cell forms its own group even when cells share an entity. The entity
                        // name is taken back from the part before '&' when querying.
                        String baseId = cellTypeEntry.getKey() + "&" + key;
                        String basetext = cellTypeEntry.getValue();
                        String valIndex = baseId + text;
                        List<String> cellList = basePkCellListMap.getOrDefault(baseId, new ArrayList<>());
                        // The display text starts as the cell's jsmsextval companion value, and a
                        // successful lookup below replaces it.
                        showData.put(key + "_text", showData.get(key + "jsmsextval"));
                        cellList.add(key);
                        // Cells are indexed by group plus stored value, so a returned row can be
                        // matched by group plus its id.
                        basePkCellListMap.put(valIndex, cellList);
                        List<String> pkList = pkListMap.getOrDefault(baseId, new ArrayList<>());
                        if (!pkList.contains(text)) {
                            pkList.add(text);
                        }
                        List<String> selectFieldList = TemplateShowUtils.parseBaseDataFieldList(basetext);
                        baseSelectFieldMap.put(baseId, selectFieldList);
                        pkListMap.put(baseId, pkList);
                        displayPopMap.put(key, basetext);
                    }
                }
            }
        }

        //基础资料单元格明文获取并填充
        for (Map.Entry<String, List<String>> entry : pkListMap.entrySet()) {

            // Stored ids go through BigDecimal before becoming long, so "123.00" queries id 123. A
            // non-numeric value throws here.
            QFilter qFilter = new QFilter("id", QCP.in, entry.getValue()
                    .stream().map(s -> new BigDecimal(s).longValue())
                    .collect(Collectors.toList()));

            List<String> fieldList = baseSelectFieldMap.get(entry.getKey());
            DynamicObjectCollection resultCollection = QueryServiceHelper.query(
                    entry.getKey().split("&")[0],
                    String.join(",", fieldList),
                    new QFilter[]{qFilter});
            if (resultCollection != null) {
                for (DynamicObject result : resultCollection) {
                    String valIndex = entry.getKey() + result.getString("id");
                    List<String> cellList = basePkCellListMap.get(valIndex);
                    // When the stored value was 123.00, the index group+"123" misses, so the
                    // lookup retries with ".00" appended to find the cell list.
                    if (cellList == null) {
                        cellList = basePkCellListMap.get(valIndex + ".00");
                    }
                    if (cellList != null) {
                        for (String key : cellList) {
                            String display = displayPopMap.get(key);
                            showData.put(key + "_text", TemplateShowUtils.getDisplayText(display, result));
                        }
                    }

                }
            }
        }
        LOGGER.info("TaxDeclarePlugin.queryBaseData:" + (System.currentTimeMillis() - start));
    }

    /**
     * Turns comma-separated codes into their names joined by commas. For example, "1,3" with items
     * 1 to A and 2 to B gives "A". A null value or a null map gives null.
     */
    private String getItemName(String value, Map<String, String> itemMap) {
        if (value != null && itemMap != null) {
            String[] strs = value.split(",");
            StringBuilder sb = new StringBuilder();
            int size = itemMap.size();
            for (String str : strs) {
                String text = itemMap.get(str);
                // With a single-entry item map, a listed code with an empty name appends the
                // TaxDeclarePlugin_13 resource text instead of a name.
                if (size == 1 && itemMap.containsKey(str) && StringUtils.isEmpty(text)) {
                    sb.append(ResManager.loadKDString("选择", "TaxDeclarePlugin_13", "taxc-bdtaxr-common", new Object[0]));
                } else if (!StringUtils.isEmpty(text)) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(text);
                }
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * When the ParentCache custom parameter is "true", returns the page cache of the rootPageId
     * page, or of the parent view when no root id is given, so sibling pages share the template
     * and field caches. Otherwise it returns this page's own cache.
     */
    private IPageCache getCache() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String ParentCache = (String) customParams.get("ParentCache");
        if (Boolean.TRUE.toString().equals(ParentCache)) {
            String parentpageId = (String) customParams.get("rootPageId");
            IFormView parentView = this.getView().getParentView();
            if (StringUtils.isNotEmpty(parentpageId)) {
                parentView = this.getView().getView(parentpageId);
            }
            return parentView.getService(IPageCache.class);
        }
        return this.getPageCache();
    }

    /**
     * Returns the metadata tables of the cached response, or an empty map when they are null or
     * empty, so callers never get null.
     */
    private Map<String, String> getTemplateTables() {
        DeclareResponseModel model = TreeUtils.getCache(this.getPageCache(), CACHE_DECLARE_DATA, DeclareResponseModel.class);
        Map<String, String> map = model.getMetaDataMap();
        if (EmptyCheckUtils.isNotEmpty(map)) {
            return map;
        } else {
            return Collections.emptyMap();
        }
    }
}
