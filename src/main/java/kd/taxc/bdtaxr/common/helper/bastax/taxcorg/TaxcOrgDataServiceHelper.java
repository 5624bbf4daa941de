/*
 * Reads bastax_taxorg to resolve an org number to its org id and to check whether an org is an
 * active tax payer org.
 */
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 税务组织（bastax_taxorg）数据服务
 */
public class TaxcOrgDataServiceHelper {

    private static final String BASTAX_TAXORG = "bastax_taxorg";

    /**
     * 根据组织编码查询税务组织的组织id，无此税务组织时数据为空
     */
    public static TaxResult<Long> queryTaxcOrgIdByOrgNum(String orgNumber) {
        // Aliases org.id as orgid, so the id is read under that name below.
        DynamicObject taxOrg = QueryServiceHelper.queryOne(BASTAX_TAXORG, "org.id as orgid",
                new QFilter[]{new QFilter("org.number", "=", orgNumber)});
        // Data is null when no tax org has that org number.
        return new TaxResult<>(taxOrg == null ? null : taxOrg.getLong("orgid"));
    }

    /**
     * 组织是否为可用（status=1）的税务组织且是纳税人
     */
    public static TaxResult<Boolean> isTaxcOrgExistByOrgIdAndIsTaxpayer(Long orgId) {
        // status is compared as the string 1 and istaxpayer as a boolean; the result is true only
        // when all three filters match.
        return new TaxResult<>(QueryServiceHelper.exists(BASTAX_TAXORG, new QFilter[]{new QFilter("org.id", "=", orgId),
                new QFilter("status", "=", "1"), new QFilter("istaxpayer", "=", Boolean.TRUE)}));
    }
}
