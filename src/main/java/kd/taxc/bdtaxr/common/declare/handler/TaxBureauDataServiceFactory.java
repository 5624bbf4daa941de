package kd.taxc.bdtaxr.common.declare.handler;

/**
 * 按申报表类型取税局申报数据的保存处理；本应用没有登记处理类（由各税种应用提供），返回 null
 */
public class TaxBureauDataServiceFactory {

    /**
     * Returns null for every template type, so callers must check for null before using the
     * result.
     */
    public static TaxBureauDataHandler createHandler(String templateType) {
        return null;
    }
}
