/*
 * Immutable argument object for looking up one rule row's advanced-setting defaults: every field
 * is final, set once by the constructor and read through getters.
 */
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 取数行高级设置默认值的查询条件：规则模型、分录行、数据源、金额字段，及写入的高级设置字段
 */
public class AdvanceConfDefaultDto {

    private final IDataModel dataModel;
    /**
     * Row position paired with dataModel; nothing here checks that it is in range.
     */
    private final int rowIndex;
    private final DynamicObject tabletype;
    private final DynamicObject amountfield;
    /**
     * These two strings, like the other arguments, are stored as given; nulls are kept.
     */
    private final String advancedconf;
    private final String advancedconfjson;

    public AdvanceConfDefaultDto(IDataModel dataModel, int rowIndex, DynamicObject tabletype, DynamicObject amountfield,
                                 String advancedconf, String advancedconfjson) {
        this.dataModel = dataModel;
        this.rowIndex = rowIndex;
        this.tabletype = tabletype;
        this.amountfield = amountfield;
        this.advancedconf = advancedconf;
        this.advancedconfjson = advancedconfjson;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getTabletype() {
        return tabletype;
    }

    public DynamicObject getAmountfield() {
        return amountfield;
    }

    public String getAdvancedconf() {
        return advancedconf;
    }

    public String getAdvancedconfjson() {
        return advancedconfjson;
    }
}
