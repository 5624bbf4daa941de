/*
 * Builds in-memory Algo data sets for tax calculation. handlerFourPVo turns a row's element values
 * into a three-column table with one row per value. service turns fetched field values into a
 * single-row table with one column per field, named after the field. Both methods create their
 * data sets through the same Algo key.
 */
package kd.taxc.bdtaxr.common.refactor.tax.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FieldsAndDataTypeVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FourPVo;

/**
 * 计税用的内存数据集：四要素数据集供税务规则过滤，单据取值数据集供过滤条件比较
 */
public class TaxRuleAlgoService {

    /**
     * Name passed to Algo.create by both methods, which is the fully qualified class name.
     */
    private static final String ALGO_KEY = TaxRuleAlgoService.class.getName();

    /** 四要素数据集：每个要素值一行（entryClass, entryType, valueId） */
    public static DataSet handlerFourPVo(List<FourPVo> fourP) {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"entryClass", "entryType", "valueId"},
                new DataType[]{DataType.StringType, DataType.LongType, DataType.LongType});
        List<Object[]> rows = new ArrayList<>();
        // A null list gives an empty data set that still has the three columns, rather than an
        // exception.
        if (null != fourP) {
            fourP.forEach(p -> rows.add(new Object[]{p.getEntryClass(), p.getEntryType(), p.getValueId()}));
        }
        return Algo.create(ALGO_KEY).createDataSet(rows, rowMeta);
    }

    /** 单据取值数据集：一行，每个取值字段一列 */
    public static DataSet service(List<FieldsAndDataTypeVo> values) {
        // The three arrays are index-aligned, so position i holds the name, value and type of
        // values[i]. An empty list gives one row with no columns.
        String[] names = new String[values.size()];
        DataType[] types = new DataType[values.size()];
        Object[] row = new Object[values.size()];
        for (int i = 0; i < values.size(); i++) {
            names[i] = values.get(i).getFields();
            row[i] = values.get(i).getValue();
            // Each column's type is inferred from its current value. The same field can therefore
            // get a different column type on another call if its value type differs.
            types[i] = DataType.of(row[i]);
        }
        List<Object[]> rows = new ArrayList<>();
        rows.add(row);
        return Algo.create(ALGO_KEY).createDataSet(rows, RowMetaFactory.createRowMeta(names, types));
    }
}
