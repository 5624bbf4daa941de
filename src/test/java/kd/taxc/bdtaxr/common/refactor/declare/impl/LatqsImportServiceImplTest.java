/*
 * Tests the latqs import handler on the project number at tcret_tdzzs_base_tax#1#pronumber. It
 * checks, in order, that the project exists, is audited and enabled, belongs to the importing org
 * and is not locked by a declaration. initImportData writes the project's id into
 * tcvat_nsrxx#1#taxsourceid. Each invalid case gets its own clearing-unit row, and the lock is
 * made by saving a declaration that uses P001 as its tax source.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.refactor.declare.ImportHandlerFactory;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;

/** The land VAT clearing import rules: the project must exist, be audited and enabled, of the importing org, and not be locked. */
public class LatqsImportServiceImplTest {

    @Test
    public void projectChecksAndLock() {
        Store.clear();
        DynamicObject org = save("bos_org", "id", 100L, "name", "地产公司");
        // P001 has status "C", is enabled and belongs to org 100, so it passes every check.
        DynamicObject project = save("tdm_tdzzs_clearing_unit", "number", "P001", "status", "C", "enable", "1", "taxorg", org);
        // P003 is audited and enabled but belongs to org 200, so it fails the org check.
        save("tdm_tdzzs_clearing_unit", "number", "P003", "status", "C", "enable", "1", "taxorg", ref("bos_org", 200L));
        // P002 has status "A", so it is refused as not audited.
        save("tdm_tdzzs_clearing_unit", "number", "P002", "status", "A", "enable", "1");
        ImportExcelHandler handler = ImportHandlerFactory.createHandler("latqs");
        ImportDataVo vo = new ImportDataVo();
        vo.setOrgId("100");
        vo.setOrgName("地产公司");
        Map<String, String> result = new HashMap<>();
        result.put("tcret_tdzzs_base_tax#1#pronumber", "P009");
        // P009 has no clearing-unit row at all.
        assertEquals("项目编码【P009】不存在", handler.validResultMap(vo, result, null).getMessage());
        result.put("tcret_tdzzs_base_tax#1#pronumber", "P002");
        assertEquals("当前项目【P002】未审核或不可用，无法引入数据。", handler.validResultMap(vo, result, null).getMessage());
        result.put("tcret_tdzzs_base_tax#1#pronumber", "P003");
        assertEquals("项目编码【P003】不属于组织【地产公司】，无法引入数据。", handler.validResultMap(vo, result, null).getMessage());
        result.put("tcret_tdzzs_base_tax#1#pronumber", "P001");
        assertTrue(handler.validResultMap(vo, result, null).getSuccess());
        handler.initImportData(vo, result);
        // The tax source id is set to the id of P001's row.
        assertEquals(project.getString("id"), result.get("tcvat_nsrxx#1#taxsourceid"));
        // the tax source already taken by a declaration is locked
        save("tcvat_nsrxx", "org", ref("bos_org", 100L), "type", "latqs", "taxsourceid", project, "sbbid", 7L, "datatype", "1");
        assertEquals("【地产公司】【P001】的税源表被申报表锁定，不可重新引入。", handler.validResultMap(vo, result, null).getMessage());
        // queryReportExistsId finds that locking declaration, with datatype "1".
        assertEquals("1", handler.queryReportExistsId(new ImportDataVo("100", "latqs", null, null, result)).getString("datatype"));
    }
}
