// Stand-in for the Kingdee platform's SchemeFilterColumn: a field of a list's filter scheme.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
