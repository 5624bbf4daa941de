/*
 * Static helpers for provision drafts, each independent with no shared state. One resolves the
 * accounting org that hosts a draft's tax org over the draft's tax period. One turns a template
 * type number into a display name through three fallbacks. One calls the VAT app's provision-bill
 * service remotely. One splits an operation result's bill numbers into success and failure text by
 * checking them against the successful primary keys.
 */
package kd.taxc.bdtaxr.common.helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class ProvisionOpHelper {
	
	/**
	 * 查询托管关系下主体所在组织 返回核算组织id
	 * @param draftDynamicObject
	 * @return
	 */
	public static Long getAccountOrg(DynamicObject draftDynamicObject) {
		// The org id and the period start and end dates come straight from the draft, so the draft
		// must carry "org", "skssqq" and "skssqz".
		Long taxorgId = draftDynamicObject.getLong("org.id");
		List<Long> orgTakeRelation = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxorgId),draftDynamicObject.getDate("skssqq"),draftDynamicObject.getDate("skssqz"));
		if (ObjectUtils.isNotEmpty(orgTakeRelation)) {
			// Duplicate ids are merged, so [7, 7] counts as a single org.
			Set<Long> set = new HashSet<>(orgTakeRelation);
			// A single distinct id is returned only when it is not 0. For example [7] gives 7,
			// while [0] falls to the final else and gives null.
			if (set.size() == 1 && !set.stream().findFirst().get().equals(0L)) {
				return set.stream().findFirst().get();
			} else if(set.size() >= 2){
				// With two or more distinct ids, the first one in HashSet iteration order that
				// differs from the draft's own tax org is returned. For example {taxorg, 9} gives
				// 9.
				Long org1 = 0L;
				for (Long id : set) {
					if (!id.equals(taxorgId)) {
						org1 = id;
						break;
					}
				}
				return org1;
			}
			else{
				return null;
			}
		}
		return null;
	}
	
	public static String getTemplateType(String number) {
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_template_type", "name", new QFilter[] {new QFilter("number", "=", number)});
		String name = TemplateTypeConstant.getNsrtypemap().get(number);
		// The name is taken from the template type record if one exists, else from the constant
		// map, else from the localized default text.
		return dynamicObject != null ? dynamicObject.getString("name") : name != null ? name : ResManager.loadKDString("增值税计提一般纳税人底稿", "ProvisionOpHelper_0", "taxc-bdtaxr-common");
	}
	
	public static Map<Boolean, Map<Long, String>> requestZzsGenerateProvisionBillService(
            List<Long> idList) {
        // The remote result is cast without a check, so its shape is whatever the
        // GenerateProvisionBillService returns.
        return (Map<Boolean, Map<Long, String>>) DispatchServiceHelper.invokeBizService("taxc",
                TaxAppEnum.TCVAT.getAppid(),
                "GenerateProvisionBillService",
                "generateProvisionBill", new Object[] {idList});
    }

    public static void getLogResultMessage(OperationResult operationResult, StringBuilder successMessage, StringBuilder failMessage) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        Map<Object, String> billNos = operationResult.getBillNos();
        Set<Map.Entry<Object, String>> entries = billNos.entrySet();
        Iterator<Map.Entry<Object, String>> entryIterator = entries.iterator();
        while (entryIterator.hasNext()){
            Map.Entry<Object, String> entry = entryIterator.next();
            // Each bill-number key is parsed to Long before the lookup, so a key that is not
            // numeric throws. A success id stored as a type other than Long would not match, and
            // that bill would land in the failure text.
            if (successPkIds.contains(Long.valueOf(entry.getKey().toString()))){
                // A space is added only when the builder already has text, so bill numbers end up
                // space-separated and are appended after anything the caller put there.
                if (successMessage.length() > 0){
                    successMessage.append(" ");
                }
                successMessage.append(entry.getValue());
            }else {
                if (failMessage.length() > 0){
                    failMessage.append(" ");
                }
                failMessage.append(entry.getValue());
            }
        }
    }


}
