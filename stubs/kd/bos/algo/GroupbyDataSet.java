// Stand-in for the Kingdee platform's algo GroupbyDataSet: a group-by being built; each aggregate keeps its field's name.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet count(String alias);

    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    DataSet finish();
}
