/*
 * Contract that turns the bill tax context and a row's element values into the tax lines matched
 * for that row.
 */
package kd.taxc.bdtaxr.common.refactor.tax.service;

import java.util.List;

import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FourPVo;

/**
 * 税务规则：由单据行的四要素匹配税务规则，得到税码税率行
 */
public interface TaxRuleService {

    List<TaxLineVo> service(BillTaxVo billTaxVo, List<FourPVo> fourP);
}
