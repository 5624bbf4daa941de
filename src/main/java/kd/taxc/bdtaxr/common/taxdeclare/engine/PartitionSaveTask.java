/*
 * Saves a list of DynamicObject in batches through the thread-pool Task contract. getValue splits
 * the list into batches of 1000. executor saves one batch in its own new transaction and rolls
 * back only that batch if saving fails.
 */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class PartitionSaveTask extends Task<List<DynamicObject>> {

    private List<DynamicObject> list;


    public PartitionSaveTask(List<DynamicObject> list) {
        // The copy keeps later changes to the caller's list out of the partitions, which are views
        // over this list.
        this.list = new ArrayList<>(list);
    }
    @Override
    public List<List<DynamicObject>> getValue() {
        // For example, 2500 objects give batches of 1000, 1000 and 500.
        return  Lists.partition(list, 1000);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> ex) {
        DynamicObject[] objects=null;
        // requiresNew commits each batch apart from any surrounding transaction, so batches saved
        // earlier stay saved if a later batch fails.
        try (TXHandle h = TX.requiresNew()){
            try {
                objects = (DynamicObject[]) SaveServiceHelper.save(ex.toArray(new DynamicObject[]{}));
            } catch (Throwable t) {
                // Marks the rollback before rethrowing, so closing the handle undoes this batch.
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
        return Arrays.asList(objects);
    }
}
