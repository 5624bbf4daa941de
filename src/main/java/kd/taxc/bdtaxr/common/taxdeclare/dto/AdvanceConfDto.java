/*
 * Mutable parameter bean for the advanced-setting dialog; fields start null and are filled through
 * constructors or setters. The three-argument constructor sets the JSON config, data type and VAT
 * rate. The five-argument one chains to it and adds jsbl and yzvatrate.
 */
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.math.BigDecimal;

/**
 * 高级设置（取数逻辑）弹窗的入参：当前取数逻辑、取数方式、税率、计税比例、预征率、汇率折算配置等
 */
public class AdvanceConfDto {

    private String advancedconf;
    private String advancedconfjson;
    private String datatype;
    /**
     * Rates are BigDecimal, so their scale and precision come from the caller; nothing here rounds
     * them.
     */
    private BigDecimal vatrate;
    /**
     * jsbl and yzvatrate have no setters, so only the five-argument constructor gives them values;
     * otherwise they stay null.
     */
    private BigDecimal jsbl;
    private BigDecimal yzvatrate;
    private String advanceconfKey;
    private String convertExrateJson;
    private Boolean onlyRead;
    /**
     * Boolean wrapper, so an unset flag reads as null, not false; a caller that unboxes it needs a
     * null check.
     */
    private Boolean differenceInvoice;
    private String tableNumber;

    public AdvanceConfDto() {
    }

    public AdvanceConfDto(String advancedconfjson, String datatype, BigDecimal vatrate) {
        this.advancedconfjson = advancedconfjson;
        this.datatype = datatype;
        this.vatrate = vatrate;
    }

    public AdvanceConfDto(String advancedconfjson, String datatype, BigDecimal vatrate, BigDecimal jsbl, BigDecimal yzvatrate) {
        // Chaining keeps the first three assignments in one place.
        this(advancedconfjson, datatype, vatrate);
        this.jsbl = jsbl;
        this.yzvatrate = yzvatrate;
    }

    public String getAdvancedconf() {
        return advancedconf;
    }

    public void setAdvancedconf(String advancedconf) {
        this.advancedconf = advancedconf;
    }

    public String getAdvancedconfjson() {
        return advancedconfjson;
    }

    public void setAdvancedconfjson(String advancedconfjson) {
        this.advancedconfjson = advancedconfjson;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public BigDecimal getVatrate() {
        return vatrate;
    }

    public void setVatrate(BigDecimal vatrate) {
        this.vatrate = vatrate;
    }

    public BigDecimal getJsbl() {
        return jsbl;
    }

    public BigDecimal getYzvatrate() {
        return yzvatrate;
    }

    public String getAdvanceconfKey() {
        return advanceconfKey;
    }

    public void setAdvanceconfKey(String advanceconfKey) {
        this.advanceconfKey = advanceconfKey;
    }

    public String getConvertExrateJson() {
        return convertExrateJson;
    }

    public void setConvertExrateJson(String convertExrateJson) {
        this.convertExrateJson = convertExrateJson;
    }

    public Boolean getOnlyRead() {
        return onlyRead;
    }

    public Boolean getDifferenceInvoice() {
        return differenceInvoice;
    }

    public void setDifferenceInvoice(Boolean differenceInvoice) {
        this.differenceInvoice = differenceInvoice;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }
}
