/*
 * Filters an entity in two passes and then fetches the matching rows in chunks. The first pass
 * queries only id and the properties named in the in filters, with the other filters pushed to the
 * database. It then applies the in filters in memory as a DataSet filter expression and collects
 * the matching ids. The second pass reads the requested fields for those ids in chunks of
 * GROUP_SIZE, either as plain query rows or as fully loaded business objects.
 */
package kd.taxc.bdtaxr.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询辅助类
 * 获取相应的in字段,替换成id进行查询,返回准确数据
 *
 */
public class QueryInHelper {
    /**
     * For example, 2500 ids are sent as three requests of 1000, 1000 and 500 values.
     */
    private static final int GROUP_SIZE = 1000;

    /**
     * 分组in查询
     * 支持多个in条件查询 无字段个数限制
     *
     * @param entityid 目标实体
     * @param fields 字段必须为目标实体的字段
     * @param inQfilters in过滤条件
     * @param otherQfilters 其他的过滤条件 也可以放到inQfilter里面
     * @return query的结果
     */
    public static List<DynamicObject> queryBySplitFilter(String entityid, String fields, List<QFilter> inQfilters,
                                                         List<QFilter> otherQfilters) {
        // Query mode returns plain rows that hold only the listed fields.
        return query(entityid, fields, inQfilters, otherQfilters, true);
    }

    /**
     * 批量加载
     *
     * @param entityid 目标实体
     * @param fields 字段必须为目标实体的字段
     * @param inQfilters in过滤条件
     * @param otherQfilters 其他的过滤条件 也可以放到inQfilter里面
     * @return load的结果
     */
    public static DynamicObject[] loadByInfilter(String entityid, String fields, List<QFilter> inQfilters,
                                                 List<QFilter> otherQfilters) {
        // Load mode returns full business objects and works from ids.
        List<DynamicObject> query = query(entityid, fields, inQfilters, otherQfilters, false);
        return query.toArray(new DynamicObject[query.size()]);
    }

    /**
     * 递归获取所有的in字段
     *
     * @param inQfilter in过滤
     * @param getFields 返回的所有字段
     */
    private static void findFieldRecursion(QFilter inQfilter, Set<String> getFields) {
        String property = inQfilter.getProperty();
        // id is always selected later, so it is skipped here along with the "1" and "0"
        // properties.
        if (!"id".equals(property) && !"1".equals(property) && !"0".equals(property)) {
            getFields.add(property);
        }
        // Nested conditions are walked recursively, so properties used only inside combined
        // filters are still selected for the in-memory pass.
        List<QFilter.QFilterNest> nests = inQfilter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            findFieldRecursion(nest.getFilter(), getFields);
        }
    }

    private static List<DynamicObject> query(String entityid, String fields, List<QFilter> inQfilters,
                                             List<QFilter> otherQfilters, boolean isQuery) {

        Set<String> getFields = new HashSet<>(4);
        for (QFilter inQfilter : inQfilters) {
            findFieldRecursion(inQfilter, getFields);
        }
        // For example, properties {number, name} give "id,number,name". The order after id follows
        // the HashSet.
        String inFields = getFields.stream().collect(Collectors.joining(","));
        if (inFields != null && inFields.length() > 0) {
            inFields = "id," + inFields;
        } else {
            inFields = "id";
        }

        // Only otherQfilters reach the database here, and rows come back in ascending id order,
        // which is the order the ids are collected in.
        DataSet dataSet =
            QueryServiceHelper.queryDataSet("kd.taxc.bdtaxr.common.refactor.template.TemplateUtils.query", entityid,
                inFields, otherQfilters.toArray(new QFilter[otherQfilters.size()]), "id asc");
        ArrayList<Object> ids = new ArrayList<Object>();
        DataSet resultSet = null;
        try {

        // 处理复杂的like in 条件
        String filterStr = inQfilters.stream().map(a -> a.toString()).collect(Collectors.joining(" and "));
        resultSet = dataSet.filter(filterStr);
        if (!resultSet.isEmpty()) {
            while (resultSet.hasNext()) {
                Row next = resultSet.next();
                ids.add(next.get("id"));
            }
        } else {
            // When nothing matches, an empty list is returned at once, and the finally block still
            // closes both data sets.
            return new ArrayList<DynamicObject>();
        }
        } finally {
            // The filtered set is closed before its source data set.
            if (resultSet != null) {
                resultSet.close();
            }
            dataSet.close();
        }
        return batchQuery(entityid, fields, "id", ids, isQuery);
    }

    /**
     * 批量查询
     *
     * @param entityid 实体id
     * @param fields 字段
     * @param inValues in条件值
     * @param inField in字段
     * @return 查询结果
     */
    public static List<DynamicObject> batchQuery(String entityid, String fields, String inField, List<Object> inValues) {
        return batchQuery(entityid, fields, inField, inValues, true);
    }

    /**
     * 批量查询 重载方法
     */
    private static List<DynamicObject> batchQuery(String entityid, String fields, String inField, List<Object> inValues,
                                                  boolean isQuery) {
        // Lists.partition gives consecutive sublists of at most GROUP_SIZE values, which keeps
        // each in clause bounded.
        List<List<Object>> partition = Lists.partition(inValues, GROUP_SIZE);
        ArrayList<DynamicObject> result = new ArrayList<DynamicObject>(inValues.size());
        for (List<Object> invalueSubList : partition) {
            if (isQuery) {
                DynamicObjectCollection query =
                    QueryServiceHelper.query(entityid, fields, new QFilter(inField, "in", invalueSubList).toArray());
                result.addAll(query);
            } else if (!isQuery && inField.equals("id")) {
            	DynamicObject[] load = BusinessDataServiceHelper.load(invalueSubList.toArray(), MetadataServiceHelper.getDataEntityType(entityid));
                result.addAll(Arrays.stream(load).collect(Collectors.toList()));
            }
        }
        return result;
    }
}
