/*
 * Runs a query written against metadata entities: it checks the text, lowercases and optimizes it,
 * parses it into a SqlDataSet, builds any nested datasets, runs the outermost query and then
 * closes every dataset. queryWithLog and query both delegate to queryLowerSql. queryWithLog
 * reports failure through a result map, while query lets exceptions propagate. queryLowerSql
 * appends progress and error text to the caller's logs list, and writes timing lines to the logger
 * only when a step is slow.
 */
package kd.taxc.bdtaxr.common.refactor.formula.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.refactor.formula.optimize.MsqlOptimizer;
import kd.taxc.bdtaxr.common.refactor.formula.parse.MetaDataSqlParser;
import kd.taxc.bdtaxr.common.refactor.formula.utils.MsqlQueryUtil;
import kd.taxc.bdtaxr.common.refactor.formula.verify.MsqlChecker;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class MsqlQueryService {
    private static Log logger = LogFactory.getLog(MsqlQueryService.class);

    /**
     * The result map always holds "success" and "logs", but "datas" is put only when both checking
     * and querying finish. On any exception success stays FALSE and the stack trace becomes the
     * last log entry, so callers must test success before reading datas.
     */
    public Map<String, Object> queryWithLog(String sql) {
        Map<String, Object> resultMap = new HashMap<>(4);
        //用来放置结果
        List<Object> objects ;
        Boolean success = Boolean.FALSE;
        List<String> logs = new ArrayList<>(32);
        try {
            //校验sql
            MsqlChecker.check(sql);
            objects = queryLowerSql(sql, logs, false);
            resultMap.put("datas", objects);
            success = Boolean.TRUE;
        } catch (Exception e) {
            logger.error(e);
            logs.add(StringUtil.getStackTraceMessage(e));
        }
        resultMap.put("success", success);
        resultMap.put("logs", logs);
        return resultMap;
    }

    /**
     * Checker and query exceptions reach the caller. The logs list is created here and never
     * returned, and isOnlyOne is passed as true, unlike queryWithLog.
     */
    public List<Object> query(String sql) {
        //校验
        MsqlChecker.check(sql);
        return queryLowerSql(sql, new ArrayList<>(32), true);
    }

    /**
     * Optimizer failure is not fatal, because the unoptimized lowercase text is parsed instead.
     * Parser, dataset and query failures are not caught here and propagate after cleanup.
     */
    public List<Object> queryLowerSql(String sql, List<String> logs, boolean isOnlyOne) {
        long t1 = System.currentTimeMillis();
        String lowerSql = MsqlQueryUtil.toLowerSql(sql);
        // Starting from lowerSql gives the fallback used when the optimizer throws: parsing then
        // proceeds on the unoptimized text.
        String reusltSql = lowerSql;
        try {
            reusltSql = new MsqlOptimizer(lowerSql).doOptimize().getReusltSql();
            // The before/after lines are added only after doOptimize succeeds. On failure, logs
            // get the error heading and stack trace instead.
            logs.add(String.format(ResManager.loadKDString("优化前sql：\n%s","MsqlQueryService_0","taxc-bdtaxr-common", new Object[0]), lowerSql));
            logs.add(String.format(ResManager.loadKDString("优化后sql：\n%s","MsqlQueryService_1","taxc-bdtaxr-common", new Object[0]), reusltSql));
            if (logger.isDebugEnabled()) {
                logger.debug("MetadataGetValue.sql.MsqlOptimizer=优化sql原sql：{} \n优化后:{}", lowerSql, reusltSql);
            }
        } catch (Exception e) {
            logger.error("MetadataGetValue.sql.MsqlOptimizer=优化异常,sql:" + lowerSql, e);
            logs.add(ResManager.loadKDString("优化异常详情如下\n","MsqlQueryService_2","taxc-bdtaxr-common", new Object[0]));
            logs.add(StringUtil.getStackTraceMessage(e));
        }
        long t2 = System.currentTimeMillis();
        // The timing covers lowercasing and optimizing only. For example, 150 ms logs at info, and
        // 100 ms or less logs nothing.
        if (t2 - t1 > 100) {
            //超过100ms才打印
            logger.info("MetadataGetValue.sql.MsqlOptimizer=优化msql耗时:{}ms,原sql：{} \n优化后:{}", t2 - t1, lowerSql, reusltSql);
        }
        //解析生成sql
        long t3 = System.currentTimeMillis();
        //MetaData解析
        MetaDataSqlParser metaDataSqlParser = new MetaDataSqlParser(reusltSql, 0);
        metaDataSqlParser.parse(true);
        SqlDataSet sqlDataSet = new SqlDataSet();
        // The outermost dataset gets level 0, the same value the parser was constructed with.
        sqlDataSet.setLevel(0);
        sqlDataSet.setSql(metaDataSqlParser.getSql());
        // The generated sql text doubles as the dataset's name.
        sqlDataSet.setName(metaDataSqlParser.getSql());
        sqlDataSet.setWhere(metaDataSqlParser.getWhere());
        sqlDataSet.setFrom(metaDataSqlParser.getFrom());
        sqlDataSet.setSelectItems(metaDataSqlParser.getSelectList());
        sqlDataSet.setDataSetAliasHashMap(metaDataSqlParser.getDataSetAliasHashMap());
        long t4 = System.currentTimeMillis();
        if (t4 - t3 > 100) {
            //超过100ms才打印
            logger.info("MetadataGetValue.sql.MetaDataSqlParser=解析msql耗时：{}ms", t4 - t3);
        }
        // Parser messages are appended after the optimizer messages, so the logs read in execution
        // order.
        logs.addAll(metaDataSqlParser.getLogs());
        try {
            //嵌套sql则先获取嵌套数据集
            if (metaDataSqlParser.getDataSetAliasHashMap().size() > 0) {
                sqlDataSet.createDataSet(logs);
            }
            //执行最外层sql,返回List<Object>
            logs.add(String.format(ResManager.loadKDString("执行最外层数据集:\n%s","MsqlQueryService_3","taxc-bdtaxr-common", new Object[0]), metaDataSqlParser.getSql()));
            return  MsqlQueryUtil.querySqlDataSet(sqlDataSet, isOnlyOne);
        } finally {
            MsqlQueryUtil.recursionCloseDataSet(sqlDataSet);
            long t5 = System.currentTimeMillis();
            // The total is measured from t1, so it includes optimizing, parsing, nested datasets
            // and the final query. It is logged only above one second, for example 1200 ms.
            if (t5 - t1 > 1000) {
                //超过1秒才打印
                logger.info("MetadataGetValue.sql.MsqlQueryService=查询总msql耗时：{}ms,msql:{}", t5 - t1, lowerSql);
            }
        }
    }

    /**
     * A manual entry point: it runs one sample statement through query, prints the rows and
     * elapsed milliseconds, then parses another sample with the parser alone.
     */
    public static void main(String[] args) {
        String sql2 = "select sum(invoice_amount) from rim_inv_special where tax_org = '100000' and tax_period >= '2021-06-01' and tax_period <= '2021-06-30 23:59:59' and invoice_status = '0' and authenticate_flag in ('2','3') and deduction_purpose='1'";
        String sql3 = "select sum(a.calctaxamount * a.verifyrate) from tcret_yhs_tax_account a left join tcret_ysh_tax_source_de b on a.serialno=b.serialno where a.org='100000' and a.skssqq >= '2021-01-01 00:00:00' and a.skssqz <= '2021-12-31 00:00:00'";
        String sql4 = "select sum(a.calctaxamount * a.verifyrate) from tcret_yhs_tax_account a left join tcret_ysh_tax_source_de b on a.serialno=b.serialno where a.org in (select id from bos_org where number='00') and a.skssqq >= '2021-01-01 00:00:00' and a.skssqz <= '2021-12-31 00:00:00'";

        String sql5 = "select count(id) from tdm_invoice_input where org='100000' and taxperiod = '2021-05' and invoicestatus = '0' and selectstatus= '1' and certstatus IN ('1','2' ) and specialinvoiceitems.spe_goodscode like '5%'";
        String sql51 = "select count(a.id) from tdm_invoice_input a where a.org='100000' and a.taxperiod = '2021-05' and a.invoicestatus = '0' and a.selectstatus= '1' and a.certstatus IN ('1','2' ) and a.specialinvoiceitems.spe_goodscode like '5%'";
        String sql6 = "select count(a.id) from tdm_invoice_input a where a.org in (select id from bos_org where number='00') and a.taxperiod = '2021-05' and a.invoicestatus = '0' and a.selectstatus= '1' and a.certstatus in ('1','2' ) and a.specialinvoiceitems.spe_goodscode like '5%'";
        String sql7 = "select count(a.id) from tdm_invoice_input a where a.org in (select v.orgid from tctb_tax_main v left join bos_org b on v.orgid = b.id where b.number='00') and a.taxperiod = '2021-05' and a.invoicestatus = '0' and a.selectstatus= '1' and a.certstatus in ('1','2' ) and a.specialinvoiceitems.spe_goodscode like '5%'";
        String sql8 = "select count(a.baseinvoicetype.number) from tdm_invoice_input a where a.org.name in (select name from bos_org where number='00') and a.taxperiod = '2021-05' and a.invoicestatus = '0' and a.selectstatus= '1' and a.certstatus in ('1','2' ) and a.specialinvoiceitems.spe_goodscode like '5%'";
        String sql9 = "select sum(c.calctaxamount) from (select d.calctaxamount,d.org from (select a.calctaxamount,a.org,a.gathernumber from tcret_yhs_tax_account a inner join  tcret_yhs_tax_account_fb  b on a.org=b.org) d " +
                " where d.org='1' and d.gathernumber='9d0821612ad44f648ca5b1819a403274') c\n" +
                "inner join (select * from tcret_yhs_tax_account_fb where org='1' and taxsourceno='9d0821612ad44f648ca5b1819a403274') b on c.org=b.org";
        // Elapsed time covers the whole query call, including checking and optimization.
        long l = System.currentTimeMillis();
        System.out.println(new MsqlQueryService().query(sql7));
        System.out.println(String.format("use time:%d", System.currentTimeMillis() - l));

        MetaDataSqlParser metaDataSqlParser = new MetaDataSqlParser(sql3, 0);
        metaDataSqlParser.parse(true);
    }
}
