/*
 * A Druid MySQL AST visitor that lower-cases, in place, identifier names, the names in dotted
 * references, and the aliases of table sources, subqueries, joins and select items. Character
 * literals have no override and keep their case. Each visit returns true to go on into child
 * nodes, except for plain identifiers.
 */
package kd.taxc.bdtaxr.common.refactor.formula.parse;

import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

/**
 * msql 小写化：表名、别名、字段名转小写（文本常量不变），元数据标识均为小写
 */
public class AliasToLowerVisitor extends MySqlASTVisitorAdapter {

    @Override
    public boolean visit(SQLIdentifierExpr x) {
        x.setName(lower(x.getName()));
        // A plain identifier has no child nodes, so there is nothing further to visit.
        return false;
    }

    @Override
    public boolean visit(SQLPropertyExpr x) {
        // Only the part after the dot changes here. Returning true visits the owner as well, so
        // T.FNAME becomes t.fname.
        x.setName(lower(x.getName()));
        return true;
    }

    @Override
    public boolean visit(SQLExprTableSource x) {
        x.setAlias(lower(x.getAlias()));
        return true;
    }

    @Override
    public boolean visit(SQLSubqueryTableSource x) {
        x.setAlias(lower(x.getAlias()));
        return true;
    }

    @Override
    public boolean visit(SQLJoinTableSource x) {
        x.setAlias(lower(x.getAlias()));
        return true;
    }

    @Override
    public boolean visit(SQLSelectItem x) {
        x.setAlias(lower(x.getAlias()));
        return true;
    }

    /**
     * Null stays null, so sources and items without an alias keep none.
     */
    private static String lower(String name) {
        return name == null ? null : name.toLowerCase();
    }
}
