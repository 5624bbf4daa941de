package kd.taxc.bdtaxr.common.refactor.declare;

import java.util.Map;

/**
 * 申报表页面数据的按类型处理：修改的单元格数据、要展示的数据
 */
public interface TaxDeclareDataHandler {

    /**
     * 修改单元格后、计算前处理修改的数据
     */
    default void handleUpdateData(Map<String, String> updateData) {
    }

    /**
     * 展示前处理展示数据
     */
    default void handleShowData(Map<String, String> showData, String operation) {
    }
}
