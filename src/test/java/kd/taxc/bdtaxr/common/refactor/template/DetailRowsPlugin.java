/*
 * Dynamic-row plugin used by the template tests to supply detail rows. check rejects an org id
 * that is null or the text null. query reads the org's test_invoice rows ordered by name and turns
 * each into a map keyed by entity#row#field, with rows numbered from 1.
 */
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** A dynamic-row plugin as another app writes one: the org's invoice lines (test_invoice) as detail rows. */
public class DetailRowsPlugin extends AbstractDynamicListBasePlugin {

    @Override
    public boolean check(BussinessParamsVo paramsVo) {
        // The org id is held as a string, so the text null is rejected as well as a real null.
        return paramsVo.getOrgId() != null && !"null".equals(paramsVo.getOrgId());
    }

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo paramsVo) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Numbering from 1 gives keys like tcvat_ybnsr_fb#1#xmmc, matching the template's dynamic
        // row tcvat_ybnsr_fb#1.
        int row = 1;
        for (DynamicObject line : QueryServiceHelper.query("test_invoice", "name,amount",
                new QFilter[]{new QFilter("org", "=", Long.parseLong(paramsVo.getOrgId()))}, "name")) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("tcvat_ybnsr_fb#" + row + "#xmmc", line.get("name"));
            map.put("tcvat_ybnsr_fb#" + row + "#je", line.get("amount"));
            rows.add(map);
            row++;
        }
        return rows;
    }
}
