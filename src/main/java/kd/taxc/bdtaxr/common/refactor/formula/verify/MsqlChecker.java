/*
 * Checks msql text before it is used and throws KDBizException with a localized message at the
 * first rule it breaks. The rules are: the text must not be blank, must parse as MySQL, must be
 * exactly one select statement, and must not be a union. If check returns normally, the text is
 * one select over a single query block.
 */
package kd.taxc.bdtaxr.common.refactor.formula.verify;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.util.JdbcConstants;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * msql 校验：只允许一条不带 union 的查询语句
 */
public class MsqlChecker {

    private MsqlChecker() {
    }

    public static void check(String sql) {
        if (StringUtil.isBlank(sql)) {
            throw new KDBizException(ResManager.loadKDString("msql不能为空", "MsqlChecker_0", "taxc-bdtaxr-common"));
        }
        List<SQLStatement> statements;
        try {
            // Any runtime parse error is rethrown with the parser's message added to the localized
            // text.
            statements = SQLUtils.parseStatements(sql, JdbcConstants.MYSQL);
        } catch (RuntimeException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("msql语法错误：%s", "MsqlChecker_1",
                    "taxc-bdtaxr-common"), e.getMessage()));
        }
        // "select 1; select 2" fails because it holds two statements, and an update fails because
        // it is not a select.
        if (statements.size() != 1 || !(statements.get(0) instanceof SQLSelectStatement)) {
            throw new KDBizException(String.format(ResManager.loadKDString("msql只支持一条查询语句：%s", "MsqlChecker_2",
                    "taxc-bdtaxr-common"), sql));
        }
        // A query such as "select a from t union select a from u" is not a single query block, so
        // it is rejected here.
        if (!(((SQLSelectStatement) statements.get(0)).getSelect().getQuery() instanceof SQLSelectQueryBlock)) {
            throw new KDBizException(String.format(ResManager.loadKDString("msql不支持union查询：%s", "MsqlChecker_3",
                    "taxc-bdtaxr-common"), sql));
        }
    }
}
