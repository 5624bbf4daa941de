/*
 * Opens the declaration page for one tcvat_nsrxx record chosen in a list. The record is loaded by
 * id, and its organization, type, period, limit and status fields are copied into page parameters.
 * These are marked read-only and from history, then passed to DeclareUtils.showDeclarePage
 * together with the declaration status and the loaded record.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 从申报列表打开申报表页面
 */
public class DeclarePageOpenHelper {

    /**
     * 按申报表id打开其申报页面（只读查看；已申报打开查询页面）
     *
     * @param view 列表
     * @param pkId 申报表（tcvat_nsrxx）id
     */
    public static void linkDeclarePageByPkId(IFormView view, Object pkId) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pkId, "tcvat_nsrxx");
        String type = StringUtils.trimToEmpty(object.getString("type"));
        Date skssqq = object.getDate("skssqq");
        Date skssqz = object.getDate("skssqz");
        String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
        Map<String, Object> customParams = new HashMap<>(16);
        // org must be a filled reference; a record without one fails here with a
        // NullPointerException.
        customParams.put("orgid", object.getDynamicObject("org").getString("id"));
        customParams.put("orgname", object.getDynamicObject("org").getString("name"));
        customParams.put("type", type);
        // The same type code is sent under three keys for pages that read different names.
        customParams.put("templatetype", type);
        customParams.put("taxPayerType", type);
        // Only a stored taxlimit of "month" gives "aysb"; any other value, including null, gives
        // "ajsb".
        customParams.put("deadLine", "month".equals(object.getString("taxlimit")) ? "aysb" : "ajsb");
        customParams.put("tcrettype", object.getString("tcrettype"));
        customParams.put("apanage", object.getString("apanage"));
        customParams.put("skssqq", startDate);
        customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
        // This taxlimit is derived from the period dates by DateUtils.getTaxLimit, not copied from
        // the stored taxlimit field.
        customParams.put("taxlimit", DateUtils.getTaxLimit(skssqq, skssqz));
        // The first seven characters of the yyyy-MM-dd start date give the yyyy-MM period.
        customParams.put("taxperiod", startDate.substring(0, 7));
        customParams.put("readonly", Boolean.TRUE);
        customParams.put("from", "history");
        customParams.put("modifytime", object.getDate("modifytime"));
        customParams.put("datatype", object.getString("datatype"));
        // The id is sent as text whatever type pkId has.
        customParams.put("sbbid", String.valueOf(pkId));
        DeclareUtils.showDeclarePage(type, customParams, object.getString("declarestatus"), object, view);
    }
}
