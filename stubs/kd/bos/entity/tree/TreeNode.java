// Stand-in for the Kingdee platform's TreeNode: a node of a tree control (id, parent, text, data, children).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id = "";
    private String parentid;
    private String text;
    private String type;
    private String longNumber;
    private boolean isOpened;
    private Object data;
    private List<TreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** The depth below this node at which the node with the id sits (start counts this node), -1 if absent. */
    public int getNodeLevel(String nodeId, int start) {
        if (id.equals(nodeId)) {
            return start;
        }
        if (children != null) {
            for (TreeNode c : children) {
                int level = c.getNodeLevel(nodeId, start + 1);
                if (level >= 0) {
                    return level;
                }
            }
        }
        return -1;
    }

    /** The node with the id, searched to the given depth. */
    public TreeNode getTreeNode(String nodeId, int level) {
        if (id.equals(nodeId)) {
            return this;
        }
        if (children != null && level > 0) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(nodeId, level - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
