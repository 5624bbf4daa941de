/*
 * Defines the extension contract a declaration report implements to supply its sbb id, model id
 * and bill number, along with overridable defaults. The defaults cover formula parameters and the
 * filters and unique key used when querying declaration main data. Implementors must provide the
 * three abstract lookups; the default methods work without overriding.
 */
package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public interface DeclareReportService {
    Long getSbbId(Map<String,String> businessParams);
    Long getModleId();
    String getBillNumber(Date skssqq,Date skssqz,String orgId,Map<String,String> businessParams);
    /**
     * Default gives an empty mutable map, so callers get no extra formula parameters rather than
     * null.
     */
    default Map<String,String> getFormmulaParams(){
        return new HashMap<>(0);
    }
    /**
     * Null here means no extra filter, so callers must check for null before combining it with
     * other filters.
     */
    default QFilter getDeclareMainQueryExtendFilter(Map<String,Object> extendParams){
        return null;
    }

    /**
     * 查询申报数据扩展接口
     * @param orgId     组织ID
     * @param type      模板类型
     * @param startDate 所属期起
     * @param endDate   所属期止
     */
    default List<QFilter> getDeclareMainQueryMainFilter(long orgId, String type, String startDate, String endDate){
        // Org and template type must match exactly. The period start must equal the parsed
        // startDate. The period end must be on or before the date DateUtils.getLastDateOfMonth
        // returns for the parsed endDate.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, orgId));
        filters.add(new QFilter("templatetype", QCP.equals, type));
        filters.add(new QFilter("skssqq", QCP.equals, DateUtils.addMonth(DateUtils.stringToDate(startDate), 0)));
        filters.add(new QFilter("skssqz", QCP.less_equals, DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(endDate), 0))));
        return filters;
    }

    /**
     * 申报数据唯一标识
     */
    default String getUniKey(Map<String, String> mainTableMap){
        // Joins org, skssq and skssz with underscores, e.g. org "1", skssq "a", skssz "b" gives
        // "1_a_b". A missing key is rendered as the text null by String.format.
        String orgId = mainTableMap.get("org");
        String skssq = mainTableMap.get("skssq");
        String skssz = mainTableMap.get("skssz");
        return String.format("%s_%s_%s",orgId,skssq,skssz);
    }

}
