/*
 * Static helpers for rule-configuration forms, with no shared state. The config-button handlers
 * check that an amount field is chosen and read that field's access logic from
 * tctb_custom_datasource. They then open the modal bdtaxr_advancedconf form, whose close callback
 * carries the button's operate key. Other methods narrow the F7 pickers for the table and amount
 * fields, and fill default advanced-config values through a remote business service. The last one
 * serializes a rule object into a new tpo_rule record.
 */
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.customsource.CustomSource;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.enums.RuleCodeEnum;
import kd.taxc.bdtaxr.common.enums.RuleConfigEnum;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则模板服务类
 */
public class RuleTemplateService {

	/**
	 * 规则实体编码
	 */
	public static final String TPO_RULE = "tpo_rule";

	/**
	 * 配置规则按钮事件响应
	 * 
	 * @param advancedconfjson 高级配置json
	 * @param args             操作事件参数
	 * @param entryentity      表体
	 * @param amountfield      字段
	 * @param tableEntityId    表id
	 * @param formView         视图
	 * @param focusRow         选中行
	 * @param entity           实体类型
	 * @param plugin           加载表单插件
	 */
	@Deprecated
	public static void operationConfigClick(String advancedconfjson, BeforeDoOperationEventArgs args, 
			EntryGrid entryentity, DynamicObject amountfield, Long tableEntityId, IFormView formView, int focusRow,
			String entity, IFormPlugin plugin) {
		// 获取对应的实体编码
		String entitySuffix = ((Donothing) args.getSource()).getOperateKey();
		// String.replace removes every occurrence of the prefix, so an operate key
		// "setadvancedconf1" leaves the suffix "1". That suffix is appended again when the page
		// opens, so the callback action id is "setadvancedconf1" again.
		entitySuffix = entitySuffix.replace("setadvancedconf", "");
		// 获取选中行的字段和表
		if (amountfield == null) {
			// Without a selected amount field there is no datasource entry to look up, so the user
			// is told to choose one first.
			formView.showTipNotification(ResManager.loadKDString("请先选择金额。", "RuleTemplateService_0", "taxc-bdtaxr-common"));
			// Cancelling the before-operation event stops the platform from running the operation
			// any further.
			args.setCancel(true);
			return;
		}
		Long fieldEntityId = amountfield.getLong("id");
		QFilter tableFilter = new QFilter("id", "=", tableEntityId);
		String fieldname = amountfield.getString("fieldname");
		QFilter fieldFilter = new QFilter("entryentity.id", "=", fieldEntityId);
		// Both filters apply together: the datasource row with this id and an entry row with this
		// field id. queryOne gives one row or null.
		DynamicObject obj = QueryServiceHelper.queryOne("tctb_custom_datasource", "entryentity.accesslogic",
				new QFilter[] { tableFilter, fieldFilter });
		AdvanceConfDto advanceConfDto = new AdvanceConfDto();
		// This deprecated overload only has the raw JSON, so it wraps it in a fresh dto; every
		// other dto field keeps its default.
		advanceConfDto.setAdvancedconfjson(advancedconfjson);
		// When no matching datasource entry exists, nothing opens and no message is shown.
		if (obj != null) {
			openAdvancedConfPage(advanceConfDto, formView, focusRow, tableEntityId, entity,
					"setadvancedconf" + entitySuffix, plugin, obj.getString("entryentity.accesslogic"));
		}
	}
	/**
     * 配置规则按钮事件响应
     *
     * @param advanceConfDto   高级配置dto
     * @param args             操作事件参数
     * @param entryentity      表体
     * @param amountfield      字段
     * @param tableEntityId    表id
     * @param formView         视图
     * @param focusRow         选中行
     * @param entity           实体类型
     * @param plugin           加载表单插件
     */
    public static void operationConfigClick(AdvanceConfDto advanceConfDto, BeforeDoOperationEventArgs args, EntryGrid entryentity, DynamicObject amountfield, Long tableEntityId, IFormView formView, int focusRow, String entity, IFormPlugin plugin) {
        // 获取对应的实体编码
        String entitySuffix = ((Donothing) args.getSource()).getOperateKey();
        // Same flow as the deprecated overload, but the caller supplies a filled dto, so every
        // configuration value reaches the page.
        entitySuffix = entitySuffix.replace("setadvancedconf", "");
        // 获取选中行的字段和表
        if (amountfield == null) {
            formView.showTipNotification(ResManager.loadKDString("请先选择金额。", "RuleTemplateService_0", "taxc-bdtaxr-common"));
            // As above, the before-operation event is cancelled when no amount field is chosen.
            args.setCancel(true);
            return;
        }
        Long fieldEntityId = amountfield.getLong("id");
        QFilter tableFilter = new QFilter("id", "=", tableEntityId);
        QFilter fieldFilter = new QFilter("entryentity.id", "=", fieldEntityId);
        DynamicObject obj = QueryServiceHelper.queryOne("tctb_custom_datasource", "entryentity.accesslogic", new QFilter[] { tableFilter, fieldFilter });
        if (obj != null) {
            openAdvancedConfPage(advanceConfDto, formView, focusRow, tableEntityId, entity, "setadvancedconf" + entitySuffix, plugin, obj.getString("entryentity.accesslogic"));
        }
    }

	/**
	 * Variant for after-operation events. The operation has already run, so there is nothing to
	 * cancel and only a tip is shown.
	 */
	public static void operationConfigClick(AdvanceConfDto advanceConfDto, AfterDoOperationEventArgs args,
			EntryGrid entryentity, DynamicObject amountfield, Long tableEntityId, IFormView formView, int focusRow,
			String entity, IFormPlugin plugin) {
		// 获取对应的实体编码
		String entitySuffix = ((Donothing) args.getSource()).getOperateKey();
		entitySuffix = entitySuffix.replace("setadvancedconf", "");
		// 获取选中行的字段和表
		if (amountfield == null) {
			formView.showTipNotification(ResManager.loadKDString("请先选择金额。", "RuleTemplateService_0", "taxc-bdtaxr-common"));
			return;
		}
		Long fieldEntityId = amountfield.getLong("id");
		QFilter tableFilter = new QFilter("id", "=", tableEntityId);
		String fieldname = amountfield.getString("fieldname");
		QFilter fieldFilter = new QFilter("entryentity.id", "=", fieldEntityId);
		DynamicObject obj = QueryServiceHelper.queryOne("tctb_custom_datasource", "entryentity.accesslogic",
				new QFilter[] { tableFilter, fieldFilter });
		if (obj != null) {
			openAdvancedConfPage(advanceConfDto, formView, focusRow, tableEntityId, entity,
					"setadvancedconf" + entitySuffix, plugin, obj.getString("entryentity.accesslogic"));
		}
	}

	/**
	 * 打开配置页面
	 * 
	 * @param advanceConfDto 高级配置dto
	 * @param formView       视图
	 * @param rowIndex       行
	 * @param entityId       实体id
	 * @param entityNumber   实体编码
	 * @param actionId       actionid
	 * @param plugin         加载表单插件
	 * @param accesslogic    字段访问逻辑
	 */
	public static void openAdvancedConfPage(AdvanceConfDto advanceConfDto, IFormView formView, int rowIndex,
			long entityId, String entityNumber, String actionId, IFormPlugin plugin, String accesslogic) {

		// Builds the show parameter for the modal advanced-config page; every value the page reads
		// arrives as a custom parameter.
		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("bdtaxr_advancedconf");
		// The callback is bound to the calling plugin with actionId as its key, so the plugin's
		// close handling can tell which config button the page returned from.
		CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		formshowParameter.setCustomParam("entityId", entityId);
		// The page's entityNumber parameter comes from the dto's table number; the entityNumber
		// argument is not read here.
		formshowParameter.setCustomParam("entityNumber", advanceConfDto.getTableNumber());
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// advancedConfData holds the field's access logic from the datasource, and
		// advancedConfValue holds the current configuration JSON.
		formshowParameter.getCustomParams().put("advancedConfData", accesslogic);
		// 高级配置数据
		formshowParameter.getCustomParams().put("advancedConfValue", advanceConfDto.getAdvancedconfjson());
		// The remaining dto values (data type, rates, key, exchange-rate JSON, read-only flag,
		// difference invoice) are handed over unchanged for the page to use.
		formshowParameter.getCustomParams().put("datatype", advanceConfDto.getDatatype());
		formshowParameter.getCustomParams().put("vatrate", advanceConfDto.getVatrate());
		formshowParameter.getCustomParams().put("yzvatrate", advanceConfDto.getYzvatrate());
		formshowParameter.getCustomParams().put("jsbl", advanceConfDto.getJsbl());
		formshowParameter.getCustomParams().put("advanceconfKey", advanceConfDto.getAdvanceconfKey());
		formshowParameter.getCustomParams().put("convert_rate_json", advanceConfDto.getConvertExrateJson());
		formshowParameter.getCustomParams().put("onlyRead", advanceConfDto.getOnlyRead());
		formshowParameter.getCustomParams().put("differenceinvoice", advanceConfDto.getDifferenceInvoice());

		formView.showForm(formshowParameter);
	}

	/**
	 * 设置表，字段，主体规则的过滤
	 * 
	 * @param evt       选择器参数事件
	 * @param dataModel 数据模型
	 * @param formView  视图
	 */
	public static void setRuleConfig(BeforeF7SelectEvent evt, IDataModel dataModel, IFormView formView) {
		// The name of the property whose F7 is opening decides which filter branch runs; any other
		// field is left untouched.
		String fieldName = evt.getProperty().getName();
		// 表体字段
		if (fieldName.equals("amountfield")) {
			// The amount field lives in entryentity, so the table is read from that entry's
			// current row.
			int rowIndex = dataModel.getEntryCurrentRowIndex("entryentity");
			// 获取数据源的值
			DynamicObject tabletype = (DynamicObject) dataModel.getValue("table", rowIndex);
			// The amount-field list is filtered by table id, so with no table chosen the F7 is
			// cancelled.
			if (tabletype == null) {
				formView.showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateService_1", "taxc-bdtaxr-common"));
				evt.setCancel(true);
				return;
			}
			// 根据数据源过滤字段
			QFilter id = new QFilter("tableid", "=", tabletype.get("id"));
			// The cast assumes the F7 opens a list view, because the filter is set on its list
			// filter parameter.
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			formShowParameter.getListFilterParameter().setFilter(id);
			// 当前单据
			String entityName = ((BasedataEdit) evt.getSource()).getView().getFormShowParameter().getFormId();
			// The form id of the view that owns the picker decides the rule type. On the
			// reduce-rule form with table tdm_balance_new, the table filter is replaced by table
			// AND (debitlocalcurrency OR creditlocalcurrency).
			if (RuleTypeEnum.REDUCE.getEntry().equals(entityName)
					&& "tdm_balance_new".equals(tabletype.get("name"))) {
				// 过滤器
				QFilter fieldFilter = new QFilter("fieldname", "=", "debitlocalcurrency")
						.or(new QFilter("fieldname", "=", "creditlocalcurrency"));
				formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
			}
			// On the income-rule form the same narrowing applies, but only when the taxation's
			// number is "MS" and the table is tdm_balance_new.
			if (RuleTypeEnum.INCOME.getEntry().equals(entityName)) {
				DynamicObject taxation = (DynamicObject) dataModel.getValue("taxation");
				if (null != taxation && taxation.getString("number").equals("MS")
						&& "tdm_balance_new".equals(tabletype.get("name"))) {
					// 过滤器
					QFilter fieldFilter = new QFilter("fieldname", "=", "debitlocalcurrency")
							.or(new QFilter("fieldname", "=", "creditlocalcurrency"));
					formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
				}

			}

		}

		// 表头表字段
		if (fieldName.equals("table")) {
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// 表以业务单元过滤
			DynamicObject org = (DynamicObject) dataModel.getValue("org");
			// With an org chosen, the table list is shown in that org's scope; with none, the list
			// keeps its default scope.
			if (org != null) {
				formShowParameter.setUseOrgId(org.getLong("id"));
			}
			// 根据页面FormId获取对应规则类型
			String formId = formView.getFormShowParameter().getFormId();
			// A blank rule type for this form leaves the table list without an id filter.
			String ruleType = RuleCodeEnum.getRuleType(formId);
			if (StringUtil.isNotBlank(ruleType)) {
				QFilter filter = new QFilter("basedataid.billno", "=", ruleType);
				DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id",
						new QFilter[] { filter });
				// The allowed tables are the ids of the tctb_datasource_pkrules rows whose
				// basedataid.billno matches the rule type.
				formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in",
						collection.stream().map((e) -> e.getLong("id")).collect(Collectors.toList())));
			}
		}
	}

	/**
	 * 获取高级配置默认值
	 * 
	 * @param dataModel 数据模型
	 * @param rowIndex  选中行
	 * @param tabletype 选中表
	 */
	public static void setAdvanceConfDefaultValue(IDataModel dataModel, int rowIndex, DynamicObject tabletype,
			DynamicObject amountfield, String advancedconf, String advancedconfjson) {
		// 获取表体当前的字段的值
		if (null == amountfield || null == tabletype) {
			// With no field or table there is nothing to look up, and the model keeps its current
			// values.
			return;
		}
		String tableName = tabletype.getString("name");
		String amountfieldName = amountfield.getString("fieldname");
		if (StringUtil.isEmpty(amountfieldName)) {
			return;
		}
		// Chooses the table name sent to the default-value service. A child table with a subname
		// uses the subname when the field belongs to the sub entity, and otherwise keeps "name";
		// any other table uses the field's fieldsubname.
		String subName = tabletype.getString("subname");
		if ("true".equals(tabletype.getString("ischild")) && StringUtil.isNotBlank(subName)) {
			CustomSource customSource = new CustomSource();
			customSource.setEntityname(tabletype.getString("entityname"));
			customSource.setSubname(subName);
			customSource.setSelectKeyEntity(amountfield.getString("fieldsubname"));
			if (isSubEntityField(customSource, amountfieldName)) {
				tableName = tabletype.getString("subname");
			}
		} else {
			tableName = amountfield.getString("fieldsubname");
		}
		DynamicObject dataEntity = dataModel.getDataEntity();
		IDataEntityType dataEntityType = dataEntity.getDataEntityType();
		String entityName = dataEntityType.getName();
		String number = "";
		// The item number is sent only if the entity has an item property with a value; otherwise
		// it stays an empty string.
		if (dataEntityType.getProperties().containsKey("item")) {
			// 存在税目字段
			Object value = dataModel.getValue("item");
			if (value != null) {
				DynamicObject item = (DynamicObject) value;
				number = item.getString("number");
			}
		}
		// The remote service is called with entity name, item number, table name and field name,
		// and returns the default configuration JSON.
		String advancedconfjsonvalue = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
				"DefaultAdvanceConfService", "getDefaultValue",
				new Object[] { entityName, number, tableName, amountfieldName });
		// The display name is derived from that JSON through RuleConfigEnum. Name and JSON are
		// written to the two field names the caller passes in.
		String advancedconfvalue = RuleConfigEnum.getRuleConfigName(advancedconfjsonvalue);
		dataModel.setValue(advancedconf, advancedconfvalue);
		dataModel.setValue(advancedconfjson, advancedconfjsonvalue);
	}

	/**
	 * Decides whether a field key belongs to the sub entity rather than the main entity, using the
	 * main entity's metadata.
	 */
	private static boolean isSubEntityField(CustomSource customSource, String selectKey) {
		String[] key = splitSelectKey(selectKey);
		String mainEntity = customSource.getEntityname();
		String subEntity = customSource.getSubname();
		String selectKeyEntity = customSource.getSelectKeyEntity();
		// 获取业务字段
		String selectField = key[0];
		// 获取到主实体，子实体的元数据
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(mainEntity);
		// When the main entity has the field, the outcome depends on which entity the key is said
		// to belong to.
		if (null != mainEntityType.findProperty(selectField)) {
			// If the key entity is the main entity, the field is a main-entity field, so the
			// result is false.
			if (StringUtils.equalsIgnoreCase(selectKeyEntity, mainEntity)) {// 主实体
				return false;
			} else if (StringUtils.equalsIgnoreCase(selectKeyEntity, subEntity)) {
				if (mainEntityType.findProperty(selectKeyEntity) instanceof EntryProp) {
					return true;
				}
				if (mainEntityType.findProperty(selectKeyEntity) instanceof SubEntryProp) {
					return true;
				}
				return false;
			} else if (mainEntityType.findProperty(selectKeyEntity) instanceof SubEntryProp
					&& StringUtils.equalsIgnoreCase(mainEntityType.findProperty(selectKeyEntity).getParent().getName(),
							subEntity)) {
				return true;
			} else {
				return false;
			}
		} else {
			// When the main entity lacks the field, the key entity's own metadata is consulted;
			// each branch here returns false.
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(selectKeyEntity);
			if (null != entityType && null != entityType.findProperty(selectField)) {
				return false;
			}
		}
		return false;
	}

	private static String[] splitSelectKey(String selectKey) {
		// A key without commas yields a one-element array, so key[0] is always present.
		String[] key = selectKey.split(",");
		return key;
	}

	/**
	 * 保存规则到规则实体
	 * 
	 * @param ruleObject
	 */
	public static void saveRule(DynamicObject ruleObject,  Map<String, Object> customParams) {

		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeDataEntityState(true);
		option.setIncludeComplexProperty(true);
		option.setIncludeCollectionProperty(true);
		option.setIncludeType(false);
		// The whole rule object is serialized to a string and kept in ruledetail_tag on the new
		// record.
		String json = DynamicObjectUtils.serializeDynamicObjToStr(ruleObject);

		// A new tpo_rule record is built from metadata; only number and name are copied over as
		// plain fields.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(TPO_RULE);
		DynamicObject mainObj = new DynamicObject(mainEntityType);
		mainObj.set("number", ruleObject.getString("number"));
		mainObj.set("name", ruleObject.getString("name"));
		// Fixed values: status "A", enabled "1", system rule "1" and master id 0.
		mainObj.set("status", "A");
		mainObj.set("enable", "1");
		mainObj.set("masterid", 0L);
		// groupId is 0 when customParams is null or has no "groupId". Otherwise the value is
		// parsed from its text, so an Integer 12 gives 12L, and non-numeric text throws
		// NumberFormatException.
		Long groupId = customParams == null ? 0l : Long.parseLong(String.valueOf(customParams.getOrDefault("groupId", 0L)));
		mainObj.set("group", groupId);
		mainObj.set("issystem", "1");
		mainObj.set("ruledetail_tag", json);

		RequestContext context = RequestContext.get();
		// The creator is the user of the current request context.
		mainObj.set("creator", context.getUserId());

		// The new record is saved on its own, separate from ruleObject.
		SaveServiceHelper.save(new DynamicObject[] { mainObj });
	}
}
