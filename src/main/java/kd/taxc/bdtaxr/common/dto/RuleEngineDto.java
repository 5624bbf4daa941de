/*
 * Serializable carrier for rule engine inputs: organization and tax-organization ids, date range,
 * source entity, rule filters, the accounting rule set, the rule, the tax rate and a free-form
 * context map. Each of the three constructors fills a different subset of fields, and the setters
 * fill the rest. Defaults apply only to taxCategoryId (0), enableGroupByMappingField (FALSE) and
 * cxtMap (an empty HashMap).
 */
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class RuleEngineDto implements Serializable {


    private static final long serialVersionUID = 1L;

    /**
     * Every argument-taking constructor sets this field, while the no-argument constructor leaves
     * it null.
     */
    private DynamicObjectCollection ruleSetAccounting;

    /**
     * 组织
     */
    private Long orgId;
    
    /**
     * 纳税主体
     */
    private Long taxorgid;

    /**
     * 高级设置
     */
    private String advancedconf;

    /**
     * 计算开始日期
     */
    private Date startdate;

    /**
     * 计算截止日期
     */
    private Date enddate;

    /**
     * 源单实体
     */
    private String entityType;


    /**
     * 税种
     */
    private Long taxCategoryId = 0l;

    /**
     * 账簿分录编码
     */
    private String taxaccountserialno;
    /**
     * 规则引擎实体类型
     */
    private String ruleEnginEntityType;
    /**
     * 引擎规则
     */
    private Map<String, Map<String, List<QFilter>>> ruleFilterMap;

    /**
     * 需要根据id分组的字段id
     */
    private String selectFieldwithid;

    /**
     * 映射字段 英文字段为key 转换为别名为value
     */
    private Map<String, String> fieldMap;

    /**
     * Only the third constructor or setPrefix fills this field, so the first two constructors
     * leave it null.
     */
    private String prefix;

    /**
     * 是否按多字段分组
     */
    private Boolean enableGroupByMappingField = Boolean.FALSE;

    /**
     * 规则
     */
    private DynamicObject rule;
    /**
     * 税率
     */
    private BigDecimal taxrate;

    /**
     * 上下文内容
     */
    private Map<String, Object> cxtMap = new HashMap<>(16);

    /**
     * Only the field defaults apply here: taxCategoryId is 0L, enableGroupByMappingField is FALSE
     * and cxtMap is empty, and every other field is null.
     */
    public RuleEngineDto() {

    }

    /**
     * Takes taxorgid before orgId, while the third constructor takes orgId first. Both are Long,
     * so swapped arguments still compile and put the ids in the wrong fields. prefix and rule stay
     * null.
     */
    public RuleEngineDto(Long taxorgid, Long orgId, Date startdate, Date enddate, String entityType
            , Map<String, Map<String, List<QFilter>>> ruleFilterMap, DynamicObjectCollection ruleSetAccounting) {
        this.taxorgid = taxorgid;
        this.orgId = orgId;
        this.startdate = startdate;
        this.enddate = enddate;
        this.entityType = entityType;
        this.ruleFilterMap = ruleFilterMap;
        this.ruleSetAccounting = ruleSetAccounting;
    }

    /**
     * Matches the previous constructor, except that cxtMap replaces the default empty map.
     */
    public RuleEngineDto(Long taxorgid, Long orgId, Date startdate, Date enddate, String entityType
            , Map<String, Map<String, List<QFilter>>> ruleFilterMap, DynamicObjectCollection ruleSetAccounting, Map<String, Object> cxtMap) {
        this.taxorgid = taxorgid;
        this.orgId = orgId;
        this.startdate = startdate;
        this.enddate = enddate;
        this.entityType = entityType;
        this.ruleFilterMap = ruleFilterMap;
        this.ruleSetAccounting = ruleSetAccounting;
        // Stores the caller's map as it is, so a null argument leaves cxtMap null and later
        // changes the caller makes show up here.
        this.cxtMap = cxtMap;
    }

    /**
     * Takes orgId first and taxorgId second. It sets prefix and rule but leaves entityType and
     * ruleFilterMap null, and cxtMap keeps its empty default.
     */
    public RuleEngineDto(Long orgId, Long taxorgId, Date startdate, Date enddate, String prefix, DynamicObjectCollection ruleSetAccounting,
                         DynamicObject rule) {
        this.orgId = orgId;
        this.taxorgid = taxorgId;
        this.startdate = startdate;
        this.enddate = enddate;
        this.prefix = prefix;
        this.ruleSetAccounting = ruleSetAccounting;
        this.rule = rule;
    }

    public DynamicObjectCollection getRuleSetAccounting() {
        return ruleSetAccounting;
    }

    public void setRuleSetAccounting(DynamicObjectCollection ruleSetAccounting) {
        this.ruleSetAccounting = ruleSetAccounting;
    }

    /**
     * Returns 0L when nothing has set it, so 0 marks an unset tax category.
     */
    public Long getTaxCategoryId() {
        return taxCategoryId;
    }

    public void setTaxCategoryId(Long taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxorgid() {
        return taxorgid;
    }

    public void setTaxorgid(Long taxorgid) {
        this.taxorgid = taxorgid;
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

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getTaxaccountserialno() {
        return taxaccountserialno;
    }

    public void setTaxaccountserialno(String taxaccountserialno) {
        this.taxaccountserialno = taxaccountserialno;
    }

    public String getRuleEnginEntityType() {
        return ruleEnginEntityType;
    }

    public void setRuleEnginEntityType(String ruleEnginEntityType) {
        this.ruleEnginEntityType = ruleEnginEntityType;
    }

    /**
     * Two levels of String keys lead to a list of QFilter. The map is returned as stored, so
     * callers share it.
     */
    public Map<String, Map<String, List<QFilter>>> getRuleFilterMap() {
        return ruleFilterMap;
    }

    public void setRuleFilterMap(Map<String, Map<String, List<QFilter>>> ruleFilterMap) {
        this.ruleFilterMap = ruleFilterMap;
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

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setRule(DynamicObject rule) {
        this.rule = rule;
    }

    public DynamicObject getRule() {
        return rule;
    }

    public BigDecimal getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(BigDecimal taxrate) {
        this.taxrate = taxrate;
    }

    /**
     * FALSE unless a setter changes it. The setter also accepts null, and unboxing that value
     * throws.
     */
    public Boolean getEnableGroupByMappingField() {
        return enableGroupByMappingField;
    }

    public void setEnableGroupByMappingField(Boolean enableGroupByMappingField) {
        this.enableGroupByMappingField = enableGroupByMappingField;
    }

    /**
     * Returns the stored map itself, so entries a caller adds are visible to every other holder of
     * this DTO.
     */
    public Map<String, Object> getCxtMap() {
        return cxtMap;
    }

    /**
     * Replaces the map outright, and null is accepted here too.
     */
    public void setCxtMap(Map<String, Object> cxtMap) {
        this.cxtMap = cxtMap;
    }
}
