// Stand-in for the Kingdee platform's BFRowId: a row of a bill table (its bill's main table id, table id, bill id,
// entry row id).
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long mainTableId;
    private final Long tableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long mainTableId, Long tableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
