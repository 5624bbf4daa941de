// Stand-in for the Kingdee platform's LinkQueryPkId: the id of one bill a linked list shows.
package kd.bos.list;

public class LinkQueryPkId {

    private final Object id;

    public LinkQueryPkId(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
