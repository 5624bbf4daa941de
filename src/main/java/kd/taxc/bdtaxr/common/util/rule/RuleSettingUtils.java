/*
 * Evaluates tax rule settings against configured data sources and returns the numbers or values
 * they select. For each rule, getFilter turns the rule's JSON conditions into per-table QFilter
 * lists and adds organisation, date-range, year and month filters. It also hands back any "left
 * join"/"inner join" conditions through the caller's joinDtos list, so it must run before
 * calAmount or batchCalAmount. calAmount then queries one measured field, joins secondary tables
 * if asked, and reduces the rows with the rule's function into a shared map keyed by rule id.
 * batchCalAmount does the same for many fields with optional group-by and returns one map per
 * result row, keyed "table#field".
 */
package kd.taxc.bdtaxr.common.util.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.CommonConstant;
import kd.taxc.bdtaxr.common.refactor.rule.rulecal.filter.FilterDto;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static-only helper with no instance state; it keeps only a logger and the property-name
 * constants that the queries below share.
 */
public class RuleSettingUtils {

    private static Log logger = LogFactory.getLog(RuleSettingUtils.class);

    private static final String FIELD_NAME = "fieldname";

    private static final String FIELD_SUB_NAME = "fieldsubname";

    private static final String JSON = "conditionjson";

    private static final String FIELDS = "fields";

    private static final String GROUP_FIELDS = "groupfields";

    private static final String DISTINCT_FIELD = "distinctfield";

    private static final String ENTITY_NAME = "entityname";

    /**
     * Property list loaded for each rule set in getSubQueryValue; calculate later reads the
     * distinct field from it.
     */
    private static final String SELECTED_FIELDS = "id,conditionjson,func,distinctfield";

    /**
     * Returns a map from table entity name to filters, and appends join conditions to the caller's
     * joinDtos as a side effect. Each table in mainTables is given an entry, even an empty one, so
     * later filterMap.get(mainTable).toArray calls find a list. With isSubQuery true, only the
     * rule's own JSON conditions are applied.
     */
    public static ConcurrentHashMap<String, List<QFilter>> getFilter(Map<String, Map<String, String>> fieldMap, BussinessParamsVo bussinessParams, DynamicObject setting, boolean isSubQuery, List<String> mainTables, List<FilterDto> joinDtos) {
        ConcurrentHashMap<String, List<QFilter>> dataSource2Filters = new ConcurrentHashMap<>();
        //规则条件过滤
        String conditionjson = setting.getString(JSON);
        // A blank condition JSON adds no rule filters, but the loop below still creates entries
        // for the main tables.
        if (StringUtils.isNotBlank(conditionjson)) {
            List<FilterDto> dtos = JsonUtil.fromJsonList(conditionjson, FilterDto.class);
            //规则条件为空时不添加规则过滤条件
            if (null != dtos && dtos.size() > 0) {
                //根据表名分组设置过滤器条件
                ConcurrentHashMap<String, List<FilterDto>> dataSource2FilterDto = new ConcurrentHashMap<>();
                //规则条件中是否有关联表的字段
                List<FilterDto> joins = getJoinDto(dtos, dataSource2FilterDto);
                if (CollectionUtils.isNotEmpty(joins)) {
                    joinDtos.addAll(joins);
                }

                // Only non-join conditions reach the filter builder, grouped by their data source
                // number, together with the extend params from the business parameters.
                dataSource2Filters.putAll(FilterBuilderUtils.buildFilterByFilterDto(dataSource2FilterDto, bussinessParams.getExtendParams()));
            }
        }

        for (String mainTable : mainTables) {
            // Guarantees an entry for every main table, even one the conditions never mentioned.
            dataSource2Filters.putIfAbsent(mainTable, new ArrayList<>());
            List<QFilter> mainTableFilter = dataSource2Filters.get(mainTable);
            // The field map gives, for each table, the column that plays each role ("orgstate",
            // "datastate", "yearstate", "monthstate"). Filters are added only for tables that have
            // such a mapping.
            if (!isSubQuery && null != mainTableFilter && fieldMap.containsKey(mainTable)) {
                //如果有组织字段，添加组织条件
                String orgField = fieldMap.get(mainTable).get("orgstate");
                if (null != orgField && StringUtils.isNotBlank(bussinessParams.getOrgId())) {
                    // The org id must be numeric text; otherwise Long.parseLong throws
                    // NumberFormatException and getFilter fails.
                    mainTableFilter.add(new QFilter(orgField, "=", Long.parseLong(bussinessParams.getOrgId())));
                }
                //数据状态、时间过滤
                setOtherFilter(fieldMap.get(mainTable), mainTableFilter, bussinessParams);
            }
        }


        return dataSource2Filters;
    }


    /**
     * 返回连到其他表的条件，其余条件按数据源分组
     *
     * @param dtos
     * @param dataSource2FilterDto
     * @return
     */
    private static List<FilterDto> getJoinDto(List<FilterDto> dtos, ConcurrentHashMap<String, List<FilterDto>> dataSource2FilterDto) {
        // Each condition goes either to the returned join list or to its data source's group,
        // never to both.
        List<FilterDto> joinDtos = new ArrayList<>();
        for (FilterDto dto : dtos) {
            // getDefault supplies a fresh list for a new source, but that list is stored only when
            // a non-join condition is added. A source that has only join conditions therefore gets
            // no group.
            List<FilterDto> group = dataSource2FilterDto.getOrDefault(dto.getDataSourceNumber(), new LinkedList<>());
            // Join conditions are recognised only by these two exact condition numbers; any other
            // value is treated as an ordinary filter.
            if ("left join".equals(dto.getConditonNumber()) || "inner join".equals(dto.getConditonNumber())) {
                joinDtos.add(dto);
            } else {
                group.add(dto);
                dataSource2FilterDto.put(dto.getDataSourceNumber(), group);
            }
        }
        return joinDtos;
    }

    /**
     * Adds an inclusive date range on the "datastate" column, then year and month equality filters
     * taken from the tax period.
     */
    private static void setOtherFilter(Map<String, String> fieldMap, List<QFilter> filterList, BussinessParamsVo bussinessParams) {
        // Start and end bounds are independent, so a range open at one end gives a single filter.
        String dataField = fieldMap.get("datastate");
        if (null != dataField) {
            if (bussinessParams.getStartDate() != null) {
                QFilter startFilter = new QFilter(dataField, ">=", bussinessParams.getStartDate());
                filterList.add(startFilter);
            }
            if (bussinessParams.getEndDate() != null) {
                QFilter endFilter = new QFilter(dataField, "<=", bussinessParams.getEndDate());
                filterList.add(endFilter);
            }
        }

        String yearField = fieldMap.get("yearstate");
        //税期前四位为年度，第六、七位为月份
        String taxperiod = bussinessParams.getTaxPeriod();
        // With no tax period, the year and month filters are skipped, but any date-range filters
        // already added stay.
        if (null == taxperiod) {
            return;
        }
        if (null != yearField) {
            // The first four characters are the year; a tax period shorter than four characters
            // makes substring throw.
            String year = taxperiod.substring(0, 4);
            if (StringUtils.isNotBlank(year)) {
                filterList.add(new QFilter(yearField, "=", year));
            }
        }

        String monthField = fieldMap.get("monthstate");
        if (null != monthField) {
            // Characters at indexes 5 and 6 are the month, so the tax period needs at least seven
            // characters when a month column is mapped.
            String month = taxperiod.substring(5, 7);
            if (StringUtils.isNotBlank(month)) {
                //个位数月份同时匹配补零（09）和不补零（9）两种写法
                QFilter q1 = new QFilter(monthField, "=", month);
                // parseInt drops a leading zero. For month "03", q1 matches "03" and q2 matches
                // "3", and they are combined with or. For "12", both would be "12", so q1 alone is
                // used.
                int value = Integer.parseInt(month);
                QFilter q2 = new QFilter(monthField, "=", (value) + "");
                if (value < 10) {
                    filterList.add(q1.or(q2));
                } else {
                    filterList.add(q1);
                }
            }
        }
    }


    /**
     * Computes one rule's value into calResult under the rule's id. A null setting or a null
     * result map makes it return without doing anything. The select list comes from the rule's
     * single distinct field through dealDistinctFields.
     */
    public static void calAmount(DynamicObject setting, String mainTable, ConcurrentHashMap<String, List<QFilter>> filterMap, ConcurrentHashMap<Long, Object> calResult, List<FilterDto> joinDtos) {
        if (null == setting || null == calResult) {
            return;

        }
        StringBuilder selectFieldwithid = new StringBuilder();
        Map<String, StringBuilder> fieldsMap = new HashMap<>();
        // Fills fieldsMap (table entity name to its comma list of columns) and selectFieldwithid.
        // With one field, selectFieldwithid holds a single column expression, which can be of the
        // form "sub.field as field".
        dealDistinctFields(Collections.singletonList(mainTable), Collections.singletonList(setting.getDynamicObject(DISTINCT_FIELD).getLong("id")), fieldsMap, selectFieldwithid);
        // Logs every table's filters before querying; recordLog writes the same message in the
        // batch path.
        for (Map.Entry<String, List<QFilter>> entry : filterMap.entrySet()) {
            StringBuilder qFilterDesc = new StringBuilder();
            qFilterDesc.append(String.format(ResManager.loadKDString("开始执行查询，数据源为：【%s】, 查询条件为：", "RuleSettingUtils_0", "taxc-bdtaxr-common"), entry.getKey()));
            for (QFilter qFilter : entry.getValue()) {
                qFilterDesc.append(qFilter).append(',');
            }
            logger.info(qFilterDesc.toString());
        }

        // The join path runs when getFilter found join conditions; otherwise the main table is
        // queried alone.
        if (CollectionUtils.isNotEmpty(joinDtos)) {
            //join 时 on 后面需要关联的字段
            StringBuilder selectField = new StringBuilder();
            // Each join condition's field number is a key column on the main side, so it must be
            // in the main select list for the ON clause to resolve.
            Set<String> mainSelectFieldList = joinDtos.stream().map(FilterDto::getFieldNumber).collect(Collectors.toSet());
            StringBuilder mainField = new StringBuilder();
            for (FilterDto joinDto : joinDtos) {

                // Adds the measured columns that belong to the join conditions' own data source to
                // the main select list.
                if (fieldsMap.containsKey(joinDto.getDataSourceNumber())) {
                    if (mainField.length() > 0) {
                        mainField.append(CommonConstant.COMMA).append(fieldsMap.get(joinDto.getDataSourceNumber()));
                    } else {
                        mainField.append(fieldsMap.get(joinDto.getDataSourceNumber()));
                    }
                }
            }
            String mainSelectFields = String.join(",", mainSelectFieldList);
            if (mainField.length() > 0) {
                mainSelectFields = mainField.append(CommonConstant.COMMA).append(mainSelectFields).toString();
            }
            // The HashSet removes repeated columns, such as a key that is also the measured field;
            // column order is not kept.
            Set<String> mainFieldSet = new HashSet<>(Arrays.asList(mainSelectFields.split(",")));
            mainSelectFields = String.join(",", mainFieldSet);
            // The first join condition's data source is queried as the left side of every join
            // that follows.
            List<QFilter> mainFilter = filterMap.get(joinDtos.get(0).getDataSourceNumber());

            DataSet main = QueryServiceHelper.queryDataSet(RuleSettingUtils.class.getName(), joinDtos.get(0).getDataSourceNumber(), mainSelectFields,
                    null == mainFilter ? null : mainFilter.toArray(new QFilter[mainFilter.size()]), null);

            DataSet result = null;
            for (FilterDto joinDto : joinDtos) {
                // The join condition's first value is a datasource entry id; that entry names the
                // right-hand table (fieldsubname) and its join column (fieldname).
                DynamicObject subSelectedField = getSubSelectedFields(joinDto);

                // If the entry is not found, this join is skipped and result keeps whatever
                // earlier joins produced.
                if (null == subSelectedField) {
                    continue;
                }
                String subSelectFields = subSelectedField.getString(FIELD_NAME);
                String subTable = subSelectedField.getString(FIELD_SUB_NAME);

                StringBuilder subField = new StringBuilder();
                //set 去重
                Set<String> subFieldSet = new HashSet<>();
                //记录重复字段
                Map<String, List<String>> duplicateMap = new HashMap<>();
                // Measured columns are renamed only when the measured field lives in this sub
                // table, to avoid a clash with main or earlier sub columns.
                if (fieldsMap.containsKey(subTable)) {

                    subField = fieldsMap.get(subTable);
                    if (StringUtils.isNotBlank(subField)) {
                        //重复字段别名 子表名_字段
                        List<String> newFields = new ArrayList<>(subField.toString().split(",").length);
                        List<String> newSelectFields = new ArrayList<>(subField.toString().split(",").length);
                        //判断select后面的字段是否重复 避免selectNumber 找错字段
                        List<String> subFieldList = new ArrayList<>(Arrays.asList(subField.toString().split(",")));
                        for (String field : subFieldList) {
                            //别名
                            String tempFields = field + " as " + subTable + "_" + field;
                            //主表或者子表出现过重复 写as 别名
                            if (mainFieldSet.contains(field) || subFieldSet.contains(field)) {
                                if (!duplicateMap.containsKey(subTable)) {
                                    duplicateMap.put(subTable, new ArrayList<>());
                                }
                                duplicateMap.get(subTable).add(field);
                                newSelectFields.add(subTable + "_" + field);
                                field = tempFields;
                            } else {
                                newSelectFields.add(field);
                            }
                            newFields.add(field);
                        }
                        // subFieldSet keeps the query expressions, aliases included. The sub query
                        // then selects them plus the sub table's join column, so the ON clause can
                        // use it.
                        subFieldSet.addAll(newFields);
                        subField = new StringBuilder(String.join(",", newSelectFields));
                        subSelectFields = new StringBuilder(String.join(",", subFieldSet)).append(CommonConstant.COMMA).append(subSelectFields).toString();
                    }
                }

                // The first joined sub table starts the post-join select list with all main
                // columns; later sub tables only append their own columns.
                if (selectField.length() == 0) {
                    selectField.append(mainSelectFields).append(CommonConstant.COMMA).append(StringUtils.isNotBlank(subField) ? (CharSequence) subField : "");
                } else {
                    selectField.append(CommonConstant.COMMA).append(subField);
                }

                List<QFilter> subFilter = filterMap.get(subTable);
                // The sub table is queried with its own filters, or with none if getFilter made no
                // entry for it.
                DataSet sub = QueryServiceHelper.queryDataSet(RuleSettingUtils.class.getName(), subTable, subSelectFields,
                        null == subFilter ? null : subFilter.toArray(new QFilter[subFilter.size()]), null);
                // A join condition without values is skipped here, after its sub table has already
                // been queried.
                if (null == main || null == sub || joinDto.getValue().size() == 0) {
                    continue;
                }

                // A failing join is logged and skipped, leaving result as it was after the
                // previous join, or null.
                try {
                    JoinDataSet join = null;
                    if (result == null) {
                        join = main.join(sub, getJoinType(joinDto));
                    } else {
                        join = result.join(sub, getJoinType(joinDto));
                    }

                    // The left key is the condition's field number and the right key is the
                    // entry's field name. The select expressions are split on commas into separate
                    // columns.
                    result = join.on(joinDto.getFieldNumber(), subSelectedField.getString(FIELD_NAME)).select(selectField.toString().split(",")).finish();
                } catch (Throwable t) {
                    logger.error(t.getMessage());
                }
            }
            // If no join succeeded, nothing is stored for this rule in calResult.
            if (result != null) {
                calResult.put(setting.getLong("id"), getResuleByFunc(result, (selectFieldwithid.toString()), setting.getString("func")));
            }
        } else {
            // getFilter always creates an entry for this main table, so filterMap.get(mainTable)
            // is not null here.
            DataSet result = QueryServiceHelper.queryDataSet(RuleSettingUtils.class.getName(), mainTable, selectFieldwithid.toString(),
                    filterMap.get(mainTable).toArray(new QFilter[0]),
                    null);
            // getSelectColumnName strips a leading "x as " so the row lookup uses the alias;
            // "t.amount as amount" is read as "amount".
            calResult.put(setting.getLong("id"), getResuleByFunc(result, getSelectColumnName(selectFieldwithid.toString()), setting.getString("func")));
        }
    }


    /**
     * 通过id获取数据源字段分录中的相关几个字段（字段名，实体名，数据源id）
     *
     * @param joinDto
     * @return
     */
    private static DynamicObject getSubSelectedFields(FilterDto joinDto) {
        // queryOne returns null when no entry matches, which callers check. The first value is
        // expected to be a String that holds a numeric entry id.
        return QueryServiceHelper.queryOne("bdtaxr_datasource_entry",
                "fieldsubname,fieldname,tableid",
                new QFilter[]{new QFilter("id", "=", Long.valueOf((String) (joinDto.getValue().get(0))))});
    }

    //left join inner join
    private static JoinType getJoinType(FilterDto filterDto) {
        // Any condition number other than "left join" maps to an inner join.
        return "left join".equals(filterDto.getConditonNumber()) ? JoinType.LEFT : JoinType.INNER;
    }

    /**
     * Reduces one column of the data set by func. An empty func returns a List of the non-null
     * values. "distinct" returns a Set of non-null values. Any unrecognised func returns a bare
     * new Object().
     */
    private static Object getResuleByFunc(DataSet dataSet, String selectField, String func) {
        BigDecimal detailTotalAmount = BigDecimal.ZERO;
        if (StringUtil.isEmpty(func)) {
            List<Object> list = new ArrayList<>();
            for (Row row : dataSet) {
                Object o = row.get(selectField);
                if (null == o) {
                    continue;
                }
                list.add(o);
            }
            return list;
        }
        switch (func) {
            case "sum":
                // sum, count, max and min work on copy(), so the caller's data set is not iterated
                // here. Null values are skipped, and an empty set sums to zero.
                for (Row row : dataSet.copy()) {
                    BigDecimal decimal = row.getBigDecimal(selectField);
                    if (null == decimal) {
                        continue;
                    }
                    detailTotalAmount = detailTotalAmount.add(decimal);
                }
                return detailTotalAmount;
            case "count":
                return dataSet.copy().count(selectField, false);
            case "max":
                // Sorting descending puts the maximum first; getFirstValue then reads that first
                // row.
                return getFirstValue(dataSet.copy().orderBy(new String[]{selectField + " desc"}), selectField);
            case "min":
                return getFirstValue(dataSet.copy().orderBy(new String[]{selectField + " asc"}), selectField);

            case "distinct":
                Set<Object> filterSet = new HashSet<>();
                for (Row row : dataSet) {
                    Object o = row.get(selectField);
                    if (null == o) {
                        continue;
                    }
                    filterSet.add(o);
                }
                return filterSet;
            // abs is the absolute value of the total, not a sum of absolute values: 5 and -8 give
            // |-3| = 3.
            case "abs":
                for (Row row : dataSet) {
                    BigDecimal decimal = row.getBigDecimal(selectField);
                    if (null == decimal) {
                        continue;
                    }
                    detailTotalAmount = detailTotalAmount.add(decimal);
                }
                return detailTotalAmount.abs();
            default:
                // A plain new Object() is returned for unknown functions, as in getFirstValue,
                // rather than null.
                return new Object();
        }
    }

    /**
     * An empty data set yields new Object(), not null, so callers always receive some value.
     */
    private static Object getFirstValue(DataSet dataSet, String selectField) {
        Iterator<Row> it = dataSet.iterator();
        return it.hasNext() ? it.next().get(selectField) : new Object();
    }

    /**
     * Takes the text after the last " as "; "t.amount as amount" gives "amount", and text without
     * " as " is returned unchanged.
     */
    private static String getSelectColumnName(String selectField) {
        int index = selectField.lastIndexOf(" as ");
        return index < 0 ? selectField : selectField.substring(index + 4).trim();
    }

    /**
     * Keeps null as null so a missing cell is not turned into an exception or zero.
     */
    private static BigDecimal absOrNull(BigDecimal value) {
        return value == null ? null : value.abs();
    }

    /**
     * Runs the rule sets named by ruleId in subquery mode and flattens their results into one
     * list. When no rule set is found, it logs a warning and returns an empty list.
     */
    public static Object getSubQueryValue(String ruleId) {
        DynamicObject[] ruleObjs = BusinessDataServiceHelper.load("bdtaxr_rule_set", SELECTED_FIELDS,
                new QFilter[]{new QFilter("id", "in", ruleId)});
        if (null == ruleObjs || ruleObjs.length == 0) {
            logger.warn("传入的规则Id均为无效值.");
            return new ArrayList<>();
        }
        logger.info("取数配置子查询开始执行，执行的子查询ID:" + ruleId);
        long start = System.currentTimeMillis();

        ConcurrentHashMap<Long, Object> calResult = new ConcurrentHashMap<>();
        List<Object> result = new ArrayList<>();
        // Empty business parameters plus isSubquery=true mean getFilter applies only the rules'
        // own conditions, with no org, date or period filters.
        calculate(Arrays.asList(ruleObjs), calResult, new BussinessParamsVo(), true);

        // List results are expanded element by element; sums, sets and other values are added as
        // single elements. The order follows the ConcurrentHashMap's iteration, which is not
        // defined.
        for (Map.Entry<Long, Object> entry : calResult.entrySet()) {
            if (entry.getValue() instanceof List) {
                result.addAll((Collection<?>) entry.getValue());
            } else {
                result.add(entry.getValue());
            }
        }
        logger.info("取数配置子查询执行完毕，耗时：" + (System.currentTimeMillis() - start));

        return result;
    }


    /**
     * @param ruleObjs        查询到的规则值
     * @param calResult       计算结果
     * @param bussinessParams 模板等其他业务参数
     * @param isSubquery      是否为子查询
     */
    public static void calculate(List<DynamicObject> ruleObjs, ConcurrentHashMap<Long, Object> calResult, BussinessParamsVo bussinessParams, boolean isSubquery) {
        // Each rule is processed on its own; its result lands in calResult under the rule's id
        // through calAmount.
        for (DynamicObject setting : ruleObjs) {
            Long distinctFieldId = setting.getDynamicObject(DISTINCT_FIELD).getLong("id");
            // Rules with no distinct-field id, or whose field has no existing data source, are
            // skipped and leave no entry in calResult.
            if (distinctFieldId == null) {
                continue;
            }
            List<Object> dataSourceIds = getDataSourceIdByField(Collections.singletonList(distinctFieldId));
            if (null == dataSourceIds || dataSourceIds.size() <= 0) {
                continue;
            }
            // Only the first data source found for the field is used, and it is loaded through the
            // cache.
            DynamicObject table = BusinessDataServiceHelper.loadSingleFromCache(dataSourceIds.get(0), "bdtaxr_custom_datasource");
            ConcurrentHashMap<String, Map<String, String>> fieldMap = RuleConfigUtils.get(new DynamicObject[]{table});
            List<FilterDto> joinDtos = new ArrayList<>();
            // The single main table is the data source's entity name; the same name is passed to
            // calAmount so their filter keys match.
            ConcurrentHashMap<String, List<QFilter>> filterMap = getFilter(fieldMap, bussinessParams, setting, isSubquery, Collections.singletonList(table.getString(ENTITY_NAME)), joinDtos);
            //实体名
            calAmount(setting, table.getString(ENTITY_NAME), filterMap, calResult, joinDtos);
        }
    }


    /**
     * 提供批量计算的方法
     *
     * @param bussinessParams
     * @param ruleObj
     * @return 计算出的数值
     */
    public static List<Map<String, Object>> batchCalculate(BussinessParamsVo bussinessParams, DynamicObject ruleObj) {
        // Computes every field entry of one rule together and returns one map per result row,
        // keyed "table#field".
        DynamicObjectCollection collection = ruleObj.getDynamicObjectCollection(FIELDS);
        List<Long> distinctFieldIds = collection.stream().map(o -> o.getDynamicObject(DISTINCT_FIELD).getLong("id")).collect(Collectors.toList());
        List<Object> dataSourceIds = getDataSourceIdByField(distinctFieldIds);
        // If none of the fields resolve to a data source, an empty list is returned before any
        // query.
        if (CollectionUtils.isEmpty(dataSourceIds)) {
            return new ArrayList<>();
        }
        List<FilterDto> joinDtos = new ArrayList<>();
        // Loads only the entity name and the role columns that RuleConfigUtils needs to build the
        // org and period filters.
        DynamicObject[] tables = BusinessDataServiceHelper.load("bdtaxr_custom_datasource",
                "entityname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate,entryentity.fieldname",
                new QFilter[]{new QFilter("id", "in", dataSourceIds)});
        // Maps entity name to data source id; if two data sources share an entity name, the first
        // one is kept.
        Map<String, Long> tableNames = Arrays.stream(tables).collect(Collectors.toMap(k -> k.getString(ENTITY_NAME), v -> v.getLong("id"), (m, n) -> m));
        ConcurrentHashMap<String, Map<String, String>> fieldMap = RuleConfigUtils.get(tables);
        // Every loaded table is a main table here, and isSubQuery is false, so org and period
        // filters apply to each of them.
        ConcurrentHashMap<String, List<QFilter>> filterMap = getFilter(fieldMap, bussinessParams, ruleObj, false, new ArrayList<>(tableNames.keySet()), joinDtos);
        String number = "";
        // Errors from the batch query are logged with the rule number and turned into an empty
        // list. Errors raised by getFilter above are not caught here.
        try {
            number = ruleObj.getString("number");
            return batchCalAmount(ruleObj, tableNames, filterMap, joinDtos);
        } catch (Throwable e) {
            logger.error("批量申报项目规则配置取数错误:" + number, e);
            return new ArrayList<>(0);
        }
    }

    /**
     * 批量取数
     *
     * @param setting
     * @param mainTables
     * @param filterMap
     * @param joinDtos
     */
    private static List<Map<String, Object>> batchCalAmount(DynamicObject setting, Map<String, Long> mainTables, ConcurrentHashMap<String, List<QFilter>> filterMap, List<FilterDto> joinDtos) {

        // Builds the field-to-function map and the select lists, then runs either the join path or
        // a single-table query, with optional group-by.
        DynamicObjectCollection collection = setting.getDynamicObjectCollection(FIELDS);

        //Map<(fieldsubname#fieldname),func>
        List<Long> fieldsIds = new ArrayList<>();
        // Fills fieldsIds with one distinct-field id per unique "table#field" key, so each column
        // is selected only once.
        Map<String, String> field2Func = buildFuncMap(collection, fieldsIds, mainTables);
        Map<String, StringBuilder> fieldsMap = new HashMap<>();
        StringBuilder selectFieldwithid = new StringBuilder();
        ArrayList<String> maintableNames = new ArrayList<>(mainTables.keySet());
        dealDistinctFields(maintableNames, fieldsIds, fieldsMap, selectFieldwithid);
        //每行的取数结果
        List<Map<String, Object>> res = new ArrayList<>();
        //group by 的字段 group by 一定要带上查询字段  返回结构是group table id, field
        Map<Long, Set<String>> groupFieldMap = new HashMap<>();
        // Logs each table's filters before the queries run.
        recordLog(filterMap);

        // Join path: the first join condition's data source is the left side, and each sub table
        // is joined onto the running result.
        if (CollectionUtils.isNotEmpty(joinDtos)) {
            //join 时 on 后面需要关联的字段
            StringBuilder joinSelectField = new StringBuilder();
            Set<String> mainSelectFieldList = joinDtos.stream().map(FilterDto::getFieldNumber).collect(Collectors.toSet());
            StringBuilder mainField = new StringBuilder();
            List<String> subTables = new ArrayList<>();
            for (FilterDto joinDto : joinDtos) {

                if (fieldsMap.containsKey(joinDto.getDataSourceNumber())) {
                    if (mainField.length() > 0) {
                        mainField.append(CommonConstant.COMMA).append(fieldsMap.get(joinDto.getDataSourceNumber()));

                    } else {
                        mainField = mainField.append(fieldsMap.get(joinDto.getDataSourceNumber()));
                    }
                }
                // The entry is looked up here only to collect sub table names for getGroupFields;
                // the loop below looks each one up again.
                DynamicObject subSelectedField = getSubSelectedFields(joinDto);
                if (subSelectedField != null) {
                    subTables.add(subSelectedField.getString("fieldsubname"));
                }
            }
            String mainSelectFields = String.join(",", mainSelectFieldList);

            //add group by
            groupFieldMap = getGroupFields(setting, maintableNames, subTables, groupFieldMap);
            // Group fields are stored by table id, so the main table's group columns are found
            // through the first join condition's data source id.
            Long mainTableId = joinDtos.get(0).getDataSource();
            if (groupFieldMap.containsKey(mainTableId)) {
                // Group columns must also be selected, or groupBy after the join could not find
                // them.
                Set<String> selectFieldSet = new HashSet<>(Arrays.asList(mainField.toString().split(",")));
                selectFieldSet.addAll(groupFieldMap.get(mainTableId));
                mainField = new StringBuilder(String.join(",", selectFieldSet));
            }

            if (mainField.length() > 0) {
                mainSelectFields = mainField.append(CommonConstant.COMMA).append(mainSelectFields).toString();
            }
            Set<String> mainFieldSet = new HashSet<>(Arrays.asList(mainSelectFields.split(",")));
            mainSelectFields = String.join(",", mainFieldSet);
            List<QFilter> mainFilter = filterMap.get(joinDtos.get(0).getDataSourceNumber());
            //记录冲突的字段
            Map<String, List<String>> duplicateMap = new HashMap<>();
            DataSet main = QueryServiceHelper.queryDataSet(RuleSettingUtils.class.getName(), joinDtos.get(0).getDataSourceNumber(), mainSelectFields,
                    null == mainFilter ? null : mainFilter.toArray(new QFilter[mainFilter.size()]), null);

            DataSet result = null;
            DataSet sub = null;

            // The finally block closes main, the final result and the last sub data set, even when
            // a query or join throws.
            try {
                // Unlike calAmount, this set is shared across all sub tables, so a clash with any
                // earlier sub table's columns also triggers renaming.
                Set<String> subFieldSet = new HashSet<>();
                for (FilterDto joinDto : joinDtos) {
                    DynamicObject subSelectedField = getSubSelectedFields(joinDto);

                    if (null == subSelectedField) {
                        continue;
                    }
                    String subSelectFields = subSelectedField.getString(FIELD_NAME);
                    String subTable = subSelectedField.getString(FIELD_SUB_NAME);
                    StringBuilder subField = fieldsMap.get(subTable);
                    Long subTableId = subSelectedField.getLong("tableid");
                    // The sub table's group columns are added to its select list.
                    if (groupFieldMap.containsKey(subTableId)) {
                        Set<String> selectFieldSet = new HashSet<>(Arrays.asList(subField.toString().split(",")));
                        selectFieldSet.addAll(groupFieldMap.get(subTableId));
                        subField = new StringBuilder(String.join(",", selectFieldSet));
                    }

                    if (StringUtils.isNotBlank(subField)) {
                        List<String> newFields = new ArrayList<>(subField.toString().split(",").length);
                        //判断select后面的字段是否重复 避免selectNumber 找错字段
                        Set<String> newSelectFields = new HashSet<>(subField.toString().split(",").length);

                        List<String> subFieldList = new ArrayList<>(Arrays.asList(subField.toString().split(",")));
                        for (String field : subFieldList) {
                            // A clashing field is queried as "field as table_field". Any group
                            // field with the same name in this table is renamed the same way, so
                            // groupBy finds the renamed column.
                            if (mainFieldSet.contains(field) || subFieldSet.contains(field)) {
                                //别名
                                String tempFields = field + " as " + subTable + "_" + field;
                                //主表或者子表出现过重复 写as 别名
                                if (!duplicateMap.containsKey(subTable)) {
                                    duplicateMap.put(subTable, new ArrayList<>());
                                }
                                duplicateMap.get(subTable).add(field);
                                if (groupFieldMap.containsKey(subTableId)) {
                                    Set<String> filedList = groupFieldMap.get(subTableId);
                                    List<String> groupList = new ArrayList<>(16);
                                    for (String s : filedList) {
                                        if (StringUtils.equals(field, s)) {
                                            groupList.add(subTable + "_" + s);
                                        } else {
                                            groupList.add(s);
                                        }
                                    }
                                    groupFieldMap.put(subTableId, new HashSet<>(groupList));
                                }
                                newSelectFields.add(tempFields);
                                // newFields records the renamed column name, not the query
                                // expression, so later sub tables compare against the names that
                                // actually appear after the join.
                                newFields.add(subTable + "_" + field);
                            } else {
                                newSelectFields.add(field);
                                newFields.add(field);
                            }
                        }
                        subFieldSet.addAll(newFields);
                        // The sub table's join column is always selected so the ON clause can use
                        // it.
                        newSelectFields.add(subSelectFields);
                        subField = new StringBuilder(String.join(",", newSelectFields));
                        subSelectFields = subField.toString();
                    }


                    List<QFilter> subFilter = filterMap.get(subTable);
                    sub = QueryServiceHelper.queryDataSet(RuleSettingUtils.class.getName(), subTable, subSelectFields,
                            null == subFilter ? null : subFilter.toArray(new QFilter[subFilter.size()]), null);
                    // Column names are read from the data set's row metadata, so the post-join
                    // select list uses the renamed names exactly as the query produced them.
                    String subFinalField = Arrays.stream(sub.getRowMeta().getFields()).map(a -> a.getName()).collect(Collectors.joining(CommonConstant.COMMA + ""));
                    if (joinSelectField.length() == 0) {
                        // On the first join, all of main's columns start the select list; later
                        // joins append only sub columns.
                        String mainFinalField = Arrays.stream(main.getRowMeta().getFields()).map(a -> a.getName()).collect(Collectors.joining(CommonConstant.COMMA + ""));
                        joinSelectField.append(mainFinalField).append(CommonConstant.COMMA).append(subFinalField);
                    } else {
                        joinSelectField.append(CommonConstant.COMMA).append(subFinalField);
                    }
                    if (null == main || null == sub || joinDto.getValue().size() == 0) {
                        continue;
                    }
                    JoinDataSet join = null;

                    if (result == null) {
                        join = main.join(sub, getJoinType(joinDto));
                    } else {
                        join = result.join(sub, getJoinType(joinDto));
                    }

                    // A set removes columns that appear twice, such as shared keys, before the
                    // select.
                    Set<String> selectFieldSet = Arrays.stream(joinSelectField.toString().split(",")).collect(Collectors.toSet());
                    result = join.on(joinDto.getFieldNumber(), subSelectedField.getString(FIELD_NAME)).select(selectFieldSet.toArray(new String[selectFieldSet.size()]), null).finish();
                }

                // Group fields from all tables are merged into one group-by; the per-field
                // functions become aggregates in dealGroupDataSet.
                if (groupFieldMap.size() > 0) {
                    Set<String> groupFields = groupFieldMap.entrySet().stream().flatMap(o1 -> o1.getValue().stream()).collect(Collectors.toSet());
                    result = dealGroupDataSet(field2Func, result, groupFields);
                }
                // Each row of the final, possibly grouped, data set becomes one map in res.
                getResultByLine(field2Func, res, result, duplicateMap);
            } finally {
                if (main != null) {
                    main.close();
                }
                if (result != null) {
                    result.close();
                }
                if (sub != null) {
                    sub.close();
                }
            }
        } else {
            // Single-table path: only the first main table is queried, and its filters come from
            // getFilter.
            DataSet result = null;

            try {
                Set<String> groupFields = null;
                //add group by
                groupFieldMap = getGroupFields(setting, maintableNames, new ArrayList<>(), groupFieldMap);
                //特殊处理group by 字段
                if (groupFieldMap.size() > 0) {
                    // Group columns are added to the select list so groupBy can use them.
                    Set<String> selectFieldSet = new HashSet<>(Arrays.asList(selectFieldwithid.toString().split(",")));
                    groupFields = groupFieldMap.entrySet().stream().flatMap(o1 -> o1.getValue().stream()).collect(Collectors.toSet());
                    selectFieldSet.addAll(groupFields);
                    selectFieldwithid = new StringBuilder(String.join(",", selectFieldSet));
                }
                result = QueryServiceHelper.queryDataSet(RuleSettingUtils.class.getName(), maintableNames.get(0), selectFieldwithid.toString(),
                        filterMap.get(maintableNames.get(0)).toArray(new QFilter[0]),
                        null);
                //处理group by 的结果
                if (CollectionUtils.isNotEmpty(groupFields)) {
                    result = dealGroupDataSet(field2Func, result, groupFields);
                    getResultByLine(field2Func, res, result, new HashMap<>());
                } else {
                    dealResult(field2Func, res, result);
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        }
        return res;
    }

    /**
     * Writes one log line per table, listing every filter joined by commas.
     */
    private static void recordLog(ConcurrentHashMap<String, List<QFilter>> filterMap) {
        for (Map.Entry<String, List<QFilter>> entry : filterMap.entrySet()) {
            StringBuilder qFilterDesc = new StringBuilder();
            qFilterDesc.append(String.format(ResManager.loadKDString("开始执行查询，数据源为：【%s】, 查询条件为：", "RuleSettingUtils_0", "taxc-bdtaxr-common"), entry.getKey()));
            for (QFilter qFilter : entry.getValue()) {
                qFilterDesc.append(qFilter).append(',');
            }
            logger.info(qFilterDesc.toString());
        }
    }

    /**
     * @param mainTables
     * @param fieldsIds      明细字段集合
     * @param fieldsMap      表名 => 查询字段
     * @param selectFieldwithid
     */
    private static void dealDistinctFields(List<String> mainTables, List<Long> fieldsIds, Map<String, StringBuilder> fieldsMap, StringBuilder selectFieldwithid) {
        // Builds, for each owning data source, a comma list of the given entry fields, keyed by
        // the data source's entity name. All fields are also appended to selectFieldwithid. At
        // least one matching entry is needed: with none, the final deleteCharAt runs on an empty
        // builder and throws StringIndexOutOfBoundsException.
        DynamicObject[] distinctfields = BusinessDataServiceHelper.load("bdtaxr_datasource_entry", "fieldsubname,fieldname,tableid",
                new QFilter[]{new QFilter("id", "in", fieldsIds)});
        // Entries are grouped by their owning data source id, so each table gets its own select
        // list.
        Map<Long, List<DynamicObject>> fieldEntryMap = Arrays.stream(distinctfields).collect(Collectors.groupingBy(o1 -> o1.getLong("tableid")));
        //dataSourceId
        List<Long> ids = new ArrayList<>(fieldEntryMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : fieldEntryMap.entrySet()) {
            ids.add(entry.getKey());
        }
        DynamicObject[] datasourceObjs = BusinessDataServiceHelper.load("bdtaxr_custom_datasource", "id,entityname",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, String> datasourceMap = Arrays.stream(datasourceObjs).collect(Collectors.toMap(o1 -> o1.getLong("id")
                , o1 -> o1.getString(ENTITY_NAME)));

        for (Map.Entry<Long, List<DynamicObject>> entry : fieldEntryMap.entrySet()) {
            StringBuilder selectField = new StringBuilder();

            for (DynamicObject distinctfield : entry.getValue()) {
                String amountField = distinctfield.getString(FIELD_NAME);
                String fieldsubname = distinctfield.getString(FIELD_SUB_NAME);


                if (!mainTables.contains(fieldsubname)) {
                    //子查询数据源的明细字段
                    String field = fieldsubname + '.' + amountField + " as " + amountField;
                    selectField.append(field).append(CommonConstant.COMMA);
                    selectFieldwithid.append(field).append(CommonConstant.COMMA);
                } else {
                    selectField.append(amountField).append(CommonConstant.COMMA);
                    selectFieldwithid.append(amountField).append(CommonConstant.COMMA);
                }
            }
            // Drops the trailing comma that the loop leaves after the last column.
            selectField.deleteCharAt(selectField.length() - 1);
            fieldsMap.put(datasourceMap.get(entry.getKey()), selectField);
        }
        selectFieldwithid.deleteCharAt(selectFieldwithid.length() - 1);
    }


    /**
     * Maps "fieldsubname#fieldname" to the entry's func and appends each new key's distinct-field
     * id to fieldsIds. If a field's table is not a main table but its owning data source is, the
     * key uses that main table's entity name. With a repeated key, the later func wins and the id
     * is added only once.
     */
    private static Map<String, String> buildFuncMap(DynamicObjectCollection collection, List<Long> fieldsIds, Map<String, Long> mainTables) {
        //dataSourceId 2 maintables
        Map<Long, String> idMap = mainTables.entrySet().stream().collect(Collectors.toMap(k -> k.getValue(), v -> v.getKey(), (m, n) -> m));
        Map<String, String> field2Func = new HashMap<>();
        for (DynamicObject dyo : collection) {
            String field = dyo.getDynamicObject(DISTINCT_FIELD).getString(FIELD_NAME);
            String fieldsubname = dyo.getDynamicObject(DISTINCT_FIELD).getString(FIELD_SUB_NAME);
            Long maintableid = dyo.getDynamicObject(DISTINCT_FIELD).getLong("tableid");

            if (!mainTables.containsKey(fieldsubname) && maintableid != null && idMap.containsKey(maintableid)) {
                fieldsubname = idMap.get(maintableid);
            }
            String key = fieldsubname + '#' + field;
            if (!field2Func.containsKey(key)) {
                fieldsIds.add(dyo.getDynamicObject(DISTINCT_FIELD).getLong("id"));
            }

            field2Func.put(key, dyo.getString("func"));
        }
        return field2Func;
    }


    /**
     * When any field uses count, sum, max or min, the whole data set collapses to one map;
     * otherwise each row becomes a map. A null or empty data set adds nothing.
     */
    private static void dealResult(Map<String, String> field2Func, List<Map<String, Object>> res, DataSet result) {
        if (result == null || result.isEmpty()) {
            return;
        }
        boolean onlyOneRow = false;
        for (Map.Entry<String, String> fieldFunc : field2Func.entrySet()) {
            if ("count".equals(fieldFunc.getValue()) || "sum".equals(fieldFunc.getValue())
                    || "max".equals(fieldFunc.getValue()) || "min".equals(fieldFunc.getValue())) {
                onlyOneRow = true;
                break;
            }
        }
        if (onlyOneRow) {
            Map<String, Object> temp = new HashMap<>();
            for (Map.Entry<String, String> fieldFunc : field2Func.entrySet()) {
                String key = fieldFunc.getKey();
                // A dotted field such as "t#sub.amount" becomes key "t#amount", matching the alias
                // that dealDistinctFields gave it.
                String fieldName = key.split("#")[1];
                String filedKey = key.split("#")[0];
                if (fieldName.split("\\.").length > 1) {
                    key = filedKey + '#' + fieldName.split("\\.")[1];
                }
                // Each field works on its own copy, so reading one field does not use up the data
                // set for the next.
                DataSet copy = result.copy();
                // A field with no function in aggregate mode takes the first row's value, or new
                // Object() when no row is left.
                if (StringUtils.isEmpty(fieldFunc.getValue())) {
                    Iterator<Row> it = copy.iterator();
                    if (it.hasNext()) {
                        temp.put(key, it.next().get(fieldName));
                    } else {
                        temp.put(key, new Object());
                    }
                } else {
                    temp.put(key, getResuleByFunc(copy, fieldName, fieldFunc.getValue()));
                }
            }
            res.add(temp);
        } else {
            getResultByLine(field2Func, res, result, new HashMap<>());
        }
    }


    /**
     * Groups by all group fields and adds a count, sum, max or min aggregate for each other field
     * that uses one of those functions. Group fields themselves, distinct fields and fields with
     * any other function get no aggregate.
     */
    private static DataSet dealGroupDataSet(Map<String, String> field2Func, DataSet result, Set<String> groupFields) {
        GroupbyDataSet groupbyDataSet = result.groupBy(groupFields.toArray(new String[groupFields.size()]));
        for (Map.Entry<String, String> entry : field2Func.entrySet()) {
            String fieldName = entry.getKey().split("#")[1];
            //分组字段和去重字段不做聚合
            if (groupFields.contains(fieldName) || "distinct".equals(entry.getValue())) {
                continue;
            }
            if ("count".equals(entry.getValue())) {
                groupbyDataSet.count(fieldName);
            } else if ("sum".equals(entry.getValue())) {
                groupbyDataSet.sum(fieldName);
            } else if ("max".equals(entry.getValue())) {
                groupbyDataSet.max(fieldName);
            } else if ("min".equals(entry.getValue())) {
                groupbyDataSet.min(fieldName);
            }
        }
        result = groupbyDataSet.finish();
        return result;
    }


    /**
     * Collects group-by columns per data source id into groupFieldMap, which it also returns. A
     * field from a table that is neither a main nor a join table is written as
     * "fieldsubname.field" to reach it by path.
     */
    private static Map<Long, Set<String>> getGroupFields(DynamicObject setting, List<String> mainTables, List<String> joinTables, Map<Long, Set<String>> groupFieldMap) {
        DynamicObjectCollection groupCollection = setting.getDynamicObjectCollection(GROUP_FIELDS);
        if (CollectionUtils.isNotEmpty(groupCollection)) {
            groupCollection.stream().forEach(o -> {
                String fieldsubname = o.getDynamicObject("fbasedataid").getString(FIELD_SUB_NAME);
                String groupField = o.getDynamicObject("fbasedataid").getString(FIELD_NAME);
                Long tableId = o.getDynamicObject("fbasedataid").getLong("tableid");
                if (!groupFieldMap.containsKey(tableId)) {
                    groupFieldMap.put(tableId, new HashSet<>());
                }
                if (!mainTables.contains(fieldsubname) && !joinTables.contains(fieldsubname)) {
                    //子查询数据源的明细字段
                    groupFieldMap.get(tableId).add(fieldsubname + '.' + groupField);
                } else {
                    groupFieldMap.get(tableId).add(groupField);
                }
            });
        }
        return groupFieldMap;
    }


    /**
     * Turns each row into a map keyed "table#field"; "abs" takes the absolute value of each cell,
     * and a null cell stays null. When the table has renamed fields, the renamed "table_field"
     * column is read if the field is among them.
     */
    private static void getResultByLine(Map<String, String> field2Func, List<Map<String, Object>> res, DataSet dataSet, Map<String, List<String>> duplicateMap) {
        //每一行结果

        for (Row row : dataSet) {
            Map<String, Object> lineResult = new HashMap<>(field2Func.size());
            for (Map.Entry<String, String> fieldFunc : field2Func.entrySet()) {
                String key = fieldFunc.getKey();
                String filedKey = key.split("#")[0];
                String field = key.split("#")[1];
                // Dotted fields are keyed by their last part, matching the alias used in the
                // select.
                if (field.split("\\.").length > 1) {
                    key = filedKey + '#' + field.split("\\.")[1];
                }
                if ("abs".equals(fieldFunc.getValue())) {
                    if (duplicateMap.containsKey(filedKey)) {
                        Iterator iterator = duplicateMap.get(filedKey).iterator();
                        while (iterator.hasNext()) {
                            String fieldName = (String) iterator.next();
                            // The loop writes the plain column first and overwrites it when it
                            // reaches a matching renamed field, then stops.
                            if (StringUtils.equals(field, fieldName)) {
                                lineResult.put(key, absOrNull(row.getBigDecimal(filedKey + "_" + field)));
                                break;
                            } else {
                                lineResult.put(key, absOrNull(row.getBigDecimal(field)));
                            }
                        }
                    } else {
                        lineResult.put(key, absOrNull(row.getBigDecimal(fieldFunc.getKey().split("#")[1])));
                    }
                } else {
                    if (duplicateMap.containsKey(filedKey)) {
                        for (String fieldName : duplicateMap.get(filedKey)) {
                            if (StringUtils.equals(field, fieldName)) {
                                lineResult.put(key, row.get(filedKey + "_" + field));
                                break;
                            } else {
                                lineResult.put(key, row.get(field));
                            }
                        }
                    } else {
                        lineResult.put(key, row.get(field));
                    }
                }
            }
            res.add(lineResult);
        }
    }

    /**
     * Resolves datasource entry ids to the ids of their existing data sources. It returns null,
     * not an empty list, when none are found, so callers check for null.
     */
    private static List<Object> getDataSourceIdByField(List<Long> distinctFieldIds) {
        DynamicObjectCollection objs = QueryServiceHelper.query("bdtaxr_datasource_entry", "tableid",
                new QFilter[]{new QFilter("id", "in", distinctFieldIds)});
        if (CollectionUtils.isEmpty(objs)) {
            return null;
        }
        List<Long> ids = objs.stream().map(o -> o.getLong("tableid")).collect(Collectors.toList());
        DynamicObjectCollection dataSources = QueryServiceHelper.query("bdtaxr_custom_datasource", "id", new QFilter[]{new QFilter("id", "in", ids)});
        if (CollectionUtils.isNotEmpty(dataSources)) {
            return dataSources.stream().map(o -> o.get("id")).collect(Collectors.toList());
        }
        return null;
    }
}
