/*
 * Carries one bill's tax calculation state between services. It holds the bill and its entity
 * number, the entry row being taxed, organization, country and date, and keys for source-bill
 * lookup. It also keeps a map of source bill data, a counter of rows that matched a tax code, a
 * line-based Logger and a material-line log object. Callers set taxBillEntry to the row being
 * taxed, and FilterGetValueUtils reads entry steps from it. The mutable members are returned
 * directly, so every service shares and modifies the same instances.
 */
package kd.taxc.bdtaxr.common.refactor.tax.vo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.TaxLogMaterialLineDto;

/**
 * 单据计税上下文：待计税单据及当前计税分录行、组织、国家、日期，来源单据数据，计算日志
 */
public class BillTaxVo {

    /** 待计税单据实体编码 */
    private String entityNumber;
    /** 待计税单据 */
    private DynamicObject dos;
    /** 计税分录标识 */
    private String taxBillEntryKey;
    /** 当前计税分录行 */
    private DynamicObject taxBillEntry;
    /** 分录上记录来源分录id的字段 */
    private String entrySourceKey;
    /** 单据转换（BOTP）中本单据及其分录的标识 */
    private String billKey;
    /**
     * Entry key in the bill conversion, paired with billKey.
     */
    private String billEntryKey;
    /** 调用方单据（取数字段配置 bdtaxr_where_fields 的 billnumber） */
    private String currentBillKey;
    /**
     * Organization, country and calculation date as supplied by the caller. The ids are primitive
     * longs, so unset values read as 0.
     */
    private long orgId;
    private long country;
    private Date date;
    /** 默认税码属性 */
    private String taxcodeProperty;
    /** 来源单据：实体编码 - 单据行 */
    private Map<String, Object> sourceData = new HashMap<>();
    /** 匹配到税码的行数 */
    private final AtomicInteger atomicInteger = new AtomicInteger();
    /**
     * Created with the context and never replaced, so every service logs into the same line list.
     */
    private final Logger logger = new Logger();
    /**
     * Starts as an empty instance, so the getter returns non-null unless a caller sets null.
     */
    private TaxLogMaterialLineDto taxLogMaterialLineDto = new TaxLogMaterialLineDto();

    /**
     * 计税过程日志
     */
    public static class Logger {
        /**
         * Lines accumulate in call order, and nothing in this class clears them.
         */
        private final List<String> lines = new ArrayList<>();

        public void addTaxRule(DynamicObject[] rules) {
            // Joins rule numbers with commas. An empty array logs "rules: " with nothing after it.
            lines.add("rules: " + Arrays.stream(rules).map(r -> r.getString("number")).reduce((a, b) -> a + "," + b).orElse(""));
        }

        public void addTaxRule(String number, String filter) {
            // Records a rule whose filter was not met, together with the filter text.
            lines.add("rule " + number + " not met: " + filter);
        }

        public void addTaxRule(DynamicObject rule) {
            lines.add("rule matched: " + rule.getString("number"));
        }

        public void addTaxCodeAndTaxRate(List<TaxLineVo> taxLineVos) {
            // Relies on the list's toString, so each TaxLineVo prints in its own string form.
            lines.add("tax lines: " + taxLineVos);
        }

        public void addFourPMap(Map<String, Map<DynamicObject, Map<String, Object>>> fourPMap) {
            if (fourPMap != null) {
                // Only the inner maps' values are logged, not their DynamicObject keys. A null map
                // adds no line.
                fourPMap.forEach((k, v) -> lines.add("4P " + k + ": " + v.values()));
            }
        }

        public List<String> getLines() {
            // Returns the live list, so callers can read it and append to it.
            return lines;
        }
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject getDos() {
        return dos;
    }

    public void setDos(DynamicObject dos) {
        this.dos = dos;
    }

    public String getTaxBillEntryKey() {
        return taxBillEntryKey;
    }

    public void setTaxBillEntryKey(String taxBillEntryKey) {
        this.taxBillEntryKey = taxBillEntryKey;
    }

    public DynamicObject getTaxBillEntry() {
        return taxBillEntry;
    }

    public void setTaxBillEntry(DynamicObject taxBillEntry) {
        this.taxBillEntry = taxBillEntry;
    }

    public String getEntrySourceKey() {
        return entrySourceKey;
    }

    public void setEntrySourceKey(String entrySourceKey) {
        this.entrySourceKey = entrySourceKey;
    }

    public String getBillKey() {
        return billKey;
    }

    public void setBillKey(String billKey) {
        this.billKey = billKey;
    }

    public String getBillEntryKey() {
        return billEntryKey;
    }

    public void setBillEntryKey(String billEntryKey) {
        this.billEntryKey = billEntryKey;
    }

    public String getCurrentBillKey() {
        return currentBillKey;
    }

    public void setCurrentBillKey(String currentBillKey) {
        this.currentBillKey = currentBillKey;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCountry() {
        return country;
    }

    public void setCountry(long country) {
        this.country = country;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTaxcodeProperty() {
        return taxcodeProperty;
    }

    public void setTaxcodeProperty(String taxcodeProperty) {
        this.taxcodeProperty = taxcodeProperty;
    }

    public Map<String, Object> getSourceData() {
        // There is no setter, so callers fill the returned map in place, keyed by source entity
        // number.
        return sourceData;
    }

    public AtomicInteger getAtomicInteger() {
        // Returns the counter itself so that services can increment it atomically.
        return atomicInteger;
    }

    public Logger getLogger() {
        return logger;
    }

    public TaxLogMaterialLineDto getTaxLogMaterialLineDto() {
        return taxLogMaterialLineDto;
    }

    public void setTaxLogMaterialLineDto(TaxLogMaterialLineDto taxLogMaterialLineDto) {
        this.taxLogMaterialLineDto = taxLogMaterialLineDto;
    }
}
