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
}
