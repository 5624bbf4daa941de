/*
 * Holds the inputs for a rule query over a date range: an advanced configuration string, start and
 * end dates, a list of QFilter conditions, and the names of the bill and entry fields used to
 * select or sum an amount. Four constructors cover growing subsets of these inputs, from none up
 * to all nine query fields. The orgId, taxationsys, taxcategory, draftpurpose and templateType
 * values are set only through setters. Lists, maps and dates are stored as the references passed
 * in, so later changes by the caller show through this object.
 */
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RuleTimeFilterDto implements Serializable {
    /**
     * Fixed at 1L; changing it makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The three Long ids here are boxed and no constructor assigns them, so they read as null
     * until their setters run.
     */
    private Long orgId;
    private Long taxationsys;
    private Long taxcategory;
    private String draftpurpose;//草稿用途
    private String templateType;
    private String advancedconf;
    /**
     * The date pair is stored as given; nothing here checks that startdate falls before enddate,
     * so that ordering is left to the caller.
     */
    private Date startdate;
    private Date enddate;
    /**
     * QFilter条件
     */
    private List<QFilter> filterList;


    /**
     * 单据中数值字段名，如sbbse*
     */
    private String fieldName;

    /**
     * 单据中数值字段名带id,如sbbse_id
     */
    private String selectFieldwithid;

    /**
     * 明细字段名称
     */
    private Map<String, String> fieldMap;
    /**
     * 单据明细分录
     */
    private String entryName;

    /**
     * 单据中金额，面向db 查询结果 sum(金额)as id_表头or明细_id
     */
    String amountField;

    /**
     * Leaves every field null, for callers that fill the object through setters.
     */
    public  RuleTimeFilterDto(){

    }

    /**
     * Sets only the configuration and date range; filterList, the field names, fieldMap and
     * entryName stay null.
     */
    public RuleTimeFilterDto(String advancedconf, Date startdate, Date enddate) {
        this.advancedconf = advancedconf;
        this.startdate = startdate;
        this.enddate = enddate;
    }

    /**
     * Adds the filter list, field name, detail field map and entry name on top of the range;
     * selectFieldwithid and amountField stay null, so use the next constructor when both are
     * needed.
     */
    public RuleTimeFilterDto(String advancedconf, Date startdate, Date enddate, List<QFilter> filterList, String fieldName, Map<String, String> fieldMap,
                             String entryName) {
        this.advancedconf = advancedconf;
        this.startdate = startdate;
        this.enddate = enddate;
        this.filterList = filterList;
        this.fieldName = fieldName;
        this.fieldMap = fieldMap;
        this.entryName = entryName;
    }

    /**
     * Sets all nine query fields; the org, tax, draft purpose and template values still come only
     * from setters.
     */
    public RuleTimeFilterDto(String advancedconf, Date startdate, Date enddate, List<QFilter> filterList, String fieldName, Map<String, String> fieldMap,
                             String entryName, String selectFieldwithid, String amountField) {
        this.advancedconf = advancedconf;
        this.startdate = startdate;
        this.enddate = enddate;
        this.filterList = filterList;
        this.fieldName = fieldName;
        this.fieldMap = fieldMap;
        this.entryName = entryName;
        this.selectFieldwithid = selectFieldwithid;
        this.amountField = amountField;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public Long getTaxcategory() {
        return taxcategory;
    }

    public void setTaxcategory(Long taxcategory) {
        this.taxcategory = taxcategory;
    }

    public String getAdvancedconf() {
        return advancedconf;
    }

    public void setAdvancedconf(String advancedconf) {
        this.advancedconf = advancedconf;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }


    /**
     * Returns the held list itself, so adding a QFilter to the result changes this object's
     * conditions; the result is null when the list was never set.
     */
    public List<QFilter> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<QFilter> filterList) {
        this.filterList = filterList;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getSelectFieldwithid() {
        return selectFieldwithid;
    }

    public void setSelectFieldwithid(String selectFieldwithid) {
        this.selectFieldwithid = selectFieldwithid;
    }
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * The amountField field has no access modifier, so classes in this package can also read or
     * write it directly without this getter.
     */
    public String getAmountField() {
        return amountField;
    }

    public void setAmountField(String amountField) {
        this.amountField = amountField;
    }

    public String getDraftpurpose() {
        return this.draftpurpose;
    }

    public void setDraftpurpose(String draftpurpose) {
        this.draftpurpose = draftpurpose;
    }

    /**
     * Exposes the class constant, always 1L, through a static call.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getTemplateType() {
        return this.templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }
}
