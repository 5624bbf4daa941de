/*
 * Static helpers that turn tax-draft filter settings into ledger balance queries. Account filters
 * are resolved to account master ids or widened to child account numbers, using the map built by
 * create. Book type numbers are resolved to ids. Period filters are rewritten into opening or
 * closing balance queries. The period rewrites change the QFilter objects in the list passed in,
 * because the CopyOnWriteArrayList copies only references, so the caller's filters come back
 * altered.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.RuleConfigEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;

import org.apache.commons.collections.CollectionUtils;

public class GetGLBalanceCommonUtil {

    /**
     * Maps each supported amount field to its select expression. The begin fields read the
     * matching end column under the begin alias, so "beginlocal" becomes "endlocal as beginlocal"
     * and the closing balance of an earlier period is reported as the opening amount. The end
     * fields map to themselves.
     */
    private static final Map<String,String> beginToEndMap = new HashMap<>();
    private static final String GL_BALANCE = "gl_balance";
    private static final String TDM_BALANCE_NEW = "tdm_balance_new";
    private static final String GL_VOUCHER = "gl_voucher";
    private static final String TDM_RECORDING_VOUCHER_NEW = "tdm_recording_voucher_new";
    static {
        beginToEndMap.put("beginlocal", "endlocal as beginlocal");
        beginToEndMap.put("beginqty", "endqty as beginqty");
        beginToEndMap.put("endlocal", "endlocal");
        beginToEndMap.put("endqty", "endqty");
    }

    /**
     * Returns true only when the source is tdm_balance_new and the amount field is one of the four
     * opening or closing amount or local currency fields. Any other source or field gives false.
     */
    public static boolean tdmBalanceNew(String fieldsubname, String amountField) {
        if (!StringUtil.equals(TDM_BALANCE_NEW, fieldsubname)) {
            return false;
        }
        if (!StringUtil.equals("openingamount", amountField) && !StringUtil.equals("openinglocalcurrency", amountField)&&!StringUtil.equals("closinglocalcurrency", amountField)&&!StringUtil.equals("closingamount", amountField) ) {
            return false;
        }
        return true;
    }

    /**
     * Splits the filter into its AND parts. Parts whose property starts with "account." lose that
     * prefix and are ANDed together, then run against bd_accountview to collect masterid values.
     * Those ids come back as a single "account in (...)" condition ANDed onto the remaining parts.
     * With no account parts, only the other parts are returned, and null if the filter had none.
     */
    public static QFilter reBuildAccountFilter(QFilter conditionFilters) {
        QFilter filters = null;
        QFilter accountFilters = null;
        QFilter[] recombine = conditionFilters.recombine();
        for (QFilter filter : recombine) {
            String property = filter.getProperty();
            if (property.startsWith("account.")) {
                replaceAccount(filter);
                if (accountFilters != null) {
                    accountFilters.and(filter);
                } else {
                    accountFilters = filter;
                }
            } else {
                if (filters != null) {
                    filters.and(filter);
                } else {
                    filters = filter;
                }
            }
        }
        DynamicObjectCollection masterid = null;
        if (accountFilters != null) {
            // A non-null result, even an empty one, still adds the "account in" condition below.
            masterid = QueryServiceHelper.query("bd_accountview", "masterid", new QFilter[]{accountFilters});
        }
        if (masterid != null) {
            QFilter accountIn = new QFilter("account","in",masterid.stream().map(o->o.get("masterid")).toArray());
            filters = filters != null ? filters.and(accountIn) : accountIn;
        }
        return filters;
    }

    /**
     * Rewrites the property in place, then recurses into every nested filter. "account.number"
     * becomes "number" and a bare "account" becomes "id", so the same conditions can run against
     * bd_accountview.
     */
    private static void replaceAccount(QFilter qFilter) {
        String property = qFilter.getProperty();
        if (property.startsWith("account.")) {
            qFilter.__setProperty(property.replaceAll("account\\.", ""));
        } else if ("account".equals(property)) {
            qFilter.__setProperty("id");
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (CollectionUtils.isNotEmpty(nests)) {
            for (QFilter.QFilterNest nest : nests) {
                replaceAccount(nest.getFilter());
            }
        }
    }
    /**
     * Returns true only for gl_balance combined with one of beginlocal, beginqty, endlocal or
     * endqty.
     */
    public static boolean conditionCheck(String fieldsubname, String amountField) {
        if (!StringUtil.equals(GL_BALANCE, fieldsubname)) {
            return false;
        }
        if (!StringUtil.equals("beginlocal", amountField) && !StringUtil.equals("beginqty", amountField)&&!StringUtil.equals("endlocal", amountField)&&!StringUtil.equals("endqty", amountField) ) {
            return false;
        }
        return true;
    }

    /**
     * Picks the query from the amount field's prefix. "beginlocal" uses the opening path with
     * startDate, "endqty" uses the closing path with endDate, and any other field returns an empty
     * collection.
     */
    public static DynamicObjectCollection queryAccountingList(String entryName,
                                                              String selectFieldwithid,
                                                              String amountField,
                                                              String startDate,
                                                              String endDate, List<QFilter> filterList) {
        //期初累计
        if (StringUtil.startsWith(amountField,"begin")){
            return getBeginAccountingByDate(entryName,selectFieldwithid,amountField,startDate, filterList);
        }
        //期末累计
        if (StringUtil.startsWith(amountField,"end")){
            return getEndAccountingByDate(entryName,selectFieldwithid,amountField,endDate, filterList);
        }
        return new DynamicObjectCollection();
    }

    /**
     * Same split as the overload above, but chosen by the advancedconf rule code. TOBEGIN selects
     * the opening path, TOEND the closing path, and any other code gives an empty collection.
     */
    public static DynamicObjectCollection queryAccountingList(String entryName,
                                                              String selectFieldwithid,
                                                              String advancedconf,
                                                              String amountField,
                                                              String startDate,
                                                              String endDate, List<QFilter> filterList) {
        // 单项配置-期初累计
        if (StringUtil.equals(RuleConfigEnum.TOBEGIN.getRuleConfigCode(),advancedconf)){
            return getBeginAccountingByDate(entryName,selectFieldwithid,amountField,startDate, filterList);
        }
        // 单项配置-期末累计
        if (StringUtil.equals(RuleConfigEnum.TOEND.getRuleConfigCode(),advancedconf)){
            return getEndAccountingByDate(entryName,selectFieldwithid,amountField,endDate, filterList);
        }
        return new DynamicObjectCollection();
    }

    /**
     * 根据起始月份的开始时间，查询本期初、期初累计
     *
     * @param filterList
     * @return
     */
    private static DynamicObjectCollection getBeginAccountingByDate(String entryName, String selectFieldwithid, String amountField, String queryDate, List<QFilter> filterList) {
        // Let M be the last day of queryDate's month. "period.begindate <=" becomes
        // "endperiod.begindate > M or endperiod.begindate is null", keeping rows still valid after
        // M. "period.begindate >=" becomes "period.enddate = M", selecting the period that ends on
        // M.
        CopyOnWriteArrayList<QFilter> resultFilter = new CopyOnWriteArrayList<>(filterList);
        //本期初
        for (QFilter filter : resultFilter) {
            if ("period.begindate".equals(filter.getProperty()) && "<=".equals(filter.getCP())) {
                filter.__setProperty("endperiod.begindate");
                filter.__setCP(">");
                filter.__setValue(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryDate)));
                filter.or("endperiod.begindate", "is null", null);
            }
            if ("period.begindate".equals(filter.getProperty()) && ">=".equals(filter.getCP())) {
                filter.__setProperty("period.enddate");
                filter.__setCP("=");
                filter.__setValue(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryDate)));
            }
        }

        // The first query returns the current period's rows, using the caller's select fields
        // unchanged.
        DynamicObjectCollection currentAccountingList = QueryServiceHelper.query(entryName, selectFieldwithid, resultFilter.toArray(new QFilter[0]));
        //期初累计
        for (QFilter filter : resultFilter) {
            if ("period.enddate".equals(filter.getProperty()) && "=".equals(filter.getCP())) {
                filter.__setProperty("period.enddate");
                filter.__setCP("<");
                filter.__setValue(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryDate)));
            }
        }
        // Swaps the amount column for its end-column alias from beginToEndMap, so earlier periods
        // report their closing value under the begin name. The earlier rows are then appended
        // after the current ones.
        selectFieldwithid = selectFieldwithid.replace(amountField, beginToEndMap.get(amountField));
        DynamicObjectCollection preAccountingList = QueryServiceHelper.query(entryName, selectFieldwithid, resultFilter.toArray(new QFilter[0]));
        currentAccountingList.addAll(preAccountingList);

        return currentAccountingList;
    }

    private static DynamicObjectCollection getEndAccountingByDate(String entryName, String selectFieldwithid, String amountField, String queryDate, List<QFilter> filterList) {
        // With M the last day of queryDate's month, "period.begindate >=" becomes
        // "endperiod.begindate > M or is null". "period.begindate <=" keeps its "<=" operator but
        // moves to "period.enddate <= M". Together they select balances for periods ending by M
        // that stay valid after it.
        CopyOnWriteArrayList<QFilter> resultFilter = new CopyOnWriteArrayList<>(filterList);
        //期末数据
        for (QFilter filter : resultFilter) {
            if ("period.begindate".equals(filter.getProperty()) && ">=".equals(filter.getCP())) {
                filter.__setProperty("endperiod.begindate");
                filter.__setCP(">");
                filter.__setValue(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryDate)));
                filter.or("endperiod.begindate", "is null", null);
            }
            if ("period.begindate".equals(filter.getProperty()) && "<=".equals(filter.getCP())) {
                filter.__setProperty("period.enddate");
                filter.__setValue(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryDate)));
            }
        }

        // An empty result is replaced by a new empty collection, so callers never receive the
        // query's own empty object.
        DynamicObjectCollection accountingList = QueryServiceHelper.query(entryName, selectFieldwithid, resultFilter.toArray(new QFilter[0]));
        if (accountingList.size() > 0) {
            return accountingList;
        }
        return new DynamicObjectCollection();
    }


    /**
     * @param orgId 当前组织
     * @param table 会计数据来源
     * @param filter 筛选条件
     * @param fiBdAccountMaps 会计科目 本级： 下级：
     * @return
     */
    public static QFilter parseQFilter(Long orgId,String table, QFilter filter, Map<String, BdAccountVO> fiBdAccountMaps) {
        // Only gl_balance and gl_voucher are rewritten, on "account.number" and
        // "entries.account.number" respectively. The tdm tables and unknown table names return the
        // filter as given.
        if (filter == null) {
            return null;
        }
        QFilter result = filter;
        if (GL_BALANCE.equals(table)){
            // 处理会计科目相关
            result = reBuildQFilter(result, "account.number", fiBdAccountMaps);
        }else if (TDM_BALANCE_NEW.equals(table)){
            result = filter;
        }else if (GL_VOUCHER.equals(table)){
            // 处理会计科目相关
            result = reBuildQFilter(result, "entries.account.number", fiBdAccountMaps);
        }else if (TDM_RECORDING_VOUCHER_NEW.equals(table)){
            result = filter;
        }
        return result;
    }

    /**
     * 根据科目下级去获取数据
     * @param result
     * @param columnNumber 会计科目编码字段
     * @param fiBdAccountMaps
     * @return
     */
    private static QFilter reBuildQFilter(QFilter result, String columnNumber, Map<String, BdAccountVO> fiBdAccountMaps) {
        // 操作符
        ArrayList<String> cps = Lists.newArrayList("=", "in", "IN");
        // 筛选条件
        QFilter[] recombine = result.recombine();


        // 分离出账簿类型和其他过滤信息
        List<String> numbers = new ArrayList<>();
        // Book type parts using "=", "in" or "IN" have their numbers collected. Every other part
        // is ANDed back together.
        QFilter newResult = null;
        for (QFilter qFilter : recombine){
            String property = qFilter.getProperty();
            String cp = qFilter.getCP();
            if ("booktype.number".equals(property) && cps.contains(cp)){
                numbers.addAll(getValue(qFilter.getValue()));
            }else{
                newResult = newResult==null ? qFilter : newResult.and(qFilter);
            }
        }
        // A "booktype.id in" condition is always added, built from whatever numbers were
        // collected.
        newResult = newResult==null ? new QFilter("booktype.id","in",getBookType(numbers)) : newResult.and(new QFilter("booktype.id","in",getBookType(numbers)));

        // 获取会计科目
        List<QFilter> targetFilters = Arrays.stream(newResult.recombine()).filter(s -> cps.contains(s.getCP()) && columnNumber.equals(s.getProperty())).collect(Collectors.toList());
        // For each account-number part using one of those operators, the child account numbers of
        // each listed number are gathered from the map. Numbers missing from the map add nothing.
        for (QFilter qFilter : targetFilters){
            // 根据科目number 和表 去获取所有下级科目
            List<String> newNumbers = new ArrayList<>();
            for (String number : getValue(qFilter.getValue())){
                Optional.ofNullable(fiBdAccountMaps.get(number)).map(s->s.getChildNodes()).orElseGet(() -> new HashSet<>()).forEach(s-> newNumbers.add(s.getNumber()));
            }

            // When children are found, every part on that column is rebuilt as an "in" condition.
            // Its value list holds the part's own numbers, and the child numbers are appended
            // after it is set. For example, "= 1001" with children 100101 and 100102 ends up
            // holding 1001, 100101 and 100102.
            if (newNumbers.size() > 0){
                List<String> nums = new ArrayList<>();
                QFilter rebuilt = null;
                for (QFilter filter  : newResult.recombine()){
                    if (filter.getProperty().equals(columnNumber)){
                        nums.addAll(getValue(filter.getValue()));
                        filter.__setCP("in");
                        filter.__setValue(nums);
                    }
                    rebuilt = rebuilt == null ? filter : rebuilt.and(filter);
                }
                nums.addAll(newNumbers);
                newResult = rebuilt;
            }
        }
        return newResult;
    }

    /**
     * Looks up book type ids by number. If the query finds nothing, it returns an empty list.
     */
    private static List<Long> getBookType(List<String> numbers){
        DynamicObjectCollection query = QueryServiceHelper.query("bd_accountbookstype", "id", new QFilter[]{new QFilter("number", "in", numbers)});
        if (query != null && query.size() >0){
            return query.stream().map(s->s.getLong("id")).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * A String becomes a one-element list. A List is used as it is, without copying. Any other
     * value, including null, gives an empty list.
     */
    private static List<String> getValue(Object value){
        List<String> numbers = new ArrayList<>();
        if (value instanceof String){
            numbers.add(value.toString());
        }else if (value instanceof List){
            numbers = (List<String>) value;
        }
        return numbers;
    }

    /**
     * 科目关系 本级 - 下级
     * @param orgid
     * @return
     */
    public static Map<String, BdAccountVO> create(Long orgid) {
        // Loads the accounts visible to the organisation through the base data filter, sorted by
        // number.
        QFilter dataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgid);
        QFilter[] filters = {dataFilter};
        DynamicObjectCollection load = QueryServiceHelper.query("bd_accountview", "id,number,longnumber,parent", filters, "number asc");
        List<BdAccountVO> list = new ArrayList<>(16);
        for (DynamicObject s : load) {
            BdAccountVO vo = new BdAccountVO();
            vo.setId(s.getLong("id"));
            vo.setNumber(s.getString("number"));
            vo.setLongNumber(s.getString("longnumber"));
            vo.setParentId(s.getLong("parent"));
            list.add(vo);
        }
        // Each view object is linked to its child nodes against the full list, then keyed by
        // number. When two accounts share a number, the later one wins.
        return list.stream().map(s1->s1.addChildNodes(s1, list)).collect(Collectors.toMap(s1->s1.getNumber(), s1->s1, (k1, k2)->k2));
    }
}
