/*
 * Parses one MySQL-dialect select with Druid and keeps its re-rendered text, select items, from
 * and where. In deep mode it walks the from clause. A join is split into its left and right sides,
 * each subquery is parsed by a child parser one level down, and each named table is recorded, all
 * stored by alias. The child's log lines are appended to this parser's logs. parse must be called
 * before the getters: until then sql, from and where are null and the select list is empty.
 */
package kd.taxc.bdtaxr.common.refactor.formula.parse;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.druid.util.JdbcConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.refactor.formula.service.SqlDataSet;

/**
 * msql 解析：取出查询项、from、where，from 中的子查询与连接表逐层解析为按别名存放的数据集节点
 */
public class MetaDataSqlParser {

    /**
     * originalSql is the input text. level is the depth used in log lines, and child data sets get
     * level + 1.
     */
    private final String originalSql;
    private final int level;
    private String sql;
    private List<SQLSelectItem> selectList = new ArrayList<>();
    private SQLTableSource from;
    private SQLExpr where;
    /**
     * Maps alias to data set. A repeated alias is overwritten by the source collected later.
     */
    private final HashMap<String, SqlDataSet> dataSetAliasHashMap = new HashMap<>(8);
    private final List<String> logs = new ArrayList<>(8);

    public MetaDataSqlParser(String sql, int level) {
        this.originalSql = sql;
        this.level = level;
    }

    /**
     * @param deep 是否继续解析from中的子查询及连接表
     */
    public MetaDataSqlParser parse(boolean deep) {
        SQLSelectStatement statement = (SQLSelectStatement) SQLParserUtils
                .createSQLStatementParser(originalSql, JdbcConstants.MYSQL).parseSelect();
        // Uses the single query block. MsqlChecker rejects union statements, which are not one
        // block.
        SQLSelectQueryBlock block = statement.getSelect().getQueryBlock();
        // The stored sql is re-rendered from the AST, so it can differ in layout from originalSql.
        this.sql = SQLUtils.toMySqlString(block);
        this.selectList = block.getSelectList();
        this.from = block.getFrom();
        this.where = block.getWhere();
        logs.add(String.format(ResManager.loadKDString("第%s层msql解析：%s", "MetaDataSqlParser_0", "taxc-bdtaxr-common"), level, sql));
        // A from that is one plain table is not collected, so a single-table query leaves the
        // alias map empty. A missing from reaches collect as null, and no branch there matches it.
        if (deep && !(from instanceof SQLExprTableSource)) {
            collect(from);
        }
        return this;
    }

    /**
     * Recurses through join trees and stores each leaf source as a SqlDataSet.
     */
    private void collect(SQLTableSource source) {
        if (source instanceof SQLJoinTableSource) {
            // The left side is handled before the right, so the logs of left-side subqueries come
            // first.
            collect(((SQLJoinTableSource) source).getLeft());
            collect(((SQLJoinTableSource) source).getRight());
        } else if (source instanceof SQLSubqueryTableSource) {
            SQLSelectQueryBlock sub = ((SQLSubqueryTableSource) source).getSelect().getQueryBlock();
            // The child parses in deep mode, so its nested subqueries go into the child's own map,
            // which is attached to this data set.
            MetaDataSqlParser child = new MetaDataSqlParser(SQLUtils.toMySqlString(sub), level + 1).parse(true);
            // A subquery without an alias is stored under a null key.
            SqlDataSet dataSet = new SqlDataSet(source.getAlias(), child.getSql(), source);
            dataSet.setLevel(level + 1);
            dataSet.setSql(child.getSql());
            dataSet.setFrom(child.getFrom());
            dataSet.setWhere(child.getWhere());
            dataSet.setSelectItems(child.getSelectList());
            dataSet.setDataSetAliasHashMap(child.getDataSetAliasHashMap());
            dataSetAliasHashMap.put(source.getAlias(), dataSet);
            logs.addAll(child.getLogs());
        } else if (source instanceof SQLExprTableSource) {
            // Without an alias the table name is the key. "from t_a" is stored under t_a, and
            // "from t_a a" under a.
            String alias = source.getAlias() != null ? source.getAlias() : ((SQLExprTableSource) source).getTableName();
            SqlDataSet dataSet = new SqlDataSet(alias, ((SQLExprTableSource) source).getTableName(), source);
            dataSet.setLevel(level + 1);
            dataSet.setFrom(source);
            // A plain table has no nested sources, so it gets an empty map.
            dataSet.setDataSetAliasHashMap(new HashMap<>(0));
            dataSetAliasHashMap.put(alias, dataSet);
        }
    }

    public String getSql() {
        return sql;
    }

    public List<SQLSelectItem> getSelectList() {
        return selectList;
    }

    public SQLTableSource getFrom() {
        return from;
    }

    public SQLExpr getWhere() {
        return where;
    }

    public HashMap<String, SqlDataSet> getDataSetAliasHashMap() {
        return dataSetAliasHashMap;
    }

    public List<String> getLogs() {
        return logs;
    }
}
