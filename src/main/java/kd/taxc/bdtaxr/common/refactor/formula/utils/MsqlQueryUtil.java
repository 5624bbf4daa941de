/*
 * Runs select statements parsed by Druid in MySQL dialect against platform data, either by
 * querying one entity with a filter built from the where clause or by running SQL over a DataSet
 * already held in a SqlDataSet. querySqlDataSet picks the path from the SqlDataSet's alias map,
 * and both paths end in getDataSetResult, which turns rows into plain values or maps and adds a
 * type default when nothing matched. Filter values are converted to entity field types through
 * getFieldMap, formatFieldValue or setWhereFieldValue, and convertObject. Other helpers collect
 * column names from expressions, map Druid join types to algo join types, and reject plain-table
 * joins.
 */
package kd.taxc.bdtaxr.common.refactor.formula.utils;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;
import com.alibaba.druid.util.JdbcConstants;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.StringType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.cal.FelService;
import kd.taxc.bdtaxr.common.refactor.formula.parse.AliasToLowerVisitor;
import kd.taxc.bdtaxr.common.refactor.formula.service.SqlDataSet;
import kd.taxc.bdtaxr.common.refactor.formula.value.impl.MetadataGetValue;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description sql工具-msql走内存还是走db的判断
 */
public class MsqlQueryUtil {
    private static final String DOT = ".";
    /**
     * Used only to warn about entity queries slower than 500 ms.
     */
    private static Log logger = LogFactory.getLog(MsqlQueryUtil.class);
    //不支持sql,走db查询
    public static final boolean NO_SUPPORT_SQL = true;
    /**
     * Column alias given to a single unaliased select item, so the result set has a known
     * one-column shape.
     */
    private static final String TARGETVALUE = "targetvalue";
    /**
     * Quote used in doWhere to strip the quotes that QFilter rendering puts around placeholder
     * names.
     */
    private static final String STRING = "'";

    private static String convertString(List<Object> queryResult) {
        StringBuilder sb = new StringBuilder();
        if (queryResult != null && queryResult.size() > 0) {
            for (Object o : queryResult) {
                sb.append(',').append(wrapObjStr(o));
            }
            return sb.toString().substring(1);
        }
        return sb.toString();
    }

    /**
     * join的映射关系
     */
    private static HashMap<SQLJoinTableSource.JoinType, JoinType> joinTypeMap = new HashMap<SQLJoinTableSource.JoinType, JoinType>() {{
        this.put(SQLJoinTableSource.JoinType.INNER_JOIN, JoinType.INNER);
        this.put(SQLJoinTableSource.JoinType.LEFT_OUTER_JOIN, JoinType.LEFT);
        this.put(SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN, JoinType.RIGHT);
        this.put(SQLJoinTableSource.JoinType.FULL_OUTER_JOIN, JoinType.FULL);
        this.put(SQLJoinTableSource.JoinType.CROSS_JOIN, JoinType.CROSS);
        // The implicit "from a, b" form is treated like an explicit cross join.
        this.put(SQLJoinTableSource.JoinType.COMMA, JoinType.CROSS);

    }};

    /**
     * Any join type missing from the map, including null, falls back to a left join.
     */
    public static JoinType getJoinType(SQLJoinTableSource.JoinType joinType) {
        return joinTypeMap.getOrDefault(joinType, JoinType.LEFT);
    }

    private static String wrapObjStr(Object o) {
        if (o instanceof String) {
            return "'" + o + "'";
        } else if (o instanceof Date) {
            return "'" + DateUtils.format((Date) o) + "'";
        }
        return o.toString();
    }

    /**
     * 查询msql数据集
     *
     * @param sqlDataSet 数据集
     * @param isOnlyOne  是否只要第一条
     * @return 结果集
     */
    public static List<Object> querySqlDataSet(SqlDataSet sqlDataSet, boolean isOnlyOne) {
        // When the alias map is not empty but the SqlDataSet holds no DataSet, this list is
        // returned empty, with no default added.
        List<Object> resultObjs = new ArrayList<>(4); // 结果集
        List<SQLSelectItem> selectItems = sqlDataSet.getSelectItems();
        // An empty alias map means the statement reads one entity table directly; otherwise the
        // SqlDataSet already holds the combined data and only the select list is applied to it.
        if (sqlDataSet.getDataSetAliasHashMap().size() == 0) {
            resultObjs = querySingleParsed(selectItems, sqlDataSet.getFrom(), sqlDataSet.getWhere(), isOnlyOne);
        } else {
            DataSet originalDataSet = sqlDataSet.getDataSet();
            DataSet dataSet = null;
            try {
                if (originalDataSet != null) {
                    /* 只能有一列数据的标识  true只有一号列字段 false 可以有多列字段*/
                    boolean isFitSingleCol = selectItems.size() == 1 && StringUtil.isEmpty(selectItems.get(0).getAlias());
                    if (isFitSingleCol) {
                        // For example, the item a.x + a.y becomes "select a.x + a.y as
                        // targetvalue"; only the expression is printed, because the item has no
                        // alias.
                        String selectSql = String.format("select %s as %s", selectItems.get(0).getExpr().toString(), TARGETVALUE);
                        dataSet = originalDataSet.executeSql(selectSql);
                    } else {
                        // Each item is printed whole, alias included, so the output columns keep
                        // the names the statement gave them.
                        String targetFields = selectItems.stream().map(item -> SQLUtils.toMySqlString(item)).collect(Collectors.joining(","));
                        dataSet = originalDataSet.executeSql(String.format("select %s ", targetFields));
                    }
                    getDataSetResult(selectItems, isOnlyOne, resultObjs, dataSet, isFitSingleCol);
                }
            } finally {
                // Only the dataset derived by executeSql is closed here; the one held by the
                // SqlDataSet is left for recursionCloseDataSet.
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        return resultObjs;
    }

    /**
     * 递归关闭Dataset资源
     *
     * @param sqlDataSet
     */
    public static void recursionCloseDataSet(SqlDataSet sqlDataSet) {
        // Closes depth first: own dataset, then every child in the alias map; the map must form a
        // tree, because a cycle would recurse without end.
        if (sqlDataSet != null) {
            if (sqlDataSet.getDataSet() != null) {
                sqlDataSet.getDataSet().close();
            }
            if (sqlDataSet.getDataSetAliasHashMap() != null) {
                for (SqlDataSet value : sqlDataSet.getDataSetAliasHashMap().values()) {
                    recursionCloseDataSet(value);
                }
            }
        }
    }


    /**
     * 从msql中解析单个表结构的查询
     *
     * @param selectList select项
     * @param from       表
     * @param where      where条件
     * @param isOnlyOne  是否只要第一条
     * @return 结果集
     */
    private static List<Object> querySingleParsed(List<SQLSelectItem> selectList, SQLTableSource from, SQLExpr where, boolean isOnlyOne) {
        List<Object> resultObjs = new ArrayList<>(4); // 结果集
        DataSet dataSet = null;
        try {
            // The cast requires a plain table source; a join or subquery here throws
            // ClassCastException. The printed table expression is used as the entity number.
            String entity = SQLUtils.toMySqlString(((SQLExprTableSource) from).getExpr());
            String alias;
            // The prefix is stripped from the where text, e.g. alias t gives "t.", and no alias
            // gives the entity number followed by a dot.
            if (StringUtil.isNotEmpty(from.getAlias())) {
                alias = from.getAlias() + DOT;
            } else {
                alias = entity + DOT;
            }
            // Whole-table reads without a where clause are rejected before any query runs.
            if (where == null) {
                throw new KDBizException("No support the illegal sql,please add condition to filter data set and use the subquery syntax.");
            }
            // For example, `t`.`org` = 1 with alias t becomes "org = 1", which QFilter.of can
            // parse against the entity's own fields.
            String whereStr = SQLUtils.toMySqlString(where).replace("`", "").replace(alias, "");
            Map<String, EntityField> fieldMap = getFieldMap(entity);
            QFilter of = QFilter.of(whereStr);
            // Filter values are rewritten to the types of the entity's fields, e.g. a quoted
            // number compared with a Long field becomes a Long.
            of = formatFieldValue(of, fieldMap);
            // A set, so a column used by several select items is fetched only once.
            Set<String> originalSet = new HashSet<>(16);
            List<String> targetList = new ArrayList<>(16);
            for (SQLSelectItem selectItem : selectList) {
                Set<String> originalFieldStr = getOriginalFields(selectItem.getExpr(), from.getAlias() == null ? entity : from.getAlias());
                // This rewrites the select item's AST in place, adding the alias to bare column
                // names, so later printing of the same item shows the qualified form.
                String targetFieldStr = complementField(selectItem, from.getAlias(), entity);
                originalSet.addAll(originalFieldStr);
                targetList.add(targetFieldStr);
            }
            // 补齐别名
            if (StringUtil.isNotEmpty(from.getAlias())) {
                // For example, column amount with alias t becomes "amount as t.amount", so target
                // expressions written as t.amount resolve against the fetched dataset.
                originalSet = originalSet.stream()
                        .map(column -> String.format("%s as %s.%s", column, from.getAlias(), column))
                        .collect(Collectors.toSet());
            }
            String originalFields = String.join(",", originalSet);
            String targetFields = String.join(",", targetList);
            long t1 = System.currentTimeMillis();
            // The query's fields are the raw columns; the select expressions themselves are
            // evaluated afterwards by executeSql on the returned dataset. The order-by argument is
            // null.
            dataSet = QueryServiceHelper.queryDataSet(MetadataGetValue.class.getName(), entity, originalFields, of.toArray(), null);
            long t2 = System.currentTimeMillis();
            // Slow queries are logged with the entity, fields, filter and the whole statement
            // taken from the table source's parent.
            if (t2 - t1 > 500) {
                String sql = SQLUtils.toMySqlString(from.getParent());
                logger.warn("MetadataGetValue.sql.MsqlQueryUtil=数据库查询耗时:{}ms;entity:{};fields:{};filter:{};msql:{}", (t2 - t1), entity, originalFields, of.toString(), sql);
            }
            // 只能有一列数据的标识  true只有一号列字段 false 可以有多列字段
            boolean isFitSingleCol = selectList.size() == 1 && StringUtil.isEmpty(selectList.get(0).getAlias());
            if (isFitSingleCol) {
                // The fetched dataset reference is replaced by the projected one, which is the one
                // closed in the finally block.
                dataSet = dataSet.executeSql(String.format("select %s as %s ", targetFields, TARGETVALUE));
            } else {
                dataSet = dataSet.executeSql(String.format("select %s ", targetFields));
            }
            getDataSetResult(selectList, isOnlyOne, resultObjs, dataSet, isFitSingleCol);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return resultObjs;

    }

    private static void getDataSetResult(List<SQLSelectItem> selectList, boolean isOnlyOne, List<Object> resultObjs, DataSet dataSet, boolean isFitSingleCol) {
        // 最终返回结果集
        Field[] field = dataSet.getRowMeta().getFields();
        // With isOnlyOne true the do-while body runs once and takes at most the first row;
        // otherwise it runs until hasNext is false.
        if (!dataSet.isEmpty()) {
            // 有值
            do {
                if (!dataSet.hasNext()) {
                    break;
                }
                Row next = dataSet.next();
                // A single unaliased column yields bare values; otherwise each row becomes a map
                // keyed by field name.
                if (isFitSingleCol) {
                    resultObjs.add(getFieldValue(field[0], next));
                } else {
                    Map<String, Object> result = new HashMap<>(field.length);
                    for (Field f : field) {
                        result.put(f.getName(), getFieldValue(f, next));
                    }
                    resultObjs.add(result);
                }
            } while (!isOnlyOne);
        }
        // 添加默认值
        if (resultObjs.size() == 0 && field.length > 0) {
            // Several select items give one map keyed by field alias with type defaults; a single
            // item, aliased or not, gives a bare default value, while matched rows above would
            // have produced a map for an aliased item.
            if (selectList != null && selectList.size() > 1) {
                HashMap<String, String> map = new HashMap<>();
                Arrays.stream(field).forEach(item -> {
                    String previous = map.put(item.getAlias(), getDefaultValue(item.getDataType()));
                });
                resultObjs.add(map);
            } else {
                resultObjs.add(getDefaultValue(field[0].getDataType()));
            }
        }
    }

    private static Object getFieldValue(Field f, Row next) {
        // A missing row or a null cell becomes the type default, so a null number is returned as
        // the string "0", not as a number.
        if (next == null) {
            return getDefaultValue(f.getDataType());
        }
        Object val = next.get(f.getName());
        if (val == null) {
            return getDefaultValue(f.getDataType());
        }
        return val;
    }

    /**
     * Defaults are strings: "" for text, "0" for numbers and "false" for booleans; any other type,
     * such as a date, gets null.
     */
    private static String getDefaultValue(DataType dataType) {
        if (dataType instanceof StringType) {
            return "";
        } else if (dataType instanceof NumericType) {
            return "0";
        } else if (dataType instanceof BooleanType) {
            return Boolean.FALSE.toString();
        }
        return null;
    }

    private static String complementField(SQLSelectItem selectItem, String alias, String entity) {
        // With an alias, every bare identifier in the item is qualified, e.g. alias t turns amount
        // * rate into t.amount * t.rate. An identifier equal to the alias, such as the owner in
        // t.amount, is left as is, and returning false stops deeper visiting of that node.
        if (StringUtil.isNotEmpty(alias)) {
            MySqlASTVisitorAdapter adapter = new MySqlASTVisitorAdapter() {
                @Override
                public boolean visit(SQLIdentifierExpr sqlObject) {
                    if (!alias.equals(sqlObject.getName())) {
                        sqlObject.setName(alias + DOT + sqlObject.getName());
                    }
                    return false;
                }
            };
            selectItem.accept(adapter);
            return SQLUtils.toMySqlString(selectItem);
        } else {
            // Without an alias, the entity prefix text is removed, e.g. entity.amount prints as
            // amount.
            return SQLUtils.toMySqlString(selectItem).replace(entity + DOT, "");
        }
    }

    public static String removeAlias(String expr, String alias) {
        // Only the first segment is compared: ("t.org.name", "t") gives "org.name", while
        // ("org.name", "t") is returned unchanged.
        String[] split = expr.split("\\.");
        if (split.length > 1 && Objects.equals(split[0], alias)) {
            return expr.substring(expr.indexOf(DOT) + 1);
        }
        return expr;
    }

    /**
     * 获取原始字段
     *
     * @param expr      表达式
     * @param formAlias 表别名
     * @return
     */
    public static Set<String> getOriginalFields(SQLExpr expr, String formAlias) {
        Set<String> set = new HashSet<>(4);
        levelTraverseFind(set, formAlias, expr);
        return set;
    }

    /**
     * 层序遍历
     *
     * @param set       结果
     * @param formAlias 表别名
     * @param expr      表达式
     * @return 结果集
     */
    private static Set<String> levelTraverseFind(Set<String> set, String formAlias, SQLExpr expr) {
        // Breadth-first walk: binary operations enqueue both sides and function calls enqueue
        // their arguments; bare identifiers are added in lower case, and property paths are added
        // with the alias removed but their case kept. Literals and any other node types are
        // ignored, so sum(t.amount) + Rate gives {"amount", "rate"}.
        Queue<SQLExpr> queue = new LinkedList<>();
        queue.add(expr);

        while (!queue.isEmpty()) {
            SQLExpr poll = queue.poll();
            if (poll instanceof SQLBinaryOpExpr) {
                SQLBinaryOpExpr pollBinary = (SQLBinaryOpExpr) poll;
                queue.add(pollBinary.getLeft());
                queue.add(pollBinary.getRight());
            } else if (poll instanceof SQLMethodInvokeExpr) {
                List<SQLExpr> arguments = ((SQLMethodInvokeExpr) poll).getArguments();
                for (SQLExpr argument : arguments) {
                    queue.add(argument);
                }
            } else if (poll instanceof SQLIdentifierExpr) {
                set.add(((SQLIdentifierExpr) poll).getLowerName());
            } else if (poll instanceof SQLPropertyExpr) {
                String str = SQLUtils.toMySqlString(poll);
                set.add(removeAlias(str, formAlias));
            }
        }

        return set;
    }

    /**
     * 获取原始字段
     *
     * @param selectList
     * @return
     */
    public static ArrayList<String> getOriginalFields(List<SQLSelectItem> selectList) {
        // Unlike the set-based overload, this keeps duplicates and order, and names keep their
        // written case and qualifiers.
        ArrayList<String> originalFields = new ArrayList<String>(16);

        for (SQLSelectItem sqlSelectItem : selectList) {
            collectOriginalFields(sqlSelectItem.getExpr(), originalFields);
        }
        return originalFields;
    }

    private static void collectOriginalFields(SQLExpr expr, ArrayList<String> originalFields) {

        // Only binary operations are descended into; a function's arguments are added as printed
        // text, so round(a + b, 2) yields "a + b" and "2".
        if (expr instanceof SQLBinaryOpExpr) {
            SQLExpr left = ((SQLBinaryOpExpr) expr).getLeft();
            SQLExpr right = ((SQLBinaryOpExpr) expr).getRight();
            if (left instanceof SQLBinaryOpExpr) {
                collectOriginalFields(left, originalFields);
            } else {
                addOriginalFields(left, originalFields);
            }
            if (right instanceof SQLBinaryOpExpr) {
                collectOriginalFields(right, originalFields);
            } else {
                addOriginalFields(right, originalFields);
            }
        } else {
            addOriginalFields(expr, originalFields);
        }
    }

    private static void addOriginalFields(SQLExpr expr, ArrayList<String> originalFields) {
        // Literals directly under a binary operation add nothing, e.g. a * 2 yields only "a".
        if (expr instanceof SQLIdentifierExpr || expr instanceof SQLPropertyExpr) {
            originalFields.add(expr.toString());
        } else if (expr instanceof SQLMethodInvokeExpr) {
            List<SQLExpr> arguments = ((SQLMethodInvokeExpr) expr).getArguments();
            List<String> collect = arguments.stream().map(Objects::toString).collect(Collectors.toList());
            originalFields.addAll(collect);
        }
    }

    /**
     * 转换字段map
     *
     * @param entity 实体编码
     * @return 字段map
     */
    public static Map<String, EntityField> getFieldMap(String entity) {
        EntityInfo entityById = MetadataUtil.getEntityAllById(entity);
        // Keys are field ids; when two fields share an id, the later one in the list wins.
        return entityById.getFieldList().stream().collect(Collectors.toMap(EntityField::getFieldId, entityField -> entityField, (oldValue, newValue) -> newValue));
    }

    public static String toExprString(SQLObject expr) {
        // For example, org in (1, 2) prints as "org in (1,2)"; an empty target list prints "org in
        // ()".
        if (expr instanceof SQLInListExpr) {
            SQLInListExpr inListExpr = (SQLInListExpr) expr;
            String str = inListExpr.getExpr().toString() + ' ' + "in" + ' ' + "(";
            if (inListExpr.getTargetList().size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (SQLExpr sqlExpr : inListExpr.getTargetList()) {
                    stringBuilder.append(',').append(sqlExpr);
                }
                str += stringBuilder.toString().substring(1);
            }
            str += (")");
            return str;
        } else {
            return expr.toString();
        }

    }

    /**
     * 格式化字段值
     *
     * @param filter   查询过滤条件
     * @param fieldMap 字段map
     * @return 查询过滤条件
     */
    public static QFilter formatFieldValue(QFilter filter, Map<String, EntityField> fieldMap) {
        // The property is lowercased before lookup, so only lowercase field ids in the map can
        // match.
        String property = filter.getProperty().toLowerCase();
        Object value = filter.getValue();
        if (value != null) {
            String prop = property;
            // For a dotted path such as "org.number" that is not a key, the prefix "org" is looked
            // up, and the fields of its base entity are added as "org.*" keys so setValue can find
            // "org.number". This grows the caller's map, and the added keys stay for the nested
            // filters below.
            if (!fieldMap.containsKey(property)) {
                int i = property.lastIndexOf(DOT);
                if (i > 0) {
                    String substring = property.substring(0, i);
                    if (fieldMap.containsKey(substring)) {
                        EntityField entityField = fieldMap.get(substring);
                        setRefField(fieldMap, entityField, substring);
                    }
                }
            }
            setValue(filter, fieldMap, prop, value);
        }
        // Nested and/or filters are handled recursively with the same map; the filter is changed
        // in place and also returned.
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            formatFieldValue(nest.getFilter(), fieldMap);
        }
        return filter;
    }

    public static void setRefField(Map<String, EntityField> fieldMap, EntityField entityField, String prefix) {
        if (entityField != null) {
            String baseEntityId = entityField.getBaseEntityId();
            Map<String, EntityField> fieldMaps = getFieldMap(baseEntityId);
            fieldMaps.forEach((key, value) -> {
                // Keys already in the map with the same prefixed name are overwritten by the
                // referenced entity's field.
                EntityField field = fieldMap.put(prefix + DOT + key, value);
            });
        }
    }

    public static void setValue(QFilter filter, Map<String, EntityField> fieldMap, String property, Object value) {
        // An unknown property leaves the parsed value as it is; list values, as from an in clause,
        // are converted element by element.
        EntityField entityField = fieldMap.get(property);
        if (entityField != null) {
            if (value instanceof List) {
                List<Object> collect = ((List<Object>) value).stream().map(item -> convertObject(item, entityField)).collect(Collectors.toList());
                filter.__setValue(collect);
            } else {
                filter.__setValue(convertObject(value, entityField));
            }
        }
    }

    public static String objectToString(Object object) {
        // BigDecimal and Double are formatted through DataFormatUtils; null gives null, and
        // anything else uses toString.
        if (object instanceof BigDecimal) {
            return DataFormatUtils.decimalFormat((BigDecimal) object);
        } else if (object instanceof Double) {
            return DataFormatUtils.decimalFormat(BigDecimal.valueOf((Double) object));
        } else {
            return object != null ? object.toString() : null;
        }
    }

    /**
     * valueStr 格式化类型类型值
     *
     * @param value
     * @param entityField
     * @return
     */
    public static Object convertObject(Object value, EntityField entityField) {
        // Branches are tried in order, and most apply only to string values; a non-string value is
        // returned unchanged unless the field type is Text or Combo, e.g. the Integer 123 for a
        // Text field becomes "123".
        if (entityField == null || value == null) {
            return value;
        }
        String valueStr = value.toString();
        if ("Date".equals(entityField.getFieldType()) && value instanceof String) {
            return DateUtils.stringToDateInAnyFormat((String) value);
        } else if ((("Long").equals(entityField.getFieldType()) || entityField.getFieldType().toLowerCase().contains("org") || ("BigInt").equals(entityField.getFieldType())) && value instanceof String) {
            return Long.parseLong(FelService.eval(valueStr).toString());
        } else if (entityField.getFieldType().contains("Decimal") && value instanceof String) {
            return new BigDecimal(FelService.eval(valueStr).toString());
        } else if ("Double".equals(entityField.getFieldType()) && value instanceof String) {
            return new Double(FelService.eval(valueStr).toString());
        } else if ("Integer".equals(entityField.getFieldType()) && value instanceof String) {
            return Integer.valueOf(FelService.eval(valueStr).toString());
        } else if ("Basedata".equals(entityField.getFieldType()) && value instanceof String && "Long".equals(entityField.getRefIdType())) {
            return Long.parseLong((String) value);
        } else if (TEXT_TYPE.contains(entityField.getFieldType())) {
            return valueStr;
        } else {
            return value;
        }
    }

    private static Set<String> TEXT_TYPE = Sets.newHashSet("Text", "Combo");

    /**
     * 基于后台内存的where筛选
     *
     * @param dataSet   基础数据集
     * @param whereStr  原始where sql
     * @param fieldMaps 字段map
     * @return 筛选后的数据集
     */
    public static DataSet doWhere(DataSet dataSet, String whereStr, Map<String, EntityField> fieldMaps) {
        // Tabs and newlines become spaces so the whole clause parses as one line.
        String where = whereStr.replace('\t', ' ').replace('\n', ' ');
        QFilter of = QFilter.of(where);
        Map<String, Object> params = new HashMap<>(16);
        // Values are replaced by placeholder names v0, v1 and so on, with the converted values in
        // params.
        QFilter qFilter = setWhereFieldValue(of, fieldMaps, params, 0);
        where = qFilter.toString();
        for (String key : params.keySet()) {
            where = where.replaceAll(STRING + key + STRING, key);
        }
        return dataSet.where(where, params);
    }

    public static QFilter setWhereFieldValue(QFilter filter, Map<String, EntityField> fieldMaps, Map<String, Object> values, int index) {
        String property = filter.getProperty().toLowerCase();
        String cp = filter.getCP();
        Object value = filter.getValue();
        // Each nested filter is numbered from ++index, so the placeholder names follow the order
        // of recursion.
        String placeHolder = "v" + index;
        // A value that is itself a field key compares two columns and is left inline.
        if (value != null && !fieldMaps.containsKey(value)) {
            EntityField entityField = fieldMaps.get(property);
            // For in and not in, the whole converted list is bound to one placeholder.
            if (value instanceof List && (Objects.equals(cp, "in") || Objects.equals(cp, "not in"))) {
                ArrayList<Object> arrayList = new ArrayList<>(((List) value).size());
                for (int i = 0; i < ((List) value).size(); i++) {
                    Object o = ((List) value).get(i);
                    arrayList.add(convertObject(o, entityField));
                }
                filter.__setValue(placeHolder);
                values.put(placeHolder, arrayList);
            } else if ((value instanceof String && !TEXT_TYPE.contains(entityField.getFieldType())) || value instanceof Number) {
                filter.__setValue(placeHolder);
                values.put(placeHolder, convertObject(value, entityField));
            }
        }
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            setWhereFieldValue(nest.getFilter(), fieldMaps, values, ++index);
        }
        return filter;
    }

    public static String toLowerSql(String sql) {
        // The text is parsed as a MySQL select, rewritten by AliasToLowerVisitor, and printed back
        // in MySQL form.
        SQLStatementParser mysql = SQLParserUtils.createSQLStatementParser(sql, JdbcConstants.MYSQL);
        SQLStatement sqlStatement = mysql.parseSelect();
        sqlStatement.accept(new AliasToLowerVisitor());
        return SQLUtils.toMySqlString(sqlStatement);
    }

    /**
     * 获取源字段 DOT+字段的模式
     *
     * @param selectItem 查询项
     * @return DOT+字段的模式
     */
    public static String getSourcePropertyName(SQLSelectItem selectItem) {
        SQLExpr expr = selectItem.getExpr();
        // For example, t.org.number gives "org.number" and t.amount gives "amount"; anything else
        // gives the whole printed item, alias included.
        if (expr instanceof SQLPropertyExpr) {
            SQLExpr owner = ((SQLPropertyExpr) expr).getOwner();
            if (owner instanceof SQLPropertyExpr) {
                return ((SQLPropertyExpr) owner).getName() + DOT + ((SQLPropertyExpr) expr).getName();
            } else {
                return ((SQLPropertyExpr) expr).getName();
            }
        } else {
            return SQLUtils.toMySqlString(selectItem);
        }
    }

    /**
     * 递归查询from中是否有 非子查询关联视图
     */
    public static void checkFrom(SQLTableSource from) {
        // The map is a mutable flag holder that the anonymous visitor can write to.
        Map<String, Boolean> map = new HashMap<>();
        from.accept(new SQLASTVisitor() {
            public boolean visit(SQLJoinTableSource x) {
                SQLTableSource left = x.getLeft();
                SQLTableSource right = x.getRight();
                // A join with a plain table on either side marks the statement as unsupported;
                // returning false stops visiting that join's children. Joins of subqueries are
                // visited further, and a lone table with no join passes.
                if (left instanceof SQLExprTableSource || right instanceof SQLExprTableSource) {
                    map.put("can", Boolean.FALSE);
                    return false;
                }
                return true;
            }
        });
        if (!map.getOrDefault("can", Boolean.TRUE)) {
            throw new KDBizException("No support that full table query without filter and without select item!\n Please use the subquery with filter! " + SQLUtils.toMySqlString(from));
        }
    }
}
