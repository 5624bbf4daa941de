// Stand-in for the Kingdee platform's algo JoinDataSet: a join being built (on, select, finish).
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** The output fields, by name from either side. */
    JoinDataSet select(String... fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
