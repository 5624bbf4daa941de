/*
 * Backs a rule template edit form whose entry rows each pick a data source ("table") and an amount
 * field, with condition and advanced settings attached per row. On open, initialize sets field
 * rules by parent form, and the create, copy and load hooks fill org and rule type from the
 * caller's custom params or rebuild the record from a serialized "ruledetail" string. The
 * "setting" and "setadvancedconf" buttons are checked in beforeDoOperation, acted on in
 * afterDoOperation (own dialog or RuleTemplateService), and their dialog results come back through
 * closedCallBack into the current entry row. Property changes on table, amountfield and datatype
 * reset or derive the row's dependent fields.
 */
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDefaultDto;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 取数模板新增插件
 */
public class RuleTemplateNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Entry key used for grid lookup, row reads and row writes, so all of them act on the same
	 * entry.
	 */
	private static final String ENTRY_ENTITY = "entryentity";
	/**
	 * Holds the readable condition text; paired with the JSON key below, both are written from the
	 * "setting" dialog result and sent back into the dialog when it is reopened.
	 */
	private static final String KEY_FILTERCONDITION = "filtercondition";
	private static final String KEY_CONDITIONJSON = "conditionjson";
	/**
	 * Controls disabled when the form is opened from the tccit_yj_rule_query parent, leaving the
	 * rule view-only.
	 */
	private static final String[] DISABLEBUTTON = { "name", "item", ENTRY_ENTITY, "itemchoicename" ,"fs_baseinfo"};
	/**
	 * Toolbar items hidden in that same view-only case.
	 */
	private static final String[] INVISABLEBUTTON = {"bar_disable", "bar_save"};
	/**
	 * For these entity ids openSettingPage shows an error and opens nothing while org is empty.
	 */
	private static final List<String> ORG_NULLABLE_ENTITY_NAME_LIST = Arrays.asList(
			"tcvvt_accessconfig"
			, "tcvvt_tax_accessconfig"
			, "tcvvt_qh_accessconfig"
			, "itp_accessconfig"
			, "gtcp_accessconfig"
			, "tccit_profits_rule"
			, "tccit_preferential_item"
			, "tccit_other_rule"
	);

	/**
	 * Registers this plugin as F7 listener for amountfield and table, and for leasecontractno in
	 * one branch; beforeF7Select only receives lookups from fields registered here.
	 */
	@Override
    public void initialize() {
    	// 设置金额字段过滤
		BasedataEdit amountfield = (BasedataEdit) this.getControl("amountfield");
		amountfield.addBeforeF7SelectListener(this);
		String parentform = this.getView().getFormShowParameter().getParentFormId();
		if ("tccit_yj_rule_query".equals(parentform)) {
			getView().setEnable(false, DISABLEBUTTON);
			getView().setVisible(false, INVISABLEBUTTON);
		}else if("tcret_house_rule_configs".equals(parentform)){//房产配置规则表单，租赁合同必录
			// Only this parent form makes the lease contract required and hooks its lookup, so the
			// org filter in beforeF7Select applies in this case.
			BasedataEdit item = (BasedataEdit) this.getControl("leasecontractno");
			item.setMustInput(true);
			item.addBeforeF7SelectListener(this);
		}else if("tcret_house_rule_conf_inh".equals(parentform)){
			// Clears the requirement on the model property, not only the control, and hides the
			// field.
			BasedataProp leasecontractno = (BasedataProp)this.getModel().getProperty("leasecontractno");
			leasecontractno.setMustInput(false);
			getView().setVisible(false, "leasecontractno");
		}
		
		BasedataEdit tablefield = (BasedataEdit) this.getControl("table");
		tablefield.addBeforeF7SelectListener(this);
    }
	
	/**
	 * Runs after data is bound, so ruletype already holds the created or loaded value; a public
	 * rule on form tcret_rule_fcczzj neither requires nor shows the lease contract.
	 */
	@Override
	public void afterBindData(EventObject e) {
		String formId = this.getView().getFormShowParameter().getFormId();
		String ruletype = (String) this.getModel().getValue("ruletype");
		
		if("tcret_rule_fcczzj".equals(formId)&&"public".equals(ruletype)){//若是公有规则，必不填租赁合同
			BasedataProp leasecontractno = (BasedataProp)this.getModel().getProperty("leasecontractno");
			leasecontractno.setMustInput(false);
			getView().setVisible(false, "leasecontractno");
		}
	};
    
    /**
     * A copy takes its org from the caller's "orgid" param, and the save-as button is hidden for
     * it.
     */
    @Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		this.getModel().setValue("org", this.getView().getFormShowParameter().getCustomParams().get("orgid"));
		this.getView().setVisible(Boolean.FALSE, "saverule");
	}

	/**
	 * Org is only set when the caller passes a non-empty "orgid"; ruletype falls back to "private"
	 * when the caller passes none.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object orgid = customParams.get("orgid");
		if (!ObjectUtils.isEmpty(orgid)) {
			this.getModel().setValue("org", orgid);
		}
		Object ruletype = customParams.get("ruletype");
		if (null == ruletype) {
			this.getModel().setValue("ruletype", "private");
		} else {
			this.getModel().setValue("ruletype", ruletype);
		}
		this.initBtnStatus(customParams);
	}

	/**
	 * When the caller passes a non-blank "ruledetail", the deserialized object replaces the data
	 * entity on the event after the default load.
	 */
	@Override
	public void loadData(LoadDataEventArgs e) {
		super.loadData(e);
		// 编辑/复制页面，从后端把规则详情取出来给页面赋值
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String ruledetail = (String) customParams.getOrDefault("ruledetail", "");
		if (StringUtils.isNotBlank(ruledetail)) {
			// The entity type name of the bill model is used both to deserialize the detail and to
			// ask the code rule for a new number.
			String formId = ((BillModel)e.getSource()).getDataEntityType().getName();
			DynamicObject obj = DynamicObjectUtils.serializeToDataEntity(ruledetail, formId);
			String operateSource = (String) customParams.getOrDefault("operateSource","");
			// Only a copy from source "tpo_rule" gets a fresh number for the record's org and is
			// forced to "private", so the copy does not keep the source number or rule type.
			if("tpo_rule".equals(operateSource)){
				Boolean iscopy = (Boolean) customParams.getOrDefault("iscopy", Boolean.FALSE);
				if (iscopy) {
					String number = CodeRuleServiceHelper.getNumber(formId, obj, obj.getString("org.id"));
					obj.set("number", number);
					obj.set("ruletype","private");
				}
			}
			e.setDataEntity(obj);
		}
		// Button state is applied on this load path and on the create path, using the same custom
		// params.
		this.initBtnStatus(customParams);
	}
	
	/**
	 * 处理按钮状态
	 *
	 * @param customParams
	 */
	private void initBtnStatus(Map<String, Object> customParams) {
		String operation = (String) customParams.get("operateType");
		String ruledetail = (String) customParams.getOrDefault("ruledetail", "");
		if ("addSysRule".equals(operation)) {
			// add 进来设定系统内置规则
			this.getView().setVisible(Boolean.FALSE, "bar_save");
			if ("addSysRule".equals(operation)) {
				try{
					this.getModel().setValue("ruletype", "private");
				}catch(Exception e){}
			}
		}
		if (!"addSysRule".equals(operation) && StringUtils.isNotBlank(ruledetail)) {
			// edit/copy 进入详情页
			Boolean iscopy = (Boolean) customParams.getOrDefault("iscopy", Boolean.FALSE);
			if (iscopy) {
				this.getView().setVisible(Boolean.FALSE, "bar_save");//复制时隐藏保存按钮
			}else {
				this.getView().setVisible(Boolean.FALSE, new String[] {"bar_disable", "saverule"});//修改、查看界面隐藏停用和另存为按钮
			}
		}
		if (!"addSysRule".equals(operation) && StringUtils.isBlank(ruledetail)) {
			// add 进来，即新增非内置规则，此时没有ruledetail
			this.getView().setVisible(Boolean.FALSE, "saverule");
		}
	}
	
	/**
	 * Guards both dialog buttons: if the focused entry row has no data source, a tip is shown and
	 * the operation is cancelled, so afterDoOperation can read the row's table without a null
	 * check.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof Donothing) {
			String key = ((Donothing) args.getSource()).getOperateKey();
			if ("setting".equals(key) || "setadvancedconf".equals(key)) {
				EntryGrid entryentity = this.getControl("entryentity");
				int focusRow = entryentity.getEntryState().getFocusRow();
				DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table", focusRow);
				if (tabletype == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateNewPlugin_0",
							"taxc-bdtaxr-common", new Object[0]));
					args.setCancel(true);
				}
			}
		}
	}
	
	/**
	 * Description 自定义按钮点击事件 条件设置弹窗
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		// Acts only on these three keys and only when the operation reported success.
		if ("setting".equals(operateKey) || "setadvancedconf".equals(operateKey) || "saverule".equals(operateKey)) {
			if (args.getOperationResult().isSuccess()) {
				if (operateKey.equals("saverule")) {
					// 另存为规则
					DynamicObject ruleObject = this.getModel().getDataEntity(true);
					Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
					RuleTemplateService.saveRule(ruleObject, customParams);
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TemplatePlugin_14", "taxc-bdtaxr-common", new Object[0]));
				}else {
					EntryGrid entryentity = this.getControl("entryentity");
					// Uses the focused row, the same row the guard in beforeDoOperation checked.
					int focusRow = entryentity.getEntryState().getFocusRow();
					DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table", focusRow); // 获取当前行的数据源
					Long tableEntityId = tabletype.getLong("id");
					
					if ("setting".equals(operateKey)) {
						// Entity number is the table's name, except that ischild equal to the
						// string "false" with a non-blank subname switches to subname; e.g. name
						// "A", subname "B", ischild "false" gives "B".
						String ischild = tabletype.getString("ischild");
						String entityNumber = tabletype.getString("name");
						if ("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))) {
							entityNumber = tabletype.getString("subname");
						}
						// The "setting" action id makes closedCallBack route the dialog result to
						// the condition fields.
						this.openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, ENTRY_ENTITY, KEY_CONDITIONJSON, "setting");// 条件设置
					}
					if ("setadvancedconf".equals(operateKey)) {
						// 打开高级设置
						DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield", focusRow);
						String advancedconfjson = (String) this.getModel().getValue("advancedconfjson", focusRow);
						String datatype = (String) this.getModel().getValue("datatype", focusRow);
						
						// Defaults sent to the dialog are vatrate 0, jsbl 1 and yzvatrate 0; only
						// the branches below replace them with row values.
						BigDecimal vatrate=BigDecimal.ZERO;
						BigDecimal jsbl=BigDecimal.ONE;
						BigDecimal yzvatrate = BigDecimal.ZERO;
						// For these two entities jsbl is read from the row whatever the datatype
						// is.
						if(((Donothing) args.getSource()).getEntityId().equalsIgnoreCase("tcvvt_tax_accessconfig") || ((Donothing) args.getSource()).getEntityId().equalsIgnoreCase("tcvvt_qh_accessconfig")) {
							jsbl = (BigDecimal) this.getModel().getValue("jsbl", focusRow);
						}
						// Datatypes jsflqs, cysldsqs and sehshsj send the row's vatrate; gjqs
						// sends jsbl; yjjsflqs sends vatrate and yzvatrate. E.g. "gjqs" sends
						// vatrate 0, the row's jsbl and yzvatrate 0.
						if(datatype.equals("jsflqs") || datatype.equals("cysldsqs")|| datatype.equals("sehshsj")) {
							vatrate = (BigDecimal) this.getModel().getValue("vatrate", focusRow);
						}else if(datatype.equals("gjqs")) {
							jsbl = (BigDecimal) this.getModel().getValue("jsbl", focusRow);
						}else if(datatype.equals("yjjsflqs")) {
							vatrate = (BigDecimal) this.getModel().getValue("vatrate", focusRow);
							yzvatrate = (BigDecimal) this.getModel().getValue("yzvatrate", focusRow);
						}
						
						AdvanceConfDto advanceConfDto = new AdvanceConfDto(advancedconfjson, datatype, vatrate, jsbl, yzvatrate);
						//判断是否有折算汇率字段
						if(getModel().getDataEntityType().getAllFields().containsKey("exratejson")) {
							String exratejson = (String) this.getModel().getValue("exratejson", focusRow);
							advanceConfDto.setConvertExrateJson(exratejson);

						}
						// RuleTemplateService receives the settings, the grid, the amount field,
						// the data source id, the view, the row and this plugin.
						RuleTemplateService.operationConfigClick(advanceConfDto, args, entryentity, amountfield, tableEntityId, this.getView(), focusRow, ENTRY_ENTITY, this);
					}
				}
			}
		}
	}
	
	/**
	 * Description 新增：设置相应的条件字符串到分录字段中
	 * 
	 * @param evt
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Results are written to the entry's current row index at close time, not to the row
		// captured when the dialog opened.
		super.closedCallBack(evt);
		if ("setting".equals(evt.getActionId())) {
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
				// Dialog key "filterdescription" fills the text field and "filtervalue" fills the
				// JSON field.
				this.getModel().setValue(KEY_FILTERCONDITION, filterData.get("filterdescription"), currentRowIndex);
				this.getModel().setValue(KEY_CONDITIONJSON, filterData.get("filtervalue"), currentRowIndex);
			}
		}
		if ("setadvancedconf".equals(evt.getActionId())) {
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
				this.getModel().setValue("advancedconf", filterData.get("advancedconf"), currentRowIndex);
				this.getModel().setValue("advancedconfjson", filterData.get("advancedconfjson"), currentRowIndex);
				
				// For these two entities jsbl is written only when the dialog returned a non-null
				// value.
				if(("tcvvt_tax_accessconfig".equalsIgnoreCase(getView().getEntityId()) || "tcvvt_qh_accessconfig".equalsIgnoreCase(getView().getEntityId())) && filterData.get("jsbl") != null) {
					this.getModel().setValue("jsbl", filterData.get("jsbl"), currentRowIndex);
				}
				
				if(getModel().getDataEntityType().getAllFields().containsKey("exratejson")) {
					// The dialog's "convert_rate_json" goes into exratejson, but only on entity
					// types that have that field.
					this.getModel().setValue("exratejson", filterData.get("convert_rate_json"), currentRowIndex);
				}
				
				// Same datatype mapping as when the dialog was opened, so only the values that
				// were sent out are written back.
				Object datatype = this.getModel().getValue("datatype", currentRowIndex);
				if(datatype.equals("jsflqs") || datatype.equals("cysldsqs")|| datatype.equals("sehshsj")) {
					this.getModel().setValue("vatrate", filterData.get("vatrate"), currentRowIndex);
				}else if(datatype.equals("gjqs")) {
					this.getModel().setValue("jsbl", filterData.get("jsbl"), currentRowIndex);
				}else if(datatype.equals("yjjsflqs")) {
					this.getModel().setValue("vatrate", filterData.get("vatrate"), currentRowIndex);
					this.getModel().setValue("yzvatrate", filterData.get("yzvatrate"), currentRowIndex);
				}
			}
		}
	}
	
	/**
	 * Description: 打开条件设置弹窗
	 * 
	 * @param rowIndex
	 * @param entityId
	 * @param entityNumber
	 */
	protected void openSettingPage(int rowIndex, long entityId, String entityNumber, String entityfield, String conditionjson, String actionId) {
		// Reads the row's current condition JSON and description so the dialog opens pre-filled.
		DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityfield, rowIndex);
		FormShowParameter formshowParameter = new FormShowParameter();
		// 条件设置弹窗
		formshowParameter.setFormId("bdtaxr_filtercondition");
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		formshowParameter.setCustomParam("entityId", entityId);
		formshowParameter.setCustomParam("entityNumber", entityNumber);
		formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
		formshowParameter.setCustomParam("description", selectedRow.get(KEY_FILTERCONDITION));
		
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// Rule type comes from the model when the entity has a ruletype property, otherwise from
		// the caller's custom params.
		String ruleType = getModel().getDataEntityType().getProperties().containsKey("ruletype")
				? (String) this.getModel().getValue("ruletype")
				: (String) this.getView().getFormShowParameter().getCustomParams().get("ruletype");
		// Returns before showing the form, so the parameters built so far are dropped.
		if (ORG_NULLABLE_ENTITY_NAME_LIST.contains(this.getView().getEntityId()) && org == null) {
			// 创建组织必填校验
			this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。", "RuleTemplateNewPlugin_1",
					"taxc-bdtaxr-common", new Object[0]));
			return;
		}
		// ruletype and orgid are passed only when present.
		if (null != ruleType) {
			formshowParameter.setCustomParam("ruletype", ruleType);
		}
		if (org != null) {
			formshowParameter.setCustomParam("orgid", org.getString("id"));
		}
		// Modal, with the close callback bound to this plugin and the given action id.
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		//弹出表单
		this.getView().showForm(formshowParameter);
	}

	/**
	 * Description 过滤金额取数字段，根据选中的数据源（取数主体）
	 * 
	 * @param evt
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Lease contract lookups are filtered by org; every other registered field goes to
		// RuleTemplateService.setRuleConfig.
		String key = evt.getProperty().getName();
		// 租赁合同按组织过滤
		if("leasecontractno".equals(key)) {
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			// Without an org the lookup is cancelled with a tip, since there is no org id to
			// filter on.
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择创建组织。", "RuleTemplateNewPlugin_1",
						"taxc-bdtaxr-common", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// Only contracts whose org equals the chosen org id are offered.
			QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
			List<QFilter> filterList = new ArrayList<QFilter>();
			filterList.add(qFilter);
			evt.setCustomQFilters(filterList);
		}else {
			RuleTemplateService.setRuleConfig(evt, this.getModel(),this.getView());
		}
	}

	/**
	 * 值变化时，刷新条件设置
	 *
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Branches on the changed property and always works on the entry's current row.
		String eventName = e.getProperty().getName();
		if (e.getProperty().getName().equals("table")) {
			// 当切换数据源，清空条件设置
			ChangeData[] changeSet = e.getChangeSet();
			Object newValue = changeSet[0].getNewValue();
			// A cleared data source maps to 0, so the id comparison below works after the table is
			// emptied.
			Long id = Optional.ofNullable((DynamicObject) newValue).map(s -> s.getLong("id")).orElseGet(() -> 0L);
			int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
			// For this one data source id, the amount field is pre-set to that source's entry row
			// whose fieldname is "value"; any other source clears it. Both paths clear the
			// condition and reset absolute.
			if (1772729236155684864L == id) {
				QFilter[] filters = {new QFilter("id", "=", id), new QFilter("entryentity.fieldname", "=", "value")};
				DynamicObject object = QueryServiceHelper.queryOne("tctb_custom_datasource", "entryentity.id", filters);
				this.getModel().setValue("amountfield", object.getLong("entryentity.id"), rowIndex);
				this.getModel().setValue(KEY_FILTERCONDITION, null, rowIndex);
				this.getModel().setValue(KEY_CONDITIONJSON, null, rowIndex);
				this.getModel().setValue("absolute", Boolean.FALSE, rowIndex);
			} else {
				// 其他数据源，清空
				this.getModel().setValue("amountfield", null, rowIndex);
				this.getModel().setValue(KEY_FILTERCONDITION, null, rowIndex);
				this.getModel().setValue(KEY_CONDITIONJSON, null, rowIndex);
				this.getModel().setValue("absolute", Boolean.FALSE, rowIndex);
			}
		} else if ("amountfield".equals(eventName)) {
			// A cleared amount field returns here, so absolute and advanced defaults keep their
			// old values.
			DynamicObject changeAmount = (DynamicObject) e.getChangeSet()[0].getNewValue();
			int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
			if (changeAmount == null) {
				return;
			}
			String amountValue = changeAmount.getString("fieldname");
			String table = changeAmount.getString("fieldsubname");
			// absolute is true only for these table and column pairs; e.g. table "gl_balance" with
			// field "endlocal" gives true, "gl_balance" with any other column gives false.
			final BiPredicate<String, String> tdm_balance = predicate("tdm_balance_new", Lists.newArrayList("closinglocalcurrency", "openinglocalcurrency"));
			final BiPredicate<String, String> gl_balance = predicate("gl_balance", Lists.newArrayList("beginlocal", "endlocal"));
			// 金额字段flag位刷新
			if (tdm_balance.test(table, amountValue) || gl_balance.test(table, amountValue)) {
				this.getModel().setValue("absolute", Boolean.TRUE, rowIndex);
			} else {
				this.getModel().setValue("absolute", Boolean.FALSE, rowIndex);
			}
			DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table", rowIndex);
			DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield", rowIndex);
			new AdvanceConfDefaultDto(this.getModel(), rowIndex, tabletype, amountfield, "advancedconf", "advancedconfjson");
			// RuleTemplateService writes default advanced settings into the row's advancedconf and
			// advancedconfjson fields for the chosen table and amount field.
			RuleTemplateService.setAdvanceConfDefaultValue(this.getModel(), rowIndex, tabletype, amountfield, "advancedconf", "advancedconfjson");
		} else if(eventName.equals("datatype")) {
			// vatrate is reset to zero unless the new datatype is jsflqs, cysldsqs or sehshsj.
			int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
			BigDecimal vatrate = BigDecimal.ZERO;
			String datatype = (String) e.getChangeSet()[0].getNewValue();
			if(!(datatype.equals("jsflqs") || datatype.equals("cysldsqs") || datatype.equals("sehshsj"))) {
				this.getModel().setValue("vatrate", vatrate, rowIndex);
			}
		}
	}
	/**
	 * Returns a test that is true only when its first argument equals the given table and its
	 * second is in the column list; both matches are case-sensitive, and a null first argument
	 * gives false.
	 */
	public static BiPredicate<String, String> predicate(String table, List<String> columns) {
		final BiPredicate<String, String> predicate = (table1, amountValue) -> table.equals(table1) && columns.contains(amountValue);
		return predicate;
	}
}
