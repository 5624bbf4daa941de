/*
 * Reads active entries of the tpo_tcvat_assist entity whose validity covers a requested date
 * range, returning values as an ordered list for one code or as a code-to-value map for several
 * codes. An entry with a where-JSON condition counts only when the main-data helper confirms the
 * organization matches it. An entry without one always counts.
 */
package kd.taxc.bdtaxr.common.assist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AssistService {

    private static final String TPO_TCVAT_ASSIST = "tpo_tcvat_assist";

    /**
     * 通过系统参数赋值编码(assistCode)查询系统参数数值(fvalue)列表，按参数值升序、生效结束日期倒序排列
     * @param assistCode 系统参数赋值编码
     * @param orgId  组织id
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return 系统参数数值列表
     */
    public static List<String> queryAssistParams(String assistCode,String orgId, String startDate, String endDate){
        List<String> list = new ArrayList<>();
        QFilter code = new QFilter("number", "=", assistCode);
        QFilter fstatus1 = new QFilter("entryentity.fstatus1", "=", "1");
        QFilter startdate = new QFilter("entryentity.startdate", "<=", DateUtils.stringToDate(startDate));
        // An entry with no end date is open-ended and passes for any requested end.
        QFilter enddate = new QFilter("entryentity.enddate", ">=", DateUtils.stringToDate(endDate)).or(QFilter.isNull("entryentity.enddate"));
        // The list is ordered by value first and then by end date, and duplicate values are kept.
        DynamicObjectCollection doc = QueryServiceHelper.query(TPO_TCVAT_ASSIST, "entryentity.fvalue1,entryentity.wherejson", new QFilter[]{code, fstatus1,startdate,enddate}, "entryentity.fvalue1 asc,entryentity.endDate DESC");
        for (DynamicObject d: doc) {
            String fvalue1 = d.getString("entryentity.fvalue1");
            String wherejson = d.getString("entryentity.wherejson");
            if(StringUtils.isNotEmpty(wherejson)) {
                // A non-numeric orgId makes parseLong throw, and null data from the helper fails
                // on unboxing.
                Boolean exists = (Boolean) TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(Long.parseLong(orgId),wherejson).getData();
                if(exists) {
                    list.add(fvalue1);
                }
            }else {
                list.add(fvalue1);
            }
        }
        return list;
    }

    /**
     * 通过系统参数赋值编码列表(assistCodes)查询系统参数数值(map:assistCode=> fvalue)，按生效结束日期倒序排列
     *
     * @param assistCodes 系统参数赋值编码
     * @param orgId 组织id
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @return 赋值编码与系统参数数值的映射
     */
    public static Map<String,String> queryAssistParams(List<String> assistCodes,String orgId, String startDate, String endDate){
        Map<String,String> map = new HashMap<>();
        Set<String> orgValues = new HashSet<>();
        QFilter code = new QFilter("number", "in", assistCodes);
        QFilter fstatus1 = new QFilter("entryentity.fstatus1", "=", "1");
        QFilter startdate = new QFilter("entryentity.startdate", "<=", DateUtils.stringToDate(startDate));
        QFilter enddate = new QFilter("entryentity.enddate", ">=", DateUtils.stringToDate(endDate)).or(QFilter.isNull("entryentity.enddate"));
        // Rows arrive latest-ending first, so earlier rows take priority for each code.
        DynamicObjectCollection doc = QueryServiceHelper.query(TPO_TCVAT_ASSIST, "number,entryentity.fvalue1,entryentity.wherejson", new QFilter[]{code, fstatus1,startdate,enddate}, "entryentity.endDate DESC");
        for (DynamicObject d: doc) {
            String number = d.getString("number");
            String fvalue1 = d.getString("entryentity.fvalue1");
            String wherejson = d.getString("entryentity.wherejson");
            if(StringUtils.isNotEmpty(wherejson)){
                Boolean exists = (Boolean) TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(Long.parseLong(orgId),wherejson).getData();
                // orgValues keeps only the first matching conditional row per code, and that row
                // overrides any unconditional value stored earlier.
                if(exists && orgValues.add(number)){
                    map.put(number,fvalue1);
                }
            }else{
                // The first unconditional row wins. A later matching conditional row still
                // replaces it, so a conditional row that ends earlier beats an unconditional one
                // that ends later.
                map.putIfAbsent(number,fvalue1);
            }
        }
        return map;
    }
}
