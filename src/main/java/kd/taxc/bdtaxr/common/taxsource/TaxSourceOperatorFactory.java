/*
 * Chooses save and delete services by relation type: master_slave and mapping each get their own
 * pair, wrapped in an anonymous operator. Any other value, null included, throws KDBizException
 * with the type in the message.
 */
package kd.taxc.bdtaxr.common.taxsource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.taxsource.delete.IDeleteService;
import kd.taxc.bdtaxr.common.taxsource.delete.MappingDeleteService;
import kd.taxc.bdtaxr.common.taxsource.delete.MasterSlaveDeleteService;
import kd.taxc.bdtaxr.common.taxsource.save.ISaveService;
import kd.taxc.bdtaxr.common.taxsource.save.MappingSaveService;
import kd.taxc.bdtaxr.common.taxsource.save.MasterSlaveSaveService;

/**
 * 按来源关系类型创建来源数据操作：
 * master_slave 来源单据本身带申报表id（sbbid），正式表 source 与临时表 sourcetemp 各存一份；
 * mapping 来源单据经映射表 bdtaxr_source_mapping 关联申报表，正式映射的来源类型为 source，临时映射为 sourcetemp。
 */
public class TaxSourceOperatorFactory {

    public static final String MASTER_SLAVE = "master_slave";
    public static final String MAPPING = "mapping";

    /**
     * Each call creates new service objects, and the operator returns those same two objects every
     * time its create methods are called.
     */
    public static ITaxSourceOperator createService(String relationType) {
        // Putting the constant first in equals sends a null relationType to the throw instead of
        // causing a NullPointerException.
        if (MASTER_SLAVE.equals(relationType)) {
            return operator(new MasterSlaveSaveService(), new MasterSlaveDeleteService());
        }
        if (MAPPING.equals(relationType)) {
            return operator(new MappingSaveService(), new MappingDeleteService());
        }
        throw new KDBizException(String.format(ResManager.loadKDString("未知的来源数据关系类型：%s", "TaxSourceOperatorFactory_0", "taxc-bdtaxr-common"), relationType));
    }

    /**
     * The anonymous class captures both parameters, which must stay effectively final.
     */
    private static ITaxSourceOperator operator(ISaveService saveService, IDeleteService deleteService) {
        return new ITaxSourceOperator() {
            @Override
            public ISaveService createSaveService() {
                return saveService;
            }

            @Override
            public IDeleteService createDeleteService() {
                return deleteService;
            }
        };
    }
}
