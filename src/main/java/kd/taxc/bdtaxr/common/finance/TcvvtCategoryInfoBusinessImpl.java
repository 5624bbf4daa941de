package kd.taxc.bdtaxr.common.finance;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 其他税费（tcvvt）的税种信息（tcvvt_category_info）：组织启用的报送类别
 */
public class TcvvtCategoryInfoBusinessImpl {

    private static final String ENTITY = "tcvvt_category_info";

    /**
     * 启用了财务报表（cwbb）报送的组织
     */
    public static List<Long> querycwbbCategoryInfoByOrgIds(List<Long> orgIds) {
        return QueryServiceHelper.query(ENTITY, "org", new QFilter[]{new QFilter("org", "in", orgIds),
                new QFilter("cwbb", "=", Boolean.TRUE), new QFilter("enable", "=", "1")})
                .stream().map(r -> r.getLong("org")).distinct().collect(Collectors.toList());
    }
}
