/*
 * Account node that gathers all its descendants, at every depth, into one flat set through
 * addChildNodes.
 */
package kd.taxc.bdtaxr.common.vo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 会计科目（bd_accountview）及其全部下级科目
 */
public class BdAccountVO {

    private Long id;
    private String number;
    private String longNumber;
    private Long parentId;
    /**
     * Keeps adding order; with no equals or hashCode here, entries are told apart by object
     * identity.
     */
    private Set<BdAccountVO> childNodes = new LinkedHashSet<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Set<BdAccountVO> getChildNodes() {
        return childNodes;
    }

    /**
     * 从科目列表中找出 node 的全部下级科目（逐级向下），放入 node 的下级节点，返回 node
     */
    public BdAccountVO addChildNodes(BdAccountVO node, List<BdAccountVO> all) {
        for (BdAccountVO vo : all) {
            // A row joins when its parent id equals node's id and it is not node itself, and add's
            // result lets each object recurse only once per node. With A(1), B(2, parent 1) and
            // C(3, parent 2), B gets {C} and A gets {B, C}. Node and each row need a non-null id.
            if (node.getId().equals(vo.getParentId()) && !vo.getId().equals(node.getId()) && node.childNodes.add(vo)) {
                node.childNodes.addAll(addChildNodes(vo, all).getChildNodes());
            }
        }
        return node;
    }
}
