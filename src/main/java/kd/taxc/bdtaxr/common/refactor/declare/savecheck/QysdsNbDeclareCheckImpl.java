/*
 * Pre-save check for the annual corporate income tax form: it requires the tax period start and
 * end dates in the new data to form a year-long range. It returns success whenever the new data or
 * either date is absent or cannot be parsed, and the dynamic cell check always passes.
 */
package kd.taxc.bdtaxr.common.refactor.declare.savecheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @description 企业所得税
 */
public class QysdsNbDeclareCheckImpl implements TaxDeclareCheckHandler {

	private static final String SKSSQQ = "tcvat_nsrxx#1#skssqq";
	private static final String SKSSQZ = "tcvat_nsrxx#1#skssqz";

	@Override
	public BaseResult beforeSaveCheck(Map<String, String> updateMap, Map<String, String> newDataMap, DeclareResponseModel responseModel) {
		// 无新数据时不进行校验
		if (newDataMap == null) {
			return BaseResult.ok();
		}
		String skssqq = newDataMap.get(SKSSQQ);
		String skssqz = newDataMap.get(SKSSQZ);
		// 开始时间、结束时间有一个为空则不校验
		if (StringUtil.isNotBlank(skssqq) && StringUtil.isNotBlank(skssqz)) {
			// A parse failure on either date is swallowed, so malformed dates are saved without
			// the period check.
			try {
				Date startDate = DateUtils.stringToDate(skssqq);
				Date endDate = DateUtils.stringToDate(skssqz);
				if (!DateUtils.validDateRange("year", startDate, endDate)) {
					return BaseResult.fail(buildErrorMsg(new String[]{"year"}));
				}
			} catch (RuntimeException e) {
				// 转换时间时抛出异常则不校验
			}
		}
		return BaseResult.ok();
	}

	/**
	 * Each tax-limit code is mapped to its display name and the names are joined with 、 into the
	 * message; an unknown code appears as the text null.
	 */
	private String buildErrorMsg(String[] taxLimits) {
		String msgTmp = ResManager.loadKDString("所属税期必须为%s。", "QysdsNbDeclareCheckImpl_0", "taxc-bdtaxr-common");
		List<String> nameList = new ArrayList<>(4);
		for (String taxLimit : taxLimits) {
			nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
		}
		return String.format(msgTmp, String.join("、", nameList));
	}

	@Override
	public Boolean dynCheck(Map<String, String> data, String cellId, String number) {
		return Boolean.TRUE;
	}
}
