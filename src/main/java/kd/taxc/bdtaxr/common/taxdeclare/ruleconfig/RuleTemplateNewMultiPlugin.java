/*
 * Form plugin for a rule template form that holds several entry grids, each keyed "entryentity"
 * plus a suffix, whose per-row fields (table, amountfield, conditionjson, advancedconfjson,
 * datatype, rates) are found by adding the same suffix. registerListener finds the grids inside
 * "conentpanel" and hooks lookup listeners, beforeF7Select narrows those lookups, and
 * propertyChanged resets dependent row fields when the data source, amount field or data type
 * changes. Operations named "setting<suffix>" and "setadvancedconf<suffix>" are checked in
 * beforeDoOperation, open dialogs in afterDoOperation, and closedCallBack writes the dialog result
 * back to the row of the matching grid. Custom params from the opener (orgid, ruletype,
 * ruledetail, iscopy, operateType, operateSource) decide the initial data and which toolbar
 * buttons stay visible.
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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.enums.RuleCodeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
* 适用规则模板 - 多分录新UI插件
* 处理包含多个分录的适用规则模板，批量处理所有分录的 F7 选择事件
*/
public class RuleTemplateNewMultiPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
   private static final String ENTRY_ENTITY="entryentity";
   private static final String KEY_FILTERCONDITION = "filtercondition";
   private static final String KEY_CONDITIONJSON = "conditionjson";
   /**
    * Entity ids for which openSettingPage refuses to open the filter dialog while the form's org
    * field is empty; the check uses the view's entity id.
    */
   private static final List<String> ORG_NULLABLE_ENTITY_NAME_LIST = Arrays.asList("tcvvt_accessconfig","tcvvt_tax_accessconfig","tcvvt_qh_accessconfig","itp_accessconfig","gtcp_accessconfig","tccit_profits_rule","tccit_preferential_item","tccit_other_rule");
    @Override
    public void registerListener(EventObject e) {
    	// 获取单据体容器
        List<Control> items = ((Container) this.getControl("conentpanel")).getItems();
        // 递归查找所有分录
        List<EntryGrid> allEntryGrid = this.findAllEntryGrid(items);
        // The suffix ties each grid to its fields, e.g. "entryentity02" gives "02", so
        // "amountfield02" and "table02" get this plugin as their pre-lookup listener; a control
        // that does not exist for a suffix comes back null and is skipped.
        for (EntryGrid entryGrid : allEntryGrid) {
            // 分录标识符，entryentity01、entryentity02...
            String entryKey = entryGrid.getEntryKey();
            String entitySuffix = entryKey.replace("entryentity", "");
            // 给分录的每一个金额控件注册 F7 选择监听
            BasedataEdit amountfield = this.getControl("amountfield" + entitySuffix);
            if (amountfield != null) {
                amountfield.addBeforeF7SelectListener(this);
            }
            // 给分录的每一个数据源控件注册 F7 选择监听
            BasedataEdit tablefield = this.getControl("table" + entitySuffix);
            if (tablefield != null) {
                tablefield.addBeforeF7SelectListener(this);
            }
        }
    }

    // 递归查找所有分录控件
   private List<EntryGrid> findAllEntryGrid(List<Control> items){
	   // Depth-first walk over the control tree: a grid is collected and not searched further, and
	   // any other container is searched recursively, so grids nested at any depth under the panel
	   // are found in layout order.
	   List<EntryGrid> result = new ArrayList<>(items.size());
	   for (Control item : items) {
		   if (item instanceof EntryGrid) {
			   result.add((EntryGrid)item);
			   continue;
		}
		if (item instanceof Container) {
			List<EntryGrid> subEntryGrid = this.findAllEntryGrid(((Container) item).getItems());
			result.addAll(subEntryGrid);
		}
	   }
	   return result;
   }
	@Override
	public void afterBindData(EventObject e) {
	}
    @Override
    public void afterCopyData(EventObject e) {
        // On copy the org is overwritten with the opener's "orgid" param without an emptiness
        // check, and the "saverule" button is hidden.
        super.afterCopyData(e);
        this.getModel().setValue("org", this.getView().getFormShowParameter().getCustomParams().get("orgid"));
        this.getView().setVisible(Boolean.FALSE,new String[] { "saverule"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // For a new record the org is set only when "orgid" is non-empty, and ruletype falls back
        // to "private" when the opener passed none.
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

        // Button visibility is applied after the defaults above, so the "addSysRule" case can
        // still force ruletype to "private".
        this.initBtnStatus(customParams);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        // When the opener passes a serialized rule in "ruledetail", it is rebuilt as an entity of
        // this form's type and replaces the data being loaded.
        super.loadData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruledetail = (String)customParams.getOrDefault("ruledetail", "");
        if (StringUtils.isNotBlank(ruledetail)) {
            String formId = ((BillModel)e.getSource()).getDataEntityType().getName();
            DynamicObject obj = DynamicObjectUtils.serializeToDataEntity(ruledetail, formId);
            String operateSource = (String)customParams.getOrDefault("operateSource", "");
            // Only for a copy started from "tpo_rule" does the rebuilt rule get a fresh number
            // from the code rule service, using its own org id, and become "private"; "iscopy"
            // must be a Boolean when present.
            if ("tpo_rule".equals(operateSource)) {
                Boolean iscopy = (Boolean)customParams.getOrDefault("iscopy", false);
                if (iscopy) {
                    String number = CodeRuleServiceHelper.getNumber(formId, obj, obj.getString("org.id"));
                    obj.set("number", number);
                    obj.set("ruletype", "private");
                }
            }
            e.setDataEntity(obj);
        }
        this.initBtnStatus(customParams);
    }

    /**
     * Three cases: "addSysRule" hides bar_save and sets ruletype to "private", ignoring any
     * failure from that set; otherwise, with a rule detail, a copy hides bar_save while an edit
     * hides bar_disable and saverule; otherwise, with no rule detail, saverule is hidden. Runs
     * from both afterCreateNewData and loadData.
     */
    private void initBtnStatus(Map<String, Object> customParams) {
        String operation = (String)customParams.get("operateType");
        String ruledetail = (String)customParams.getOrDefault("ruledetail", "");
        if ("addSysRule".equals(operation)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            if ("addSysRule".equals(operation)) {
                try {
                    this.getModel().setValue("ruletype", "private");
                } catch (Exception e) {
                }
            }
        }

        if (!"addSysRule".equals(operation) && StringUtils.isNotBlank(ruledetail)) {
            Boolean iscopy = (Boolean)customParams.getOrDefault("iscopy", false);
            if (iscopy.booleanValue()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_disable", "saverule"});
            }
        }

        if (!"addSysRule".equals(operation) && StringUtils.isBlank(ruledetail)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"saverule"});
        }
    }
    
	//适用规则的设置按钮  添加表格数据源空校验
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	// Only no-op operations whose key starts with "setting" or "setadvancedconf" are
    	// inspected; all others pass through unchanged.
    	if (args.getSource() instanceof Donothing) {
			String key = ((Donothing) args.getSource()).getOperateKey();
			if (!key.startsWith("setting") && !key.startsWith("setadvancedconf")) {
				return;
			}
			String entitySuffix = "";
			// For "setting01" the suffix is "01"; if table01 is empty on the focused row of
			// entryentity01 the operation is cancelled with a tip, so afterDoOperation never opens
			// the filter dialog without a source. "setadvancedconf" keys are not checked here.
			if (key.startsWith("setting")) {
				entitySuffix = key.replace("setting", "");
				EntryGrid entryentity = (EntryGrid) this.getControl("entryentity" + entitySuffix);
				int focusRow = entryentity.getEntryState().getFocusRow();
				DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table" + entitySuffix, focusRow);
				if (tabletype == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateNewMultiPlugin_0", "taxc-bdtaxr-common", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
		} 
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    	String operateKey = args.getOperateKey();
        // Keys outside the three prefixes are ignored, and nothing happens unless the operation
        // result is a success.
        if (!operateKey.startsWith("setting") && !operateKey.startsWith("setadvancedconf") && !operateKey.startsWith("saverule")) {
            return;
        }
        if (args.getOperationResult().isSuccess()) {
			
            if ("saverule".equals(operateKey)) {
                // Passes the full data entity, entries included, with the opener's custom params
                // to RuleTemplateService for saving, then shows a success notice.
                DynamicObject ruleObject = this.getModel().getDataEntity(true);
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                RuleTemplateService.saveRule(ruleObject, customParams);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RuleTemplateNewMultiPlugin_1", "taxc-bdtaxr-common", new Object[0]));
            }

            if (operateKey.startsWith("setting")) {
                String entitySuffix = operateKey.replace("setting", "");
                EntryGrid entryentity = (EntryGrid)this.getControl("entryentity" + entitySuffix);
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject tabletype = (DynamicObject)this.getModel().getValue("table" + entitySuffix, focusRow);
                if (tabletype != null) {
                    // The filter dialog works on the source's "name", but "subname" is used
                    // instead when "ischild" is the literal string "false" and subname is not
                    // blank.
                    String ischild = tabletype.getString("ischild");
                    String entityNumber = tabletype.getString("name");
                    if ("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))) {
                        entityNumber = tabletype.getString("subname");
                    }

                    // The actionId "setting" plus suffix lets closedCallBack find which grid the
                    // returned filter belongs to.
                    this.openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, "entryentity" + entitySuffix, "conditionjson" + entitySuffix, "setting" + entitySuffix, entitySuffix);
                }
            }
            if (operateKey.startsWith("setadvancedconf")) {
                String entitySuffix = operateKey.replace("setadvancedconf", "");
                EntryGrid entryentity = (EntryGrid)this.getControl("entryentity" + entitySuffix);
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject tabletype = (DynamicObject)this.getModel().getValue("table" + entitySuffix, focusRow);
                // With no data source chosen, 0 is passed as the table entity id.
                Long tableEntityId = tabletype != null ? tabletype.getLong("id") : 0L;
                DynamicObject amountfield = (DynamicObject)this.getModel().getValue("amountfield" + entitySuffix, focusRow);
                String advancedconfjson = (String)this.getModel().getValue("advancedconfjson" + entitySuffix, focusRow);
                String datatype = (String)this.getModel().getValue("datatype" + entitySuffix, focusRow);
                // Rates that do not apply keep these defaults (vatrate 0, jsbl 1, yzvatrate 0).
                // jsflqs, cysldsqs and sehshsj read vatrate; gjqs reads jsbl; yjjsflqs reads
                // vatrate and yzvatrate; any other data type keeps all defaults.
                BigDecimal vatrate = BigDecimal.ZERO;
                BigDecimal jsbl = BigDecimal.ONE;
                BigDecimal yzvatrate = BigDecimal.ZERO;
                if (datatype.equals("jsflqs") || datatype.equals("cysldsqs") || datatype.equals("sehshsj")) {
                    vatrate = (BigDecimal)this.getModel().getValue("vatrate" + entitySuffix, focusRow);
                } else if (datatype.equals("gjqs")) {
                    jsbl = (BigDecimal)this.getModel().getValue("jsbl" + entitySuffix, focusRow);
                } else if (datatype.equals("yjjsflqs")) {
                    vatrate = (BigDecimal)this.getModel().getValue("vatrate" + entitySuffix, focusRow);
                    yzvatrate = (BigDecimal)this.getModel().getValue("yzvatrate" + entitySuffix, focusRow);
                }

                AdvanceConfDto advanceConfDto = new AdvanceConfDto(advancedconfjson, datatype, vatrate, jsbl, yzvatrate);
                // The exchange-rate JSON is read only when the entity type defines "exratejson"
                // for this suffix, because not every grid carries that field.
                if (this.getModel().getDataEntityType().getAllFields().containsKey("exratejson" + entitySuffix)) {
                    String exratejson = (String)this.getModel().getValue("exratejson" + entitySuffix, focusRow);
                    advanceConfDto.setConvertExrateJson(exratejson);
                }

                // RuleTemplateService receives the row's amount field, table id and rates, plus
                // this plugin, for the advanced-config step on the focused row.
                RuleTemplateService.operationConfigClick(advanceConfDto, args, entryentity, amountfield, tableEntityId, this.getView(), focusRow, "entryentity" + entitySuffix, this);
            }
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    	super.closedCallBack(evt);
    	// The actionId prefix decides which fields get the returned data; a null return leaves the
    	// row untouched.
    	if (evt.getActionId().startsWith("setting")) {
			String entitySuffix = evt.getActionId().replace("setting", "");
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				// Results are written to the grid's current row index, not to the focus row that
				// was read when the dialog opened.
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + entitySuffix);
				// The dialog's "filterdescription" goes to filtercondition and "filtervalue" to
				// conditionjson for this suffix.
				this.getModel().setValue("filtercondition" + entitySuffix, filterData.get("filterdescription"), currentRowIndex);
				this.getModel().setValue("conditionjson" + entitySuffix, filterData.get("filtervalue"), currentRowIndex);
			}
		}
    	if (evt.getActionId().startsWith("setadvancedconf")) {
    		String entitySuffix = evt.getActionId().replace("setadvancedconf", "");
    		Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
    		if (filterData != null) {
    			int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + entitySuffix);
    			this.getModel().setValue("advancedconf" + entitySuffix, filterData.get("advancedconf"), currentRowIndex);
    			this.getModel().setValue("advancedconfjson" + entitySuffix, filterData.get("advancedconfjson"), currentRowIndex);
    			// "convert_rate_json" is stored only when this grid defines an exratejson field.
    			if (this.getModel().getDataEntityType().getAllFields().containsKey("exratejson"+entitySuffix)) {
    				this.getModel().setValue("exratejson" + entitySuffix, filterData.get("convert_rate_json"), currentRowIndex);
        		}
    			
    			// The same datatype-to-rate mapping as in afterDoOperation, so only the rates that
    			// apply to the row's data type are written back.
    			Object datatype = this.getModel().getValue("datatype" + entitySuffix, currentRowIndex);
    			if (datatype.equals("jsflqs") || datatype.equals("cysldsqs") || datatype.equals("sehshsj")) {
    				this.getModel().setValue("vatrate" + entitySuffix, filterData.get("vatrate"), currentRowIndex);
    			} else if (datatype.equals("gjqs")) {
    				this.getModel().setValue("jsbl" + entitySuffix, filterData.get("jsbl"), currentRowIndex);
    			} else if (datatype.equals("yjjsflqs")) {
    				this.getModel().setValue("vatrate" + entitySuffix, filterData.get("vatrate"), currentRowIndex);
    				this.getModel().setValue("yzvatrate" + entitySuffix, filterData.get("yzvatrate"), currentRowIndex);
    			}
    		}
    	}


    }

     /**
      * 打开设置页面
      *
      * @param rowIndex 行索引
      * @param entityId 实体ID
      * @param entityNumber 实体编号
      * @param entityfield 实体字段
      * @param conditionjson 条件JSON
      * @param actionId 动作ID
      * @param entitySuffix 实体后缀
      */
    protected void openSettingPage(int rowIndex,long entityId,String entityNumber,String entityfield,String conditionjson,String actionId,String entitySuffix ) {
        // The dialog is seeded with the row's current filter JSON and description, read from the
        // given row of the named grid.
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_filtercondition");
        // The close callback carries actionId, e.g. "setting02", which closedCallBack uses to pick
        // the grid.
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        formshowParameter.setCustomParam("description", selectedRow.get("filtercondition"+entitySuffix));
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // ruletype comes from the model when the entity has that property, otherwise from the
        // opener's params; it may still be null and is then left out.
        String ruleType = this.getModel().getDataEntityType().getProperties().containsKey("ruletype") ? (String)this.getModel().getValue("ruletype") : (String)this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        // For entities in ORG_NULLABLE_ENTITY_NAME_LIST an empty org shows an error and the dialog
        // is not opened; for other entities a missing org only leaves "orgid" out.
        if (ORG_NULLABLE_ENTITY_NAME_LIST.contains(this.getView().getEntityId()) && org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。", "RuleTemplateNewMultiPlugin_2", "taxc-bdtaxr-common", new Object[0]));
        } else {
            if (null != ruleType) {
                formshowParameter.setCustomParam("ruletype", ruleType);
            }

            if (org != null) {
                // The org id is passed as a string, read from the org object.
                formshowParameter.setCustomParam("orgid", org.getString("id"));
            }

            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formshowParameter);
        }
    }
    
     /**
      * F7选择前事件处理
      *
      * @param evt F7选择前事件
      */
    @Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The row is the current row of the grid that owns the property. An amount-field lookup is
		// cancelled with a tip when that row has no data source; otherwise it lists only fields
		// whose tableid equals the chosen source's id.
		String key = evt.getProperty().getName();
		if (evt.getProperty().getName().startsWith("amountfield")) {
			String suffix = key.replace("amountfield", "");
			int rowIndex = this.getModel().getEntryCurrentRowIndex(evt.getProperty().getParent().getName());
			DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table" + suffix, rowIndex);
			if(tabletype==null ) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateNewMultiPlugin_0", "taxc-bdtaxr-common", new Object[0]));
				evt.setCancel(true);
				return;
			}
			QFilter id = new QFilter("tableid", "=", tabletype.get("id"));
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			formShowParameter.getListFilterParameter().setFilter(id);
		}
		// A data-source lookup uses the form's org as its use-org when one is set.
		if (evt.getProperty().getName().startsWith("table")) {
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org != null) {
				formShowParameter.setUseOrgId(org.getLong("id"));
			}
			// 取出表对应的大类
			String formId = getView().getFormShowParameter().getFormId();
			// When the form id maps to a rule type, only ids of tctb_datasource_pkrules rows whose
			// basedataid.billno equals that type are listed; with no mapping the list is not
			// filtered.
			String ruleType = RuleCodeEnum.getRuleType(formId);
			if (StringUtil.isNotBlank(ruleType)) {
				QFilter filter = new QFilter("basedataid.billno", "=", ruleType);
				// 根据规则类型筛选出大类下的动态对象集合
				DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id",
						new QFilter[] { filter });
				formShowParameter.getListFilterParameter().setFilter(
						new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
			}
		}
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if (eventName.startsWith("table")) {
            // The source id is read from the first change entry, and 0 is used when the source was
            // cleared.
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();

            Long id = (Long)Optional.ofNullable((DynamicObject)newValue).map((s) -> {
                return s.getLong("id");
            }).orElseGet(() -> {
                return 0L;
            });
            String suffix = eventName.replace("table", "");
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + suffix);
            // For this one source id, the amount field is preset to the entry id of its "value"
            // field row in tctb_custom_datasource; that query's result is used without a null
            // check.
            if (1772729236155684864L == id) {
                QFilter[] filters = new QFilter[]{new QFilter("id", "=", id), new QFilter("entryentity.fieldname", "=", "value")};
                DynamicObject object = QueryServiceHelper.queryOne("tctb_custom_datasource", "entryentity.id", filters);
                this.getModel().setValue("amountfield" + suffix, object.getLong("entryentity.id"), rowIndex);
                // In both branches the filter and absolute flag are reset, since a filter written
                // for the old source's fields no longer applies.
                this.getModel().setValue("filtercondition" + suffix, (Object)null, rowIndex);
                this.getModel().setValue("conditionjson" + suffix, (Object)null, rowIndex);
                this.getModel().setValue("absolute" + suffix, Boolean.FALSE, rowIndex);
            } else {
                // For any other source, including a cleared one, the amount field is emptied and
                // must be picked again.
                this.getModel().setValue("amountfield" + suffix, (Object)null, rowIndex);
                this.getModel().setValue("filtercondition" + suffix, (Object)null, rowIndex);
                this.getModel().setValue("conditionjson" + suffix, (Object)null, rowIndex);
                this.getModel().setValue("absolute" + suffix, Boolean.FALSE, rowIndex);
            }
        } else if (eventName.startsWith("amountfield")) {
            String suffix = eventName.replace("amountfield", "");
            DynamicObject changeAmount = (DynamicObject)e.getChangeSet()[0].getNewValue();
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + suffix);
            // Clearing the amount field returns early and leaves absolute and the advanced config
            // as they were.
            if (changeAmount == null) {
                return;
            }

            String amountValue = changeAmount.getString("fieldname");
            String table = changeAmount.getString("fieldsubname");
            // absolute is true only for balance columns: tdm_balance_new with closinglocalcurrency
            // or openinglocalcurrency, or gl_balance with beginlocal or endlocal. E.g.
            // fieldsubname "gl_balance" with fieldname "endlocal" gives true, and "gl_balance"
            // with "debitlocal" gives false.
            BiPredicate<String, String> tdmBalance = this.predicate("tdm_balance_new", Lists.newArrayList(new String[]{"closinglocalcurrency", "openinglocalcurrency"}));
            BiPredicate<String, String> glBalance = this.predicate("gl_balance", Lists.newArrayList(new String[]{"beginlocal", "endlocal"}));
            if (!tdmBalance.test(table, amountValue) && !glBalance.test(table, amountValue)) {
                this.getModel().setValue("absolute" + suffix, false, rowIndex);
            } else {
                this.getModel().setValue("absolute" + suffix, true, rowIndex);
            }

            // The default advanced config is rebuilt from the row's current source and the newly
            // chosen amount field.
            DynamicObject tabletype = (DynamicObject)this.getModel().getValue("table" + suffix, rowIndex);
            DynamicObject amountfield = (DynamicObject)this.getModel().getValue("amountfield" + suffix, rowIndex);
            RuleTemplateService.setAdvanceConfDefaultValue(this.getModel(), rowIndex, tabletype, amountfield, "advancedconf" + suffix, "advancedconfjson" + suffix);
        } else if (eventName.startsWith("datatype")) {
            String suffix = eventName.replace("datatype", "");
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + suffix);
            BigDecimal vatrate = BigDecimal.ZERO;
            String datatype = (String)e.getChangeSet()[0].getNewValue();
            // vatrate is reset to 0 unless the new data type is jsflqs, cysldsqs or sehshsj; other
            // rates are left unchanged.
            if (!"jsflqs".equals(datatype) && !"cysldsqs".equals(datatype) && !"sehshsj".equals(datatype)) {
                this.getModel().setValue("vatrate" + suffix, vatrate, rowIndex);
            }

           
        }

    }

    /**
     * Builds a test that is true when the table name equals the given table, compared with equals
     * on the captured name so a null table tests false, and the column is in the list.
     */
    public static BiPredicate<String, String> predicate(String table, List<String> columns) {
        BiPredicate<String, String> predicate = (table1, amountValue) -> {
            return table.equals(table1) && columns.contains(amountValue);
        };
        return predicate;
    }
}
