/*
 * Contract that takes the bill tax context, one configuration row and the bill entry row, and
 * returns the derived element values as a list of maps.
 */
package kd.taxc.bdtaxr.common.refactor.tax.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;

/**
 * 单据生成业务配置的一个四要素：按配置行计算单据行的要素值（entrytype、valueid）
 */
public interface TaxConfigService {

    List<Map<String, Object>> service(BillTaxVo billTaxVo, DynamicObject billTaxConfig, DynamicObject taxBillEntry);
}
