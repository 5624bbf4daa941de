/*
 * Runs a filter-setup dialog built around one filter grid. When data is bound, it picks which
 * fields of a target entity may be filtered (those matching rows of tctb_datasource_entry),
 * renames their captions and loads any saved filter JSON. While the user picks values through F7
 * lookups, beforeF7Select narrows each lookup by organization, fixed number lists and
 * field-specific custom parameters, and preselects the values the row already holds. On OK, the
 * grid's condition gets default rows for gl_voucher and gl_balance, is serialized to JSON, is
 * turned into readable text with rewritten captions, and is returned to the parent view. The
 * caption rename map lives in the page cache between initFilterCondition and getConfig, so data
 * must be bound before OK is clicked.
 */
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.bdtaxr.common.constant.InvoiceTypeEnum;
import kd.taxc.bdtaxr.common.service.RuleFilterConditionService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

/**
 * Acts both as the form plugin and as the grid's F7 listener; registerListener must run before any
 * lookup can reach beforeF7Select.
 */
public class BillFilterOperPlugin extends AbstractFormPlugin implements BeforeFilterF7SelectListener {

    private static Log logger = LogFactory.getLog(BillFilterOperPlugin.class);

    /**
     * Keys of the custom parameters read from the show parameter and of the map handed back to the
     * parent; filtervalue carries the condition JSON and filterdescription the readable text.
     */
    public static final String BillFilter_entityNumber = "entityNumber";
    public static final String BillFilter_entityId = "entityId";
    public static final String CustParamKey_FilterJson = "filterJson";
    public static final String KEY_FILTERDESCRIPTION = "filterdescription";
    public static final String KEY_FILTER_VALUE = "filtervalue";

    private static final String KEY_BTNCANCEL = "btncancel";

    private static final String KEY_BTNOK = "btnok";

    private static final String Key_filtergridap = "filtergridap";

    private static final String BD_INVOICETYPE = "bd_invoicetype";

    private static final String BOS_ORG = "bos_org";

    public static final String INVOICE_TYPE = "invoice_type";

    /**
     * Page-cache key for the JSON caption map, written by initFilterCondition and read, then
     * removed, by getConfig.
     */
    private static final String REPLACE_MAP_KEY = "replaceMap";

    /**
     * Maps each localized operator phrase to its compare-type id, for parsing descriptions in
     * getCompareTypeAndValDtos. The first phrase in this insertion order that a segment contains
     * decides its compare type. Each phrase starts with a space, so splitting on it leaves the
     * field caption on the left and the value on the right.
     */
    private static final Map<String, String> cnNameToSymbol = new LinkedHashMap<String, String>() {{
        put(getNotInCn(), "34");
        put(getInCn(), "17");
        put(getNotEqualCn(), "83");
        put(getEqualCn(), "67");
        put(getNotContainCn(), "58");
        put(getContainCn(), "59");
        put(getStartWithCn(), "60");
        put(getEndWithCn(), "211");
    }};


    /**
     * Compare-type ids used when building rows and pruning compare types; they repeat the values
     * in cnNameToSymbol, so a change to one must be made in both places.
     */
    private static final String EQUEAL = "67";

    private static final String NOT_EQUEAL = "83";

    private static final String IN = "17";

    private static final String NOT_IN = "34";

    private static final String START_WITH = "60";

    private static final String END_WITH = "211";

    private static final String CONTAIN = "59";

    private static final String NOT_CONTAIN = "58";

    private static final String PERCENT = "%";

    private static final String GL_VOUCHER = "gl_voucher";

    private static final String GL_BALANCE = "gl_balance";

    private static final String ACCOUNT_TYPE = "bd_accountbookstype";

    /**
     * accounttype value that getMainBookId looks up to find the default book type number.
     */
    private static final String BOOK_TYPE_DEFAULT_VALUE = "1";

    /**
     * Value of the billstatus row added by default for gl_voucher, both in afterBindData and in
     * setDefaultFilter.
     */
    private static final String STATUS_DEFAULT_VALUE = "C";

    //jszjtxlx 字段 F7 可选的项目编码
    private static final List<String> jsNumbers = Lists.newArrayList("701020601", "701020602", "701020603", "701020604", "701020605", "701020606",
            "701020607", "701020608", "701020609", "701020610", "701020611", "701020612", "701020613", "701020614", "701020615", "701020616", "701020617");
    //taxassetstype 字段 F7 可选的项目编码
    private static final List<String> suzclbNumber = Lists.newArrayList("701020101", "701020102", "701020103", "701020104", "701020105", "701020106",
            "701020201", "701020202", "701020301", "701020302", "701020303", "701020304", "701020305", "701020306", "701020307", "701020308",
            "701020401", "701020402", "701020403", "701020404", "701020405", "701020501", "701020502");


    @Override
    public void registerListener(EventObject e) {
        // Hooks both buttons to click, and routes every F7 lookup opened from the grid's value
        // cells to beforeF7Select.
        this.addClickListeners(KEY_BTNCANCEL, KEY_BTNOK);
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        filterGrid.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        String fieldName = evt.getFieldName();


        // One map is shared by the field branches below; when more than one matches, later puts
        // land in the same map before it is set again.
        Map<String, Object> hashMap = Maps.newHashMap();


        // For the tccit_tax_acce_diff entity only the type flag is passed; other entities also
        // receive the allowed jsNumbers item codes and the isSpeed flag.
        if (fieldName.equals("jszjtxlx.number") || fieldName.equals("jszjtxlx.name")) {
            Object entityNumber = this.getView().getFormShowParameter().getCustomParams().get("entityNumber");
            if ("tccit_tax_acce_diff".equals(entityNumber)) {
                hashMap.put("type", "acce");
            } else {
                hashMap.put("type", "zcajust");
                hashMap.put("ptNumbers", jsNumbers);
                hashMap.put("isSpeed", "yes");
            }
            evt.setCustomParams(hashMap);
        }
        if (fieldName.equals("taxassetstype.number") || fieldName.equals("taxassetstype.name")) {
            hashMap.put("type", "zcajust");
            hashMap.put("suzclbNumber", suzclbNumber);
            evt.setCustomParams(hashMap);
        }
        // Names are matched by suffix, so an entry-prefixed name such as x.assettype.number also
        // matches; the suffix picks parentNum 1, 2 or 3, and only the transtype branch also asks
        // for the parent node and a caption.
        if (fieldName.endsWith("assettype.number") || fieldName.endsWith("assettype.projectname")) {
            hashMap.put("parentNum", "1");
            evt.setCustomParams(hashMap);
        } else if (fieldName.endsWith("investtype.number") || fieldName.endsWith("investtype.projectname")) {
            hashMap.put("parentNum", "2");
            evt.setCustomParams(hashMap);
        } else if (fieldName.endsWith("transtype.number") || fieldName.endsWith("transtype.projectname")) {
            hashMap.put("parentNum", "3");
            hashMap.put("containParent", Boolean.TRUE);
            hashMap.put("caption", ResManager.loadKDString("投资资产处置交易类型", "BillFilterOperPlugin_0",
                    "taxc-bdtaxr-common", new Object[0]));
            evt.setCustomParams(hashMap);
        }

        // ruletype is read once and reused below, both for the account swap and to skip the
        // organization scan.
        Object ruletype = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        //公有科目表
        if ("public".equals(ruletype) && "tdm_account".equals(evt.getRefEntityId())) {
            // The organization scan further down compares against tdm_account_summary, so this
            // swap also exempts the public chart from that scan.
            evt.setRefEntityId("tdm_account_summary");
        }
        // Invoice-type lookups: only_special keeps numbers 2, 4 and 27. Otherwise the comma list
        // cached by afterBindData limits the numbers, and NO_SPECIAL removes those same three.
        if (BD_INVOICETYPE.equals(evt.getRefEntityId())) {
            String only_special = (String) this.getView().getFormShowParameter().getCustomParam("only_special");
            if (Objects.equals(only_special, "true")) {
                QFilter q = new QFilter("number", "in", Arrays.asList("2", "4", "27"));
                evt.addCustomQFilter(q);
            } else {
                if (StringUtil.isNotBlank(this.getPageCache().get(INVOICE_TYPE))) {
                    // Example: a cached value "2,4" becomes the list [2, 4] for the in filter.
                    QFilter q = new QFilter("number", "in", Arrays.asList(this.getPageCache().get(INVOICE_TYPE).split(",")));
                    evt.addCustomQFilter(q);
                }
                String no_special = (String) this.getView().getFormShowParameter().getCustomParam("NO_SPECIAL");
                if (Objects.equals(no_special, "true")){
                    QFilter q = new QFilter("number", "not in", Arrays.asList("2", "4", "27"));
                    evt.addCustomQFilter(q);
                }
            }
        }
        // Only leaf nodes of the tax-rate tree can be picked for vouchertype fields.
        if ("tpo_tcsd_taxrateentrytree".equals(evt.getRefEntityId()) && fieldName.startsWith("vouchertype.")) {
            evt.addCustomQFilter(new QFilter("isleaf", "=", "1"));
        }

        // yjdeductiontype 只取当前有效的指定叶子节点
        if (fieldName.startsWith("yjdeductiontype.")) {
            QFilter q1 = new QFilter("isleaf", "=", "1");
            evt.addCustomQFilter(q1);
            QFilter q2 = new QFilter("number", "in", Arrays.asList("JJKC011", "JJKC012", "JJKC013", "JJKC021", "JJKC022", "JJKC023", "JJKC015", "JJKC025"));
            evt.addCustomQFilter(q2);
            // Keeps items valid today: start not after now, and end either not before now or
            // empty.
            QFilter q3 = new QFilter("start", "<=", new Date()).and(new QFilter("end", ">=", new Date()).or(new QFilter("end", "is null", null)));
            evt.addCustomQFilter(q3);
        }

        // Set when a platform base-data or assistant-data filter was added; in that case the
        // organization-field scan below is skipped.
        boolean isAddExtendFilter = false;
        String orgid = (String) this.getView().getFormShowParameter().getCustomParam("orgid");

        if (StringUtil.isNotBlank(orgid)) {
            // orgid must parse as a long; a non-numeric value throws here.
            QFilter userQfilter = BaseDataServiceHelper.getBaseDataFilter(evt.getRefEntityId(), Long.parseLong(orgid));
            if (userQfilter != null) {
                evt.getCustomQFilters().add(userQfilter);
                isAddExtendFilter = true;
            }
        }
        //辅助资料特殊处理
        if("bos_assistantdata_detail".equalsIgnoreCase(evt.getRefEntityId())){
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParams().get("entityNumber");
            if(StringUtil.isNotBlank(orgid) && StringUtils.isNotBlank(entityNumber)){
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                // The base-data field is the first segment of the grid field name, so field.number
                // gives field.
                String baseDataField = fieldName.split("\\.")[0];
                // Only assistant-data properties carry an assistant type id; the platform filter
                // is then also narrowed to that group id.
                if(mainEntityType.findProperty(baseDataField) instanceof AssistantProp) {
                    AssistantProp assistantProp = (AssistantProp) mainEntityType.findProperty(baseDataField);
                    String assttypeId = assistantProp.getAsstTypeId();
                    QFilter userQfilter = AssistantDataServiceHelper.getAssistantDataFilter(ObjectUtils.toLong(assttypeId), ObjectUtils.toLong(orgid));
                    if(userQfilter != null){
                        userQfilter.and(new QFilter("group.id","=",ObjectUtils.toLong(assttypeId)));
                        evt.getCustomQFilters().add(userQfilter);
                        isAddExtendFilter = true;
                    }
                }
            }
        }
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filteList = filterCondition.getFilterRow();
        // Row indexes are zero-based against the saved rows. An index equal to the list size is a
        // new row with nothing to preselect, a smaller one is an existing row, and a larger one
        // means earlier rows were left empty.
        int rowIndex = evt.getRowIndex();
        // 当前选中行之前不能存在未配置的行
        if (rowIndex > filteList.size()) {
            // The message shows a one-based number, so rowIndex 3 reads as row 4; cancelling keeps
            // the lookup from opening.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行之前存在配置行未配置数据的情况，请先配置好。",
                    "BillFilterOperPlugin_1", "taxc-bdtaxr-common", new Object[0]), rowIndex + 1));
            evt.setCancel(true);
        } else {
            List<QFilter> qFilterList = new ArrayList<>(16);
            // For an existing row, its current values become an in filter on the referenced key,
            // so their ids can be looked up for preselection.
            if (rowIndex != filteList.size()) {
                SimpleFilterRow simpleFilterRow = filteList.get(rowIndex);
                List<FilterValue> value = (List) simpleFilterRow.getValue();
                QFilter q1 = new QFilter(evt.getRefPropKey(), "in", value.stream().map(FilterValue::getValue).collect(Collectors.toList()));
                qFilterList.add(q1);
            }

            QFilter q2 = null;
            String refEntityId = evt.getRefEntityId();

            // The labeled block lets the field loop leave everything at once when no organization
            // field is found.
            orgFilter:
            {
                // Skipped for the public summary chart and whenever an extension filter was
                // already applied.
                if (!"public".equals(ruletype) || !"tdm_account_summary".equals(evt.getRefEntityId())) {
                    if (!isAddExtendFilter) {
                        EntityInfo entityById = MetadataUtil.getEntityById(refEntityId);
                        List<EntityField> fieldList = entityById.getFieldList();
                        Iterator fieldIterator = fieldList.iterator();

                        while (true) {
                            if (!fieldIterator.hasNext()) {
                                break orgFilter;
                            }

                            EntityField entityField = (EntityField) fieldIterator.next();
                            // The first field that has a database column and references bos_org
                            // gets an equality filter on orgid. That filter goes both to the
                            // lookup and to the preselection query, and the scan stops there.
                            if (StringUtil.isNotEmpty(entityField.getColumnName()) && "bos_org".equals(entityField.getBaseEntityId()) && StringUtil.isNotBlank(orgid)) {
                                q2 = new QFilter(entityField.getFieldId(), "=", Long.parseLong(orgid));
                                qFilterList.add(q2);
                                evt.addCustomQFilter(q2);
                                break;
                            }
                        }
                    }
                }

            }

            // Copied into an array because QueryServiceHelper.query takes a QFilter array.
            QFilter[] qFilters = new QFilter[qFilterList.size()];

            for (int i = 0; i < qFilters.length; ++i) {
                qFilters[i] = qFilterList.get(i);
            }

            // Preselection runs only for existing rows; the query applies the row-value filter
            // together with any organization filter, so values outside the organization are not
            // preselected.
            if (rowIndex != filteList.size()) {
                DynamicObjectCollection ids = QueryServiceHelper.query(refEntityId, "id", qFilters);
                evt.setSelectedIds(ids.stream().map((e) -> {
                    return e.get("id");
                }).toArray());
            }
        }
    }


    private void addExtendFilter(BeforeFilterF7SelectEvent evt, Object ruletype) {
        QFilter userQfilter = BaseDataServiceHelper.getBaseDataFilter(evt.getRefEntityId(), Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("orgid")));
        evt.getCustomQFilters().add(userQfilter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(BillFilter_entityNumber);
        // The comma list cached here is read by beforeF7Select; it is stored even when
        // entityNumber is blank, though everything after the check needs the entity number.
        this.getPageCache().put(INVOICE_TYPE, InvoiceTypeEnum.getEnumByEntityId(entityNumber));
        // The cast expects entityId to be passed as a Long; it keys the datasource query in
        // initFilterCondition.
        Long entityid = (Long) this.getView().getFormShowParameter().getCustomParam(BillFilter_entityId);
        Object filterName = this.getView().getFormShowParameter().getCustomParam("filterName");
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        initFilterCondition(entityid, entityNumber, filterName);

        String filterJson = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_FilterJson);

        // 总账凭证/余额表未配置过滤条件时，加默认账簿类型及凭证状态条件
        if ((GL_VOUCHER.equals(entityNumber) || GL_BALANCE.equals(entityNumber)) && StringUtils.isBlank(filterJson)) {
            // Default rows: booktype.number equal to the main book number for both ledger
            // entities, plus billstatus with value C for gl_voucher only.
            FilterCondition filterCondition = new FilterCondition();
            List<SimpleFilterRow> filteList = new ArrayList<>(2);
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(getMainBookId());
            filteList.add(new SimpleFilterRow("", EQUEAL, "booktype.number", "", "0", Collections.singletonList(filterValue)));
            if (GL_VOUCHER.equals(entityNumber)) {
                FilterValue filterValue1 = new FilterValue();
                filterValue1.setValue(STATUS_DEFAULT_VALUE);
                filteList.add(new SimpleFilterRow("", "105", "billstatus", "", "0", Collections.singletonList(filterValue1)));
            }

            // Serialized with the same binder setup as getConfig, so setDataFilter can read these
            // defaults back like saved JSON.
            String modelType = "DynamicFormModel";
            DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
            DcJsonSerializer ser = new DcJsonSerializer(binder);
            binder.setWriteInheritFlag(true);
            filterCondition.setFilterRow(filteList);
            Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
            filterJson = SerializationUtils.toJsonString(filterConditionMap);
        }

        if (!StringUtils.isBlank(filterJson)) {
            setDataFilter(filterJson, entityNumber);
        }
    }


    /**
     * Builds the grid's column list. Only entity columns that match a configured datasource row
     * survive, captions are renamed, and each rename goes into replaceMap for getConfig. Existing
     * rows of the grid condition are cleared first, so the grid starts empty before setDataFilter
     * fills it.
     */
    private void initFilterCondition(Long entityid, String entityNumber, Object filterName) {


        FilterGrid filterGrid = this.getControl(Key_filtergridap);

        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = filterGridState.getFilterCondition();
        fc.getFilterRow().clear();

        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);


        // 加总账余额表字段别名
        if (GL_BALANCE.equals(entityNumber)) {
            // 账簿
            ((DynamicProperty) entityType.getFields().get("org")).setAlias("forgid");
            // 账簿类型
            ((DynamicProperty) entityType.getFields().get("booktype")).setAlias("fbooktypeid");
            // 会计期间
            ((DynamicProperty) entityType.getFields().get("period")).setAlias("FPERIODID");
            // 截至期间
            ((DynamicProperty) entityType.getFields().get("endperiod")).setAlias("FENDPERIODID");
            // 科目表
            ((DynamicProperty) entityType.getFields().get("accounttable")).setAlias("faccounttableid");
            // 科目
            ((DynamicProperty) entityType.getFields().get("account")).setAlias("FACCOUNTID");
            // 辅助核算维度
            ((DynamicProperty) entityType.getFields().get("assgrp")).setAlias("fassgrpid");
            // 币别
            ((DynamicProperty) entityType.getFields().get("currency")).setAlias("FCURRENCYID");
            // 计量单位
            ((DynamicProperty) entityType.getFields().get("measureunit")).setAlias("FMEASUREUNITID");
        }
        // For the itp app, tdm_finance_lrb also gets a column alias on its accountbookstype
        // property.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtil.equals("itp",appId)) {
            if (StringUtil.equals("tdm_finance_lrb", entityNumber)) {
                // 会计主体类型
                ((DynamicProperty) entityType.getFields().get("accountbookstype")).setAlias("faccountbookstype");
            }
        }

        // Candidate columns come from the platform's filter columns of the entity; each is a map
        // read here by keys such as type, fieldName, entryEntity, fieldCaption, compareTypes and
        // items.
        List<Map<String, Object>> list = entityTypeUtil.getFilterColumns(entityType);
        // Datasource rows for this table with wherestate 1; a filterName such as "a,b" limits them
        // further to fieldname a or b.
        QFilter tableid = new QFilter("tableid", "=", entityid);
        QFilter wherestate = new QFilter("wherestate", "=", "1");
        QFilter[] qFilters = new QFilter[]{tableid, wherestate};
        if (filterName != null) {
            String[] splitFieldname = String.valueOf(filterName).split(",");
            QFilter fieldname = new QFilter("fieldname", "in", splitFieldname);
            qFilters = new QFilter[]{tableid, wherestate, fieldname};
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctb_datasource_entry", "fieldname,bizsubname", qFilters);


        // Old caption mapped to new caption, used to rewrite the readable description built in
        // getConfig.
        Map<String, String> replaceMap = new HashMap<>();

        List<Map<String, Object>> filterColumns = new ArrayList<>();
        list.stream().forEach(filterColumn -> {
            String type = (String) filterColumn.get("type");
            String fieldName = (String) filterColumn.get("fieldName");
            String entryEntity = (String) filterColumn.get("entryEntity");
            Boolean baseData = false;
            // Example: customer.number yields customer; names without a dot are used whole.
            String baseDataField = fieldName;
            if (baseDataField.contains(".")) {
                baseDataField = baseDataField.split("\\.")[0];
            }
            // The property is tested for BasedataProp only when MetadataUtil.isSubEntityField
            // accepts the field; otherwise baseData stays false.
            if (MetadataUtil.isSubEntityField(entityNumber, entryEntity, entryEntity, baseDataField)) {
                baseData = entityType.findProperty(baseDataField) instanceof BasedataProp;
            }
            // Effectively-final copy so the inner lambda can read it.
            Boolean baseDataNew = baseData;

            logger.info("==BillFilterOperPlugin==type===fieldName=fieldCaption={}=={}={}", type, fieldName, filterColumn.get("fieldCaption"));
            // Each column is compared with every datasource row; a column reaches filterColumns
            // only when some row matches it.
            dynamicObjects.parallelStream().forEach(dynamicObject -> {
                String bizsubname = dynamicObject.getString("bizsubname");
                // Base-data, enum and base-data-property columns match the row's fieldname exactly
                // or by the first segment of a two-part name, so row customer admits both
                // customer.number and customer.name. Other columns need an exact match.
                if ("basedata".equals(type) || "enum".equals(type) || baseDataNew) {

                    if (fieldName.equals(dynamicObject.getString("fieldname")) || (fieldName.split("\\.").length == 2 && fieldName.split("\\.")[0].equals(dynamicObject.getString("fieldname")))) {
                        String oldCaption = (String) filterColumn.get("fieldCaption");
                        //投资资产处置
                        if (entityNumber.equals("tccit_invest_dispose")) {
                            // Captions here are split on dots: transtype and assetlosstype keep
                            // the second part, others the first. A caption already in
                            // filterColumns is skipped, so each shows once; for example, caption
                            // A.B on transtype.number becomes B. This branch adds nothing to
                            // replaceMap.
                            String newCaption = fieldName.startsWith("transtype.") || fieldName.startsWith("assetlosstype.") ? oldCaption.split("\\.")[1] : oldCaption.split("\\.")[0];
                            boolean anyMatch = filterColumns.stream().anyMatch(s -> s.get("fieldCaption").equals(newCaption));
                            if (anyMatch) {
                                return;
                            }
                            filterColumn.put("fieldCaption", newCaption);
                            filterColumns.add(filterColumn);
                            return;
                        }
                        // For these two table ids, the longnumber and fullname variants of
                        // costcenter and project are hidden.
                        if (860044722440263680L == entityid) {
                            if ("costcenter.longnumber".equals(filterColumn.get("fieldName")) || "costcenter.fullname".equals(filterColumn.get("fieldName"))) {
                                return;
                            }
                        }
                        if (1721626019997405184L == entityid) {
                            if ("project.longnumber".equals(filterColumn.get("fieldName")) || "project.fullname".equals(filterColumn.get("fieldName"))) {
                                return;
                            }
                        }
                        // These two asset columns are hidden for every entity.
                        if ("assetdata.assetclass".equals(filterColumn.get("fieldName")) || "assetdata.assetcode".equals(filterColumn.get("fieldName"))) {
                            return;
                        }
                        String newCaption = oldCaption;
                        // Drops the first four characters when the caption starts with either
                        // localized entry-prefix text.
                        if (newCaption.startsWith(ResManager.loadKDString("分录体", "BillFilterOperPlugin_2", "taxc-bdtaxr-common", new Object[0]))
                                || newCaption.startsWith(ResManager.loadKDString("单据体", "BillFilterOperPlugin_3", "taxc-bdtaxr-common", new Object[0]))) {
                            newCaption = newCaption.substring(4);
                        }
                        //发票实体的税率字段：NO_TAXRATE 时不展示，否则统一标题
                        if ((entityNumber.equals("sim_vatinvoice") || entityNumber.equals("sim_vatinvoice_vehicles")) && "taxrate".equals(dynamicObject.getString("fieldname"))) {
                            // With NO_TAXRATE the tax-rate column is dropped before it reaches
                            // filterColumns or replaceMap.
                            if (Objects.equals(this.getView().getFormShowParameter().getCustomParam("NO_TAXRATE"), "true")){return;}
                            newCaption = ResManager.loadKDString("税率", "BillFilterOperPlugin_4", "taxc-bdtaxr-common", new Object[0]);
                        }
                        // For tccit_develop_jjkc the longnumber and fullname variants of
                        // yjdeductiontype are hidden.
                        if ("tccit_develop_jjkc".equals(entityNumber) && ("yjdeductiontype.longnumber".equals(filterColumn.get("fieldName")) || "yjdeductiontype.fullname".equals(filterColumn.get("fieldName")))) {
                            return;
                        }
                        filterColumn.put("fieldCaption", newCaption);
                        replaceMap.put(oldCaption, newCaption);
                        filterColumns.add(filterColumn);
                    }
                } else if (fieldName.equals(dynamicObject.getString("fieldname"))) {
                    // Plain columns take the datasource row's bizsubname as caption; the old
                    // caption is recorded first so the description can be rewritten later.
                    replaceMap.put((String) filterColumn.get("fieldCaption"), bizsubname);
                    filterColumn.put("fieldCaption", bizsubname);
                    // 总账核算维度只保留“在……中”“不在……中”
                    if (fieldName.equals("assgrp") && (GL_VOUCHER.equals(entityNumber) || GL_BALANCE.equals(entityNumber))) {
                        ((List<CompareTypeDto>) filterColumn.get("compareTypes"))
                                .removeIf(dto -> !dto.getId().equals(IN) && !dto.getId().equals(NOT_IN));
                    }
                    // For the swczsyss enum of tccit_invest_dispose, the rule code decides which
                    // single item remains, value 1 or value 2; other codes keep all items.
                    // ruleCode must be present, since equals is called on it.
                    if (fieldName.equals("swczsyss") && "tccit_invest_dispose".equals(entityNumber)) {
                        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                        if (customParams.get("ruleCode").equals("RULE-CIT-HJ-SRTZ-TZZCCZSY")) {
                            ((List<ValueMapItem>) filterColumn.get("items")).removeIf(s -> !s.getValue().equals("1"));
                        } else if (customParams.get("ruleCode").equals("RULE-CIT-HJ-ZCTZ-ZCSS-01")) {
                            ((List<ValueMapItem>) filterColumn.get("items")).removeIf(s -> !s.getValue().equals("2"));
                        }
                    }
                    filterColumns.add(filterColumn);
                }
            });

        });
        logger.info("==BillFilterOperPlugin==entityType:" + entityNumber + "==size:" + list.size() + "==data:" + list.stream().map(e -> e.get("fieldName")).collect(Collectors.toList()));
        logger.info("==BillFilterOperPlugin==dynamicObjects==size:" + dynamicObjects.size() + "==data:" + dynamicObjects.stream().map(e -> e.get("fieldname")).collect(Collectors.toList()));
        logger.info("==BillFilterOperPlugin==filterColumns==size:" + filterColumns.size() + "==data:" + filterColumns.stream().map(e -> e.get("fieldName")).collect(Collectors.toList()));
        // Stored as JSON because the page cache holds strings; getConfig parses it back.
        this.getPageCache().put(REPLACE_MAP_KEY, SerializationUtils.toJsonString(replaceMap));
        // Columns, entity number and the cleared condition are pushed to the grid before the
        // control is refreshed.
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityNumber);
        filterGrid.SetValue(fc);
        this.getView().updateView(Key_filtergridap);
    }

    /**
     * Parses saved condition JSON into a FilterCondition. The serializer is given the
     * FilterCondition and SimpleFilterRow types so rows come back as SimpleFilterRow. assgrp rows
     * are then restored from the description before the grid takes the condition.
     */
    private void setDataFilter(String dataFilter, String entityNumber) {

        Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(dataFilter, Map.class);
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));

        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);

        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);

        FilterGrid filterGrid = this.getControl(Key_filtergridap);

        updateAssgrpToOrigin(filterCondition, entityNumber);

        filterGrid.SetValue(filterCondition);
    }

    /**
     * Ledger entities only: sets value and compare type on assgrp rows from the description text,
     * pairing the k-th assgrp row with the k-th parsed entry. assgrp rows beyond the parsed count
     * keep their JSON values.
     */
    private void updateAssgrpToOrigin(FilterCondition filterCondition, String entityNumber) {

        if (!GL_VOUCHER.equals(entityNumber) && !GL_BALANCE.equals(entityNumber)) {
            return;
        }

        String description = (String) this.getView().getFormShowParameter().getCustomParam("description");
        List<CompareTypeAndValDto> dtos = getCompareTypeAndValDtos(description, filterCondition.getFilterRow());

        int i = 0;
        for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
            if ("assgrp".equals(filterRow.getFieldName()) && i < dtos.size()) {
                CompareTypeAndValDto dto = dtos.get(i);
                filterRow.setValue(dto.getValue());
                filterRow.setCompareType(dto.getCompareType());
                i++;
            }

        }
    }

    /**
     * Parses the readable description into a compare type and values for each segment that
     * mentions the localized accounting-dimension or accounting-item text. Segment i is paired
     * with filter row i to strip its brackets, so segments and rows must line up one to one.
     */
    private List<CompareTypeAndValDto> getCompareTypeAndValDtos(String description, List<SimpleFilterRow> filterRows) {

        // No description yields an empty list, leaving every assgrp row as stored.
        if (null == description) {
            return new ArrayList<>();
        }

        List<CompareTypeAndValDto> result = new LinkedList<>();
        // The localized text is used as a regular expression, so its default form splits on either
        // conjunction.
        String[] filterDescs = description.split(ResManager.loadKDString("或者|并且", "BillFilterOperPlugin_5", "taxc-bdtaxr-common", new Object[0]));
        for (int i = 0; i < filterDescs.length; i++) {
            if (filterDescs[i].contains(ResManager.loadKDString("核算维度", "BillFilterOperPlugin_6", "taxc-bdtaxr-common", new Object[0]))
                    || filterDescs[i].contains(ResManager.loadKDString("核算项目", "BillFilterOperPlugin_7", "taxc-bdtaxr-common", new Object[0]))) {

                String desc = getTrimedDesc(filterDescs[i], filterRows.get(i));

                for (Map.Entry<String, String> entry : cnNameToSymbol.entrySet()) {
                    if (desc.contains(entry.getKey())) {

                        String[] parts = desc.split(entry.getKey());

                        // A phrase that occurs more than once gives more than two parts and the
                        // segment is skipped; break stops after the first phrase found either way.
                        if (parts.length == 2) {
                            CompareTypeAndValDto dto = new CompareTypeAndValDto();
                            dto.setCompareType(entry.getValue());
                            List<FilterValue> filterValues = new ArrayList<>();
                            dto.setValue(filterValues);
                            String input = parts[1].trim();
                            // Example with default texts: segment "dimension 在……中 A;B" matches the
                            // in phrase and parts[1] trims to "A;B". For IN or NOT_IN that becomes
                            // two values, A and B; any other operator keeps "A;B" as one value.
                            if (input.contains(";") && (entry.getValue().equals(NOT_IN) || entry.getValue().equals(IN))) {
                                String[] vals = input.split(";");
                                for (String val : vals) {
                                    FilterValue filterValue = new FilterValue();
                                    filterValue.setValue(val);
                                    filterValues.add(filterValue);
                                }
                            } else {
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue(input);
                                filterValues.add(filterValue);
                            }
                            result.add(dto);
                        }
                        break;
                    }
                }

            }
        }
        return result;
    }

    /**
     * Trims, removes as many leading and trailing characters as the row's bracket strings are
     * long, then trims again. Example: " (x 等于 1) " with brackets "(" and ")" gives "x 等于 1". Both
     * bracket getters must return non-null strings.
     */
    private String getTrimedDesc(String filterDesc, SimpleFilterRow filterRow) {
        String leftBracket = filterRow.getLeftBracket();
        String rightBracket = filterRow.getRightBracket();
        filterDesc = filterDesc.trim();
        return filterDesc.substring(leftBracket.length(), filterDesc.length() - rightBracket.length()).trim();

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Buttons are matched case-insensitively on the control key; other clicks only reach the
        // superclass.
        String key = ((Control) evt.getSource()).getKey();
        if (KEY_BTNOK.equalsIgnoreCase(key)) {
            returnDataToParent();
        } else if (KEY_BTNCANCEL.equalsIgnoreCase(key)) {
            getView().close();
        }
    }


    private void returnDataToParent() {

        // The map is returned to the parent and the dialog closed even when default-filter
        // validation reported an error.
        Map<String, Object> ret = getConfig();
        getView().returnDataToParent(ret);
        getView().close();
    }

    private Map<String, Object> getConfig() {
        // Builds the result map. setDefaultFilter runs first and may append rows to the live list,
        // so for gl_voucher and gl_balance the list is never empty here and always yields JSON.
        List<String> errors = new ArrayList<>();


        Map<String, Object> data = new HashMap<>();
        data.put(KEY_FILTER_VALUE, "");
        data.put(KEY_FILTERDESCRIPTION, "");
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filteList = filterCondition.getFilterRow();
        setDefaultFilter(filterGrid, filteList, errors);
        if (errors.size() != 0) {
            // Only the first error is shown, and on the parent view, since this dialog closes
            // right after.
            getView().getParentView().showTipNotification(errors.get(0));
        }
        if (filteList == null || filteList.isEmpty()) {
            return data;
        }
        String modelType = "DynamicFormModel";
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        binder.setWriteInheritFlag(true);
        Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
        String filterJson = SerializationUtils.toJsonString(filterConditionMap);

        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");

        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // The readable description comes from FilterBuilder over the entity metadata; field types
        // are adjusted before buildFilter, and the user and time services are set before it runs.
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        for (FilterRow f : filterBuilder.getFilterObject().getFilterRows()) {
            if (f.getFilterField().getFieldName().equals("assgrp")) {
                // 核算维度按文本字段构建过滤
                f.getFilterField().setFieldType(-9);
            }
        }
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        String filter = filterBuilder.getFilterObject().getFilter();

        String replaceMapStr =this.getPageCache().get(REPLACE_MAP_KEY);
        if(StringUtils.isNotBlank(replaceMapStr)){
            Map<String, String> replaceMap = (Map<String, String>)SerializationUtils.fromJsonString(replaceMapStr, Map.class) ;
            List<Map.Entry<String, String>> entryList = new ArrayList<>(replaceMap.entrySet());
            // Longer captions are replaced first, so a caption that begins a longer one, like Tax
            // and Tax rate, cannot alter part of the longer caption before that caption's own
            // entry is applied.
            entryList.sort((e1, e2) -> e2.getKey().length() - e1.getKey().length());
            for (Map.Entry<String, String> entry : entryList) {
                String msg = ResManager.loadKDString("税务资产类别",
                        "BillFilterOperPlugin_8", "taxc-bdtaxr-common", new Object[0]);
                // Once the text contains the localized asset-category caption, only the current
                // entry is replaced and the loop ends, leaving any remaining entries unapplied.
                if(filter.contains(msg)){
                    filter = filter.replace(entry.getKey(), entry.getValue());
                    break;
                }
                filter = filter.replace(entry.getKey(), entry.getValue());
            }
        }

        // 过滤完后删除
        this.getPageCache().remove(REPLACE_MAP_KEY);

        data.put(KEY_FILTER_VALUE, filterJson);
        data.put(KEY_FILTERDESCRIPTION, filter);

        return data;
    }

    private void setDefaultFilter(FilterGrid filterGrid, List<SimpleFilterRow> filteList, List<String> errors) {
        // Ledger entities only: notes whether a booktype row and, for vouchers, a billstatus row
        // exist, and validates each assgrp row. It then appends the missing defaults to the grid's
        // live row list; rows without a field name are ignored.
        if (GL_VOUCHER.equals(filterGrid.getEntityNumber()) || GL_BALANCE.equals(filterGrid.getEntityNumber())) {
            boolean isSetBookType = false;
            boolean isSetBillStatus = false;
            for (SimpleFilterRow filterRow : filteList) {
                if (null != filterRow.getFieldName()) {
                    if (filterRow.getFieldName().startsWith("booktype")) {
                        isSetBookType = true;
                        continue;
                    }
                    if (GL_VOUCHER.equals(filterGrid.getEntityNumber()) && filterRow.getFieldName().startsWith("billstatus")) {
                        isSetBillStatus = true;
                        continue;
                    }
                    if ((GL_BALANCE.equals(filterGrid.getEntityNumber()) ||
                            GL_VOUCHER.equals(filterGrid.getEntityNumber())) &&
                            filterRow.getFieldName().equals("assgrp")) {
                        //校验核算维度条件
                        packageFilter(filterRow, errors);
                    }


                }
            }
            if (!isSetBookType) {
                FilterValue filterValue = new FilterValue();
                // getMainBookId returns null when no book type matches; the row is then added with
                // a null value.
                filterValue.setValue(getMainBookId());
                filteList.add(new SimpleFilterRow("", EQUEAL, "booktype.number", "", "0", Collections.singletonList(filterValue)));
            }
            if (!isSetBillStatus && GL_VOUCHER.equals(filterGrid.getEntityNumber())) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(STATUS_DEFAULT_VALUE);
                filteList.add(new SimpleFilterRow("", "105", "billstatus", "", "0", Collections.singletonList(filterValue)));
            }
        }
    }

    private String getMainBookId() {
        // Number of the first account book type whose accounttype is 1, or null when none exists.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ACCOUNT_TYPE, "number", new QFilter[]{new QFilter("accounttype", "=", BOOK_TYPE_DEFAULT_VALUE)});
        return null == dynamicObject ? null : dynamicObject.getString("number");
    }

    private void packageFilter(SimpleFilterRow filterRow, List<String> errors) {
        // validAsstact may add messages to errors; an empty result clears the row's values and
        // adds one more message.
        Set<String> oldCaptionSet = RuleFilterConditionService.validAsstact(filterRow, errors);
        //如果oldCaption个数为0，则核算维度条件置空
        if (oldCaptionSet.size() == 0) {
            filterRow.setValue(new ArrayList<>());
            errors.add(ResManager.loadKDString("输入的核算维度条件无匹配值，核算维度过滤条件已置空.",
                    "BillFilterOperPlugin_9", "taxc-bdtaxr-common", new Object[0]));
        }
    }


    private static String getEqualCn() {
        // Operator phrases, each with a leading space, used as keys of cnNameToSymbol; a
        // description is parsed only when it uses the same localized wording.
        return ResManager.loadKDString(" 等于", "BillFilterOperPlugin_10", "taxc-bdtaxr-common", new Object[0]);
    }

    private static String getNotEqualCn() {
        return ResManager.loadKDString(" 不等于", "BillFilterOperPlugin_11", "taxc-bdtaxr-common", new Object[0]);
    }

    private static String getContainCn() {
        return ResManager.loadKDString(" 包含", "BillFilterOperPlugin_12", "taxc-bdtaxr-common", new Object[0]);
    }

    private static String getNotContainCn() {
        return ResManager.loadKDString(" 不包含", "BillFilterOperPlugin_13", "taxc-bdtaxr-common", new Object[0]);
    }

    private static String getStartWithCn() {
        return ResManager.loadKDString(" 以……开始", "BillFilterOperPlugin_14", "taxc-bdtaxr-common", new Object[0]);
    }

    private static String getEndWithCn() {
        return ResManager.loadKDString(" 以……结束", "BillFilterOperPlugin_15", "taxc-bdtaxr-common", new Object[0]);
    }

    private static String getInCn() {
        return ResManager.loadKDString(" 在……中", "BillFilterOperPlugin_16", "taxc-bdtaxr-common", new Object[0]);
    }

    private static String getNotInCn() {
        return ResManager.loadKDString(" 不在……中", "BillFilterOperPlugin_17", "taxc-bdtaxr-common", new Object[0]);
    }

}
