/*
 * Returns one shared handler, built only from TaxDeclareDataHandler's defaults, for every template
 * type; the argument is ignored.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

/**
 * 按申报表类型取页面数据处理；本应用没有登记按类型的处理（由各税种应用提供），各类型不做处理
 */
public class TaxDeclareDataHandlerFactory {

    private static final TaxDeclareDataHandler DEFAULT_HANDLER = new TaxDeclareDataHandler() {
    };

    public static TaxDeclareDataHandler createHandler(String templateType) {
        return DEFAULT_HANDLER;
    }
}
