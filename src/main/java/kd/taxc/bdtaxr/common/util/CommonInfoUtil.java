/*
 * Looks up an administrative-division field for a taxpayer: it first finds the registered address
 * of the tax main record by unified social credit code, then reads the requested field of that
 * division.
 */
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 纳税人公共信息
 */
public class CommonInfoUtil {

    /**
     * 纳税人（统一社会信用代码）注册地的行政区划信息
     *
     * @param nsrsbh 纳税人识别号（统一社会信用代码）
     * @param field  行政区划（bd_admindivision）的字段，如 number
     * @return 字段值，纳税主体或注册地不存在时为 null
     */
    public static String getAreaInfo(String nsrsbh, String field) {
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "registeraddress",
                new QFilter[]{new QFilter("taxorg.unifiedsocialcode", "=", nsrsbh)});
        // A missing record, or a registered address id of 0, returns null without the second
        // query.
        if (taxMain == null || taxMain.getLong("registeraddress") == 0L) {
            return null;
        }
        // The requested field is both selected and read, so it must be a field of
        // bd_admindivision.
        DynamicObject area = QueryServiceHelper.queryOne("bd_admindivision", field,
                new QFilter[]{new QFilter("id", "=", taxMain.getLong("registeraddress"))});
        return area == null ? null : area.getString(field);
    }
}
