/*
 * Drives an electronic-declaration template editor built on a spreadsheet control: it registers a
 * SpreadDataModel as a view service, loads the stored sheet JSON on bind or copy, and sends every
 * toolbar click through one switch. Save, preview, JSON download and the sheet-delete follow-up do
 * not read the sheet directly; spreadOption asks the control for its JSON and names one of the
 * public action methods below, each of which takes that JSON as its argument. Saving first
 * validates the header fields and effective-period overlap, then writes the template in a new
 * transaction. When the form was opened as a copy, saving also copies the source template's
 * formulas and dynamic rows; otherwise it re-syncs existing formula records. Child forms report
 * back through closedCallBack, and the page cache carries state between requests: sheet index,
 * template id, chosen entity, field maps per type, pending delete parameters and formulas returned
 * from the editor.
 */
package kd.taxc.bdtaxr.common.declare.formplugin.template;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.SpreadDataModel;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.crypto.MD5;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

/**
 *  描述：电子申报模板设置界面插件，用于电子申报模板基础数据的设置
 */
public class TemplatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	private static final String FORMULA_CACHE = "formulaCache";
	/**
	 * Prefix joined with a formula key to form the page-cache key where handleCallBackFormula
	 * stores a formula returned under "calculate".
	 */
	private static final String FORMULA_CACHE_CAL = "formulaCacheCal";//1计算公式2校验公式3单元格属性
	/**
	 * Same scheme for formulas returned under "validate".
	 */
	private static final String FORMULA_CACHE_VAL = "formulaCacheVal";
	/**
	 * Same scheme for formulas returned under "cellType".
	 */
	private static final String FORMULA_CACHE_CELL = "formulaCacheCell";
	private static final String DYNAMIC_ROW_CACHE = "dynamicRowCache";
	private static final String BDTAXR_FORMULAPICKER="bdtaxr_formulapicker";
	/**
	 * Form id that the cell-type button opens through showFormulaList.
	 */
	private static final String BDTAXR_FORMULA_CELLTYPE="bdtaxr_formula_celltype";
	/**
	 * Used both as the form id of the formula editor and as the entity that doSave loads, copies
	 * and re-syncs formula records from.
	 */
	private static final String BDTAXR_FORMULA_EDIT="tpo_formula_edit";	
	private static final String BTN_CELLTYPE_FORMULA="celltype_formula";//单元格属性按钮标识
	private static final String CALLBACK_SELECT_FORMULA="selectFormula";//公式编辑界面返回后回调方法标识	
	private static final String CALLBACK_DYN_ROW="dynamicRow";//动态行设置界面返回后回调方法标识	
    private static Log LOGGER = LogFactory.getLog(TemplatePlugin.class);
    // 报表模规动态行实体
    private static final String DYNROWSET_ENTITY_NAME =  "bdtaxr_template_dynrow";

    /**
     * 电子表格控件名称
     */
    private static final String SPREAD_NAME = "spreadap";

    /**
     * 报表模板实体
     */
    private static final String TEMPLATE_ENTITY_NAME = "bdtaxr_template_main";


    /**
     * 页面控件设置按钮
     */
    private static final String BUTTON_SETTING = "btn_setting";
    /**
     * 保存按钮
     */
    private static final String BUTTON_SAVE = "btn_save";
    /**
     * 预览按钮
     */
    private static final String BUTTON_VIEW = "btn_view";
    
    /**
     * 控件设置回调标识
     */
    private static final String ACTIONID_SETTIING = "ACTIONID_SETTIING";
    
    /**
     * Modal field-picker form opened by settingClick; its returned map is handled under
     * ACTIONID_SETTIING in closedCallBack.
     */
    private static final String SETTIING_FORM_ID = "bdtaxr_entity_select";

    /**
     * Besides opening the editor, this key also makes checkParamMap choose its "cannot operate"
     * message.
     */
    private static final String BUTTON_SETFORMULA = "btn_setformula";
    
    /**
     * Opens the template formula list in a new main tab with this page as parent.
     */
    private static final String BUTTON_FORMULA = "btn_formula";
    /**
     * 模版关系按钮
     */
    private static final String BUTTON_TMP_RELATION = "btn_tmp_relation";
    /**
     * 删除报表模板公式按钮
     */
    private static final String BUTTON_DELETE_FORMULA = "btn_delete_formula";
    /**
     * 删除计算公式值
     */
    private static final String DELETE_CALCULATE_FORMULA = "del_calculate_formula";
    /**
     * 删除校验公式值
     */
    private static final String DELETE_VALIDATE_FORMULA= "del_validate_formula";
    /**
     * Mapped to formula type "3" in the dispatcher.
     */
    private static final String DELETE_CELLTYPE_FORMULA= "del_celltype_formula";
    /**
     * 删除取数公式值
     */
    private static final String DELETE_TEXT_FORMULA= "del_text_formul";
	/**
	 * 浮动设置按钮
	 */
	private static final String BUTTON_FLOAT_SETTING = "btn_floatsetting";
	/**
	 * 动态行设置按钮
	 */
	private static final String BUTTON_DYNROW = "btn_dynrow";	

    /**
     * Opens the template-type list; closing it refreshes this view through closedCallBack.
     */
    private static final String BTN_TYPE = "btn_type";    //类型维护
    /**
     * 模板下载
     */
    private static final String BTN_DOWN = "btn_down";
    /**
     * 模板调试按钮
     */
    private static final String BTN_DEBUG = "btn_debug";
    
    /**
     * 模板json下载
     */
    private static final String DOWN_JSON = "down_json";
    
    private static final String ORIGINAL_NUMBER = "originalNumber";
    /**
     * Key under which getCopyTemplateNumAndId returns the id of the template being copied, or
     * null.
     */
    private static final String ORIGINAL_ID = "originalId";
    
    /**
     * Formula-record fields holding the template type id, template number and template id, which
     * doSave keeps in line with the header.
     */
    private static final String TAXTYPE = "taxtype";
    private static final String TEMPLATENUM = "templatenum";
    private static final String TEMPLATEID = "templateid";
    
    /**
     * Field on dynamic-row records that links them to their template.
     */
    private static final String TEMPLATE_ID = "template_id";
    
    
    /**
     * Field names shared by formula records and the custom params handed to the formula editor.
     */
    private static final String FORMULAKEY = "formulakey";
    private static final String TABLE = "table";
    private static final String ROW = "row";
    private static final String COLUMN = "column";
    private static final String FORMULA = "formula";
    private static final String TITLE = "title";
    private static final String CONTENT = "content";
    private static final String CELLTYPE = "celltype";
    private static final String FORMULANAME = "formulaname";
    private static final String FORMULATYPE = "formulatype";
    private static final String DESCRIBE = "describe";
    /**
     * Template-type entity; also reused as the close-callback action id of the type list.
     */
    private static final String TPO_TEMPLATE_TYPE = "tpo_template_type";
    
    /**
     * Method names passed to spreadOption; each must match a public method here that takes the
     * sheet JSON.
     */
    private static final String ACTION_VIEW = "actionView";
    private static final String TCTB_TEMPLATE_FORMULA = "tpo_template_formula";
    private static final String ACTION_DOWN_JSON = "actionDownJson";
    /**
     * Key in the selected-cell JSON that holds the cell's formula key; checkParamMap requires it
     * to be non-empty.
     */
    private static final String SELECT_CELL_KEY = "selectCellKey";
    private static final String ACTION_SAVE = "actionSave";
    /**
     * Id value that marks a template as not yet saved.
     */
    private static final long DEFAULT_ID_VALUE = 0L;
    /**
     * Constant true, so registerListener makes the delete-sheet button visible every time.
     */
    private static final boolean PERMIT_DEL_SHEET = true;

    
    
    /**
     * Registers the SpreadDataModel as the view's ISpreadAction service so getSpreadDataModel can
     * find it later, and routes F7 selection on the "type" field to beforeF7Select.
     */
    @Override
    public void initialize() {
    	super.initialize();
        // 获取表格模型，并将上下文追加进去
        SpreadDataModel spreadDataModel = new SpreadDataModel(this, SPREAD_NAME, TEMPLATE_ENTITY_NAME);
        // The model gets this page's cache so it can share state with the plugin.
        spreadDataModel.setPageCache(this.getPageCache());
        this.getView().addService(ISpreadAction.class, spreadDataModel);
        BasedataEdit comboEdit= (BasedataEdit)this.getControl("type");
        comboEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> this.beforeF7Select(beforeF7SelectEvent));
    }

    /**
     * 获取Spread工作表模型
     *
     * @return
     */
    private SpreadDataModel getSpreadDataModel() {
        // The cast relies on initialize having registered a SpreadDataModel for ISpreadAction.
        return (SpreadDataModel) this.getView().getService(ISpreadAction.class);
    }
    
    /**
     * 删除sheet页
     */
    private void delSheet(){
    	// Reads the index that actionDelSheet stores; without it, the click does nothing.
    	String currentIndex=this.getPageCache().get("currentIndex");
		if(StringUtils.isNotEmpty(currentIndex)) {
			try {
				// Builds a deleteSheet request for the control, naming the sheet by index with an
				// empty sheet name.
				LinkedHashMap<String, Object> args = new LinkedHashMap<>(8);
				args.put("method", "deleteSheet");
				args.put("index", Integer.valueOf(currentIndex));
				args.put("sheetName", "");
				// 清除当前sheet索引
				this.getPageCache().remove("currentIndex");
				// The cached index is removed before the request is sent, so a failed delete
				// leaves no stale index behind.
				this.getSpreadDataModel().askExecute(args);
				// 重新获取sheet页信息
				this.spreadOption("actionDelSheet");
			} catch (Exception e) {
	    		// Errors, including a non-numeric cached index, are logged and not shown to the
	    		// user.
	    		LOGGER.error("TemplatePlugin", e);
			}
		} 
	
    }
    
    /**
     * 记录最后一个sheet页的索引
     * @param spreadJson
     */
    public void actionDelSheet(String spreadJson) {
		// Stores the index of the last remaining sheet: with three sheets it stores "2", with one
		// it stores "0", and with none it clears the key so delSheet stops.
		String json = SpreadUtils.getJson(spreadJson);
		LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(json);
		if (jsonMap.size() > 0) {
			int lastSheetIndex = jsonMap.size() - 1;
			this.getPageCache().put("currentIndex", String.valueOf(lastSheetIndex));
		} else {
			this.getPageCache().remove("currentIndex");
		}
	}

    /**
     * 注册监听器
     * 
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Sends toolbar clicks to itemClick.
        this.addItemClickListeners("toolbarap");
        //电子表格界面开放删除sheet按钮配置开关(目前全部打开)
        if (PERMIT_DEL_SHEET) {
        	this.getView().setVisible(true, "delsheet");
        }
        
    }

    /**
     * 创建新数据后初始化表格模型
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 加载完成后，初始化表格模型
        this.getSpreadDataModel().init();
    }

    /**
     * 数据绑定事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Spread parameters are set with useNewInsert off before the JSON is loaded.
        Map<String, Object> params = new HashMap<>(4); 
        Map<String, Object> data = new HashMap<>(4);
        data.put("useNewInsert", "false");
        params.put("data", data);
        this.getSpreadDataModel().setSpreadParams(params);
        // content_tag holds the sheet JSON stored by doSave.
        String json = (String) this.getModel().getValue("content_tag");
        Object id1 = this.getModel().getValue("id");
		// Template id as a string, or null for a record that has no id yet; cached for later use
		// in the page.
		Object templateid = id1 == null ? null : this.getModel().getValue("id").toString();
		getPageCache().put("templateid", (String) templateid);
		// 模板数据替换
		json = TemplateShowUtils.replaceJson(getTemplateType(), json, this.getPageCache(), true);
        // The JSON has already been rewritten by replaceJson for the current template type.
        this.getSpreadDataModel().setSpreadJson(json);
    }
    

    /**
     * 数据拷贝事件
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
    	// Same load path as afterBindData, but without setting spread params or caching the
    	// template id.
    	String json = (String) this.getModel().getValue("content_tag");
		//模板数据替换
		json = TemplateShowUtils.replaceJson(getTemplateType(), json, this.getPageCache(), true);
        this.getSpreadDataModel().setSpreadJson(json);
    }
    

    /**
     * 监听工具栏按钮事件
     *
     * @param evt
     */
    public void itemClick(ItemClickEvent evt) {
       // Every toolbar button goes through the one dispatcher.
       invokeOperationByKey(evt.getItemKey());
    }
    
    /**
     * 唯一按钮处理入口
     * @param key
     */
	private void invokeOperationByKey(String key) {
		// Dispatcher for all toolbar keys; a blank key or an unknown key does nothing.
		Map<String,String> paramMap = new HashMap<String,String>(16);
		// May be null or 0 while the template is unsaved; several branches guard against this with
		// checkTemplateIsSave.
		Object id = this.getModel().getValue("id");
		// Shared by several branches; the type-list branch replaces it with a ListShowParameter.
		FormShowParameter showParameter = new FormShowParameter();
		String formId = "";
        if(StringUtils.isNotBlank(key)) {
        	
			switch (key) {
			// Literal key of the delete-sheet button that registerListener makes visible.
			case "delsheet":
		    	delSheet();
		    	break;
			case BUTTON_SAVE://保存
				save();
		        break;
        	case BUTTON_SETTING://控件设置
        		// The selection check returns nothing, so settingClick runs either way;
        		// closedCallBack checks the selection again when the picker returns.
        		checkCellFormulaIsSelected();
		        settingClick();
		        break;			        
        	case BUTTON_VIEW://电子表格视图
        		this.spreadOption(ACTION_VIEW);
		        break;

				//模板
			case BUTTON_FORMULA://模板公式
                // Opens the formula list in a new main tab with this page as its parent.
                showParameter.setFormId(TCTB_TEMPLATE_FORMULA);
				showParameter.setParentPageId(this.getView().getPageId());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				getView().showForm(showParameter);
				break;
				//单元格
			case BUTTON_SETFORMULA://单元格公式
				// Parses the selected cell's JSON into a map and copies it into a String-typed
				// map; checkParamMap stops the flow when the formula key is missing.
				formId = BDTAXR_FORMULA_EDIT;
        		paramMap = SerializationUtils.fromJsonString(getSpreadSelectedCellKey(),Map.class);
				Map<String,String> param = new HashMap<String,String>();
				param.putAll(paramMap);
        		if(checkParamMap(param, getView(), key)) {
        			return;
				}
        		showFormulaList(param,formId);
        		break;
			case BUTTON_TMP_RELATION://模板关系
				// Modal form that receives the template id and number as custom params.
				showParameter.setFormId("bdtaxr_tmp_relation");
				showParameter.setParentPageId(this.getView().getPageId());
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				String templateNum = (String)getModel().getValue("number");
				// For an unsaved template, String.valueOf turns a null id into "null".
				String templateId = String.valueOf(getModel().getValue("id"));
				Map<String,Object> map=new HashMap<String, Object>();
				map.put(TEMPLATEID, templateId);
				map.put(TEMPLATENUM, templateNum);
				showParameter.setCustomParams(map);
				getView().showForm(showParameter);
				break;
        	// Same flow as the cell-formula button, but it opens the cell-type form.
        	case BTN_CELLTYPE_FORMULA:
				formId = BDTAXR_FORMULA_CELLTYPE;
				paramMap = SerializationUtils.fromJsonString(getSpreadSelectedCellKey(), Map.class);
				Map<String, String> para = new HashMap<String, String>();
				para.putAll(paramMap);
				if (checkParamMap(para, getView(), key)) {
					return;
				}
				showFormulaList(para, formId);
				break;
        	case BTN_TYPE: // 类型维护
			// Shows the template-type entity in the generic list form; its close callback id makes
			// closedCallBack refresh this view.
			showParameter = new ListShowParameter();
			((ListShowParameter) showParameter).setBillFormId(TPO_TEMPLATE_TYPE);

			showParameter.setFormId("bos_list");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			CloseCallBack closeCallBack = new CloseCallBack(this, TPO_TEMPLATE_TYPE);
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
			break;
        	case BTN_DOWN://模板下载
		    	// Download needs a saved template because the Excel file is built from the stored
		    	// record by id.
		    	if(checkTemplateIsSave(id, this.getView())) {
		    		return;
		    	}
		    	// The id is cast to Long; try-with-resources closes the stream after it has been
		    	// saved to the temp-file cache.
		    	try(InputStream in = TemplateShowUtils.getbuildExcel("origin",(Long) id)){
		    		String name = convertLocalName(getModel().getValue("name"));
		    		// Saves the workbook to the temporary file cache under the template's
		    		// localized name and opens the returned URL.
		    		String urls = CacheFactory.getCommonCacheFactory().getTempFileCache()
		    				.saveAsUrl(name + ".xlsx", in, 5000);
		    		this.getView().openUrl(urls);
		    	} catch (IOException e) {
					// Wraps the IOException in a business exception with an empty error code.
					throw new KDBizException(e,new ErrorCode("",e.toString()));	    		
				}
		        break;
        	case DOWN_JSON://模板json下载
		    	// Needs a saved template; it then asks the control for its current JSON, which
		    	// arrives at actionDownJson.
		    	if(checkTemplateIsSave(id,this.getView())) {
		    		return;
		    	}
		    	this.spreadOption(ACTION_DOWN_JSON);
		        break;
        	case BUTTON_DELETE_FORMULA://删除公式
        		// The delete keys map to formula type codes: null for the generic button, then "1"
        		// calculate, "2" validate, "3" cell type and "4" text; each first asks for
        		// confirmation.
        		deleteFormulaByKeyAndType(null, String.valueOf(id),  key);
		        break;
        	case DELETE_CALCULATE_FORMULA://删除计算公式
        		deleteFormulaByKeyAndType("1", String.valueOf(id),  key);
		        break;
        	case DELETE_VALIDATE_FORMULA://删除校验公式
        		deleteFormulaByKeyAndType("2", String.valueOf(id),  key);
		        break;
        	case DELETE_CELLTYPE_FORMULA://删除类型公式
        		deleteFormulaByKeyAndType("3", String.valueOf(id),  key);
		        break;
        	case DELETE_TEXT_FORMULA://删除文本公式
        		deleteFormulaByKeyAndType("4", String.valueOf(id),  key);
		        break;
        	case BTN_DEBUG://调试
		        // The debug button has no action.
		        break;

			case BUTTON_FLOAT_SETTING://浮动设置
				// The float-setting list receives the template id and type id; a template type
				// must already be selected, since its id is read without a null check.
				Map<String,Object> customParams = new HashMap<String,Object>(16);
				customParams.put("basetemplateid", id);
				customParams.put("templateType", ((DynamicObject)getModel().getValue("type")).getString("id"));
				PageShowCommon.showBillList(ShowType.Modal, "tpo_template_floatset", this.getView(), customParams);
				break;
			case BUTTON_DYNROW:
		    	// As with the settings button, the selection check does not stop the dynamic-row
		    	// form from opening.
		    	checkCellFormulaIsSelected();
				dynamicRowSetting();
		        break;
        	default:
        		break;
        	}
        }
	}
	
	/**
	 * Returns the current-locale text for a multilingual value, the toString of any other value,
	 * and "" for null.
	 */
	private String convertLocalName(Object name) {
		if (name instanceof OrmLocaleValue) {
			return ((OrmLocaleValue) name).getLocaleValue();
		}
		return null != name ? name.toString() : "";
	}
	
	/**
	 * Returns true, meaning "stop", and shows a notification when the id is null or 0; the id is
	 * expected to be a Long.
	 */
	private boolean checkTemplateIsSave(Object id,IFormView view) {
    	if(id==null || (Long)id==DEFAULT_ID_VALUE) {
    		view.showErrorNotification(ResManager.loadKDString("请先保存模板","TemplatePlugin_0","taxc-bdtaxr-common"));
    		return true;
    	}
    	return false;
	}
	
	/**
	 * Returns true, meaning "stop", when the selected cell carries no formula key. Keys starting
	 * with "del" and btn_delete_formula (which does not start with "del") get the delete message,
	 * btn_setformula gets the operation message, and any other key stops without a message.
	 */
	private boolean checkParamMap(Map<String,String> paramMap,IFormView view,String operationKey) {
		if(StringUtils.isEmpty(paramMap.get(SELECT_CELL_KEY)) || paramMap.isEmpty()) {
			if(BUTTON_DELETE_FORMULA.equals(operationKey) || operationKey.startsWith("del")) {
				view.showErrorNotification(ResManager.loadKDString("选中的单元格没有读取到正确的公式标识，不能删除,请到申报公式列表界面进行删除","TemplatePlugin_1","taxc-bdtaxr-common"));
			}
			if(BUTTON_SETFORMULA.equals(operationKey)) {
				view.showErrorNotification(ResManager.loadKDString("选中的单元格没有读取到正确的公式标识，不能操作","TemplatePlugin_2","taxc-bdtaxr-common"));
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Stores the type, template id and operation key in the page cache because the confirmation is
	 * answered in a later request; confirmCallBack reads them back and re-reads the selected cell
	 * at that moment.
	 */
	private void deleteFormulaByKeyAndType(String formulaType,String templateId,String key) {
		checkCellFormulaIsSelected();
		TreeUtils.putCache(getPageCache(), "formulaType", formulaType);
		TreeUtils.putCache(getPageCache(), "templateId", templateId);
		TreeUtils.putCache(getPageCache(), "operationKey", key);
		// Callback id "delete" is the one confirmCallBack checks.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete",this);
		// Custom captions for the Cancel and Yes buttons of the OK/Cancel dialog.
		Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","TemplatePlugin_3","taxc-bdtaxr-common"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","TemplatePlugin_4","taxc-bdtaxr-common"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？","TemplatePlugin_5","taxc-bdtaxr-common");
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Delete,confirmCallBacks,btnNameMaps);
	}
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    	// Acts only when the "delete" dialog was closed with Yes; any other dialog or answer is
    	// ignored.
    	String callBackId = e.getCallBackId();
    	if("delete".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
    		String key = TreeUtils.getCache(getPageCache(), "operationKey", String.class);
	    	try {
				// The selected cell is read again here, so the formula key comes from whatever
				// cell is selected at confirmation time.
				Map<String,String> paramMap = SerializationUtils.fromJsonString(getSpreadSelectedCellKey(),Map.class);
	    		if(!checkParamMap(paramMap, getView(), key)) {
	    	    	// The template id cached as a string is read back as a Long.
	    	    	long templateId = TreeUtils.getCache(getPageCache(),"templateId", Long.class);
	    	    	String formulaType = TreeUtils.getCache(getPageCache(),"formulaType", String.class);
	    	    	// Deletes through the bdtaxr FormulaService using the formula type (null for
	    	    	// all types), the cell's formula key and the template id.
	    	    	DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "FormulaService",
	    	        		"deleteFormulaByKeyAndType", new Object[] {formulaType,paramMap.get(SELECT_CELL_KEY),templateId});
	    	        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","TemplatePlugin_6","taxc-bdtaxr-common"));
	    		}
			} catch (Exception ex) {
				// Any failure, including in the service call, is only logged; the user sees
				// neither success nor an error.
				LOGGER.error("serialization error:" + ThrowableHelper.toString(ex));
			}
    	}
    }
    
    /**
     * 保存操作
     */
    private void save() {
    	// Validation runs here; the data is written only when the control returns its JSON to
    	// actionSave.
    	if(checkTemplate(this.getModel(),this.getView())) {
    		return;
    	}
        this.spreadOption(ACTION_SAVE);
    }
    
    /**
     * Returns true, showing the first failed check, in this order: number, name, type, start date,
     * start not after end, and no overlap with another template's period. Dates are widened to
     * whole months first, so a start mid-month counts from that month's first day and an end
     * counts to its last day.
     */
    private boolean checkTemplate(IDataModel dataModel,IFormView view) {
		DynamicObject typeObject = (DynamicObject) getModel().getValue("type");
		String name = (String) getModel().getValue("name");
    	String number = (String) getModel().getValue("number");
        Date startdate = DateUtils.getFirstDateOfMonth((Date) getModel().getValue("startdate"));
        Date enddate = DateUtils.getLastDateOfMonth((Date) getModel().getValue("enddate"));
		if (StringUtils.isEmpty(number)) {
			String errorMessage = ResManager.loadKDString("请输入模板编码","TemplatePlugin_7","taxc-bdtaxr-common");
			this.getView().showErrorNotification(errorMessage);
			return true;
		}
		
		if (StringUtils.isEmpty(name)) {
			String errorMessage = ResManager.loadKDString("请输入模板名称","TemplatePlugin_8","taxc-bdtaxr-common");
			this.getView().showErrorNotification(errorMessage);
			return true;
		}
		if (typeObject == null || StringUtils.isEmpty(typeObject.getString("id"))) {
    		String errorMessage = ResManager.loadKDString("请选择模板类型","TemplatePlugin_9","taxc-bdtaxr-common");
			this.getView().showErrorNotification(errorMessage);
			return true;
		}
        // 开始日期不能为空
		if (startdate == null) {
    		String errorMessage = ResManager.loadKDString("请输入模板生效日期","TemplatePlugin_10","taxc-bdtaxr-common");
			this.getView().showErrorNotification(errorMessage);
			return true;
		}
        // 生效日期 小于等于失效日期
		if (!Objects.isNull(enddate) && startdate.compareTo(enddate) > 0) {
    		String errorMessage = ResManager.loadKDString("请模板生效日期不能晚于失效日期","TemplatePlugin_11","taxc-bdtaxr-common");
			this.getView().showErrorNotification(errorMessage);
			return true;
		}
		 //判断模板时效性重合
		 String type = typeObject.getString("id");
         // The type's uniquetype controls the overlap check: "multiple" skips it, "number" limits
         // it to templates with the same number, and any other value checks every template of the
         // type.
         DynamicObject tempTypeObj = BusinessDataServiceHelper.loadSingle(typeObject.get("id"), TPO_TEMPLATE_TYPE);
    	String uniqueType = tempTypeObj.getString("uniquetype");
    	if(!"multiple".equals(uniqueType)) {
    		Object idObj = this.getModel().getValue("id");
    		 QFilter qfilter = new QFilter("type", "=", type);
    		 // Excludes the record being edited so it cannot conflict with itself.
    		 if(idObj!=null) {
    			 qfilter = qfilter.and(new QFilter("id", "!=", idObj));
    		 }
    		
    		if("number".equals(uniqueType)) {
    			qfilter = qfilter.and(new QFilter("number", "=", number));
	    	}
	    	// For an open-ended period, a conflict is any other open-ended template or any
	    	// template starting on or after the new start.
	    	if (Objects.isNull(enddate)) {
	            QFilter qFilter2 = QFilter.isNull("enddate");
	            qFilter2 = qFilter2.or(new QFilter("startdate", ">=", startdate));
	            qfilter = qfilter.and(qFilter2);
	        } else {
	            // For a closed period the three cases are: another period containing the new end
	            // (qFilter3), another containing the new start or starting before it with no end
	            // (qFilter4), or another starting inside the new period (qFilter5). With months
	            // 3–6 of a year as the new period, an existing 1–4 hits qFilter4, 5–9 hits
	            // qFilter5 and 1–12 hits qFilter3 and qFilter4.
	            QFilter qFilter3 = new QFilter("startdate", "<=", enddate);
	            qFilter3 = qFilter3.and(new QFilter("enddate", ">=", enddate));

	            QFilter qFilter4 = new QFilter("startdate", "<=", startdate);
	            qFilter4 = qFilter4.and(new QFilter("enddate", ">=", startdate).or(QFilter.isNull("enddate")));

	            QFilter qFilter5 = new QFilter("startdate", ">=", startdate);
	            qFilter5 = qFilter5.and(new QFilter("startdate", "<=", enddate));
	            QFilter q = qFilter3.or(qFilter4).or(qFilter5);
	        	qfilter = qfilter.and(q);
	        }
	    	
	       // Any match blocks the save.
	       DynamicObjectCollection collection =  QueryServiceHelper.query(TEMPLATE_ENTITY_NAME, "id,name", new QFilter[]{qfilter});
	       if(collection!=null && !collection.isEmpty()) {  
	    	   String errorMsg=ResManager.loadKDString("模板生效时间段已经有模板，请修改生效或失效日期","TemplatePlugin_12","taxc-bdtaxr-common");
	    	   this.getView().showErrorNotification(errorMsg);
	    	   return true;
	       }
    	}
        return false;
	}

	
    /**
     * 执行spread相关操作
     *
     * @param method 方法名称
     */
    private void spreadOption(String method) {
        // Asks the control for its current JSON with callback "invokeAction"; the invokemethod
        // value must name a public method here that accepts the JSON string, and the request time
        // is stored in the page cache.
        Map<String, String> params = new HashMap<>(4);
        params.put("callback", "invokeAction");
        params.put("invokemethod", method);
        this.getPageCache().put("starttime", System.currentTimeMillis() + "");
        this.getSpreadDataModel().getSpreadJson(params);
    }
    
    /**
     * @Description 双击事件
     * @param r
     * @param c
     * @return void
     */
    public void doubleClickLockedCell(int r, int c) {
    }

    /**
     * 单元格区域设置按钮事件
     */
    private void settingClick() {
    	// Opens the field picker modally and passes the entity id and name cached from the last
    	// picker result plus the template type id.
    	FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(SETTIING_FORM_ID);
		showParameter.setParentPageId(this.getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		
		String entityid = TreeUtils.getCache(getPageCache(),"entityid", String.class);
		String entityName = TreeUtils.getCache(getPageCache(),"entityname", String.class);
		showParameter.setCustomParam("entityid",entityid);
		showParameter.setCustomParam("entityname",entityName);

		String type = getTemplateType();
		showParameter.setCustomParam("templateType", type);
		CloseCallBack closeCallBack = new CloseCallBack(this, ACTIONID_SETTIING);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
    }

    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
    	// Three return paths: a field-picker map, a refresh after the type list, and a
    	// formula-editor result.
    	Object data = event.getReturnData();
    	if (data != null && ACTIONID_SETTIING.equals(event.getActionId())) {
    		// The picker must return a Map; other return types are ignored.
    		if(Map.class.isAssignableFrom(data.getClass())) {
    			Map<String,Object> returnData = (Map<String,Object>) data;
    			List<Integer> selCols = this.getSpreadDataModel().getSelCols() ;
    			List<Integer> selRows = this.getSpreadDataModel().getSelRows() ;
    			// Placeholders are written from the top-left selected cell, so a selection is
    			// required.
    			if(selCols==null || selRows==null || selRows.isEmpty() || selCols.isEmpty()) {
    				this.getView().showErrorNotification(ResManager.loadKDString("请先选择单元格","TemplatePlugin_13","taxc-bdtaxr-common"));
    	            return;
    			}
    			
    			// Both flags are unboxed later, so the picker must return non-null values for
    			// them.
    			Boolean rowfill = (Boolean)returnData.get("rowfill");
    			Boolean columnfill = (Boolean)returnData.get("columnfill");
    			List<Map<String,Object>> column =  (List<Map<String,Object>>)returnData.get("column");
    			List<Map<String,Object>> row =  (List<Map<String,Object>>)returnData.get("row");
    			String entityid =  (String)returnData.get("entityid");
    			// The chosen entity is cached so the next settingClick passes it back to the
    			// picker.
    			TreeUtils.putCache(getPageCache(), "entityid", entityid);
    			String entityname =  (String)returnData.get("entityname");
    			TreeUtils.putCache(getPageCache(), "entityname", entityname);
    			
    			List<Map<String, Object>> updateCells = new ArrayList<>();
    			// Writes a grid of placeholders starting at the first selected row and column;
    			// ROOT items are skipped before the counters move, so they take no cell. With
    			// top-left (2,3), rows ROOT,A,B and columns ROOT,X,Y, both fills true gives A×X,
    			// A×Y, B×X, B×Y at (2,3),(2,4),(3,3),(3,4); with columnfill false only (2,3) A×X
    			// and (3,3) B×X are written; with rowfill false only row A is used.
    			int rowId = selRows.get(0);

    			for(Map<String,Object> rowMap : row) {
    				// The column counter restarts at the first selected column for every row item.
    				int colId = selCols.get(0);
    				String rowValueId = (String)rowMap.get("id");
    				if("ROOT".equals(rowValueId)) {
    					continue;
    				}
    				for(Map<String,Object> colMap : column) {
    				     String colValueId = (String)colMap.get("id");
    				     if("ROOT".equals(colValueId)) {
    				         continue;
    				     }

						Map<String, Object> valMap = new HashMap<>(16);
						valMap.put("r", rowId);
						valMap.put("c", colId);
						// By default the placeholder is entity name, column text and row text
						// joined by "#"; when the row id starts with the entity id, it becomes row
						// id "#" column id instead.
						String valText = entityname + "#" + (String) colMap.get("text")
								+ "#" + (String) rowMap.get("text");
    				     if(rowValueId.startsWith(entityid)) {
    				    	 valText = (String) rowMap.get("id") + "#" + (String) colMap.get("id");
        				 }
    				     //普通业务值
    				     valMap.put("v", "${" + valText + "}");

    				     //行数直接为1 方便处理
						valMap.put("rc", 1);
						valMap.put("cc", 1);

						updateCells.add(valMap);
						// Without columnfill, only the first non-ROOT column item is written for
						// each row.
						if (!columnfill) {
							break;
						}
						colId++;
    				}				
					// Without rowfill, only the first non-ROOT row item is processed.
					if (!rowfill) {
						break;
					}
    				rowId++;
    			}
    			// The written cells are then given a light green background as one range.
    			Map<String, Object> features = new HashMap<>(4);
				Map<String, Object> styleMap = new HashMap<>(4);
				styleMap.put("bkc", "#d4ffaa");
				features.put("range", updateCells);
				features.put("style", styleMap);
				this.getSpreadDataModel().updataValue(updateCells);
				this.getSpreadDataModel().setCellStyle(Lists.newArrayList(features));
    		}
    	} else if(TPO_TEMPLATE_TYPE.equals(event.getActionId())) {
    		// After the type list closes, the view is refreshed so newly maintained types can be
    		// picked.
    		this.getView().updateView();
    	}
    	else if(CALLBACK_SELECT_FORMULA.equals(event.getActionId()) && data != null) {
    		// The formula editor's result is expected to be a map of FormulaVo values.
    		Map<String,Object> returnData = (Map<String,Object>) data;
    	     handleCallBackFormula(returnData);
    	}
    	
    	
    }

    /**
     * 动态行设置按钮事件
     */
    private void dynamicRowSetting() {
    	// The selected cell's JSON becomes the dynamic-row form's custom params, with modeltype
    	// "2" added, and the form opens in edit status.
    	String cellJson = this.getSpreadDataModel().getSelectedCellKey();
    	FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bdtaxr_template_dynrow");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.EDIT);
		Map<String,Object> param = JsonUtil.fromJson(cellJson, Map.class);
		parameter.setCustomParams(param);
		parameter.setCustomParam("modeltype", "2");
		CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_DYN_ROW);
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
    }



    /**
     * 电子表格预览方法
     * 
     * @param spreadJson
     */
    public void actionView(String spreadJson) {
    	
    	// Takes the sheet JSON, has the bdtaxr TemplateService build the view markup in "edit"
    	// operation, passing an MD5 of this page id, and shows the result in a new tab.
    	String json = SpreadUtils.getJson(spreadJson);

    	String pageId = MD5.md5crypt(this.getView().getPageId());
    	Map<String,Object> customParams = new HashMap<>();
    	customParams.put("operation", "edit");
    	String templateHtml = (String)DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", 
				"TemplateService",
				"extractTemplateJson", new Object[] {json , null,null,pageId,customParams});

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("tpo_templat_view");
		showParameter.setParentPageId(this.getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("json", templateHtml);
		getView().showForm(showParameter);
    }

    /**
     * 电子表格保存方法
     *
     * @param spreadJson
     */
    public void actionSave(String spreadJson) {
    	
    	// Runs doSave in a new transaction; any Throwable marks it for rollback and is logged, so
    	// isSuccess stays false only when doSave throws.
    	boolean isSuccess = false;
        try(TXHandle h = TX.requiresNew()){
            try {
				isSuccess = doSave(spreadJson);
			} catch (Throwable t) {
				h.markRollback();
				LOGGER.error("Template save error!!!", t);
			}
        }

        // 保存结束
        if (isSuccess) {
        	this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","TemplatePlugin_14","taxc-bdtaxr-common"));
        } else {
        	this.getView().showErrorNotification(ResManager.loadKDString("保存失败。","TemplatePlugin_15","taxc-bdtaxr-common"));
        }
        // 设置模型为未修改
        this.getModel().setDataChanged(false);
        // 更新前端视图
        this.getView().sendFormAction(this.getView());
    }

    /**
     * 执行保存操作
     * 
     * @param spreadJson
     * @return
     */
    private boolean doSave(String spreadJson) {
    	// Writes the template header, the sheet JSON with placeholders turned back into field
    	// keys, and the field map, then either copies formulas and dynamic rows from a source
    	// template or syncs existing formula records; it returns true or throws.
    	String json = SpreadUtils.getJson(spreadJson);

    	IDataModel model = this.getModel();
        Long idObj=(Long) model.getValue("id");
        DynamicObject dObj = null;
        boolean exists =QueryServiceHelper.exists(TEMPLATE_ENTITY_NAME, idObj);
        // Updates the stored record when the id is positive and exists; otherwise it creates a new
        // one, as for new or copied templates.
        if (idObj != null && idObj>DEFAULT_ID_VALUE && exists) {
        	dObj = BusinessDataServiceHelper.loadSingle(idObj, TEMPLATE_ENTITY_NAME);
        } else {
            dObj = BusinessDataServiceHelper.newDynamicObject(TEMPLATE_ENTITY_NAME);
        }

        String name = (String) model.getValue("name");
        String number = (String) model.getValue("number");
        // Same month widening as checkTemplate, so stored dates match the checked period; the end
        // date is also passed through DateUtils.trunc.
        Date startdate = DateUtils.getFirstDateOfMonth((Date) model.getValue("startdate"));
        LOGGER.info(DateUtils.format((Date) model.getValue("enddate"),"yyyy-MM-dd HH:mm:ss"));
        Date enddate = DateUtils.getLastDateOfMonth((Date) model.getValue("enddate"));
        if(enddate!=null) {
        	enddate = DateUtils.trunc(enddate);
        }
        LOGGER.info(DateUtils.format(enddate,"yyyy-MM-dd HH:mm:ss"));
        dObj.set("type", getModel().getValue("type"));
        dObj.set("number", number);
        dObj.set("name", name);
        dObj.set("startdate", startdate);
        dObj.set("enddate", enddate);
        dObj.set("updatetime", new Date());
        
        // Turns each placeholder written with a map value back into its key: for an entry with key
        // k and value v, "${v}" becomes "${k}".
        Map<String,String> colsMap =this.getColsMap();
        Set<Entry<String,String>> entry = colsMap.entrySet();
        Iterator<Entry<String,String>> it = entry.iterator();
        while(it.hasNext()) {
        	Entry<String,String> ent = it.next();
        	json = json.replace("${" + ent.getValue() + "}", "${" + ent.getKey() + "}");
        }
        
        String type = getTemplateType();
        // Collects the fields of every entity tied to the template type, keyed with "#", then
        // keeps only those referenced in the JSON for html_tag.
        Map<String, String> listTab = TemplateUtils.queryEntityByTypeId(type);
        
         
        Map<String, EntityField> fieldMap = new HashMap<>(16);
        for (Entry<String, String> entity : listTab.entrySet()) {
            fieldMap.putAll(TemplateUtils.getEntityFieldMap(entity.getKey(), "#", null));
        }
        Map<String, EntityField> mapEntity = TemplateShowUtils.queryTemplateField(fieldMap, json);
       
        dObj.set("html_tag", SerializationUtils.toJsonString((mapEntity)));
        dObj.set("content_tag", json);
        // The saved key is written back into the model and cached before copying, because
        // copyFormula and the sync query read the new id from the model.
        Object[] ids = SaveServiceHelper.save(new DynamicObject[] {dObj});
        for (Object obj : ids) {
        	DynamicObject idObj1 = (DynamicObject)obj;
            model.setValue("id", idObj1.getPkValue());
    		this.getPageCache().put("templateid", idObj1.getPkValue().toString());
        }
        
        //把申报公式也一并复制  
        Map<String, Object> map = getCopyTemplateNumAndId();
        // The copy branch runs only when the form was opened as a copy and this record had no id
        // before the save.
        if (StringUtils.isNotBlank(map.get(ORIGINAL_ID)) && (idObj == null || idObj == DEFAULT_ID_VALUE)) {
            // Formula records link to templates by id as a string.
            QFilter qFilter=new QFilter(TEMPLATEID, "=", map.get(ORIGINAL_ID).toString());
            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load(BDTAXR_FORMULA_EDIT, "id,taxtype,templatenum,formulatype,formulakey,name,"
                	+ TABLE + "," + ROW + "," + COLUMN + ",celltype,title,content,describe,templateid,updatetime,formulaname,formula", new QFilter[] {qFilter});
        	if(dynamicObjects.length>0) {
        		SaveServiceHelper.save(copyFormula(dynamicObjects, model));
        	}
        	//动态行
        	QFilter q2=new QFilter(TEMPLATE_ID, "=", map.get(ORIGINAL_ID));
        	String dynRowAllKeys = "id,dynrow_no,rule_name,start_row,enable,rule_id,modifier,creator,template_id,modifytime,createtime,seq_no,group_no,type,pluginpath,disablefrontop,modeltype";
			DynamicObject[] dynrows =
				BusinessDataServiceHelper.load(DYNROWSET_ENTITY_NAME, dynRowAllKeys, new QFilter[] { q2 });
        	if(dynrows.length>0) {
        		SaveServiceHelper.save(copyDynrowFormula(dynrows, model,dynRowAllKeys));
        	}
        } else {
        	// On a normal save, formula records of this template whose number or type id is blank
        	// or differs from the header are rewritten, and only those records are saved; renaming
        	// the template number updates all its formulas.
        	QFilter qFilter=new QFilter(TEMPLATEID, "=", String.valueOf(model.getValue("id")));
            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load(BDTAXR_FORMULA_EDIT, "id,taxtype,templatenum,updatetime", new QFilter[] {qFilter});
        	List<DynamicObject> list = new ArrayList<>();
        	// Type is present here because checkTemplate rejects a save without it.
        	DynamicObject typeObject = (DynamicObject) getModel().getValue("type");
			if (dynamicObjects.length > 0) {

				for (Object obj : dynamicObjects) {
					DynamicObject idObj1 = (DynamicObject) obj;
					
					if (!StringUtils.isNotBlank(idObj1.get(TEMPLATENUM))
							|| !StringUtils.equals(number, (String) idObj1.get(TEMPLATENUM))
							|| idObj1.getDynamicObject(TAXTYPE) == null
							|| !StringUtils.isNotBlank(idObj1.getDynamicObject(TAXTYPE).getString("id"))
							|| !StringUtils.equals(typeObject.getString("id"),
									idObj1.getDynamicObject(TAXTYPE).getString("id"))) {
						idObj1.set(TEMPLATENUM, number);
						idObj1.set(TAXTYPE, typeObject.getString("id"));
						idObj1.set("updatetime", new Date());
						list.add(idObj1);
					}
				}
				if (!CollectionUtils.isEmpty(list)) {
					SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
				}
			}
        	
        }
       
        return true;
    }
    

    /**
     * Field map per template type, cached under the type id followed by "allField"; a null type
     * returns an empty map that is not cached.
     */
    private Map<String,String> getColsMap() {
    	String type = getTemplateType();

    	//根据模版类型查询字段信息
    	Map<String,String> colsMap = TreeUtils.getCache(getPageCache(), type+ "allField", Map.class);
    	if(colsMap!=null) {
    		return colsMap;
    	}
    	if(type!=null) {
	    	Map<String, String> listTab = TemplateUtils.queryEntityByTypeId(type);
	        colsMap = TemplateUtils.getAllEntityFieldMap(listTab);
	        TreeUtils.putCache(getPageCache(), type + "allField", colsMap);
	        return colsMap;
    	}
    	else {
    		return new HashMap<>();
    	}
    }
    
    /**
     * 模板json下载
     *
     * @param spreadJson
     */
    public void actionDownJson(String spreadJson) {
    	// Rewrites the sheet JSON with replaceJson's last flag false, unlike the true used when
    	// loading, and offers it as a UTF-8 .json file named by template number plus name.
    	String json = SpreadUtils.getJson(spreadJson);
    	json = TemplateShowUtils.replaceJson(getTemplateType(), json, this.getPageCache(), false);
    	InputStream in = null;
		try {
			in = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		String name = getModel().getValue("number") + convertLocalName(getModel().getValue("name"));
        String urls = CacheFactory.getCommonCacheFactory().getTempFileCache()
				.saveAsUrl(name + ".json", in, 5000);
        this.getView().openUrl(urls);

    }
    
	/**
	 * <p>
	 * 描述: 获取模版类型的id
	 * </p>
	 * 
	 * @return
	 */
	public String getTemplateType() {
		// Returns the selected type's id, or null when no type is set.
		DynamicObject typeObject = (DynamicObject) getModel().getValue("type");
		if (typeObject != null) {
			return typeObject.getString("id");
		}
		return null;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Acts only on the control keyed "type1"; other F7 controls are left unchanged.
		Control base = (Control) event.getSource();
		if ("type1".equals(base.getKey())) {
			ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
    		String type=null;
    		// The tax type comes from the parent view's custom params; without a parent view it
    		// stays null.
    		if(null!=this.getView().getParentView()) {
				Map<String, Object> customParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
        		type = (String) customParams.get(TAXTYPE);
    		}
			List<String> combos = new ArrayList<>();
			//按税种配置取模板类型
			String[] types = TemplateTypeConstant.getTypeMap().get(type);
			if (null!=types) {
				combos.addAll(Arrays.asList(types));
			} else {
	    		//未配置时取全部模板类型
				for (HashMap.Entry<String, String> entry : TemplateTypeConstant.getMap().entrySet()) {
					combos.add(entry.getKey());
				}
			}
			List<QFilter> list=new ArrayList<>();
			// Limits the F7 list to those type ids.
			list.add(new QFilter("id", "in", combos.toArray(new String[0])));
			param.setListFilterParameter(new ListFilterParameter(list,(String) null));
		} 
	}
	
	/**
	 * 检查是否已选择单元格
	 */
	private void checkCellFormulaIsSelected() {
		// Shows a notification when no cell is selected but returns nothing, so callers continue
		// regardless.
		List<Integer> selCols = this.getSpreadDataModel().getSelCols();
		List<Integer> selRows = this.getSpreadDataModel().getSelRows();
		getModel().getValue("type");
		if(selCols==null || selRows==null || selRows.isEmpty() || selCols.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择单元格","TemplatePlugin_13","taxc-bdtaxr-common"));
            return;
		}

	}
	
	/**
	 * 获取被选中单元格属性，json格式
	 * @return
	 */
	private String getSpreadSelectedCellKey() {
        return this.getSpreadDataModel().getSelectedCellKey();
	}

	/**
	 * A copy is detected when the form was opened as a bill in ADDNEW status with a non-blank
	 * primary key; that key is returned as the source id, otherwise the entry holds null.
	 */
	private Map<String, Object> getCopyTemplateNumAndId() {
		// 获取复制的模板及公式
		Map<String, Object> paramMap = new HashMap<String, Object>();
		Object originalId = null;
		Object object = this.getView().getFormShowParameter();
		if (object instanceof BillShowParameter) {
			BillShowParameter showParameter = (BillShowParameter) object;
			OperationStatus status = showParameter.getStatus();
			Object pkId = showParameter.getPkId();
			if (OperationStatus.ADDNEW == status && StringUtils.isNotBlank(pkId)) {
				originalId = pkId;
			}
		}
		paramMap.put(ORIGINAL_ID, originalId);
		return paramMap;
	}

	/**
	 * Builds new formula records that take type, number and id from the current model and copy the
	 * other formula fields; the source id is not copied, and an empty input gives an empty array.
	 */
	private DynamicObject[] copyFormula(DynamicObject[] dynamicObjects, IDataModel model) {
		List<DynamicObject> list = new ArrayList<>();
		if (dynamicObjects.length > 0) {
            for (DynamicObject dyo : dynamicObjects) {
                DynamicObject object =
                    BusinessDataServiceHelper.newDynamicObject(BDTAXR_FORMULA_EDIT);
                object.set(TAXTYPE, ((DynamicObject)model.getValue("type")).getString("id"));
                object.set(TEMPLATENUM, model.getValue("number"));
                object.set(TEMPLATEID, model.getValue("id"));
                object.set(FORMULAKEY, dyo.getString(FORMULAKEY));
                object.set(TABLE, dyo.getString(TABLE));
                object.set(ROW, dyo.getString(ROW));
                object.set(COLUMN, dyo.getString(COLUMN));
                object.set(FORMULA, dyo.getString(FORMULA));
                object.set(TITLE, dyo.getString(TITLE));
                object.set(CONTENT, dyo.getString(CONTENT));
                object.set(CELLTYPE, dyo.getString(CELLTYPE));
                object.set("name", dyo.getString("name"));
                object.set(FORMULANAME, dyo.getString(FORMULANAME));
                object.set(FORMULATYPE, dyo.getString(FORMULATYPE));
                object.set(DESCRIBE, dyo.getString(DESCRIBE));
                object.set("updatetime", new Date());
                list.add(object);
            }
        }
        return list.toArray(new DynamicObject[list.size()]);
	}

	/**
	 * Copies every listed field except id, then overrides template_id and both timestamps; these
	 * are set after the loop because the field list includes them and would otherwise keep the
	 * source values.
	 */
	private DynamicObject[] copyDynrowFormula(DynamicObject[] dynamicObjects, IDataModel model, String allFields) {
		List<DynamicObject> list = new ArrayList<>();
		if (dynamicObjects.length > 0) {
			for (DynamicObject dyo : dynamicObjects) {
				DynamicObject object = BusinessDataServiceHelper.newDynamicObject(DYNROWSET_ENTITY_NAME);
				for (String key : allFields.split(",")) {
					if(!key.equals("id")) {
						object.set(key, dyo.get(key));
					}
				}
				object.set(TEMPLATE_ID, model.getValue("id"));
				object.set("createtime", new Date());
				object.set("modifytime", new Date());
				list.add(object);
			}
		}
		return list.toArray(new DynamicObject[list.size()]);
	}
	
	public void showFormulaPanel(int row, int col) {
		
	}

    /**
     * 打开公式编辑界面
     * 
     */ 
	private void showFormulaList(Map<String,String> param,String formId) {
		
    	// Opens the given editor form in a new tab in edit status, prefilled from the first stored
    	// formula that FormulaService returns for the cell's key and template.
    	FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setParentPageId(this.getView().getPageId());
		parameter.setStatus(OperationStatus.EDIT);
		DynamicObject typeObject =(DynamicObject) getModel().getValue("type");
		String taxType = "";
		if(typeObject!=null) {
			taxType = typeObject.getString("id");
		}
		String templateNumber =(String) getModel().getValue("number");
		String formulaKey = param.get(SELECT_CELL_KEY);
		String templateId = String.valueOf(getModel().getValue("id"));
		//先去数据库找公式
		String apiResult = (String)DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", 
				"FormulaService",
				"queryDBFormulaByFormulaKey", new Object[] {"1",formulaKey,templateId});
		// A null or empty result falls to the defaults: formula type "1" and the selected cell's
		// name.
		List<FormulaVo> formulaVoList = JSONArray.parseArray(apiResult,FormulaVo.class);
		Map<String,Object> customParams = new HashMap<String,Object>(16);	
		if(null!=formulaVoList && !formulaVoList.isEmpty()) {
			FormulaVo vo= formulaVoList.get(0);
			customParams.put(FORMULAKEY, formulaKey);
			customParams.put(FORMULATYPE, vo.getFormulaType());
			customParams.put(FORMULANAME, vo.getFormulaName());
			customParams.put(FORMULA, vo.getFormula());
			customParams.put(CONTENT, vo.getContent());
			customParams.put(CELLTYPE, vo.getCellType());
			customParams.put(TITLE, vo.getTitle());
			customParams.put("name", vo.getName());
			customParams.put(DESCRIBE, vo.getDescribe());
		}
		else {
			customParams.put(FORMULAKEY, formulaKey);
			customParams.put(FORMULATYPE, "1");
			customParams.put("name", param.get("selectCellName"));
		}
		// These context values are added in both cases so the editor knows the template it belongs
		// to.
		customParams.put(TAXTYPE, taxType);
		customParams.put(TEMPLATENUM, templateNumber);
		customParams.put(TEMPLATEID, templateId);
		customParams.put("from", "templateForm");
		parameter.setCustomParams(customParams);

		CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_SELECT_FORMULA);
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}
	
    
    /**
     * Handles the editor's result map, keyed by "calculate", "validate" or "cellType" with
     * FormulaVo values; entries with a null value or a blank key are skipped.
     */
    private void handleCallBackFormula(Map<String,Object> returndata) {
		List<Integer> selCols = this.getSpreadDataModel().getSelCols();
		List<Integer> selRows = this.getSpreadDataModel().getSelRows();
		if(selCols==null || selRows==null || selRows.isEmpty() || selCols.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择单元格","TemplatePlugin_13","taxc-bdtaxr-common"));
			return;
		}
		Map<String,Object> data = returndata;
		if(EmptyCheckUtils.isNotEmpty(data)) {
		     data.entrySet().forEach(v->{
		 		Object value = v.getValue();
				String key = v.getKey();
		    	if(null!=value) {
		    		FormulaVo vo = (FormulaVo)value;
			    	if(StringUtils.isNotBlank(vo.getFormulaKey())) {
			    		//公式标识不含#时直接写入单元格公式
			    		if(!vo.getFormulaKey().contains("#")) {
							int rowId = selRows.get(0);
							int colId = selCols.get(0);
							Map<String, Object> valMap = new HashMap<>(16);
							valMap.put("r", rowId);
							valMap.put("c", colId);
							valMap.put("f", vo.getFormula());
							List<Map<String, Object>> updateCells = new ArrayList<>();
							updateCells.add(valMap);
							Map<String, Object> paramMap = new HashMap<>(16);
							paramMap.put("cell", updateCells);
							paramMap.put("si", "");
							this.getSpreadDataModel().setFormula(paramMap);
			    			
			    		}else {
				    		if("calculate".equals(key)) {
				            	
				    			// Keys containing "#" are only cached in the page under the
				    			// matching prefix followed by the key; nothing is written to the
				    			// sheet here.
				    			TreeUtils.putCache(getPageCache(), FORMULA_CACHE_CAL+vo.getFormulaKey(), vo);
				    		}
				    		if("validate".equals(key)) {
				    			TreeUtils.putCache(getPageCache(), FORMULA_CACHE_VAL+vo.getFormulaKey(), vo);
				    		}
				    		if("cellType".equals(key)) {
				    			TreeUtils.putCache(getPageCache(), FORMULA_CACHE_CELL+vo.getFormulaKey(), vo);
				    		}
			    			
			    		}
			    		
			    	}
		    	}
		     });
		}
    	
    }

}
