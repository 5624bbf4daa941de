/*
 * Runs ImportRulePlugin over rows of deduction, income and difference rules and compares the
 * import log line by line. setUp loads two orgs: SZ01 with the zzs tax type enabled and GZ01 with
 * it disabled. It also loads field metadata for the deduct rule and for the rule config. The
 * expected logs list the failing rows first, in row order, and the passing rows after them. A
 * passing deduct rule is also expected in tcvat_all_rule_config under the same primary key.
 */
package kd.taxc.bdtaxr.common.impt;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.ExampleHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class ImportRulePluginTest {

    @Before
    public void setUp() throws Exception {
        Store.clear();
        Metadata.clear();
        ExampleHost.loadData(JSON.parseObject("{"
                + "'bos_org':[{'id':100,'number':'SZ01','name':'深圳'},{'id':200,'number':'GZ01','name':'广州'}],"
                + "'tctb_tax_main':[{'orgid':100,'status':'C','enable':'1','taxationsys':1,'categoryentryentity':[{'taxtype':'zzs','enable':'1'}]},"
                + " {'orgid':200,'status':'C','enable':'1','taxationsys':1,'categoryentryentity':[{'taxtype':'zzs','enable':'0'}]}]}"));
        // The metadata marks org as a reference to bos_org, so an org given as {number: ...} can
        // be resolved. group on the config is typed long.
        Metadata.load(JSON.parseObject("{'tcvat_rule_deduct':{'fields':{'org':{'type':'org','baseEntity':'bos_org'}}},"
                + "'tcvat_all_rule_config':{'fields':{'number':{},'org':{'type':'org','baseEntity':'bos_org'},'rulepurpose':{},"
                + " 'issystem':{},'group':{'type':'long'}}}}"));
    }

    /**
     * Builds one deduct-rule row. A null deduct leaves deducttype out entirely, and rate is
     * spliced in raw as entryentityconfjson, so it must be a valid JSON value such as 0.13.
     */
    private static ImportBillData row(int index, String number, String org, String deduct, String datatype, String rate) {
        String json = "{'number':'" + number + "','org':{'number':'" + org + "'},'rulepurpose':'declare','entryentity1':[],"
                + (deduct == null ? "" : "'deducttype':{'number':'" + deduct + "'},")
                + "'entryentity':[{'datatype':'" + datatype + "','entryentityconfjson':" + rate + "}]}";
        // index is passed as both position arguments, and the log names the row by it.
        return new ImportBillData(JSON.parseObject(json), index, index);
    }

    @Test
    public void importChecksRowsLogsTheFailingAndCopiesSavedRulesToTheRuleConfig() {
        ImportRulePlugin plugin = new ImportRulePlugin();
        plugin.setBillFormId("tcvat_rule_deduct");
        plugin.setAppId("tcvat");
        // Each row breaks one rule: R2 has no deduct type, R3 gives a rate with direct fetch, R5
        // gives a rate above 1, R6 names an unknown org, and R7 names an org whose VAT type is
        // disabled. Only R1 is valid.
        List<ImportBillData> rows = new ArrayList<>(Arrays.asList(
                row(1, "R1", "SZ01", "VAT_JXDK_1", "按比例取数", "0.13"),
                row(2, "R2", "SZ01", null, "按比例取数", "0.13"),
                row(3, "R3", "SZ01", "VAT_JXDK_1", "直接取数", "0.06"),
                row(5, "R5", "SZ01", "VAT_JXDK_1", "按比例取数", "1.5"),
                row(6, "R6", "XX", "VAT_JXDK_1", "按比例取数", "0.13"),
                row(7, "R7", "GZ01", "VAT_JXDK_1", "按比例取数", "0.13")));
        ImportLogger logger = new ImportLogger();
        plugin.runSave(rows, logger);

        // Rows are numbered by the index they were given, so no row 4 appears. The five failures
        // come in row order before the single pass line.
        assertEquals(Arrays.asList(
                "row 2 failed: “*抵扣类型.编码”为空，请补全",
                "row 3 failed: 规则中取数方式=“直接取数”时，无需配置“增值税税率/征收率”,请删除并重新引入",
                "row 5 failed: 规则中取数方式≠直接取数”时，“增值税税率/征收率”需在(0,1]内，请重新填写",
                "row 6 failed: 组织数据不存在：组织 # org.number“XX”",
                "row 7 failed: “GZ01”组织增值税税种尚未启用，如需操作,请前往税务云-基础设置-纳税主体信息进行启用",
                "row 1 passed"), logger.getLines());
        List<DynamicObject> copies = Store.rows("tcvat_all_rule_config");
        assertEquals(1, copies.size());
        assertEquals("R1", copies.get(0).getString("number"));
        assertEquals(100L, copies.get(0).getLong("org"));
        // group gets a fixed id that does not appear in the imported row, and issystem gets "0".
        assertEquals(1870264820906220544L, copies.get(0).getLong("group"));
        assertEquals("0", copies.get(0).getString("issystem"));
        // The copy has the same primary key as the saved deduct rule, so rule and config row can
        // be paired by id.
        assertEquals(Store.rows("tcvat_rule_deduct").get(0).getPkValue(), copies.get(0).getPkValue());
    }

    /**
     * Imports raw JSON rows into the given entity and returns the log lines. Rows are numbered
     * from 1 in argument order, because each takes the list size before it is added plus 1.
     */
    private static List<String> runImport(String entity, String... rows) {
        ImportRulePlugin plugin = new ImportRulePlugin();
        plugin.setBillFormId(entity);
        plugin.setAppId("tcvat");
        List<ImportBillData> data = new ArrayList<>();
        for (String row : rows) {
            data.add(new ImportBillData(JSON.parseObject(row), data.size() + 1, data.size() + 1));
        }
        ImportLogger logger = new ImportLogger();
        plugin.runSave(data, logger);
        return logger.getLines();
    }

    @Test
    public void incomeRuleWithoutTaxRateStillHasItsOrgChecked() throws Exception {
        // Tax rate id 13 is the one referenced by I1's taxrate field.
        ExampleHost.loadData(JSON.parseObject("{'tpo_tcvat_taxrates':[{'id':13,'number':'13%'}]}"));
        String entries = "'nrjzjtjs':'是','entryentity11':[],'entryentity3':[],'entryentity':[{'datatype':'%s'}]}";
        String direct = String.format(entries, "直接取数");
        // The entries template ends with the closing brace, so each row is its own prefix followed
        // by a formatted copy of that suffix. I3 names an org number that does not exist.
        List<String> lines = runImport("tcvat_rule_income", "{'number':'I1','org':{'number':'SZ01'},'taxrate':{'id':13}," + String.format(entries, "按比例取数"),
                "{'number':'I2','org':{'number':'SZ01'}," + direct, "{'number':'I3','org':{'number':'XX99'}," + direct);

        // I2 passes without a taxrate because it uses direct fetch, yet I3, with the same shape,
        // still fails on its org.
        assertEquals(Arrays.asList("row 3 failed: 组织数据不存在：组织 # org.number“XX99”", "row 1 passed", "row 2 passed"), lines);
        // the rate of the rule's tax rate fills the entry's empty rate
        assertEquals("0.1300", Store.rows("tcvat_rule_income").get(0).getDynamicObjectCollection("entryentity").get(0).getString("entryentityconfjson"));
    }

    @Test
    public void everyIncomeRuleOfAnOrgWithoutTheTaxTypeEnabledIsRefused() throws Exception {
        // This rule passes the field checks but names GZ01, whose zzs tax type is disabled.
        String rule = "'org':{'number':'GZ01'},'nrjzjtjs':'是','entryentity11':[],'entryentity3':[],'entryentity':[{'datatype':'直接取数'}]}";
        String refused = " failed: “GZ01”组织增值税税种尚未启用，如需操作,请前往税务云-基础设置-纳税主体信息进行启用";
        // Both rows are refused with the same message and neither passes.
        assertEquals(Arrays.asList("row 1" + refused, "row 2" + refused),
                runImport("tcvat_rule_income", "{'number':'I1'," + rule, "{'number':'I2'," + rule));
    }

    @Test
    public void diffRuleOverlappingAStoredRulesPurposeIsRefusedNamingIt() throws Exception {
        // Stored rule D1 has the same org, diff type and taxpayer type as the imported rows, with
        // purposes declare and provision.
        ExampleHost.loadData(JSON.parseObject("{'tcvat_rule_diff':[{'number':'D1','org':{'entity':'bos_org','id':100,'number':'SZ01'},"
                + "'difftype':{'entity':'tpo_tcvat_difftype','id':1,'number':'VAT_CEKCLX_001'},'taxpayertype':'一般纳税人',"
                + "'ruletype':'private','enable':'1','rulepurpose':'declare,provision'}]}"));
        String rule = "{'org':{'number':'SZ01'},'difftype':{'number':'VAT_CEKCLX_001'},'taxpayertype':'一般纳税人',"
                + "'ruletype':'private','deductproject':'bqsjkce','enable':'1','jzjt':'否',";
        // D2 shares the purpose provision with D1 and is expected to be refused with D1 named in
        // the message. D3 has only accrual, which D1 lacks, and passes.
        List<String> lines = runImport("tcvat_rule_diff", rule + "'number':'D2','rulepurpose':'accrual,provision'}",
                rule + "'number':'D3','rulepurpose':'accrual'}");

        assertEquals(Arrays.asList("row 1 failed: 此税务组织已存在同一个差额扣除类型的本期实际扣除额规则配置D1，请勿重新配置。", "row 2 passed"), lines);
    }
}

