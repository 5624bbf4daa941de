// Stand-in for the Kingdee platform's TaxLineVo (kd.bos.ext.taxc): one tax line of a bill row, its tax type, code and rate.
package kd.bos.ext.taxc.vo;

import java.math.BigDecimal;

public class TaxLineVo {

    private Long taxType;
    private Long taxCode;
    private Long taxRate;
    private BigDecimal taxRatePercent;
    private String offsetLogo;
    private int order;
    private int defaultTaxCode;

    public Long getTaxType() {
        return taxType;
    }

    public void setTaxType(Long taxType) {
        this.taxType = taxType;
    }

    public Long getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(Long taxCode) {
        this.taxCode = taxCode;
    }

    public Long getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Long taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxRatePercent() {
        return taxRatePercent;
    }

    public void setTaxRatePercent(BigDecimal taxRatePercent) {
        this.taxRatePercent = taxRatePercent;
    }

    public String getOffsetLogo() {
        return offsetLogo;
    }

    public void setOffsetLogo(String offsetLogo) {
        this.offsetLogo = offsetLogo;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getDefaultTaxCode() {
        return defaultTaxCode;
    }

    public void setDefaultTaxCode(int defaultTaxCode) {
        this.defaultTaxCode = defaultTaxCode;
    }

    @Override
    public String toString() {
        return "TaxLineVo{taxType=" + taxType + ", taxCode=" + taxCode + ", taxRate=" + taxRate + ", taxRatePercent="
                + taxRatePercent + ", offsetLogo=" + offsetLogo + ", order=" + order + ", defaultTaxCode=" + defaultTaxCode + "}";
    }
}
