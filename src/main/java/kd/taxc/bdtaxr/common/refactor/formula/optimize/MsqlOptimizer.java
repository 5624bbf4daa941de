/*
 * Rewrites a MySQL SELECT so that a plain table joined in its FROM clause is replaced by a
 * subquery that reads only the columns and row conditions the outer query uses for that table. The
 * caller builds the optimizer with the SQL text and calls doOptimize(), then reads getReusltSql();
 * before doOptimize() the result is just the input text. doOptimize() parses the statement with
 * Druid and runs OptimizeItemCollectVisitor over the FROM clause, which records one OptimizeItem
 * per joined table. The visitor also decides whether that table's WHERE conditions may be pushed
 * down. For each item optimizeSingleTable() gathers the needed columns and conditions, builds the
 * replacement subquery and swaps it into the join. The rewrite mutates the parsed tree held in
 * queryBlock, which is then printed back as MySQL text.
 */
package kd.taxc.bdtaxr.common.refactor.formula.optimize;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSourceImpl;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitor;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;
import com.alibaba.druid.util.JdbcConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 *
 * 优化sql
 * 只处理select
 * 只处理单表子查询，把单表子查询优化成子select
 *
 **/
public class MsqlOptimizer {
    private static Log logger = LogFactory.getLog(MsqlOptimizer.class);

    private String originalSql;

    /**
     * Starts equal to the input so that getReusltSql() returns the unchanged SQL when doOptimize()
     * is never called.
     */
    private String reusltSql;

    /**
     * Set by parseSql() and edited in place by the later steps; only this top-level query block is
     * printed as the result.
     */
    private SQLSelectQueryBlock queryBlock;

    public MsqlOptimizer(String originalSql) {
        this.originalSql = originalSql;
        this.reusltSql = originalSql;
    }

    /**
     * Parses originalSql as a MySQL SELECT and keeps its query block; the cast requires the text
     * to be a SELECT statement.
     */
    private SQLSelectQueryBlock parseSql() {
        SQLStatementParser parser = SQLParserUtils.createSQLStatementParser(originalSql, JdbcConstants.MYSQL);
        SQLStatement sqlStatement = parser.parseSelect();
        SQLSelectStatement sqlSelectStatement = (SQLSelectStatement) sqlStatement;
        this.queryBlock = sqlSelectStatement.getSelect().getQueryBlock();
        return queryBlock;
    }

    public String getReusltSql() {
        return reusltSql;
    }

    /**
     * Re-parses originalSql on every call, so each call starts from the input text rather than
     * from a previous result; returns this so the result can be read in the same expression.
     */
    public MsqlOptimizer doOptimize() {
        parseSql();
        OptimizeItemCollectVisitor optimizerVisitor = new OptimizeItemCollectVisitor();
        // Only the FROM clause is scanned for tables to optimize; tables inside subqueries in the
        // select list or WHERE are not collected here.
        queryBlock.getFrom().accept(optimizerVisitor);

        if (optimizerVisitor.getOptimizeItems().size()>0) {
            for (OptimizeItem optimizeItem : optimizerVisitor.getOptimizeItems()) {
                if (OptimizeTypeEnum.SingleTable == optimizeItem.getOptimizeTypeEnum()) {
                    optimizeSingleTable(optimizeItem);
                }
            }
        }
        // The modified query block, not the whole statement, is turned back into text.
        this.reusltSql =SQLUtils.toMySqlString(queryBlock);
        return this;
    }

    /**
     * Swaps the table for its subquery only when the table sits directly in a join; for any other
     * parent the built replacement is left unused and the SQL stays as it was.
     */
    private void replaceTargetTable(OptimizeItem optimizeItem) {
        SQLTableSourceImpl targetTableReplacement = optimizeItem.getTargetTableReplacement();
        if (targetTableReplacement!=null) {
            SQLExprTableSource targetTable = optimizeItem.getTargetTable();
            SQLObject parent = targetTable.getParent();
            if (parent instanceof SQLJoinTableSource) {
                //replace table source
                ((SQLJoinTableSource) parent).replace(targetTable, targetTableReplacement);
            }
        }
    }

    /**
     * Builds "(SELECT cols FROM table WHERE conds) alias". For example, t.x and t.y used in "a t
     * JOIN b ..." with condition t.s = 1 give "(SELECT x, y FROM a WHERE s = 1) t".
     */
    private SQLSubqueryTableSource buildTargetTableReplacement(OptimizeItem optimizeItem) {
        SQLExprTableSource targetTable = optimizeItem.getTargetTable();
        SQLSubqueryTableSource replacementTableSource = new SQLSubqueryTableSource();
        // The subquery takes the table's alias, or its name when it has none, so outer references
        // such as t.x still resolve against the subquery.
        replacementTableSource.setAlias(StringUtil.isNotEmpty(targetTable.getAlias()) ? targetTable.getAlias() : targetTable.getTableName());
        SQLSelect sqlSelect = new SQLSelect();
        sqlSelect.setParent(replacementTableSource);
        replacementTableSource.setSelect(sqlSelect);

        MySqlSelectQueryBlock mySqlSelectQueryBlock = new MySqlSelectQueryBlock();
        mySqlSelectQueryBlock.setParent(sqlSelect);
        sqlSelect.setQuery(mySqlSelectQueryBlock);
        SQLExprTableSource tableSource = targetTable.clone();
        // The alias moves to the subquery, so the inner copy of the table must not carry it too.
        tableSource.setAlias(null);
        mySqlSelectQueryBlock.setFrom(tableSource);
        //select column
        List<SQLSelectItem> selectList = mySqlSelectQueryBlock.getSelectList();
        HashSet<String> set = new HashSet<>();
        // Columns are deduplicated by their text with the owner removed, so t.id used in both the
        // select list and the ON clause yields one "id" select item.
        for (SQLPropertyExpr column : optimizeItem.getNeedfulColumn()) {
            // A nested reference such as t.f.g has owner name "t.f"; clearing the owner of its
            // root node (t.f) leaves "f.g", which is re-parsed into a fresh expression.
            if (column.getOwnerName().contains(".")) {
                SQLPropertyExpr clone = column.clone();
                SQLPropertyExpr propertyExprRoot = getPropertyExprRoot(clone);
                propertyExprRoot.setOwner((String) null);
                SQLUtils.toMySqlExpr(clone.toString());
                if (!set.contains(clone.toString())) {
                    SQLSelectItem sqlSelectItem = new SQLSelectItem();
                    sqlSelectItem.setExpr(SQLUtils.toMySqlExpr(clone.toString()));
                    selectList.add(sqlSelectItem);
                    set.add(clone.toString());
                }
            } else if (!set.contains(column.getName())) {
                SQLSelectItem sqlSelectItem = new SQLSelectItem();
                sqlSelectItem.setExpr(new SQLIdentifierExpr(column.getName()));
                selectList.add(sqlSelectItem);
                set.add(column.getName());
            }
        }
        //where
        SQLExpr where = null;
        // Needed conditions are chained left-deep with AND: c1, c2, c3 become ((c1 AND c2) AND
        // c3); a condition that cannot be rewritten (null) is skipped.
        for (SQLExprImpl sqlExpr : optimizeItem.getNeedfulWhere()) {
            SQLExpr clone = removePropertyExprAlias(sqlExpr, replacementTableSource.getAlias());
            if (clone==null) {
                continue;
            }
            if (where != null) {
                SQLBinaryOpExpr parent = new SQLBinaryOpExpr();
                parent.setOperator(SQLBinaryOperator.BooleanAnd);
                parent.setLeft(where);
                parent.setRight(clone);
                parent.setDbType(DbType.mysql);
                where.setParent(parent);
                clone.setParent(parent);
                where = parent;
            } else {
                where = clone;
            }
        }
        if (where != null) {
            where.setParent(mySqlSelectQueryBlock);
            mySqlSelectQueryBlock.setWhere(where);
        }
        optimizeItem.setTargetTableReplacement(replacementTableSource);
        return replacementTableSource;
    }

    /**
     * Works on a clone, so the condition stays in the outer WHERE as well and the outer query is
     * not altered. Returns null for any expression other than a binary operation or an IN list.
     */
    private SQLExprImpl removePropertyExprAlias(SQLExprImpl expr, String alias) {
        if (expr instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr clone = ((SQLBinaryOpExpr) expr).clone();
            SQLExpr sqlExpr;
            //处理{表别名}.{属性名}
            if (clone.getLeft() instanceof SQLPropertyExpr) {
                SQLPropertyExpr left = (SQLPropertyExpr) clone.getLeft();
                if (left.getOwnerName().contains(".")) {
                    SQLPropertyExpr propertyExprRoot = getPropertyExprRoot(left);
                    propertyExprRoot.setOwner((String) null);
                    sqlExpr = SQLUtils.toMySqlExpr(left.toString());
                } else {
                    sqlExpr = new SQLIdentifierExpr(left.getName());
                }
                sqlExpr.setParent(clone);
                clone.setLeft(sqlExpr);
            } else if (clone.getRight() instanceof SQLPropertyExpr) {
                SQLPropertyExpr right = (SQLPropertyExpr) clone.getRight();
                if (right.getOwnerName().contains(".")) {
                    SQLPropertyExpr propertyExprRoot = getPropertyExprRoot(right);
                    propertyExprRoot.setOwner((String) null);
                    sqlExpr = SQLUtils.toMySqlExpr(right.toString());
                } else {
                    sqlExpr = new SQLIdentifierExpr(right.getName());
                }
                sqlExpr.setParent(clone);
                clone.setRight(sqlExpr);
            }else {
                // Used for compound conditions such as a parenthesized (t.a = 1 OR t.b = 2): the
                // text is printed, every "t." prefix is removed to give "a = 1 OR b = 2", and the
                // result is re-parsed.
                String s = SQLUtils.toMySqlString(clone).replace(alias+".","");
                SQLExpr expr1 = SQLUtils.toSQLExpr(s, DbType.mysql);
                return (SQLExprImpl)expr1;
            }
            return clone;
        } else if (expr instanceof SQLInListExpr) {
            SQLInListExpr clone = ((SQLInListExpr) expr).clone();

            SQLExpr conditionExpr = clone.getExpr();
            String s = SQLUtils.toMySqlString(conditionExpr).replace(alias+".","");
            SQLExpr sqlIdentifierExpr = SQLUtils.toSQLExpr(s, DbType.mysql);
            sqlIdentifierExpr.setParent(clone);
            clone.setExpr(sqlIdentifierExpr);
            return clone;
        }
        return null;
    }

    /**
     * 优化单表子查询.
     */
    private void optimizeSingleTable(OptimizeItem optimizeItem) {
        // Steps run in a fixed order: columns and conditions must be stored on the item before the
        // subquery is built, and the subquery must exist before it can replace the table.
        SQLSelectQueryBlock tableParentSelect = optimizeItem.getTargetTableParentSelect();
        SQLExprTableSource targetTable = optimizeItem.targetTable;
        String alias = (StringUtil.isNotEmpty(targetTable.getAlias()) ? targetTable.getAlias() : targetTable.getTableName());

        //1.收集SQLPropertyExpr表达式中 owner 等于 alias
        List<SQLPropertyExpr> needfulColumn = new ArrayList<>();
        // Scans the whole enclosing query (select list, join conditions, WHERE and so on) for
        // column references whose root owner is the table's alias.
        tableParentSelect.accept(new MySqlASTVisitor() {
            @Override
            public boolean visit(SQLPropertyExpr x) {
                SQLPropertyExpr propertyExprRoot = getPropertyExprRoot(x);
                if (StringUtil.equals(propertyExprRoot.getOwnerName(), alias)) {
                    needfulColumn.add(x);
                }
                // Returning false stops at the outermost reference, so t.f.g is collected once
                // rather than also as its inner t.f part.
                return false;
            }
        });
        //2。收集where中有关表的属性，注意用or时多表不能优化
        boolean dealWhere = optimizeItem.isDealWhere();
        List<SQLExprImpl> needfulWhere = new ArrayList<>();
        // Skipped when the collector found an OR that mixes tables or the query has no WHERE; the
        // subquery then gets only the default filter.
        if (dealWhere) {
            tableParentSelect.getWhere().accept(new MySqlASTVisitor() {

                // Looks up isParenthesized, then isBracket, on SQLBinaryOpExpr and calls whichever
                // exists; any lookup or call failure is logged and the expression counts as not
                // parenthesized.
                public boolean isBracket(SQLBinaryOpExpr x) {
                    Method isBracket = null;
                    isBracket = getMethodByName(isBracket, "isParenthesized");
                    if (isBracket == null) {
                        isBracket = getMethodByName(isBracket, "isBracket");
                    }
                    if (isBracket != null) {
                        try {
                            return (Boolean) isBracket.invoke(x);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            logger.error("判断是否括号失败:" + e.getMessage());
                        }
                    }
                    return false;
                }

                private Method getMethodByName(Method isBracket, String isBracketMethodName) {
                    try {
                        isBracket = SQLBinaryOpExpr.class.getMethod(isBracketMethodName);
                    } catch (NoSuchMethodException e) {
                        logger.error("获取是否括号方法失败:" + e.getMessage());
                    }
                    return isBracket;
                }

                @Override
                public boolean visit(SQLBinaryOpExpr x) {
                    // A parenthesized group that refers only to this table is taken whole and not
                    // searched further; if it mixes tables, visiting continues inside it to find
                    // usable parts.
                    if (x.isBracket()) {
                        HashSet<String> set = collectPropertyOwner(x);
                        if (set.size() == 1 && set.contains(alias)) {
                            needfulWhere.add(x);
                            return false;
                        } else {
                            return true;
                        }
                    } else if (SQLBinaryOperator.BooleanOr.equals(x.getOperator())) {
                        HashSet<String> set = collectPropertyOwner(x);
                        if (set.size() == 1 && set.contains(alias)) {
                            needfulWhere.add(x);
                        }
                        return false;
                    } else if (!x.getOperator().isArithmetic()) {
                        boolean left = x.getLeft() instanceof SQLPropertyExpr;
                        boolean right = x.getRight() instanceof SQLPropertyExpr;
                        if (left && !right && collectPropertyOwner(x.getRight()).isEmpty()) {
                            SQLPropertyExpr left1 = (SQLPropertyExpr) x.getLeft();
                            SQLPropertyExpr propertyExprRoot = getPropertyExprRoot(left1);
                            if (StringUtil.equals(propertyExprRoot.getOwnerName(), alias)) {
                                needfulWhere.add(x);
                            }

                        } else if (!left && right && collectPropertyOwner(x.getLeft()).isEmpty()) {
                            SQLPropertyExpr right1 = (SQLPropertyExpr) x.getRight();
                            SQLPropertyExpr propertyExprRoot = getPropertyExprRoot(right1);
                            if (StringUtil.equals(propertyExprRoot.getOwnerName(), alias)) {
                                needfulWhere.add(x);
                            }

                        }
                    }
                    return true;
                }

                // An IN list is taken when the tested expression refers only to this alias, e.g.
                // t.type IN (1, 2); its children are not visited.
                public boolean visit(SQLInListExpr x) {
                    SQLExpr expr = x.getExpr();
                    HashSet<String> set = collectPropertyOwner(expr);
                    if (set.size() == 1 && Objects.equals(set.toArray()[0], alias)) {
                        needfulWhere.add(x);
                    }
                    return false;
                }
            });
        }

        // Without any usable condition the subquery filters on "id is not null", so the target
        // table is expected to have an id column.
        if (needfulWhere.size() == 0) {
            SQLExpr defaultWhere = SQLUtils.toSQLExpr("id is not null", DbType.mysql);
            needfulWhere.add((SQLBinaryOpExpr) defaultWhere);
        }
        optimizeItem.setNeedfulColumn(needfulColumn);
        optimizeItem.setNeedfulWhere(needfulWhere);
        //3构建替代子查询
        buildTargetTableReplacement(optimizeItem);

        //4用子查询替代原表
        replaceTargetTable(optimizeItem);
    }

    /**
     * 获取表达式中的owner
     */
    private static HashSet<String> collectPropertyOwner(SQLExpr expr) {
        // Returns the direct owner text of each outermost column reference: "t.f.g" adds "t.f",
        // not "t", because visiting stops at the first property node.
        HashSet<String> set = new HashSet<>();
        expr.accept(new SQLASTVisitor() {

            @Override
            public boolean visit(SQLPropertyExpr x) {
                set.add(x.getOwnerName());
                return false;
            }
        });
        return set;
    }

    /**
     * 获取根属性
     */
    private static SQLPropertyExpr getPropertyExprRoot(SQLPropertyExpr expr) {
        // Walks down the owner chain to the innermost property node: for a.b.c it returns the a.b
        // node, whose owner is the identifier a.
        SQLPropertyExpr propertyExpr = expr;
        SQLExpr owner = propertyExpr.getOwner();
        while (owner instanceof SQLPropertyExpr) {
            propertyExpr = (SQLPropertyExpr) owner;
            owner = propertyExpr.getOwner();
        }
        return propertyExpr;
    }

    /**
     * 收集需要优化的表
     */
    static class OptimizeItemCollectVisitor extends MySqlASTVisitorAdapter {
        private List<OptimizeItem> OptimizeItems = new ArrayList<>();

        public List<OptimizeItem> getOptimizeItems() {
            return OptimizeItems;
        }

        @Override
        public boolean visit(SQLExprTableSource x) {
            // A table directly under a query block is the only table of its FROM clause, so
            // wrapping it in a subquery would gain nothing.
            boolean hasSingleTable = !(x.getParent() instanceof SQLSelectQueryBlock);
            if (hasSingleTable) {
                // The table is paired with its nearest enclosing query block, whose columns and
                // WHERE decide what the subquery needs.
                SQLObject parentSelect = findParentSelect(x);
                if (parentSelect instanceof SQLSelectQueryBlock) {
                    SQLSelectQueryBlock parentSelectBlock = (SQLSelectQueryBlock) parentSelect;
                    OptimizeItem optimizeItem = new OptimizeItem(x, parentSelectBlock);
                    SQLExpr where = parentSelectBlock.getWhere();
                    if (where != null) {
                        where.accept(new MySqlASTVisitorAdapter() {
                            @Override
                            public boolean visit(SQLBinaryOpExpr x) {
                                boolean hasMultiTableOr = false;
                                // An OR whose column owners include more than one name turns off
                                // WHERE pushdown for this item, and that branch is not searched
                                // further; conditions outside it still let the scan continue.
                                if (SQLBinaryOperator.BooleanOr.equals(x.getOperator())) {
                                    HashSet<String> ownerNames = collectPropertyOwner(x);
                                    hasMultiTableOr = ownerNames.size() > 1;
                                }
                                if (hasMultiTableOr) {
                                    optimizeItem.setDealWhere(!hasMultiTableOr);
                                    return false;
                                }
                                return true;
                            }
                        });
                    } else {
                        // Without a WHERE clause there is nothing to push down.
                        optimizeItem.setDealWhere(false);
                    }
                    OptimizeItems.add(optimizeItem);
                }
            }
            // Returning false keeps the visitor from descending into the table expression itself.
            return false;
        }

        /**
         * Climbs parents until the next one is a query block and returns that block, or null when
         * the chain ends first; a null result makes the caller skip the table.
         */
        private SQLObject findParentSelect(SQLObject x) {
            SQLObject y = x;
            while (y.getParent() != null && !(y.getParent() instanceof SQLSelectQueryBlock)) {
                y = y.getParent();
            }
            return y.getParent();
        }
    }

    /**
     * 需被优化的表
     */
    static class OptimizeItem {

        /**
         * Defaults to SingleTable, which is the only type doOptimize() acts on.
         */
        private OptimizeTypeEnum optimizeTypeEnum = OptimizeTypeEnum.SingleTable;

        private SQLExprTableSource targetTable;

        private SQLTableSourceImpl targetTableReplacement;

        private SQLSelectQueryBlock targetTableParentSelect;

        /**
         * Starts true and is only ever switched off by the collector.
         */
        private boolean dealWhere = true;

        /**
         * Filled by optimizeSingleTable() and read by buildTargetTableReplacement(); each list
         * holds nodes of the outer query, which are cloned before they enter the subquery.
         */
        List<SQLExprImpl> needfulWhere = new ArrayList<>();
        List<SQLPropertyExpr> needfulColumn = new ArrayList<>();

        public OptimizeItem(SQLExprTableSource targetTable, SQLSelectQueryBlock targetTableParentSelect) {
            this.targetTable = targetTable;
            this.targetTableParentSelect = targetTableParentSelect;
        }

        public SQLTableSourceImpl getTargetTableReplacement() {
            return targetTableReplacement;
        }

        public void setTargetTableReplacement(SQLTableSourceImpl targetTableReplacement) {
            this.targetTableReplacement = targetTableReplacement;
        }

        public OptimizeTypeEnum getOptimizeTypeEnum() {
            return optimizeTypeEnum;
        }

        public List<SQLExprImpl> getNeedfulWhere() {
            return needfulWhere;
        }

        public void setNeedfulWhere(List<SQLExprImpl> needfulWhere) {
            this.needfulWhere = needfulWhere;
        }

        public List<SQLPropertyExpr> getNeedfulColumn() {
            return needfulColumn;
        }

        public void setNeedfulColumn(List<SQLPropertyExpr> needfulColumn) {
            this.needfulColumn = needfulColumn;
        }

        public void setOptimizeTypeEnum(OptimizeTypeEnum optimizeTypeEnum) {
            this.optimizeTypeEnum = optimizeTypeEnum;
        }

        public SQLExprTableSource getTargetTable() {
            return targetTable;
        }

        public void setTargetTable(SQLExprTableSource targetTable) {
            this.targetTable = targetTable;
        }

        public SQLSelectQueryBlock getTargetTableParentSelect() {
            return targetTableParentSelect;
        }

        public void setTargetTableParentSelect(SQLSelectQueryBlock targetTableParentSelect) {
            this.targetTableParentSelect = targetTableParentSelect;
        }

        public boolean isDealWhere() {
            return dealWhere;
        }

        public void setDealWhere(boolean dealWhere) {
            this.dealWhere = dealWhere;
        }
    }
}
