/*
 * Immutable value of one element on a bill row. Each one becomes a row in the data set
 * TaxRuleAlgoService builds for rule matching.
 */
package kd.taxc.bdtaxr.common.refactor.tax.vo;

/**
 * 单据行的一个四要素值：要素类（如 bastax_taxproduct）、要素类型 id、值 id
 */
public class FourPVo {

    private String entryClass;
    private long entryType;
    private long valueId;

    public FourPVo(String entryClass, long entryType, long valueId) {
        this.entryClass = entryClass;
        this.entryType = entryType;
        this.valueId = valueId;
    }

    public String getEntryClass() {
        return entryClass;
    }

    public long getEntryType() {
        return entryType;
    }

    public long getValueId() {
        return valueId;
    }

    @Override
    public String toString() {
        // Renders as class[type]=value, so type 1 and value 2 give bastax_taxproduct[1]=2.
        return entryClass + "[" + entryType + "]=" + valueId;
    }
}
