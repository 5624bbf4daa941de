// Stand-in for the Kingdee platform's SubEntryProp: an entry under an entry row.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
