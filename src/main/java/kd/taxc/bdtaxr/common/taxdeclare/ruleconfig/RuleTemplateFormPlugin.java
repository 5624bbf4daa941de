/*
 * Form plugin for tax rule template pages that hold several entry grids, each told apart by a
 * suffix appended to shared field keys such as "table", "amountfield" and "conditionjson". On
 * initialize it registers itself as the F7 listener for each grid's data-source and amount
 * lookups, taking the suffixes from a fixed list per known bill or by walking the content panel
 * for entry grids. New, loaded and copied data take org, rule type and a serialized rule detail
 * from the caller's custom params, and toolbar visibility follows the operation type. The
 * "setting" and "setadvancedconf" operations check the focused row before running, then afterwards
 * either open a filter-condition dialog or hand an AdvanceConfDto to RuleTemplateService.
 * closedCallBack writes dialog results back into the current row, and propertyChanged clears or
 * recomputes dependent row fields when a data source or amount field changes.
 */
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.enums.RuleCodeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则模板配置插件
 */
@Deprecated
public class RuleTemplateFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Prefix of the row field holding the readable filter description; the grid suffix is
     * appended, so "filtercondition1" belongs to grid "entryentity1".
     */
    private static final String KEY_FILTERCONDITION = "filtercondition";

    /**
     * Prefix of the row field holding the filter JSON that the filter dialog returns and that is
     * sent back to it as "filterJson" on the next open.
     */
    private static final String KEY_CONDITIONJSON = "conditionjson";

    /**
     * Base key of the entry grids; a grid key is this plus a suffix, and the suffix is recovered
     * by stripping it, e.g. "entryentity11" gives "11".
     */
    private static final String ENTRY_ENTITY_KEY = "entryentity";

    /**
     * Maps the current data entity name to the bill key used for the suffix lookup; every entry
     * maps to itself, so a page missing here makes getBillEntitys return null.
     */
    private static final Map<String, String> formToBillMap = new LinkedHashMap<>();

    /**
     * Grid suffixes present on each bill, where "" is the unsuffixed first grid; LinkedHashMap
     * keeps insertion order, which initialize follows when registering listeners.
     */
    private static final Map<String, String[]> billEntitySuffix = new LinkedHashMap<>();

    //简化字段抬头，id
    private static final String SIM_VATINVOICE = "1163062995127970816";
    /**
     * Paired with SIM_VATINVOICE: on income grids "11", "3" and "2", when that table is the data
     * source, the amount lookup is cut down to this single id.
     */
    private static final String SIM_VATINVOICE_TAX = "1163062995136359510";
    /**
     * Compared against the data source id in beforeF7Select, paired with SIM_VATINVOICE_ZJZT_TAX
     * the same way as the pair above.
     */
    private static final String SIM_VATINVOICE_ZJZT = "1835580761286481920";
    private static final String SIM_VATINVOICE_ZJZT_TAX = "1835580806685626454";
    /**
     * Entity names that, on income grids "1" and "11", make openSettingPage pass NO_SPECIAL and
     * NO_TAXRATE to the filter dialog.
     */
    private static final String SIM_VATINVOICE_NUMBER="sim_vatinvoice";
    private static final String SIM_VATINVOICE_VEHICLES="sim_vatinvoice_vehicles";

    static {
        // Filled once when the class loads; both maps are private and only read after this block.
        formToBillMap.put("tcvat_rule_income", "tcvat_rule_income");
        formToBillMap.put("tcvat_rule_apportion", "tcvat_rule_apportion");
        formToBillMap.put("tcvat_rule_apportion_inh", "tcvat_rule_apportion_inh");
        formToBillMap.put("tcret_rule_fcczzj", "tcret_rule_fcczzj");

        // The income bill has six grids; "12" also gets special handling in propertyChanged, where
        // table12 clears fields of "invoiceentity".
        billEntitySuffix.put("tcvat_rule_income", new String[]{"", "1", "2", "11", "3", "12"});
        billEntitySuffix.put("tcvat_rule_apportion", new String[]{"", "1", "11", "12"});
        billEntitySuffix.put("tcvat_rule_apportion_inh", new String[]{"", "1", "11", "12"});
        // This bill only has the unsuffixed grid.
        billEntitySuffix.put("tcret_rule_fcczzj", new String[]{""});
    }

    /**
     * Runs before any lookup can open, so every listed "table"/"amountfield" control gets this
     * plugin as its BeforeF7SelectListener; for known bills the controls are not null-checked, so
     * each listed suffix is expected to exist on the form.
     */
    @Override
    public void initialize() {
        String[] entitys = getBillEntitys();
        if (entitys != null) {
            for (String entitySuffix : entitys) {
                BasedataEdit amountfield = getControl("amountfield" + entitySuffix);
                amountfield.addBeforeF7SelectListener(this);
                BasedataEdit tablefield = getControl("table" + entitySuffix);
                tablefield.addBeforeF7SelectListener(this);
            }
            // table12 is registered apart from the loop, independent of the bill's suffix list.
            BasedataEdit tablefield = getControl("table12");
            tablefield.addBeforeF7SelectListener(this);
        } else {
            // Pages without a suffix list discover their grids instead: every EntryGrid under
            // "conentpanel" is found, its suffix derived from its entry key, and controls absent
            // for that suffix are skipped by the null checks.
            List<Control> items = ((Container)getControl("conentpanel")).getItems();
            List<EntryGrid> allEntryGrid = findAllEntryGrid(items);
            for (EntryGrid entryGrid : allEntryGrid) {
                String entryKey = entryGrid.getEntryKey();
                // Example: "entryentity3" gives "3", so listeners go on "amountfield3" and
                // "table3".
                String entitySuffix = entryKey.replace(ENTRY_ENTITY_KEY, "");
                BasedataEdit amountfield = getControl("amountfield" + entitySuffix);
                if(amountfield != null){
                    amountfield.addBeforeF7SelectListener(this);
                }
                BasedataEdit tablefield = getControl("table" + entitySuffix);
                if(tablefield != null){
                    tablefield.addBeforeF7SelectListener(this);
                }
            }
        }
    }

    /**
     * Depth-first search through nested containers, returning grids in layout order; controls that
     * are neither grids nor containers are ignored.
     */
    private List<EntryGrid> findAllEntryGrid(List<Control> items) {
        List<EntryGrid> result = new ArrayList<>(items.size());
        for (Control item : items) {
            if (item instanceof EntryGrid) {
                result.add((EntryGrid) item);
            } else if (item instanceof Container) {
                List<EntryGrid> subEntryGrid = findAllEntryGrid(((Container) item).getItems());
                result.addAll(subEntryGrid);
            }
        }
        return result;
    }

    /**
     * Resolves the suffix list by the current data entity name; yields null for pages not in
     * formToBillMap, which switches initialize to grid discovery.
     */
    private String[] getBillEntitys() {
        String currentPage = getModel().getDataEntityType().getName();
        String entityName = formToBillMap.get(currentPage);
        return billEntitySuffix.get(entityName);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Map.remove returns the removed value, so org gets the caller's "createorg" (null if
        // absent) and the key is consumed; "orgid" is removed too, and saverule is hidden on the
        // copied rule.
        this.getModel().setValue("org", customParams.remove("createorg"));
        customParams.remove("orgid");
        this.getView().setVisible(Boolean.FALSE,new String[]{"saverule"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // org is set only when "orgid" was passed; ruletype falls back to "private" when the
        // caller gave none.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        if(orgid!=null){
            this.getModel().setValue("org",orgid);
        }
        Object ruletype = customParams.get("ruletype");
        if (null == ruletype) {
            this.getModel().setValue("ruletype", "private");
        } else {
            this.getModel().setValue("ruletype", ruletype);
        }
        // Button state is applied after the defaults above, so the "addSysRule" case can override
        // ruletype again.
        initBtnStatus(customParams);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A non-blank "ruledetail" is a serialized rule that replaces the loaded entity; the form
        // id from the BillModel source names the entity type used to deserialize it.
        String ruledetail = (String) customParams.getOrDefault("ruledetail", "");
        if (StringUtils.isNotBlank(ruledetail)) {
            String formId = ((BillModel)e.getSource()).getDataEntityType().getName();
            DynamicObject obj = DynamicObjectUtils.serializeToDataEntity(ruledetail, formId);
            String operateSource = (String) customParams.getOrDefault("operateSource", "");
            // Only a copy started from "tpo_rule" gets a fresh number from the code rule for this
            // form and org, and its ruletype is forced to "private".
            if ("tpo_rule".equals(operateSource)) {
                Boolean iscopy = (Boolean) customParams.getOrDefault("iscopy", Boolean.FALSE);
                if (iscopy) {
                    String number=CodeRuleServiceHelper.getNumber(formId, obj, obj.getString("org.id"));
                    obj.set("number",number);
                    obj.set("ruletype","private");
                }
            }
            e.setDataEntity(obj);
        }
        // Buttons are set on every load, whether or not a rule detail was passed.
        initBtnStatus(customParams);
    }

    /**
     * Three cases by "operateType" and "ruledetail": "addSysRule" hides bar_save and forces
     * ruletype to private; any other operation with a rule detail hides bar_save on copy or the
     * addBtn group otherwise; any other operation without one hides saverule. Example: no
     * operateType and blank ruledetail hides only saverule.
     */
    private void initBtnStatus(Map<String, Object> customParams) {
        String operation = (String) customParams.get("operateType");
        String ruledetail = (String) customParams.getOrDefault("ruledetail", "");
        if ("addSysRule".equals(operation)) {
            this.getView().setVisible(Boolean.FALSE, "bar_save");
            if ("addSysRule".equals(operation)) {
                // Any exception thrown while setting ruletype is swallowed so the remaining
                // visibility rules still run.
                try {
                    this.getModel().setValue("ruletype", "private");
                } catch (Exception e) {
                }
            }
        }
        if (!"addSysRule".equals(operation) && StringUtils.isNotBlank(ruledetail)) {
            Boolean iscopy = (Boolean) customParams.getOrDefault("iscopy", Boolean.FALSE);
            if (iscopy) {
                this.getView().setVisible(Boolean.FALSE, "bar_save");
            } else {
                this.getView().setVisible(Boolean.FALSE, addBtn);
            }

        }
        if (!"addSysRule".equals(operation) && StringUtils.isBlank(ruledetail)) {
            this.getView().setVisible(Boolean.FALSE, "saverule");
        }

    }

    /**
     * Buttons hidden together when an existing rule detail is opened without copying.
     */
    private static final String[] addBtn = new String[]{"bar_disable", "saverule"
            , "advconbaritemap6", "advconbaritemap7", "advconbaritemap512", "advconbaritemap3"};

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Donothing operations whose key starts with "setting" or "setadvancedconf" are
        // checked; all others pass through untouched.
        if (args.getSource() instanceof Donothing) {
            String key = ((Donothing)args.getSource()).getOperateKey();
            if (!key.startsWith("setting")&&!key.startsWith("setadvancedconf")) {
                return;
            }
            String entitySuffix = "";
            if (key.startsWith("setting")) {
                // The suffix is what follows the prefix, e.g. "setting11" gives "11", so the row
                // comes from grid "entryentity11" and field "table11".
                entitySuffix = key.replace("setting", "");
                EntryGrid entryentity = getControl("entryentity" + entitySuffix);
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject tabletype = (DynamicObject)getModel().getValue("table" + entitySuffix, focusRow);
                // A row without a data source cancels the operation with a tip, so
                // afterDoOperation never runs for it.
                if (tabletype == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择数据源。", "RuleTemplateFormPlugin_0", "taxc-bdtaxr-common", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String formId = this.getView().getFormShowParameter().getFormId();
                // On the first grid of tcvat_rule_apportion, this one data source id cancels
                // "setting"; afterDoOperation also returns early for the same id.
                if ("tcvat_rule_apportion".equals(formId) && "setting".equals(key) && Objects.equals(tabletype.getLong("id"), 1366529236009019392L)) {
                    args.setCancel(true);
                }
            } else if (key.startsWith("setadvancedconf")) {
                entitySuffix = key.replace("setadvancedconf", "");
                EntryGrid entryentity = getControl("entryentity" + entitySuffix);
                //行下标
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject tabletype = (DynamicObject)getModel().getValue("table" + entitySuffix, focusRow);
                if (tabletype == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择数据源。", "RuleTemplateFormPlugin_0", "taxc-bdtaxr-common", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // For tcvat_rule_apportion a row whose datatype is direct fetch (ZJQS) cancels the
                // advanced config with a notice.
                String datatype = (String)getModel().getValue("datatype" + entitySuffix, focusRow);
                if ((datatype.equals(DataType.ZJQS.getCode()))&&"tcvat_rule_apportion".equals(getView().getEntityId())) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前规则行的取数方式等于”直接取数“，无需配置”高级配置“。", "RuleTemplateFormPlugin_1", "taxc-bdtaxr-common", new Object[0]));
                    args.setCancel(true);
                }

            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // saverule persists the whole data entity together with the page's custom params through
        // RuleTemplateService; control then reaches the prefix check below, which returns since
        // "saverule" matches neither prefix.
        if ("saverule".equals(operateKey)) {
            DynamicObject ruleObject = this.getModel().getDataEntity(true);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            RuleTemplateService.saveRule(ruleObject, customParams);
            this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "TemplatePlugin_14", "taxc-bdtaxr-common", new Object[0]));

        }
        if (!operateKey.startsWith("setting")&&!operateKey.startsWith("setadvancedconf")) {
            return;
        }
        // Dialogs open only when the operation result succeeded.
        if(args.getOperationResult().isSuccess()) {
            if (operateKey.startsWith("setting")) {
                String entitySuffix = operateKey.replace("setting", "");
                String formId = this.getView().getFormShowParameter().getFormId();
                // The income form's "setting2" opens no dialog.
                if ("tcvat_rule_income".equals(formId) && "setting2".equals(operateKey)) {
                    return;
                }
                EntryGrid entryentity = getControl("entryentity" + entitySuffix);
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject tabletype = (DynamicObject)getModel().getValue("table" + entitySuffix, focusRow);
                // The focused row is re-read here, as it may differ from the state seen in
                // beforeDoOperation, and a missing data source only shows the tip.
                if (tabletype == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择数据源。", "RuleTemplateFormPlugin_0", "taxc-bdtaxr-common", new Object[0]));
                    return;
                }
                if ("tcvat_rule_apportion".equals(formId) && "setting".equals(operateKey) && Objects.equals(tabletype.getLong("id"), 1366529236009019392L)) {
                    return;
                }
                // The dialog entity is the table's "name", replaced by "subname" when ischild is
                // "false" and subname is non-blank; e.g. ischild "false" with a subname uses the
                // subname.
                String ischild = tabletype.getString("ischild");
                String entityNumber = tabletype.getString("name");
                if ("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))) {
                    entityNumber = tabletype.getString("subname");
                }
                // The action id "setting" plus suffix is the callback key; closedCallBack strips
                // the prefix again to find which grid to update.
                openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, ENTRY_ENTITY_KEY + entitySuffix,
                    KEY_CONDITIONJSON + entitySuffix, "setting" + entitySuffix, entitySuffix);
            } else if (operateKey.startsWith("setadvancedconf")) {

                String entitySuffix = operateKey.replace("setadvancedconf", "");
                EntryGrid entryentity = getControl("entryentity" + entitySuffix);
                //行下标
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject tabletype = (DynamicObject)getModel().getValue("table" + entitySuffix, focusRow);
                if (tabletype == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择数据源。", "RuleTemplateFormPlugin_0", "taxc-bdtaxr-common", new Object[0]));
                    return;
                }
                // The DTO collects the focused row's datatype, the operation key, the VAT rate,
                // the advanced config, the table's entityname, the income form's
                // difference-invoice flag and any exchange-rate JSON.
                DynamicObject amountfield = (DynamicObject)getModel().getValue("amountfield" + entitySuffix, focusRow);
                String datatype = (String)getModel().getValue("datatype" + entitySuffix, focusRow);
                AdvanceConfDto advanceConfDto = new AdvanceConfDto();
                //设置取数方式
                advanceConfDto.setDatatype(datatype);
                advanceConfDto.setAdvanceconfKey(operateKey);
                //设置增值税率
                setVatrate(advanceConfDto, entitySuffix, focusRow, datatype);
                //配置
                setEntryEntityConf(advanceConfDto, entitySuffix, focusRow, datatype);
                advanceConfDto.setTableNumber(tabletype.getString("entityname"));
                //差额开票
                if ("tcvat_rule_income".equals(getView().getEntityId())) {
                    Boolean DifferenceInvoice = (Boolean)getModel().getValue("differenceinvoice" + entitySuffix, focusRow);
                    advanceConfDto.setDifferenceInvoice(DifferenceInvoice);
                }
                //换算汇率
                if (getModel().getDataEntityType().getAllFields().containsKey("exratejson" + entitySuffix)) {
                    String exratejson =
                        (String)getModel().getValue("exratejson" + entitySuffix, focusRow);
                    advanceConfDto.setConvertExrateJson(exratejson);
                }
                // RuleTemplateService takes over with the base grid key "entryentity" and this
                // plugin; closedCallBack handles returns whose action id starts with
                // "setadvancedconf".
                RuleTemplateService.operationConfigClick(advanceConfDto, args, entryentity, amountfield,
                    tabletype.getLong("id"), getView(), focusRow, "entryentity", this);
            }

        }
    }


    /**
     * First matching branch wins and the rate defaults to zero: the income first grid parses the
     * string kept in "entryentityconfjson"; refund grids with a suffix parse their suffixed
     * confjson; suffixes "1" and "12" keep zero; otherwise five datatypes read the row's "vatrate"
     * field. Example: income, suffix "", stored "0.13" gives 0.13; income suffix "3" skips the
     * first branch.
     */
    public void setVatrate(AdvanceConfDto advanceConfDto, String entitySuffix, int focusRow, String datatype) {
        BigDecimal vatrate = BigDecimal.ZERO;
        //收入规则传入
        if ("tcvat_rule_income".equals(getView().getEntityId()) && StringUtil.isEmpty(entitySuffix)) {
            String incomeVatrate = (String)getModel().getValue("entryentityconfjson", focusRow);
            if (StringUtils.isNotBlank(incomeVatrate)) {
                vatrate = new BigDecimal(incomeVatrate);
            }
        }
        //减免税规则
        else if ("tcvat_rule_refund".equals(getView().getEntityId()) && !StringUtil.isEmpty(entitySuffix)) {
            String refundVatrate = (String)getModel().getValue("entryentityconfjson" + entitySuffix, focusRow);
            if (StringUtils.isNotBlank(refundVatrate)) {
                vatrate = new BigDecimal(refundVatrate);
            }
        }
        //收入类型表头其他页不传
        else if ("1".equals(entitySuffix) || "12".equals(entitySuffix)) {
        }
        //计算方式等于这些时传入
        else if (datatype.equals(DataType.HSJHSSE.getCode())
            || datatype.equals(DataType.BHSJHSSE.getCode())
            || datatype.equals(DataType.JSFLQS.getCode())||datatype.equals(DataType.CYSLDSQS.getCode())
            ||datatype.equals(DataType.BHSJHSHSJ.getCode())){
            vatrate = (BigDecimal)getModel().getValue("vatrate" + entitySuffix, focusRow);}
        advanceConfDto.setVatrate(vatrate);
    }

    /**
     * Only the refund first grid carries advanced config; every other case writes null for both
     * values, so the DTO is always set either way.
     */
    public void setEntryEntityConf(AdvanceConfDto advanceConfDto, String entitySuffix, int focusRow, String datatype) {
        String entryentityconf = null;
        String entryentityconfjson = null;
        //减免税规则
        if ("tcvat_rule_refund".equals(getView().getEntityId()) && StringUtil.isEmpty(entitySuffix)) {
            entryentityconf =
                (String)getModel().getValue("entryentityconf", focusRow);
            entryentityconfjson =
                (String)getModel().getValue("entryentityconfjson", focusRow);
        }
        advanceConfDto.setAdvancedconf(entryentityconf);
        advanceConfDto.setAdvancedconfjson(entryentityconfjson);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if (evt.getActionId().startsWith("setting")) {
            String entitySuffix = key.replace("setting", "");
            Map<String, Object> filterData = (Map<String, Object>)evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY + entitySuffix);
                // "filterdescription" and "filtervalue" go to the row's description and JSON
                // fields, which openSettingPage sends back on the next open.
                getModel().setValue(KEY_FILTERCONDITION + entitySuffix, filterData.get("filterdescription"), currentRowIndex);
                getModel().setValue(KEY_CONDITIONJSON + entitySuffix, filterData.get("filtervalue"), currentRowIndex);
            }
        }
        if (evt.getActionId().startsWith("setadvancedconf")) {
            String entitySuffix = key.replace("setadvancedconf", "");
            Map<String, Object> filterData = (Map<String, Object>)evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY + entitySuffix);
                // Storage mirrors setVatrate: returned values go back to the same fields the DTO
                // was read from, chosen by form, suffix and datatype.
                Object datatype = getModel().getValue("datatype" + entitySuffix, currentRowIndex);
                if ("tcvat_rule_income".equals(getView().getEntityId())) {
                    // The income form copies the difference-invoice flag for every grid, before
                    // the rate branches below.
                    getModel()
                        .setValue("differenceinvoice" + entitySuffix,
                        filterData.get("differenceinvoice"), currentRowIndex);
                }
                //收入类型表头传
                if ("tcvat_rule_income".equals(getView().getEntityId()) && StringUtil.isEmpty(entitySuffix)
                    && !DataType.ZJQS.getCode().equals(datatype)) {
                    getModel().setValue("entryentityconfjson", filterData.get("vatrate"), currentRowIndex);
                    // 减免税类型第一页传
                } else if ("tcvat_rule_refund".equals(getView().getEntityId())) {
                    if (StringUtils.isEmpty(entitySuffix)) {
                        getModel().setValue("entryentityconf" + entitySuffix, filterData.get("advancedconf"), currentRowIndex);
                        getModel().setValue("entryentityconfjson" + entitySuffix, filterData.get("advancedconfjson"), currentRowIndex);
                    } else if (!datatype.equals(DataType.ZJQS.getCode())) {
                        getModel().setValue("entryentityconfjson" + entitySuffix, filterData.get("vatrate"), currentRowIndex);
                    }
                } else {
                    //收入类型表头其他页不传
                    if ("1".equals(entitySuffix) || "12".equals(entitySuffix)) {
                    //计算方式等于这些时传入
                    } else if (datatype.equals(DataType.HSJHSSE.getCode())
                        || datatype.equals(DataType.BHSJHSSE.getCode())
                        || datatype.equals(DataType.JSFLQS.getCode())
                        || datatype.equals(DataType.CYSLDSQS.getCode())
                        || datatype.equals(DataType.BHSJHSHSJ.getCode())) {
                        getModel().setValue("vatrate" + entitySuffix, filterData.get("vatrate"), currentRowIndex);
                    }
                }
                //增加设置换算汇率
                if (getModel().getDataEntityType().getAllFields().containsKey("exratejson" + entitySuffix)) {
                    // The dialog returns the rate JSON as "convert_rate_json"; it is written only
                    // where the form defines the field.
                    getModel().setValue("exratejson" + entitySuffix, filterData.get("convert_rate_json"), currentRowIndex);
                }

            }
        }
    }

    /**
     * Opens the bdtaxr_filtercondition dialog modally with actionId as its callback key, passing
     * the data source id and entity number, the row's current filter JSON and description, and the
     * ruletype and org id when present.
     */
    protected void openSettingPage(int rowIndex, long entityId, String entityNumber, String entityfield,
        String conditionjson, String actionId, String entitySuffix) {
        DynamicObject selectedRow = getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_filtercondition");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        // conditionjson arrives already suffixed, while the description key is built from
        // entitySuffix; both name fields of the same row.
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        formshowParameter.setCustomParam("description", selectedRow.get(KEY_FILTERCONDITION + entitySuffix));
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Object ruleType = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        if (null != ruleType) {
            formshowParameter.setCustomParam("ruletype", ruleType);
        }
        if (org != null) {
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        String currentPage = getModel().getDataEntityType().getName();
        String entityName = formToBillMap.get(currentPage);

        //排除这些简化的字段抬头
        if (RuleTypeEnum.INCOME.getEntry().equals(entityName)
                && (Objects.equals(entityNumber, SIM_VATINVOICE_NUMBER)
                || Objects.equals(entityNumber, SIM_VATINVOICE_VEHICLES))
                && Lists.newArrayList("1", "11").contains(entitySuffix)) {
            formshowParameter.setCustomParam("NO_SPECIAL", "true");
            formshowParameter.setCustomParam("NO_TAXRATE", "true");
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Amount lookups use the current row of the field's parent entry and need a data source
        // there; the base filter limits the list to that table, and narrower filters below may
        // replace it.
        if (evt.getProperty().getName().startsWith("amountfield")) {
            String key = evt.getProperty().getName();
            String suffix = key.replace("amountfield", "");
            int rowIndex = getModel().getEntryCurrentRowIndex(evt.getProperty().getParent().getName());
            DynamicObject tabletype = (DynamicObject)getModel().getValue("table" + suffix, rowIndex);
            if (tabletype == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择数据源。", "RuleTemplateFormPlugin_0", "taxc-bdtaxr-common", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter id = new QFilter("tableid", QCP.equals, tabletype.get("id"));
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(id);
            String currentPage = getModel().getDataEntityType().getName();
            String entityName = formToBillMap.get(currentPage);
            //减免税规则只取本位币借贷方字段
            if (RuleTypeEnum.REDUCE.getEntry().equals(entityName) && "tdm_balance_new".equals(tabletype.get("name"))) {
                QFilter fieldFilter =
                    new QFilter("fieldname", QCP.equals, "debitlocalcurrency").or("fieldname", QCP.equals,
                        "creditlocalcurrency");
                formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
            }
            //收入规则按计税方式过滤
            if (RuleTypeEnum.INCOME.getEntry().equals(entityName)) {
                DynamicObject taxation = (DynamicObject)getModel().getValue("taxation");
                // The income bill does the same when the taxation number is "MS" and the data
                // source is tdm_balance_new.
                if (null != taxation && taxation.getString("number").equals("MS")&&"tdm_balance_new".equals(tabletype.get("name"))) {
                    QFilter fieldFilter = new QFilter("fieldname", QCP.equals, "debitlocalcurrency").or("fieldname", QCP.equals, "creditlocalcurrency");
                    formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
                }
                //简化字段抬头只允许选择指定金额字段
                if(Lists.newArrayList( "11","3","2").contains(suffix)){
                    if(Objects.equals(tabletype.get("id"),Long.valueOf(SIM_VATINVOICE) )){
                        formShowParameter.getListFilterParameter().setFilter(new QFilter(
                            "id", QCP.equals, Long.valueOf(Long.parseLong(SIM_VATINVOICE_TAX))));
                    }
                    if(Objects.equals(tabletype.get("id"),Long.valueOf(SIM_VATINVOICE_ZJZT) )){
                        formShowParameter.getListFilterParameter().setFilter(new QFilter(
                            "id", QCP.equals, Long.valueOf(Long.parseLong(SIM_VATINVOICE_ZJZT_TAX))));
                    }
                }
            }
        }
        // Data-source lookups show data for the rule's org, and when RuleCodeEnum maps the form id
        // to a rule type, only sources whose tctb_datasource_pkrules rows have basedataid.billno
        // equal to it are listed.
        if (evt.getProperty().getName().startsWith("table")) {
            evt.getProperty().getName();
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            String formId = this.getView().getFormShowParameter().getFormId();
            String ruleType = RuleCodeEnum.getRuleType(formId);
            if (StringUtil.isNotBlank(ruleType)) {
                QFilter filter = new QFilter("basedataid.billno", QCP.equals, ruleType);
                DynamicObjectCollection collection =
                    QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[] {filter});
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in,
                    collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        String formId = this.getView().getFormShowParameter().getFormId();
        // On the income form, table12 resets fields of "invoiceentity" and returns, so the generic
        // branch below, which would address "entryentity12", is skipped.
        if (eventName.equals("table12") && "tcvat_rule_income".equals(formId)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("invoiceentity");
            this.getModel().setValue("invoicefiltercondition", null, rowIndex);
            this.getModel().setValue("invoiceconditionjson", null, rowIndex);
            this.getModel().setValue("amountfield12", null, rowIndex);
            this.getModel().setValue("absolute12", Boolean.FALSE, rowIndex);
            return;
        }
        // A new data source invalidates the amount field and filter chosen for the old one, so
        // they are cleared and the absolute flag reset on the grid's current row.
        if (eventName.startsWith("table")) {
            String suffix = eventName.replace("table", "");
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + suffix);
            this.getModel().setValue("amountfield" + suffix, null, rowIndex);
            this.getModel().setValue("filtercondition" + suffix, null, rowIndex);
            this.getModel().setValue("conditionjson" + suffix, null, rowIndex);
            this.getModel().setValue("absolute" + suffix, Boolean.FALSE, rowIndex);
        } else if (eventName.startsWith("amountfield")) {
            String suffix = eventName.replace("amountfield", "");
            // Only the first change-set entry is read, and clearing the amount field leaves the
            // absolute flag as it was.
            DynamicObject changeAmount = (DynamicObject)e.getChangeSet()[0].getNewValue();
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + suffix);
            if (changeAmount == null) {
                return;
            }
            String amountValue = changeAmount.getString("fieldname");
            String table = changeAmount.getString("fieldsubname");
            BiPredicate<String, String> tdmBalance =
                predicate("tdm_balance_new", Lists.newArrayList("closinglocalcurrency", "openinglocalcurrency"));
            BiPredicate<String, String> glBalance =
                predicate("gl_balance", Lists.newArrayList("beginlocal", "endlocal"));
            // The flag is true only for the listed balance columns; e.g. fieldsubname "gl_balance"
            // with fieldname "endlocal" gives true, while "tdm_balance_new" with
            // "debitlocalcurrency" gives false.
            if (tdmBalance.test(table, amountValue) || glBalance.test(table, amountValue)) {
                this.getModel().setValue("absolute" + suffix, Boolean.TRUE, rowIndex);
            } else {
                this.getModel().setValue("absolute" + suffix, Boolean.FALSE, rowIndex);
            }
        }
    }

    /**
     * The returned predicate takes (table, column) and is true when the table matches exactly and
     * the column is in the list.
     */
    private static BiPredicate<String, String> predicate(String table, List<String> columns) {
        BiPredicate<String, String> predicate = (table1, amountValue) -> table.equals(table1)
            && columns.contains(amountValue);
        return predicate;
    }

    /**
     * Returns four localized source names, loaded again on every call, in a fixed order.
     */
    private static List<String> getBizName() {
        return Arrays.asList(ResManager.loadKDString("财务云.凭证", "RuleTemplateFormPlugin_2", "taxc-bdtaxr-common", new Object[0]),
            ResManager.loadKDString("财务云.科目余额表", "RuleTemplateFormPlugin_3", "taxc-bdtaxr-common", new Object[0]),
            ResManager.loadKDString("凭证表", "RuleTemplateFormPlugin_4", "taxc-bdtaxr-common", new Object[0]),
            ResManager.loadKDString("科目余额表", "RuleTemplateFormPlugin_5", "taxc-bdtaxr-common", new Object[0]));
    }
}
