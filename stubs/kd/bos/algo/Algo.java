// Stand-in for the Kingdee platform's Algo: makes in-memory DataSets from rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.host.MemDataSet;

public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return new MemDataSet(rowMeta, new ArrayList<>(rows));
    }

    @Override
    public String toString() {
        return "Algo(" + key + ")";
    }
}
