// Stand-in for the Kingdee platform's BFRowLinkUpNode: a row and the source rows it was pushed from.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode {

    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sources = new ArrayList<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public List<BFRowLinkUpNode> getSrcNodes() {
        return sources;
    }

    /** The source rows (all levels up) of a bill, by its main table: its main table's and its entries' rows. */
    public List<BFRowLinkUpNode> findSourceNodes(Long mainTableId) {
        List<BFRowLinkUpNode> found = new ArrayList<>();
        for (BFRowLinkUpNode s : sources) {
            if (mainTableId.equals(s.getRowId().getMainTableId())) {
                found.add(s);
            }
            found.addAll(s.findSourceNodes(mainTableId));
        }
        return found;
    }
}
