/*
 * Validates a general tax declaration form before saving: first the operator ID among the edited
 * fields, then the zero-declaration values, then the dynamic row data for the organisation. The
 * first failing step returns its failure result and skips the later steps, and success is returned
 * only when all three pass.
 */
package kd.taxc.bdtaxr.common.refactor.declare.savecheck;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.refactor.declare.helper.QtsftysbbDeclareHelper;
import kd.taxc.bdtaxr.common.refactor.declare.impl.QtsffsstysbbImportServiceImpl;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/***
 * 其他税费通用申报表 保存前校验
 * */
public class QtsfFssTysbbDeclareCheckImpl implements TaxDeclareCheckHandler{
    //身份正则校验
	private static final String REGEX_ID_CARD18				 = "^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9Xx])$";

    @Override
    public BaseResult beforeSaveCheck(Map<String, String> updateMap, Map<String, String> newDataMap, DeclareResponseModel responseModel) {
		// Only the operator-number field among the edited values is checked, and only when it is
		// non-empty; a null updateMap skips this step.
		if (updateMap != null) {
			Optional<Map.Entry<String, String>> optional = updateMap.entrySet().stream()
					.filter(e1 -> "tcvat_nsrxx#1#operatorno".equals(e1.getKey())).findAny();
			if (optional.isPresent()) {
				Map.Entry<String, String> entry = optional.get();
				String operatorno = entry.getValue();
				if (StringUtil.isNotEmpty(operatorno)) {
					if (!isIDCard18(operatorno))
						return BaseResult.fail(ResManager.loadKDString("经办人身份证不合法！", "QtsfFssTysbbDeclareCheckImpl_0", "taxc-bdtaxr-common"));
				}
			}
		}
    	//零申报校验
		Map<String, String> resultMap = EmptyCheckUtils.isNotEmpty(newDataMap)? newDataMap : responseModel.getData();
		BaseResult<Object> baseResult = QtsftysbbDeclareHelper.checkZeroDeclareValues(resultMap, true);
		if(!baseResult.getCode().equals(BaseResult.OK)) {
			return baseResult;
		}
		String org = resultMap.get("tcvat_nsrxx#1#org");
		// A missing or non-numeric org makes parseLong throw; that, like any exception from
		// checkDynRowData, becomes a failure result carrying the exception message.
		try {
			QtsftysbbDeclareHelper.checkDynRowData(resultMap, Long.parseLong(org), QtsffsstysbbImportServiceImpl.zspmAndzsxmMap);
		}catch (Exception e){
			return BaseResult.fail(e.getMessage());
		}
        return BaseResult.ok();
    }

	private static boolean isIDCard18(CharSequence idCard) {
		Matcher matcher = Pattern.compile(REGEX_ID_CARD18).matcher(idCard);
		return matcher.matches();
	}
}
