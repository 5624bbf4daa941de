/*
 * A bill form plugin that shows, hides, requires and pre-fills an accounting organization field
 * and business dimension fields, based on the provision and tax share plans found for the selected
 * tax organization, the base tax category and today's date. After new data, a copy or a load, it
 * reads the tax org from getOrgField and calls setFiledValueAndStatus. Only new and copied bills
 * also get a default accounting org. The accounting org F7 list is narrowed to orgs related to the
 * tax org. Clicking the dimension name opens a list of mapped business objects, and closedCallBack
 * writes the chosen row back. The accounting org field key is "accountorg" or "accorg", whichever
 * control the form has.
 */
package kd.taxc.bdtaxr.common.plugin;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * Registers itself as the F7 listener of the accounting org field and as the click listener of the
 * dimension name field, so beforeF7Select and click receive those controls' events.
 */
public class ProvisionDimensionPlugin extends AbstractBillPlugIn implements ProvisionDimension, BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        // The form is expected to carry one of the two accounting org keys, and "accountorg" is
        // tried first.
        BasedataEdit accountorg = (BasedataEdit) this.getControl("accountorg");
        if (accountorg == null) {
            accountorg = (BasedataEdit) this.getControl("accorg");
        }
        accountorg.addBeforeF7SelectListener(this);
        TextEdit bizdimensionname = (TextEdit) this.getControl("bizdimensionname");
        // Routes clicks on the dimension name text field to click(), which opens the business
        // object list.
        bizdimensionname.addClickListener(this);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill runs the same defaulting as a new one, so the accounting org is derived
        // again with isInit true.
        this.createNewData();
    }

    private void createNewData() {
        IFormView parentView = this.getView().getParentView();
        // Nothing is set up when the form has no parent view; the fields keep the visibility they
        // already have.
        if (parentView == null) {
            return;
        }
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue(this.getOrgField());
        BasedataEdit accountOrgCtrl = (BasedataEdit) this.getControl("accountorg");
        String accountOrgStr = "accountorg";
        if (accountOrgCtrl == null) {
            accountOrgCtrl = (BasedataEdit) this.getControl("accorg");
            accountOrgStr = "accorg";
        }
        if (taxorg != null) {
            // 设置核算组织、业务维度显隐并赋默认值
            this.setFiledValueAndStatus(taxorg, accountOrgStr, accountOrgCtrl, true);
        } else {
            // Without a tax org no plan can be queried, so every dimension-related field stays
            // hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{accountOrgStr, "bizdimensiontype", "bizdimensionname", "bizdimensionid"});
        }
    }


    //根据税务组织过滤核算组织
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("accountorg".equals(evt.getProperty().getName()) || "accorg".equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(this.getOrgField());
            if (null == org) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织", "ProvisionDimensionPlugin_0", "taxc-bdtaxr-common"));
                evt.setCancel(true);
                return;
            }
            // The same instant is passed as the start and end of the range, so only relations in
            // effect right now are returned.
            Date now = new Date();
            List<Long> accountOrgs = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(org.getLong("id")), now, now);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
            // The list can then offer only the accounting org ids related to the selected tax org.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", accountOrgs));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.createNewData();
    }

    /**
     * 设置核算组织、业务维度显隐并赋默认值
     *
     * @param taxorg
     * @param accountOrg
     * @param accountOrgCtrl
     * @param isInit         是否初始化核算组织
     */
    private void setFiledValueAndStatus(DynamicObject taxorg, String accountOrg, BasedataEdit accountOrgCtrl, boolean isInit) {
        // Both queries use this tax org, the base tax category, the China tax system and today as
        // the date range; only the first row of each result is read.
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Collections.singletonList(taxorg.getLong("id")), this.getBaseTaxCategory(),
                AccrualConstant.TAXSYSTEM_CHINA, new Date(), new Date());
        TaxResult<DynamicObjectCollection> taxtionResult = ProvisionSharePlanDataServiceHelper.queryTaxSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Collections.singletonList(taxorg.getLong("id")), this.getBaseTaxCategory(),
                AccrualConstant.TAXSYSTEM_CHINA, new Date(), new Date());
        // 先隐藏核算组织和业务维度，再按规则打开
        this.getView().setVisible(Boolean.FALSE, new String[]{accountOrg, "bizdimensiontype", "bizdimensionname", "bizdimensionid"});
        if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            DynamicObject entry = taxResult.getData().get(0);
            boolean isdimprovision = entry.getBoolean("ruleentity.rule.isdimprovision");
            String provisiondimension = entry.getString("ruleentity.rule.provisiondimension");
            Long businessdimensionId = entry.getLong("ruleentity.rule.businessdimension.fbasedataid.id");
            setFiledValueAndStatus(taxorg, accountOrg, accountOrgCtrl, isInit, isdimprovision, provisiondimension, businessdimensionId);
        }
        // The tax share plan is handled after the provision plan, so it can reopen and require the
        // accounting org even when the provision rule hid it.
        if (EmptyCheckUtils.isNotEmpty(taxtionResult.getData())) {
            DynamicObject entry = taxtionResult.getData().get(0);
            String taxdimension = entry.getString("ruleentity.rule.provisiondimension");
            // contains is a substring test, so a stored dimension value that mentions "accountorg"
            // anywhere, together with other names, still matches.
            if (taxdimension.contains("accountorg")) {
                //税务计提默认到所属核算组织
                setTaxFiledValueAndStatus(taxorg, accountOrg, accountOrgCtrl, isInit);

            }
        }
    }

    private void setTaxFiledValueAndStatus(DynamicObject taxorg, String accountOrg, BasedataEdit accountOrgCtrl, boolean isInit) {
        if (isInit) {
            // Only on new or copied data is the tax org's default accounting org written; a loaded
            // bill keeps its saved value.
            this.getModel().setValue(accountOrg, OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxorg.getLong("id")).getData());
        }
        // 打开核算组织
        accountOrgCtrl.setMustInput(true);
        this.getView().setVisible(Boolean.TRUE, new String[]{accountOrg});
    }

    /**
     * Makes two independent decisions from the provision rule: one for the accounting org and one
     * for the business dimension pair.
     */
    private void setFiledValueAndStatus(DynamicObject taxorg, String accountOrg, BasedataEdit accountOrgCtrl, boolean isInit, boolean isdimprovision, String provisiondimension, Long businessdimensionId) {
        BasedataEdit bizdimensiontype = (BasedataEdit) this.getControl("bizdimensiontype");
        TextEdit bizdimensionname = (TextEdit) this.getControl("bizdimensionname");
        // For example, with isdimprovision true and a dimension value of "businessdimension", the
        // accounting org is hidden and optional while the dimension fields are shown and required.
        // With isdimprovision false, both groups are hidden whatever the dimension value is.
        if (isdimprovision && provisiondimension.contains("accountorg")) {
            if (isInit) {
                this.getModel().setValue(accountOrg, OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxorg.getLong("id")).getData());
            }
            // 打开核算组织
            accountOrgCtrl.setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{accountOrg});
        } else {
            accountOrgCtrl.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{accountOrg});
        }
        if (isdimprovision && provisiondimension.contains("businessdimension")) {
            // Looks up the org mapping plan named by the rule's business dimension id; the id of
            // its mapobject becomes the default dimension type.
            TaxResult<List<DynamicObject>> result = TaxcOrgMappingDataServiceHelper.getOrgMappingPlanByIds(Collections.singletonList(businessdimensionId));
            Object object = this.getModel().getValue("bizdimensiontype");
            // The default is written only when the type field is still empty, so a saved or
            // user-chosen type is not overwritten. setDataChanged(false) keeps this programmatic
            // value from marking the bill as modified.
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isEmpty(object)) {
                String mapobject = ((DynamicObject) result.getData().get(0)).getDynamicObject("mapobject").getString("id");
                this.getModel().setValue("bizdimensiontype", mapobject);
                this.getModel().setDataChanged(false);
            }
            // The pair is made required even when no default type could be found.
            bizdimensiontype.setMustInput(true);
            bizdimensionname.setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{"bizdimensiontype", "bizdimensionname"});
        } else {
            bizdimensiontype.setMustInput(false);
            bizdimensionname.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"bizdimensiontype", "bizdimensionname"});
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Mirrors createNewData but passes isInit false and has no parent-view check, so loaded
        // bills get visibility and required flags without a new default accounting org.
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue(this.getOrgField());
        BasedataEdit accountOrgCtrl = (BasedataEdit) this.getControl("accountorg");
        String accountOrgStr = "accountorg";
        if (accountOrgCtrl == null) {
            accountOrgCtrl = (BasedataEdit) this.getControl("accorg");
            accountOrgStr = "accorg";
        }
        if (taxorg != null) {
            // 设置核算组织、业务维度显隐并赋默认值
            this.setFiledValueAndStatus(taxorg, accountOrgStr, accountOrgCtrl, false);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{accountOrgStr, "bizdimensiontype", "bizdimensionname", "bizdimensionid"});
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof TextEdit && "bizdimensionname".equals(((TextEdit) source).getKey())) {
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            DynamicObject taxorg = dynamicObject.getDynamicObject(this.getOrgField());
            if (taxorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("税务组织为空，请选择", "ProvisionDimensionPlugin_1", "taxc-bdtaxr-common"));
                return;
            }
            DynamicObject bizdimensiontype = dynamicObject.getDynamicObject("bizdimensiontype");
            if (bizdimensiontype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("业务维度为空", "ProvisionDimensionPlugin_2", "taxc-bdtaxr-common"));
                return;
            }
            // When the form has no skssqq/skssqz fields, the period starts now and has no end.
            // When it has both, both must be filled before the list opens.
            Date skssqq = new Date();
            Date skssqz = null;
            if (dynamicObject.containsProperty("skssqq") && dynamicObject.containsProperty("skssqz")) {
                skssqq = dynamicObject.getDate("skssqq");
                skssqz = dynamicObject.getDate("skssqz");
                if (skssqq == null || skssqz == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("税款所属期为空，请填写", "ProvisionDimensionPlugin_3", "taxc-bdtaxr-common"));
                    return;
                }
            }

            // The selected dimension type's id is used as an entity number: the list opens on that
            // entity, and its metadata decides which status filters apply.
            String bizdimensiontypeEntity = bizdimensiontype.getString("id");
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(bizdimensiontypeEntity, false);
            Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(bizdimensiontypeEntity).getAllFields();
            // The enable and status conditions are applied only when the target entity actually
            // has those fields.
            if (allFields.get("enable") != null) {
                listShowParameter.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
            }
            if (allFields.get("status") != null) {
                listShowParameter.getListFilterParameter().setFilter(new QFilter("status", "=", "C"));
            }

            // The mapping result is keyed by entity number, and each row carries a businessid. For
            // example, an entry for this entity with businessid 101 and 102 becomes the filter id
            // in (101, 102).
            Map<String, List<Map<String, Object>>> map = TaxcOrgMappingDataServiceHelper.getOrgMappingByOrgIdAndCategoryId(taxorg.getLong("id"), this.getBaseTaxCategory(), skssqq, skssqz).getData();
            if (EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isNotEmpty(map.get(bizdimensiontypeEntity))) {
                List<Map<String, Object>> maps = map.get(bizdimensiontypeEntity);
                List<Object> businessid = maps.stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", businessid));
            } else {
                // When this dimension type has no mapping, the always-false filter makes the list
                // show no rows.
                listShowParameter.getListFilterParameter().setFilter(QFilter.of("1!=1"));
            }
            // The action id "bizdimensionname" is what closedCallBack matches to recognise this
            // list's result.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "bizdimensionname"));
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("bizdimensionname".equals(closedCallBackEvent.getActionId())) {
            // Only the first selected row is used: its name fills the visible text field and its
            // primary key goes into the hidden bizdimensionid field.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (EmptyCheckUtils.isNotEmpty(returnData)) {
                this.getModel().setValue("bizdimensionname", returnData.get(0).getName());
                this.getModel().setValue("bizdimensionid", returnData.get(0).getPrimaryKeyValue());
            }
        }
    }
}
