/*
 * Resolves a business app's id from its number through a single query on bos_devportal_bizapp.
 */
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开发平台业务应用（bos_devportal_bizapp）
 */
public class DevprotalBizAppUtil {

    /**
     * 按应用编码取业务应用id（操作日志按应用id记录）
     *
     * @param number 应用编码，如 tcvat
     * @return 应用id，找不到为null
     */
    public static String getTaxcAppByNumber(String number) {
        // Returns the id as text; when no app has that number the result is null.
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", number)});
        return app == null ? null : app.getString("id");
    }
}
