/*
 * Static facade over YbnsrServiceHelper: every method forwards its arguments unchanged to one
 * helper call and returns that result as-is, so all lookup, deletion and reset logic lives in the
 * helper. The overloads differ in how the declaration is found: by its id, by organization, type
 * and period with extra parameters, or by a month count.
 */
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;

/**
 * 申报表（tcvat_nsrxx 等主表）数据服务，经由 {@link YbnsrServiceHelper} 调用申报应用的 TpoYbnsrService。
 */
public class YbnsrService {

    /** 按申报表id查询申报表 */
    public static DynamicObject queryYbnsr(String sbbid) {
        return YbnsrServiceHelper.queryYbnsrWithId(sbbid);
    }

    /** 按组织、申报类型和所属期查询申报表 */
    public static DynamicObject queryYbnsr(String orgId, String type, String startDate, String endDate, Map<String, Object> extendParams) {
        return YbnsrServiceHelper.queryYbnsrWithEx(orgId, type, startDate, endDate, extendParams);
    }

    /** 按组织、申报类型和所属期查询申报表，month 为所属期的月数 */
    public static DynamicObject queryYbnsr(String orgId, String type, String startDate, String endDate, int month, Map<String, Object> extendParams) {
        // The helper receives a fixed false for its extra flag, so this overload always runs the
        // helper with that option off.
        return YbnsrServiceHelper.queryYbnsr(orgId, type, startDate, endDate, month, false, extendParams);
    }

    /** 上一期（前一个月）申报表的id */
    public static String queryYbnsrPre(String orgId, String type, String startDate, String endDate) {
        return YbnsrServiceHelper.queryYbnsrPreMonth(orgId, type, startDate, endDate);
    }

    /** 前 month 个月所属期的申报表的id（month 为负数的偏移） */
    public static String queryYbnsrPre(String orgId, String type, String startDate, String endDate, int month) {
        return YbnsrServiceHelper.queryYbnsrPre(orgId, type, startDate, endDate, month);
    }

    /**
     * Looks up the previous declaration id from the organization, type and a single start date,
     * with no end date or month count.
     */
    public static String queryYbnsrPreByDatePoint(String orgId, String type, String startDate) {
        return YbnsrServiceHelper.queryYbnsrPreByDatePoint(orgId, type, startDate);
    }

    /** 申报表各报表的数据：实体 -> 数据 */
    public static Map<String, DynamicObjectCollection> queryYbnsrTable(String sbbid, Map<String, String> tableMap) {
        // tableMap chooses which tables the helper loads; the returned map is keyed by entity.
        return YbnsrServiceHelper.queryYbnsrTable(sbbid, tableMap);
    }

    /**
     * Returns the helper's Boolean result unchanged.
     */
    public static Boolean deleteYbnsrTable(String sbbid) {
        return YbnsrServiceHelper.deleteYbnsrTableById(sbbid);
    }

    /**
     * Resets the tables of the given declaration against the given template id and returns the
     * helper's Boolean result unchanged.
     */
    public static Boolean resetYbnsrTable(String sbbid, String templateId) {
        return YbnsrServiceHelper.resetYbnsrTable(sbbid, templateId);
    }
}
