/*
 * Drives a rule-template editing form whose entry grids repeat the same fields under a key suffix
 * (for example table1 and amountfield1 belong to grid entryentity1). On create or load it fills
 * org and ruletype from the caller's custom parameters, can swap in a rule passed as serialized
 * text, and sets toolbar visibility. The "setting" and "setadvancedconf" operations are checked
 * for a chosen data source, then open a modal dialog; the dialog's result comes back in
 * closedCallBack and is written to the grid named by the action id's suffix. Picking a standing
 * book shows its matching entry panel, clears the old one and seeds a default row.
 */
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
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
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.StandBookRuleEnum;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.enums.RuleCodeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则模板通用插件
 */
public class RuleTemplateFormNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Prefix of the per-row filter description field; openSettingPage appends the grid suffix to
     * read the current description.
     */
    private static final String KEY_FILTERCONDITION = "filtercondition";

    private static final String KEY_CONDITIONJSON = "conditionjson";

    /**
     * Used only by the amountfield change handler; the other handlers build the "entryentity"
     * prefix inline.
     */
    private static final String ENTRY_ENTITY_KEY = "entryentity";

    /**
     * Maps the model's data entity type name to the entity name used for the suffix lookup and the
     * RuleTypeEnum comparisons; the static block adds a single entry, so any other form gets null
     * from it.
     */
    private static final Map<String, String> formToBillMap = new LinkedHashMap<>();

    /**
     * Entity name to the suffixes of its repeated grids; suffix "" means
     * entryentity/table/amountfield, suffix "1" means entryentity1/table1/amountfield1.
     */
    private static final Map<String, String[]> billEntitySuffix = new LinkedHashMap<>();

    /**
     * Data source ids compared with the chosen table's id in beforeF7Select; each _TAX constant is
     * the single amount-field id the F7 list is narrowed to for its matching source.
     */
    private static final String SIM_VATINVOICE = "1163062995127970816";

    private static final String SIM_VATINVOICE_ZJZT = "1835580761286481920";

    private static final String SIM_VATINVOICE_ZJZT_TAX = "1835580806685626454";

    private static final String SIM_VATINVOICE_TAX = "1163062995136359510";

    /**
     * Compared with the entity number sent to the filter dialog to decide whether the special-item
     * and tax-rate options are turned off.
     */
    private static final String SIM_VATINVOICE_NUMBER = "sim_vatinvoice";

    /**
     * One panel per grid; showAdvconap hides all three and then shows the one mapped from the
     * standing book number.
     */
    private static final String[] ADVCONAPS = {"advconap", "advconap1", "advconap2"};

    /**
     * Controls disabled when the form is opened from the rule query form, which makes it
     * read-only.
     */
    private static final String[] DISABLEBUTTON = {"name", "item", "entryentity", "entryentity1", "entryentity2", "standingbooks"};

    private static final String[] INVISABLEBUTTON = {"bar_disable", "bar_save"};


    /**
     * Required row fields checked before Save; the grid suffix is appended to each key, so suffix
     * "1" checks bizname1, table1 and so on.
     */
    private static String[] FIELDS_NONULL = {"bizname","table","amountfield","datadirection","absolute","datatype"};

    private static final String STANDINGBOOKS = "standingbooks";
    static {//key 是单据上的标识，value对应 billentityName,单据有修改，需要这里进行处理
        // With this entry, getBillEntitys returns the three suffixes only while the model's entity
        // type is tccit_standbook_rule_item.
        formToBillMap.put("tccit_standbook_rule_item", "tccit_standbook_rule_item");
        billEntitySuffix.put("tccit_standbook_rule_item", new String[]{"", "1", "2"});
    }


    /**
     * Registers this plugin as the F7 listener for standingbooks and for each grid's table and
     * amountfield fields, so beforeF7Select can filter their lists. Under the rule query parent
     * form the editable controls are disabled and the disable/save buttons hidden.
     */
    @Override
    public void initialize() {
        BasedataEdit standingbooks = this.getControl("standingbooks");
        standingbooks.addBeforeF7SelectListener(this);
        String parentform = this.getView().getFormShowParameter().getParentFormId();
        if (null != parentform && ("tccit_tz_rule_query").equals(parentform)) {
            this.getView().setEnable(false, DISABLEBUTTON);
            this.getView().setVisible(false, INVISABLEBUTTON);
        }
        // When the form has no suffix mapping, no per-grid listeners are added and the table and
        // amountfield F7 lists open without the filters in beforeF7Select.
        String[] entitys = getBillEntitys();
        if (entitys != null) {
            for (String entitySuffix : entitys) {
                BasedataEdit amountfield = (BasedataEdit) this.getControl("amountfield" + entitySuffix);
                amountfield.addBeforeF7SelectListener(this);
                BasedataEdit tablefield = (BasedataEdit) this.getControl("table" + entitySuffix);
                tablefield.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Two lookups: the entity type name goes through formToBillMap, then billEntitySuffix; for
     * tccit_standbook_rule_item this yields {"", "1", "2"}, and any unmapped name yields null.
     */
    private String[] getBillEntitys() {
        String currentPage = getModel().getDataEntityType().getName();
        String entityName = formToBillMap.get(currentPage);

        return billEntitySuffix.get(entityName);
    }

    /**
     * For a new record, org is taken from the "orgid" custom parameter when given, and ruletype
     * defaults to "private" when the caller passes none.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        if (orgid != null) {
            this.getModel().setValue("org", orgid);
        }
        //设置规则的使用方式
        Object ruletype = customParams.get("ruletype");
        if (null == ruletype) {
            this.getModel().setValue("ruletype", "private");
        } else {
            this.getModel().setValue("ruletype", ruletype);
        }
        initBtnStatus(customParams);
    }

    /**
     * When a non-blank "ruledetail" parameter is passed, the record loaded by the framework is
     * replaced with the one deserialized from that text for this form's entity type.
     */
    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruledetail = (String) customParams.getOrDefault("ruledetail", "");
        if (StringUtils.isNotBlank(ruledetail)) {
            String formId = ((BillModel) e.getSource()).getDataEntityType().getName();
            DynamicObject obj = DynamicObjectUtils.serializeToDataEntity(ruledetail, formId);
            String operateSource = (String) customParams.getOrDefault("operateSource", "");
            // Only copies started from the tpo_rule source get a fresh number from the code rule,
            // using the deserialized record's org id, and are reset to a private rule.
            if ("tpo_rule".equals(operateSource)) {
                Boolean iscopy = (Boolean) customParams.getOrDefault("iscopy", Boolean.FALSE);
                if (iscopy) {
                    String number = CodeRuleServiceHelper.getNumber(formId, obj, obj.getString("org.id"));
                    obj.set("number", number);
                    obj.set("ruletype", "private");
                }
            }
            // Setting the data entity here makes the form bind the deserialized record instead of
            // the stored one.
            e.setDataEntity(obj);
        }
        initBtnStatus(customParams);
    }

    /**
     * Decides toolbar visibility from operateType and ruledetail: a system-rule add hides bar_save
     * and forces a private rule; a passed rule hides bar_save when copying, or bar_disable and
     * saverule when editing; with neither, only saverule is hidden. Example: operateType absent
     * and ruledetail blank leaves bar_save visible and hides saverule.
     */
    private void initBtnStatus(Map<String, Object> customParams) {
        String operation = (String) customParams.get("operateType");
        String ruledetail = (String) customParams.getOrDefault("ruledetail", "");
        //新建系统提供的规则模版 控制保存按钮不可见
        if ("addSysRule".equals(operation)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            if ("addSysRule".equals(operation)) {
                // A failure to set ruletype is swallowed so the form still opens.
                try {
                    this.getModel().setValue("ruletype", "private");
                } catch (Exception e) {
                    //设置失败时忽略
                }
            }
        }
        //复制规则，修改规则 控制按钮可见性
        if (!"addSysRule".equals(operation) && StringUtils.isNotBlank(ruledetail)) {
            Boolean iscopy = (Boolean) customParams.getOrDefault("iscopy", Boolean.FALSE);
            if (iscopy) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_disable", "saverule"});
            }
        }
        if (!"addSysRule".equals(operation) && StringUtils.isBlank(ruledetail)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"saverule"});
        }
    }

    /**
     * A copied record takes its org from the "orgid" parameter, and saverule is hidden so the copy
     * goes through the normal save.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getModel().setValue("org", this.getView().getFormShowParameter().getCustomParams().get("orgid"));
        this.getView().setVisible(Boolean.FALSE, new String[]{"saverule"});
    }

    /**
     * With no standing book chosen, only the first panel is shown; otherwise the panel for its
     * number is shown, with an empty old number so no entry rows are deleted while binding.
     */
    @Override
    public void afterBindData(EventObject e) {
        DynamicObject standingbooks = (DynamicObject) this.getModel().getValue(STANDINGBOOKS);
        if (standingbooks == null) {
            this.getView().setVisible(Boolean.FALSE,ADVCONAPS);
            this.getView().setVisible(Boolean.TRUE,new String[]{"advconap"});
        } else {
            String number = standingbooks.getString("number");
            showAdvconap(number,"");
        }
    }

    /**
     * For Donothing operations keyed "setting<suffix>" or "setadvancedconf<suffix>", the focused
     * row of that suffix's grid must have a data source, or the operation is cancelled with a tip.
     * For Save, the required fields are checked only in the entry chosen by the standing book, and
     * with no standing book there is no check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing) {
            String key = ((Donothing) args.getSource()).getOperateKey();
            // The suffix is the key with the operation prefix removed; replace drops every
            // occurrence, so "setting1" gives "1" and "setadvancedconf" gives "".
            String entitySuffix = key;
            if (key.startsWith("setting") || key.startsWith("setadvancedconf")) {
                if (key.startsWith("setting")) {
                    entitySuffix = entitySuffix.replace("setting", "");
                }
                if (key.startsWith("setadvancedconf")) {
                    entitySuffix = entitySuffix.replace("setadvancedconf", "");
                }


                EntryGrid entryentity = this.getControl("entryentity" + entitySuffix);
                // The focused row is the row the dialog will edit; afterDoOperation reads the same
                // focus row again.
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table" + entitySuffix, focusRow);
                if (tabletype == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateFormNewPlugin_0", "taxc-bdtaxr-common"));
                    args.setCancel(true);
                    return;
                }
            }
        }
        if (args.getSource() instanceof Save) {
            DynamicObject standBookRule = (DynamicObject) getModel().getValue(STANDINGBOOKS);
            if (standBookRule == null) {
                return;
            }
            String number = standBookRule.getString("number");
            // StandBookRuleEnum maps the standing book number to its entry entity and field
            // suffix, so the required check reads the grid actually in use.
            String entityName = StandBookRuleEnum.getEntryEntityByCode(number);
            String sufiix = StandBookRuleEnum.getSuffixByCode(number);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
            if (checkHasNullFields(entryEntity, sufiix)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("有必录字段未进行录入。", "RuleTemplateFormNewPlugin_1", "taxc-bdtaxr-common"));
            }
        }
    }



    /**
     * After a successful saverule, the whole data entity and custom parameters go to
     * RuleTemplateService.saveRule. After a successful setting or setadvancedconf, the focused
     * row's data source picks the entity to filter and the matching dialog is opened. All other
     * operations are ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("saverule".equals(operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObject ruleObject = this.getModel().getDataEntity(true);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            RuleTemplateService.saveRule(ruleObject, customParams);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TemplatePlugin_14", "taxc-bdtaxr-common"));
            return;
        }
        if (!operateKey.startsWith("setting") && !operateKey.startsWith("setadvancedconf")) {
            return;
        }
        if (args.getOperationResult().isSuccess()) {

            // Chained replace strips either prefix, so one line serves both operation kinds.
            String entitySuffix = operateKey.replace("setting", "").replace("setadvancedconf", "");
            EntryGrid entryentity = this.getControl("entryentity" + entitySuffix);
            int focusRow = entryentity.getEntryState().getFocusRow();
            // This relies on beforeDoOperation having cancelled the operation when the focused row
            // has no data source, since the row's table is dereferenced without a null check.
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table" + entitySuffix, focusRow);
            String ischild = tabletype.getString("ischild");
            String entityNumber = tabletype.getString("name");
            if ("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))) {
                // 非子模型且配置了 subname 时，取 subname 作为实体标识
                entityNumber = tabletype.getString("subname");
            }
            if (operateKey.startsWith("setting")) {
                // The action id "setting"+suffix is what closedCallBack uses to find the grid and
                // field names again.
                openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, "entryentity" + entitySuffix, "conditionjson" + entitySuffix, "setting" + entitySuffix, entitySuffix);
            } else if (operateKey.startsWith("setadvancedconf")) {
                DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield" + entitySuffix, focusRow);
                long tableEntityId = tabletype.getLong("id");
                String advancedconfjson = (String) getModel().getValue("advancedconfjson" + entitySuffix, focusRow);
                // The DTO is built from the row's stored advanced-config JSON only; its other two
                // arguments are left null.
                AdvanceConfDto advanceConfDto = new AdvanceConfDto(advancedconfjson, null, null);
                RuleTemplateService.operationConfigClick(advanceConfDto, args, entryentity, amountfield, tableEntityId, getView(), focusRow, "entryentity" + entitySuffix, this);
            }


        }

    }

    /**
     * Returns true at the first row that has any required field null, with the suffix appended to
     * each key; an empty entry returns false, so Save goes ahead when the grid has no rows.
     */
    private boolean checkHasNullFields(DynamicObjectCollection entryEntity, String sufiix) {
        for (DynamicObject dynamicObject : entryEntity) {
            for (String s : FIELDS_NONULL) {
                if (dynamicObject.get(s + sufiix) == null) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The action id prefix tells which dialog closed, and the rest of the id is the grid suffix.
     * The returned map is written to that grid's current row index at close time; null return
     * data, as when a dialog closes without confirming, leaves the row unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getActionId().startsWith("setting")) {
            String key = evt.getActionId();
            String entitySuffix = key.replace("setting", "");
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + entitySuffix);
                // Both the readable description and the condition JSON are stored, since
                // openSettingPage sends both back to prefill the dialog next time.
                this.getModel().setValue("filtercondition" + entitySuffix, filterData.get("filterdescription"), currentRowIndex);
                this.getModel().setValue("conditionjson" + entitySuffix, filterData.get("filtervalue"), currentRowIndex);
            }
        }
        if (evt.getActionId().startsWith("setadvancedconf")) {
            String key = evt.getActionId();
            String entitySuffix = key.replace("setadvancedconf", "");
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + entitySuffix);
                // The advanced-config text and its JSON are stored as a pair in the same row.
                this.getModel().setValue("advancedconf" + entitySuffix, filterData.get("advancedconf"), currentRowIndex);
                this.getModel().setValue("advancedconfjson" + entitySuffix, filterData.get("advancedconfjson"), currentRowIndex);
            }
        }
    }


    /**
     * 打开筛选条件维护页面
     *
     * @param rowIndex    选中行号
     * @param entityfield 操作对应的子分录key值
     * @param entitySuffix 字段后缀(字段是动态的)
     */
    protected void openSettingPage(int rowIndex, long entityId, String entityNumber, String entityfield, String conditionjson, String actionId, String entitySuffix) {
        // The row's existing condition JSON and description are passed so the filter dialog opens
        // prefilled with the current setting.
        DynamicObject selectedRow = getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_filtercondition");
        // The close callback carries actionId back to closedCallBack, which routes the result to
        // the right grid.
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        formshowParameter.setCustomParam("description", selectedRow.get(KEY_FILTERCONDITION + entitySuffix));
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // Takes ruletype from the model when the entity has that property, otherwise from the
        // caller's custom parameters; a null value is simply not passed on.
        String ruleType = getModel().getDataEntityType().getProperties().containsKey("ruletype") ? (String) getModel().getValue("ruletype") : (String) this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        if (null != ruleType) {
            formshowParameter.setCustomParam("ruletype", ruleType);
        }
        // The dialog opens only when an org is set; without one the user gets an error and nothing
        // is shown.
        if (org != null) {
            formshowParameter.setCustomParam("orgid", org.getString("id"));
            String currentPage = getModel().getDataEntityType().getName();
            String entityName = formToBillMap.get(currentPage);
            // Both flags are set only when the entity name equals the INCOME rule entry, the
            // entity number is sim_vatinvoice and the suffix is "1" or "11".
            if (RuleTypeEnum.INCOME.getEntry().equals(entityName) && Objects.equals(entityNumber, SIM_VATINVOICE_NUMBER) && Lists.newArrayList("1", "11").contains(entitySuffix)) {
                //去掉特殊调节项
                formshowParameter.setCustomParam("NO_SPECIAL", "true");
                //去掉税率选项
                formshowParameter.setCustomParam("NO_TAXRATE", "true");
            }
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formshowParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "RuleTemplateFormNewPlugin_10", "taxc-bdtaxr-common"));
        }
    }


    /**
     * Filters F7 lists by field: amountfield lists the fields of the row's chosen data source,
     * table lists the data sources allowed for this form's rule type, and standingbooks lists leaf
     * nodes of one template. An amountfield lookup with no data source on the row is cancelled
     * with a tip.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (evt.getProperty().getName().startsWith("amountfield")) {
            String key = evt.getProperty().getName();
            String suffix = key.replace("amountfield", "");
            // The data source is read from the grid's current row, which is the row whose amount
            // field is being picked.
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity" + suffix);
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table" + suffix, rowIndex);
            if (tabletype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateFormNewPlugin_0", "taxc-bdtaxr-common"));
                evt.setCancel(true);
                return;
            }
            // 仅显示所选数据源下的字段
            QFilter id = new QFilter("tableid", "=", tabletype.get("id"));
            // The base filter limits the list to fields whose tableid is the chosen data source's
            // id; each later branch that matches sets the filter again.
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(id);
            String currentPage = getModel().getDataEntityType().getName();
            String entityName = formToBillMap.get(currentPage);
            // Narrowing for the reduce rule type applies only to the balance table named below.
            if (RuleTypeEnum.REDUCE.getEntry().equals(entityName)) {
                // 余额表（财务云）仅显示借方、贷方本币金额字段
                if ("tdm_balance_new".equals(tabletype.get("name"))) {
                    QFilter fieldFilter = new QFilter("fieldname", "=", "debitlocalcurrency").or(new QFilter("fieldname", "=", "creditlocalcurrency"));
                    formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
                }
            }
            if (RuleTypeEnum.INCOME.getEntry().equals(entityName)) {
                // 余额表（财务云）仅显示借方、贷方本币金额字段
                DynamicObject taxation = ((DynamicObject) this.getModel().getValue("taxation"));
                // The MS taxation number must match as well before income rules narrow the balance
                // table to the two amount fields.
                if (null != taxation && taxation.getString("number").equals("MS") && "tdm_balance_new".equals(tabletype.get("name"))) {
                    QFilter fieldFilter = new QFilter("fieldname", "=", "debitlocalcurrency").or(new QFilter("fieldname", "=", "creditlocalcurrency"));
                    formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
                }

                // For suffixes "11", "3" or "2", the two invoice sources replace the filter with a
                // single fixed field id, dropping the tableid condition. Example: suffix "2" with
                // the chosen table's id equal to SIM_VATINVOICE lists only the SIM_VATINVOICE_TAX
                // field.
                if (Lists.newArrayList("11", "3", "2").contains(suffix)) {
                    if (Objects.equals(tabletype.get("id"), Long.valueOf(SIM_VATINVOICE))) {
                        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "=", Long.valueOf(Long.parseLong(SIM_VATINVOICE_TAX))));
                    }
                    if (Objects.equals(tabletype.get("id"), Long.valueOf(SIM_VATINVOICE_ZJZT))) {
                        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "=", Long.valueOf(Long.parseLong(SIM_VATINVOICE_ZJZT_TAX))));
                    }
                }
            }
            // This check uses the data source's entityName rather than its name, and for
            // tdm_finance_main it keeps every field of the source except sqje.
            if ("tdm_finance_main".equals(tabletype.get("entityName"))) {
                QFilter fieldFilter = new QFilter("fieldname", "!=", "sqje");
                formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
            }
        }
        if (evt.getProperty().getName().startsWith("table")) {
            // 查询这些ID封装成QFilter用于控制数据源字段的显示
            String key = evt.getProperty().getName();
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // The list is scoped to the record's org when one is set.
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            String formId = getView().getFormShowParameter().getFormId();
            // The rule type is derived from this form's id; when blank, the data source list is
            // not restricted.
            String ruleType = RuleCodeEnum.getRuleType(formId);
            if (StringUtil.isNotBlank(ruleType)) {
                QFilter filter = new QFilter("basedataid.billno", "=", ruleType);
                // Data sources are limited to the ids in tctb_datasource_pkrules whose basedata
                // billno equals the rule type; if none match, the "in" filter gets an empty list.
                DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
            }
        }
        if (STANDINGBOOKS.equals(evt.getProperty().getName())) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // These filters are added to the list's existing filters instead of replacing them, so
            // only leaf nodes of the qysdstz template are offered.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("template", "=", "qysdstz"));
        }
    }

    /**
     * Keeps dependent fields consistent: a new data source clears the row's amount field and
     * conditions, a new amount field sets the absolute flag and advanced-config defaults, and a
     * new standing book swaps the visible entry and seeds its default row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if (eventName.startsWith("table")) {
            String suffix = eventName.replace("table", "");
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity" + suffix);
            //设置数据源后，清空 取值字段 筛选条件
            getModel().setValue("amountfield" + suffix, null, rowIndex);
            getModel().setValue("filtercondition" + suffix, null, rowIndex);
            getModel().setValue("conditionjson" + suffix, null, rowIndex);
            // 重置取绝对值标识
            getModel().setValue("absolute" + suffix, Boolean.FALSE, rowIndex);

        } else if (eventName.startsWith("amountfield")) {
            String suffix = eventName.replace("amountfield", "");
            ChangeData[] changeAmount = e.getChangeSet();
            // Holds the new value of the amount field; when it was cleared, the handler stops
            // before changing the absolute flag or defaults.
            DynamicObject changeAmountold = (DynamicObject) changeAmount[0].getNewValue();
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY + suffix);
            if (changeAmountold == null) {
                return;
            }
            String amountValue = changeAmountold.getString("fieldname");
            // fieldsubname is what the predicates compare as the table name.
            String table = changeAmountold.getString("fieldsubname");
            // 余额表的期初、期末金额字段默认取绝对值
            BiPredicate<String, String> tdmBalance = predicate("tdm_balance_new", Lists.newArrayList("closinglocalcurrency", "openinglocalcurrency"));
            BiPredicate<String, String> glBalance = predicate("gl_balance", Lists.newArrayList("beginlocal", "endlocal"));
            if (tdmBalance.test(table, amountValue) || glBalance.test(table, amountValue)) {
                getModel().setValue("absolute" + suffix, Boolean.TRUE, rowIndex);
            } else {
                getModel().setValue("absolute" + suffix, Boolean.FALSE, rowIndex);
            }
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table" + suffix, rowIndex);
            DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield" + suffix, rowIndex);
            // Runs after the absolute flag is set, filling the row's advancedconf and
            // advancedconfjson defaults from its data source and the new amount field.
            RuleTemplateService.setAdvanceConfDefaultValue(getModel(), rowIndex, tabletype, amountfield, "advancedconf" + suffix, "advancedconfjson" + suffix);
        } else if (STANDINGBOOKS.equals(eventName)) {
            ChangeData[] changeSet = e.getChangeSet();
            // The old standing book is kept so showAdvconap can delete the rows of the entry it
            // used.
            DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();
            // 获取新值, 如果新值为空，则不再继续
            String number = Optional.ofNullable((DynamicObject) getModel().getValue(STANDINGBOOKS))
                    .map(standingbooks -> standingbooks.getString("number"))
                    .orElse(null);
            // Clearing the standing book stops here, so the visible panel and entry rows stay as
            // they were.
            if (StringUtil.isEmpty(number)) {
                return;
            }
            // An empty old number, as on the first pick, makes showAdvconap skip deleting any
            // rows.
            String oldNumber = "";
            if (oldValue != null) {
                oldNumber = oldValue.getString("number");
            }
            // 显示对应类型的分录对象
            showAdvconap(number, oldNumber);
            // 初始化默认分录数据
            initData(number);
        }
    }

    /**
     * Deletes the old standing book's entry rows when an old number is given, hides all three
     * panels, shows the panel mapped from the new number and relabels it with the enum's name for
     * that number.
     */
    private void showAdvconap(String number,String oldNumber) {
        if (StringUtils.isNotBlank(oldNumber)) {
            String entryEntityName = StandBookRuleEnum.getEntryEntityByCode(oldNumber);
            getModel().deleteEntryData(entryEntityName);
        }
        getView().setVisible(Boolean.FALSE,ADVCONAPS);
        String advconap = StandBookRuleEnum.getAdvconapByCode(number);
        getView().setVisible(Boolean.TRUE,new String[]{advconap});
        String name = StandBookRuleEnum.getAdvconapNameByCode(number);
        HashMap<String, Object> map = new HashMap<>();
        map.put("text",new LocaleString(name));
        getView().updateControlMetadata(advconap,map);
    }

    /**
     * Makes sure the chosen entry has a row: an empty entry gets a new row whose index is used,
     * otherwise row 0 is overwritten. The record name is cleared, then the TAKING and TOTALASSETS
     * books get a preset name, data source, amount field and condition; other numbers only get the
     * cleared name.
     */
    private void initData(String number) {
        String entryEntityName = StandBookRuleEnum.getEntryEntityByCode(number);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryEntityName);
        int row = 0;
        if (entryEntity.size() == 0) {
            row = getModel().createNewEntryRow(entryEntityName);
        }
        // Resetting the name keeps the previous standing book's preset name from staying on the
        // record.
        getModel().setValue("name", new LocaleString(""));
        if (StandBookRuleEnum.TAKING.getStandBookCode().equals(number)) {
            String suffix = StandBookRuleEnum.getSuffixByCode(number);
            String name = ResManager.loadKDString("资产总额", "RuleTemplateFormNewPlugin_2", "taxc-bdtaxr-common");
            String filter = ResManager.loadKDString("报表项目名称 等于 资产总计  ", "RuleTemplateFormNewPlugin_3", "taxc-bdtaxr-common");
            getModel().setValue("name",name);
            getModel().setValue("bizname"+suffix,name,row);
            // Fixed data source and amount-field ids plus a preset condition JSON with its display
            // text make the row complete without opening either dialog.
            getModel().setValue("table"+suffix,"886815693662609408",row);
            getModel().setValue("amountfield"+suffix,"886815693662631947",row);
            getModel().setValue("filtercondition"+suffix,filter,row);
            getModel().setValue("conditionjson"+suffix,"{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"41\",\"Id\":\"23+DJVBMEW0U\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"资产总计\",\"Id\":\"23+DJVBMEZE2\"}],\"CompareType\":\"67\",\"Id\":\"23+DJVBMEW0T\",\"Logic\":\"0\",\"FieldName\":\"reportitem.name\"}]}",row);
        }
        if (StandBookRuleEnum.TOTALASSETS.getStandBookCode().equals(number)) {
            String name = ResManager.loadKDString("营业收入", "RuleTemplateFormNewPlugin_4", "taxc-bdtaxr-common");
            String filter = ResManager.loadKDString("报表项目名称 等于 营业收入  ", "RuleTemplateFormNewPlugin_5", "taxc-bdtaxr-common");
            getModel().setValue("name",name);
            // This branch writes keys with no suffix, that is the fields of entryentity, unlike
            // the TAKING branch, which appends the enum's suffix.
            getModel().setValue("bizname",name,row);
            getModel().setValue("table","886814324742447104",row);
            getModel().setValue("amountfield","886814324742469642",row);
            getModel().setValue("filtercondition",filter,row);
            getModel().setValue("conditionjson","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"23+BLMC/R7R8\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"营业收入\",\"Id\":\"23+BLMC/RA3H\"}],\"CompareType\":\"67\",\"Id\":\"23+BLMC/R7R7\",\"Logic\":\"0\",\"FieldName\":\"reportitem.name\"}]}",row);
        }
    }
    /**
     * Builds a test taking (table, field) that is true only when the table equals the given one
     * and the field is in the given list.
     */
    private static BiPredicate<String, String> predicate(String table, List<String> columns) {
        BiPredicate<String, String> predicate = (table1, amountValue) -> table.equals(table1) && columns.contains(amountValue);
        return predicate;
    }

    /**
     * Returns four localized data-source labels in a fixed order; Arrays.asList gives a fixed-size
     * list, so adding or removing elements throws UnsupportedOperationException.
     */
    private static List<String> getBizName() {
        return Arrays.asList(ResManager.loadKDString("财务云.凭证", "RuleTemplateFormNewPlugin_6", "taxc-bdtaxr-common"),
                ResManager.loadKDString("财务云.科目余额表", "RuleTemplateFormNewPlugin_7", "taxc-bdtaxr-common"),
                ResManager.loadKDString("凭证表", "RuleTemplateFormNewPlugin_8", "taxc-bdtaxr-common"),
                ResManager.loadKDString("科目余额表", "RuleTemplateFormNewPlugin_9", "taxc-bdtaxr-common"));
    }

}
