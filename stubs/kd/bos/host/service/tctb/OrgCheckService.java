// Replacement of the tax-base app's (tctb) OrgCheckService, answering from the store: an org is enabled when its
// bastax_taxorg row has status "1"; the forms of OrgUtils.MUST_IS_TAXPAYER need an org that is a taxpayer.
// A map answer with code "true" means the check blocks, failInfo says why.
package kd.bos.host.service.tctb;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;

public class OrgCheckService {

    public static Map<String, String> orgEnable(Long orgId, Boolean needErrorMsg) {
        DynamicObject taxOrg = taxOrg(orgId);
        boolean enabled = taxOrg != null && "1".equals(taxOrg.getString("status"));
        return answer(!enabled, String.format("税务组织“%s”未启用，无法执行当前操作。", OrgService.getOrgNameById(String.valueOf(orgId))));
    }

    public static Map<String, String> isTaxPayerAuth(String orgId, String entityName, Boolean needErrorMsg) {
        DynamicObject taxOrg = taxOrg(Long.valueOf(orgId));
        boolean taxpayer = taxOrg != null && taxOrg.getBoolean("istaxpayer");
        boolean blocked = !taxpayer && OrgUtils.MUST_IS_TAXPAYER.contains(entityName);
        return answer(blocked, String.format("税务组织“%s”不是纳税人，无法执行当前操作。", OrgService.getOrgNameById(orgId)));
    }

    /** The current org when it is among the permitted ones, else the first enabled one of them. */
    public static Map<String, Object> setDefaultOrg(Long orgId, List<Long> orgList) {
        Map<String, Object> map = new HashMap<>();
        if (orgId != null && orgList.contains(orgId)) {
            map.put("orgid", orgId);
            return map;
        }
        for (Long id : orgList) {
            if (!"true".equals(orgEnable(id, false).get("code"))) {
                map.put("orgid", id);
                return map;
            }
        }
        map.put("failInfo", "未找到可用的税务组织。");
        return map;
    }

    public static Boolean licenseCheckByAppid(String orgId, String appid) {
        return LicenseServiceHelper.checkOrgLicense(Long.valueOf(orgId), appid).getHasLicense();
    }

    public static Boolean checkRelation(Long accountOrg, Date startDate, Date endDate) {
        return !TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(accountOrg, startDate).isEmpty();
    }

    private static DynamicObject taxOrg(Long orgId) {
        List<DynamicObject> rows = Store.find("bastax_taxorg", new QFilter("org", "=", orgId));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Map<String, String> answer(boolean blocked, String failInfo) {
        Map<String, String> map = new HashMap<>();
        map.put("code", String.valueOf(blocked));
        if (blocked) {
            map.put("failInfo", failInfo);
        }
        return map;
    }
}
