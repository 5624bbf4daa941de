// Stand-in for the Kingdee platform's BFRowLinkDownNode: a row and the target rows pushed from it.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkDownNode {

    private final BFRowId rowId;
    private final List<BFRowLinkDownNode> targets = new ArrayList<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public List<BFRowLinkDownNode> getTNodes() {
        return targets;
    }

    /** The target rows (all levels down) of a bill, by its main table: its main table's and its entries' rows. */
    public List<BFRowLinkDownNode> findTargetNodes(Long mainTableId) {
        List<BFRowLinkDownNode> found = new ArrayList<>();
        for (BFRowLinkDownNode t : targets) {
            if (mainTableId.equals(t.getRowId().getMainTableId())) {
                found.add(t);
            }
            found.addAll(t.findTargetNodes(mainTableId));
        }
        return found;
    }
}
