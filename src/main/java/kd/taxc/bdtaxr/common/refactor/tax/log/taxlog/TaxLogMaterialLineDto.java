/*
 * Holds the tax-log material for one tax-calculation line: matched bill configs and the last one
 * matched, fetched fields, four-element results, tax rules and the last rule, and the tax code and
 * rate lines. collect methods fill it as calculation goes on, and TaxLogFourAbstractService reads
 * getLastBillTaxConfig and getFourPList. Only fourPList builds up across calls. Every other
 * collect method replaces the earlier value.
 */
package kd.taxc.bdtaxr.common.refactor.tax.log.taxlog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FieldsAndDataTypeVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FourPVo;

/**
 * 一个物料行（计税分录行）的计税日志素材：匹配的单据生成业务配置、取数字段、四要素、税务规则、税码税率行
 */
public class TaxLogMaterialLineDto {

    private DynamicObject[] billTaxConfigs;
    private DynamicObject lastBillTaxConfig;
    private List<FieldsAndDataTypeVo> billConfigsFieldList;
    /** 四要素服务类名 - （配置行 - 计算结果） */
    private final Map<String, Map<DynamicObject, Map<String, Object>>> fourPList = new LinkedHashMap<>();
    /**
     * Starts as an empty list, but collectFourP can replace it with null.
     */
    private List<FourPVo> fourP = new ArrayList<>();
    private DynamicObject[] taxRules;
    private DynamicObject lastTaxRule;
    private List<TaxLineVo> taxLineVos;

    public void collectBillTaxConfigs(DynamicObject[] billTaxConfigs) {
        this.billTaxConfigs = billTaxConfigs;
    }

    public void collectLastBillTaxConfig(DynamicObject lastBillTaxConfig) {
        this.lastBillTaxConfig = lastBillTaxConfig;
    }

    public void collectBillConfigsFieldList(List<FieldsAndDataTypeVo> billConfigsFieldList) {
        this.billConfigsFieldList = billConfigsFieldList;
    }

    public void collectFourPList(Map<String, Map<DynamicObject, Map<String, Object>>> fourPMap) {
        // A null map is ignored, which leaves the earlier results in place.
        if (fourPMap != null) {
            // Merges the maps. A service name seen before gets the new inner map, and the inner
            // maps are the caller's own objects, not copies.
            fourPList.putAll(fourPMap);
        }
    }

    public void collectFourP(List<FourPVo> fourP) {
        this.fourP = fourP;
    }

    public void collectTaxRules(DynamicObject[] taxRules) {
        this.taxRules = taxRules;
    }

    public void collectLastTaxRule(DynamicObject lastTaxRule) {
        this.lastTaxRule = lastTaxRule;
    }

    public void collectTaxLineVos(List<TaxLineVo> taxLineVos) {
        this.taxLineVos = taxLineVos;
    }

    public DynamicObject[] getBillTaxConfigs() {
        return billTaxConfigs;
    }

    public DynamicObject getLastBillTaxConfig() {
        return lastBillTaxConfig;
    }

    public List<FieldsAndDataTypeVo> getBillConfigsFieldList() {
        return billConfigsFieldList;
    }

    /**
     * Returns the live map, so changes made by the caller show up here.
     */
    public Map<String, Map<DynamicObject, Map<String, Object>>> getFourPList() {
        return fourPList;
    }

    public List<FourPVo> getFourP() {
        return fourP;
    }

    public DynamicObject[] getTaxRules() {
        return taxRules;
    }

    public DynamicObject getLastTaxRule() {
        return lastTaxRule;
    }

    public List<TaxLineVo> getTaxLineVos() {
        return taxLineVos;
    }
}
