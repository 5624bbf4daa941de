// Stand-in for the Kingdee platform's TreeView: a tree control holding root nodes, with a focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.host.HostLog;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focusNode;

    public TreeView() {
    }

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void deleteAllNodes() {
        nodes.clear();
        focusNode = null;
    }

    /**
     * In this stub the roots are only kept in this list and logged through HostLog; nothing is
     * drawn on a client.
     */
    public void addNodes(List<TreeNode> roots) {
        nodes.addAll(roots);
        HostLog.record("tree " + key + ": " + roots.size() + " root node(s)");
    }

    /**
     * Only the field is set and the call logged here.
     */
    public void focusNode(TreeNode node) {
        focusNode = node;
        HostLog.record("tree " + key + " focus: " + (node == null ? null : node.getId()));
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }
}
