/*
 * Builds platform DataSets from a parsed (Druid) SQL query tree, one SqlDataSet node per query
 * level. Each node holds its select items, FROM, WHERE and child nodes keyed by alias.
 * createDataSet builds the children depth-first and then derives this node's DataSet from theirs:
 * a single-table subquery queries the entity through QueryServiceHelper, a join merges the
 * children's DataSets in recursionJoin, and a nested subquery filters and re-projects its child.
 * Along the way each node fills fieldMap with "alias.field" to EntityField entries, which parent
 * levels pass to MsqlQueryUtil.doWhere. The constructor sets only alias, name and parent table
 * source, so from, where, selectItems, level and the child map must be set before createDataSet
 * runs.
 */
package kd.taxc.bdtaxr.common.refactor.formula.service;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.utils.MsqlQueryUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class SqlDataSet {
    /**
     * Used only for warnings when a database query or a join takes more than 500 ms.
     */
    private static Log logger = LogFactory.getLog(SqlDataSet.class);

    /**
     * Read only by the level-0 log message in createDataSet.
     */
    private String sql;

    private String name;

    /**
     * Prefix of every output column name this node produces, e.g. "s" gives "s.amount". Non-root
     * nodes with an empty alias are rejected in createDataSet.
     */
    private String alias = "";

    /**
     * Zero marks the outermost query; any other value takes the subquery branch of createDataSet.
     */
    private int level;

    /**
     * Table source this node was parsed from. For non-root nodes its type (subquery or plain table
     * expression) picks the query path, and toString returns its text.
     */
    private SQLTableSource parentTableSource;

    private List<SQLSelectItem> selectItems = new ArrayList<>(16);

    /**
     * FROM clause of this level. Whether it is a single table, a join or a nested subquery decides
     * which query method fills dataSet.
     */
    private SQLTableSource from;

    private SQLExpr where;

    /**
     * Child nodes keyed by their alias. recursionJoin finds each join side's DataSet by the
     * table-source alias. The subquery paths read only the first entry, which is meaningful only
     * when there is a single child.
     */
    private HashMap<String, SqlDataSet> dataSetAliasHashMap;


    /**
     * Null until createDataSet assigns it. It stays null when no branch matches the from type,
     * e.g. a root level over a single table.
     */
    private DataSet dataSet;

    /**
     * Set once building finishes, so later calls return at once and each node is queried at most
     * once.
     */
    private boolean created = false;

    /**
     * Maps this node's output column names ("alias.field") to entity field metadata. Parents read
     * it to type values in WHERE filters.
     */
    private Map<String, EntityField> fieldMap = new HashMap<>(64);


    public SqlDataSet() {

    }

    public SqlDataSet(String alias, String name, SQLTableSource parentTableSource) {
        this.alias = alias;
        this.name = name;
        this.parentTableSource = parentTableSource;
    }


    /**
     * Returns this so calls can be chained. Results are cached by the created flag.
     */
    public SqlDataSet createDataSet(List<String> logs) {
        if (!created) {
            // Children are built first because every query method below reads their getDataSet().
            if (dataSetAliasHashMap != null) {
                for (SqlDataSet subSqlDataSet : dataSetAliasHashMap.values()) {
                    subSqlDataSet.createDataSet(logs);
                }
            }
            if (this.level == 0) {
                logs.add(String.format(ResManager.loadKDString("执行最外层数据集依赖的连接数据集：%s ", "SqlDataSet_0", "taxc-bdtaxr-common", new Object[0]), sql));
                //最外层数据查询
                if (from instanceof SQLJoinTableSource) {
                    // The root join passes false, so no projection is applied. The result keeps
                    // the children's column names, and the merged child field maps are copied into
                    // this node.
                    dataSet = queryJoinDataSet(this, false);
                } else if (from instanceof SQLSubqueryTableSource) {
                    // A root over a nested subquery only filters the child's DataSet and does not
                    // re-project it.
                    dataSet = queryRootSubQuery(this);
                } else if (from instanceof SQLExprTableSource) {
                    //怎么查询？empty数据集？
                }
            } else {
                // Output columns are named "alias.field", so a subquery without an alias cannot be
                // referenced by its parent.
                if (StringUtil.isEmpty(alias)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("语法错误, 缺失别名, 子查询sql：%s", "SqlDataSet_1", "taxc-bdtaxr-common", new Object[0]), parentTableSource));
                }
                if (parentTableSource instanceof SQLSubqueryTableSource) {
                    if (from instanceof SQLExprTableSource) {
                        logs.add(String.format(ResManager.loadKDString("查询单表子查询：%s", "SqlDataSet_2", "taxc-bdtaxr-common", new Object[0]), SQLUtils.toMySqlString(parentTableSource)));
                        dataSet = queryTableDataSet(this);
                    } else if (from instanceof SQLJoinTableSource) {
                        logs.add(String.format(ResManager.loadKDString("查询多表连接子查询：%s", "SqlDataSet_3", "taxc-bdtaxr-common", new Object[0]), SQLUtils.toMySqlString(parentTableSource)));
                        dataSet = queryJoinDataSet(this, true);
                    } else if (from instanceof SQLSubqueryTableSource) {
                        dataSet = querySubQueryDataSet(this);
                    }
                } else if (parentTableSource instanceof SQLExprTableSource) {
                    //查询整个单表，暂不支持
                    logs.add(String.format(ResManager.loadKDString("查询单表表达式：%s", "SqlDataSet_4", "taxc-bdtaxr-common", new Object[0]), SQLUtils.toMySqlString(parentTableSource)));
                    // A bare table used as a join side without a subquery wrapper ends up here and
                    // always fails.
                    throw new KDBizException("No support that full table query without filter and without select item!\n Please use the subquery with filter! " + SQLUtils.toMySqlString(from));
                }
            }
            // Reached only when no exception was thrown. A node whose from type matched no branch
            // is still marked created, with a null dataSet, and is not retried.
            this.created = true;
        }
        return this;
    }

    /**
     * 嵌套子查询，最外层query
     */
    private DataSet queryRootSubQuery(SqlDataSet cSqlDataSet) {
        // Takes the first child in HashMap iteration order. An empty child map makes get() throw
        // NoSuchElementException.
        SqlDataSet subSqlDataSet = cSqlDataSet.getDataSetAliasHashMap().entrySet().stream().findFirst().get().getValue();
        DataSet dataSet = subSqlDataSet.getDataSet();
        SQLExpr where = cSqlDataSet.getWhere();
        if (where != null) {
            // The filter is typed with the child's field map because the root WHERE refers to the
            // child's output columns.
            dataSet = MsqlQueryUtil.doWhere(dataSet, SQLUtils.toMySqlString(where), subSqlDataSet.getFieldMap());
        }
        return dataSet;
    }


    /**
     * 子查询数据集处理
     */
    private DataSet querySubQueryDataSet(SqlDataSet cSqlDataSet) {
        Map.Entry<String, SqlDataSet> entry = cSqlDataSet.getDataSetAliasHashMap().entrySet().stream().findFirst().get();
        SqlDataSet subSqlDataSet = entry.getValue();
        String parentAlias = cSqlDataSet.getAlias();
        Map<String, EntityField> fieldMap = subSqlDataSet.getFieldMap();
        List<SQLSelectItem> selectItems = cSqlDataSet.getSelectItems();
        for (SQLSelectItem selectItem : selectItems) {
            // The key is the item's expression text and the target is the renamed column. With
            // parent alias "p", "t.amount as amt" maps child entry "t.amount" to "p.amt". Without
            // an item alias, the name comes from MsqlQueryUtil.getSourcePropertyName.
            String key = SQLUtils.toMySqlString(selectItem.getExpr());
            String targetKey = parentAlias + "." + (StringUtil.isNotEmpty(selectItem.getAlias()) ? selectItem.getAlias() : MsqlQueryUtil.getSourcePropertyName(selectItem));
            if (fieldMap.containsKey(key)) {
                cSqlDataSet.getFieldMap().put(targetKey, fieldMap.get(key));
            }
        }
        DataSet dataSet = subSqlDataSet.getDataSet();
        SQLExpr where = cSqlDataSet.getWhere();
        // Filtering runs before the projection, so the WHERE can use child columns that are not
        // selected.
        if (where != null) {
            dataSet = MsqlQueryUtil.doWhere(dataSet, SQLUtils.toMySqlString(where), subSqlDataSet.getFieldMap());
        }
        // Builds one "expr as alias.name" term per select item, matching the keys registered in
        // fieldMap above.
        String cDataSetFieldStr = selectItems.stream().map(a -> String.format("%s as %s.%s", SQLUtils.toMySqlString(a.getExpr()), parentAlias, StringUtil.isNotEmpty(a.getAlias()) ? a.getAlias() : MsqlQueryUtil.getSourcePropertyName(a)))
                .collect(Collectors.joining(","));
        dataSet = dataSet.executeSql("select " + cDataSetFieldStr);
        return dataSet;
    }


    /**
     * join table查询
     */
    private DataSet queryJoinDataSet(SqlDataSet sqlDataSet, boolean isDealSelectItems) {
        SQLTableSource from = sqlDataSet.getFrom();
        // Only comma-style joins (FROM a, b) are passed to MsqlQueryUtil.checkFrom before joining.
        if (from instanceof SQLJoinTableSource && SQLJoinTableSource.JoinType.COMMA == ((SQLJoinTableSource) from).getJoinType()) {
            MsqlQueryUtil.checkFrom(from);
        }
        HashMap<String, SqlDataSet> dataSetAliasHashMap = sqlDataSet.getDataSetAliasHashMap();
        SQLExpr where = sqlDataSet.getWhere();
        String parentAlias = sqlDataSet.getAlias();
        // Union of all children's field maps. The keys carry each child's alias, so the WHERE and
        // select items can be resolved against any join side.
        Map<String, EntityField> fieldMap = new HashMap<>(16);
        for (Map.Entry<String, SqlDataSet> entry : dataSetAliasHashMap.entrySet()) {
            fieldMap.putAll(entry.getValue().getFieldMap());
        }

        // An unsupported join shape yields an empty map, so dataSet is null and this method
        // returns null.
        HashMap<String, Object> resultMap = recursionJoin(from, dataSetAliasHashMap);
        DataSet dataSet = (DataSet) resultMap.get("dataset");

        if (dataSet != null) {
            if (where != null) {
                dataSet = MsqlQueryUtil.doWhere(dataSet, where.toString(), fieldMap);
            }
            if (isDealSelectItems) {
                List<String> outFieldList = new ArrayList<>(8);
                List<SQLSelectItem> selectItems = sqlDataSet.getSelectItems();
                for (SQLSelectItem selectItem : selectItems) {
                    // Example: "a.amount" with no alias under parent "s" becomes "a.amount as
                    // s.<property name>", and its metadata is re-registered under that output name
                    // when known.
                    String outStr = selectItem.getExpr().toString();
                    String selectItemAlias = selectItem.getAlias();
                    String propertyName = MsqlQueryUtil.getSourcePropertyName(selectItem);
                    String outFieldName;
                    if (StringUtil.isNotEmpty(selectItemAlias)) {
                        outFieldName = parentAlias + "." + selectItemAlias;
                    } else {
                        outFieldName = parentAlias + "." + propertyName;
                    }
                    if (fieldMap.containsKey(outStr)) {
                        sqlDataSet.getFieldMap().put(outFieldName, fieldMap.get(outStr));
                    }
                    outStr = outStr + " as " + outFieldName;
                    outFieldList.add(outStr);
                    //entity1.key1 as alias,entity2.key2 as alias2
                }
                String outFields = outFieldList.stream().collect(Collectors.joining(","));
                return dataSet.executeSql("select " + outFields);
            } else {
                // Without projection, the output columns are the children's own, so their metadata
                // is kept under the same keys.
                sqlDataSet.getFieldMap().putAll(fieldMap);
            }
            return dataSet;

        }
        return null;
    }

    /**
     * Joins left-deep: a join on the left recurses, while the right side must be a single table or
     * subquery. Example: "a join b on a.id=b.aid join c on b.id=c.bid" joins a and b first, then
     * appends c. Returns "dataset" and "fields" (comma-separated column names so far). The map is
     * empty when the shape or condition is unsupported.
     */
    private static HashMap<String, Object> recursionJoin(SQLTableSource from, Map<String, SqlDataSet> tableAliasHashMap) {
        HashMap<String, Object> map = new HashMap<>(4);
        if (from instanceof SQLJoinTableSource) {
            SQLJoinTableSource sqlJoinTableSource = (SQLJoinTableSource) from;
            SQLTableSource left = sqlJoinTableSource.getLeft();
            SQLTableSource right = sqlJoinTableSource.getRight();
            SQLExpr condition = sqlJoinTableSource.getCondition();
            SQLJoinTableSource.JoinType joinType = sqlJoinTableSource.getJoinType();
            DataSet leftSqlTableDataSet = null;
            String leftFields = "";
            String leftAlias = left.getAlias();
            String rightAlias = right.getAlias();


            if (left instanceof SQLJoinTableSource) {
                HashMap<String, Object> resultMap = recursionJoin(left, tableAliasHashMap);
                leftSqlTableDataSet = (DataSet) resultMap.get("dataset");
                leftFields = (String) resultMap.get("fields");
            } else if ((left instanceof SQLExprTableSource) || (left instanceof SQLSubqueryTableSource)) {
                SqlDataSet leftSqlTable = tableAliasHashMap.get(leftAlias);
                leftSqlTableDataSet = leftSqlTable.getDataSet();
                // Column names come from the child DataSet's row meta, which are already
                // alias-prefixed by the child's own projection.
                leftFields = Arrays.stream(leftSqlTableDataSet.getRowMeta().getFields()).map(a -> a.getName()).collect(Collectors.joining(","));
            }


            //right可以嵌套吗？join a join b，有可能，如嵌套子查询
            if (((right instanceof SQLExprTableSource) || (right instanceof SQLSubqueryTableSource)) && leftSqlTableDataSet != null) {
                SqlDataSet rightSqlTable = tableAliasHashMap.get(rightAlias);

                //连接条件非等式，不支持
                if ((condition != null && condition instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr) condition).getOperator() == SQLBinaryOperator.Equality) || joinType == SQLJoinTableSource.JoinType.COMMA) {
                    DataSet rightSqlTableDataSet = rightSqlTable.getDataSet();
                    String rightFields = Arrays.stream(rightSqlTableDataSet.getRowMeta().getFields()).map(a -> a.getName()).collect(Collectors.joining(","));

                    // When the left side has no columns, fields stays empty and the right side's
                    // columns are not appended.
                    String fields = leftFields;
                    if (StringUtil.isNotEmpty(leftFields)) {
                        fields = leftFields + "," + rightFields;
                    }

                    DataSet finish = null;
                    long t1 = System.currentTimeMillis();
                    if (condition != null) {
                        // Both sides of the equality are cast to qualified column references, so
                        // "a.id = 1" or an unqualified column throws ClassCastException.
                        SQLPropertyExpr leftField = (SQLPropertyExpr) ((SQLBinaryOpExpr) condition).getLeft();
                        SQLPropertyExpr rightField = (SQLPropertyExpr) ((SQLBinaryOpExpr) condition).getRight();

                        String leftFieldStr = leftField.toString();
                        String rightFieldStr = rightField.toString();
                        // Puts the left key on the left DataSet: "b.aid = a.id" joining a with b
                        // becomes on("a.id", "b.aid"). The test is a plain substring match on
                        // "b.".
                        if (StringUtil.isNotEmpty(rightAlias) && leftFieldStr.contains(rightAlias + ".")) {
                            String temp = leftFieldStr;
                            leftFieldStr = rightFieldStr;
                            rightFieldStr = temp;
                        }
                        JoinDataSet on = leftSqlTableDataSet.join(rightSqlTableDataSet, MsqlQueryUtil.getJoinType(joinType)).on(leftFieldStr, rightFieldStr);
                        finish = on.select(fields.split(",")).finish();
                    } else {
                        // A comma join without a condition selects both sides' columns as two
                        // separate arrays.
                        if (joinType == SQLJoinTableSource.JoinType.COMMA) {
                            JoinDataSet on = leftSqlTableDataSet.join(rightSqlTableDataSet, MsqlQueryUtil.getJoinType(joinType));
                            finish = on.select(leftFields.split(","), rightFields.split(",")).finish();
                        }
                    }
                    long t2 = System.currentTimeMillis();
                    if (t2 - t1 > 500) {
                        logger.warn("MetadataGetValue.sql.SqlDataSet=数据集连接耗时:{}ms;msql:{}", t2 - t1, SQLUtils.toMySqlString(from));
                    }
                    // finish stays null for a non-comma join without a condition, so the caller
                    // sees a null dataset.
                    map.put("dataset", finish);
                    map.put("fields", fields);
                    return map;
                }
            }
        }
        return map;
    }


    @Deprecated
    private DataSet querySimpleDataSet(SqlDataSet sqlDataSet) {
        // Queries every sub-field of the entity with an "id is not null" filter. Each field is
        // registered in fieldMap and in selectItems under "alias.field".
        SQLExprTableSource parentTableSource = (SQLExprTableSource) sqlDataSet.getParentTableSource();
        String entity = parentTableSource.getExpr().toString().toLowerCase();

        Map<String, EntityField> fieldMap = MsqlQueryUtil.getFieldMap(entity);
        String parentPartAlias = sqlDataSet.getAlias();


        String allFieldString = MetadataUtil.getAllSubFieldString(entity);
        String[] split = allFieldString.split(",");

        for (int i = 0; i < split.length; i++) {
            String key = split[i];
            sqlDataSet.getFieldMap().put(parentPartAlias + "." + key, fieldMap.get(key));
            SQLSelectItem sqlSelectItem = new SQLSelectItem(new SQLPropertyExpr(parentPartAlias, key));
            sqlDataSet.getSelectItems().add(sqlSelectItem);
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                wrapAlias(allFieldString, parentPartAlias), QFilter.isNotNull("id").toArray(), "");

    }

    /**
     * Example: fields "id,name" with alias "t" give "id as t.id,name as t.name".
     */
    private static String wrapAlias(String allFieldString, String alias) {
        String[] split = allFieldString.split(",");
        List<String> collect = Arrays.stream(split).map(a -> String.format("%s as %s.%s", a, alias, a)).collect(Collectors.toList());
        return String.join(",", collect);
    }

    /**
     * 单表子查询数据集处理
     */
    private DataSet queryTableDataSet(SqlDataSet sqlDataSet) {
        List<SQLSelectItem> selectList = sqlDataSet.getSelectItems();
        SQLExpr where = sqlDataSet.getWhere();
        SQLExprTableSource from = (SQLExprTableSource) sqlDataSet.getFrom();
        String parentPartAlias = sqlDataSet.getAlias();
        Map<String, EntityField> outFieldMap = sqlDataSet.getFieldMap();

        // Holds "t." for "from entity t" so that replace() strips the qualifier, e.g. "t.amount"
        // becomes "amount". The replace acts on every occurrence in the string, not only prefixes.
        String formAlias = "";
        if (StringUtil.isNotEmpty(from.getAlias())) {
            formAlias = from.getAlias() + ".";
        }
        String entity = from.getExpr().toString().toLowerCase();
        QFilter of = null;
        Map<String, EntityField> fieldMap = MsqlQueryUtil.getFieldMap(entity);
        if (where != null) {
            // Backticks and the table qualifier are removed so QFilter can parse the condition
            // against bare entity fields. formatFieldValue then adjusts values using the entity
            // field metadata.
            String whereStr = SQLUtils.toMySqlString(where).replace("`", "").replace(formAlias, "");
            of = QFilter.of(whereStr);

            of = MsqlQueryUtil.formatFieldValue(of, fieldMap);
        } else {
            // Without a WHERE, "id is not null" keeps the query filtered on every row with an id.
            of = QFilter.isNotNull("id");
        }

        List<String> originalFields = new ArrayList<>(16);
        List<String> targetFields = new ArrayList<>(16);

        //select *
        if (selectList.size() == 1 && "*".equals(SQLUtils.toMySqlString(selectList.get(0)).replace(formAlias, ""))) {
            originalFields.addAll(fieldMap.keySet());
            targetFields = originalFields.stream().map(a -> String.format("%s as %s.%s", a, parentPartAlias, a)).collect(Collectors.toList());
            fieldMap.forEach((k, v) -> {
                EntityField field = outFieldMap.put(parentPartAlias + "." + k, v);
            });
        } else {
            //取固定字段
            originalFields = MsqlQueryUtil.getOriginalFields(selectList);

            for (SQLSelectItem sqlSelectItem : selectList) {
                SQLExpr expr = sqlSelectItem.getExpr();
                String exprStr = SQLUtils.toMySqlString(expr).replace(formAlias, "");
                String innerFiledAlias = sqlSelectItem.getAlias();
                // Non-root nodes always reach here with an alias because createDataSet rejects
                // empty ones. With an empty alias no target field would be added.
                if (StringUtil.isNotEmpty(parentPartAlias)) {
                    String outField = exprStr;
                    // Example: "t.amount as amt" under parent "s" gives "amount as s.amt", with
                    // the metadata of "amount" stored under "s.amt".
                    if (expr instanceof SQLIdentifierExpr || expr instanceof SQLPropertyExpr) {
                        String entityField = SQLUtils.toMySqlString(expr).replace(formAlias, "");
                        String key = parentPartAlias + "." + (StringUtil.isNotEmpty(innerFiledAlias) ? innerFiledAlias : entityField);
                        outField = String.format("%s as %s", entityField, key);
                        outFieldMap.put(key, fieldMap.get(entityField));
                    } else if (expr instanceof SQLMethodInvokeExpr) {
                        // Without an item alias the raw call text is kept, and executeSql names
                        // that column. Metadata is registered per argument column ("s.<column>"),
                        // not under the call's output name.
                        if (StringUtil.isNotEmpty(innerFiledAlias)) {
                            String key = parentPartAlias + "." + innerFiledAlias;
                            outField = String.format("%s as %s", exprStr, key);
                        }
                        List<SQLExpr> arguments = ((SQLMethodInvokeExpr) expr).getArguments();
                        for (SQLExpr argument : arguments) {
                            if (argument instanceof SQLIdentifierExpr || argument instanceof SQLPropertyExpr) {
                                String entityField = argument.toString().replace(formAlias, "");
                                String key = parentPartAlias + "." + entityField;
                                outFieldMap.put(key, fieldMap.get(entityField));
                            } else if (argument instanceof SQLBinaryOpExpr) {
                                collectOutField((SQLBinaryOpExpr) argument, outFieldMap, fieldMap, formAlias, parentPartAlias);
                            }
                        }
                    } else if (expr instanceof SQLBinaryOpExpr) {
                        // Arithmetic items get a name only from their alias. Each column inside
                        // them is registered via collectOutField.
                        if (StringUtil.isNotEmpty(innerFiledAlias)) {
                            String key = parentPartAlias + "." + innerFiledAlias;
                            outField = String.format("%s as %s", exprStr, key);
                        }
                        collectOutField((SQLBinaryOpExpr) expr, outFieldMap, fieldMap, formAlias, parentPartAlias);

                    }

                    targetFields.add(outField);
                }
            }
        }

        // Comma-separated bare field names sent to the database query.
        String fieldStr = originalFields.stream().collect(Collectors.joining(",")).replace(formAlias, "");

        long t1 = System.currentTimeMillis();
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                fieldStr, of.toArray(), null);
        long t2 = System.currentTimeMillis();
        if (t2 - t1 > 500) {
            String sql = SQLUtils.toMySqlString(from.getParent());
            logger.warn("MetadataGetValue.sql.SqlDataSet=数据库查询耗时:{}ms;entity:{};fields:{};filter:{};msql:{}", t2 - t1, entity, fieldStr, of.toString(), sql);
        }

        String outFieldStr = targetFields.stream().collect(Collectors.joining(","));
        // Renames and computes the parent-facing columns on the fetched rows.
        dataSet = dataSet.executeSql("select " + outFieldStr);
        return dataSet;
    }

    /**
     * Walks a binary expression tree recursively and registers each column leaf as
     * "parentAlias.column". Other leaves, such as literals, are skipped. Example: "t.price * t.qty
     * + t.tax" under "s" registers s.price, s.qty and s.tax. Unknown columns are stored with a
     * null value.
     */
    private void collectOutField(SQLBinaryOpExpr opExpr, Map<String, EntityField> outFieldMap, Map<String, EntityField> fieldMap, String fromAlias, String parentPartAlias) {
        SQLExpr left = opExpr.getLeft();
        SQLExpr right = opExpr.getRight();
        if (left instanceof SQLIdentifierExpr || left instanceof SQLPropertyExpr) {
            String entityField = left.toString().replace(fromAlias, "");
            String key = parentPartAlias + "." + entityField;
            outFieldMap.put(key, fieldMap.get(entityField));
        } else if (left instanceof SQLBinaryOpExpr) {
            collectOutField((SQLBinaryOpExpr) left, outFieldMap, fieldMap, fromAlias, parentPartAlias);
        }
        if (right instanceof SQLIdentifierExpr || right instanceof SQLPropertyExpr) {
            String entityField = right.toString().replace(fromAlias, "");
            String key = parentPartAlias + "." + entityField;
            outFieldMap.put(key, fieldMap.get(entityField));
        } else if (right instanceof SQLBinaryOpExpr) {
            collectOutField((SQLBinaryOpExpr) right, outFieldMap, fieldMap, fromAlias, parentPartAlias);
        }
    }


    @Override
    public String toString() {
        // Returns null for a node built without a parent table source, such as one made by the
        // no-arg constructor.
        return parentTableSource != null ? parentTableSource.toString() : null;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SQLSelectItem> getSelectItems() {
        return selectItems;
    }

    public void setSelectItems(List<SQLSelectItem> selectItems) {
        this.selectItems = selectItems;
    }


    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SQLTableSource getParentTableSource() {
        return parentTableSource;
    }

    public void setParentTableSource(SQLTableSource parentTableSource) {
        this.parentTableSource = parentTableSource;
    }

    /**
     * Returns the live map that the query methods fill in place, so parents see a child's entries
     * only after the child is created.
     */
    public Map<String, EntityField> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, EntityField> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public SQLExpr getWhere() {
        return where;
    }

    public void setWhere(SQLExpr where) {
        this.where = where;
    }

    public boolean isCreated() {
        return created;
    }

    /**
     * Setting true makes createDataSet skip building, leaving dataSet as it is.
     */
    public void setCreated(boolean created) {
        this.created = created;
    }

    public SQLTableSource getFrom() {
        return from;
    }

    public void setFrom(SQLTableSource from) {
        this.from = from;
    }

    /**
     * Query methods expect this map to be non-null whenever from is a join or a subquery.
     */
    public HashMap<String, SqlDataSet> getDataSetAliasHashMap() {
        return dataSetAliasHashMap;
    }

    public void setDataSetAliasHashMap(HashMap<String, SqlDataSet> dataSetAliasHashMap) {
        this.dataSetAliasHashMap = dataSetAliasHashMap;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
