// Stand-in for the Kingdee platform's LinkQueryPkIdCollection: the bills a linked list shows.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkId> {

    private static final long serialVersionUID = 1L;
}
