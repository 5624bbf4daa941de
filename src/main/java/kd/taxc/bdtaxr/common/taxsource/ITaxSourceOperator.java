/*
 * Pairs the save and delete services for one source relation type; TaxSourceOperatorFactory builds
 * the instances.
 */
package kd.taxc.bdtaxr.common.taxsource;

import kd.taxc.bdtaxr.common.taxsource.delete.IDeleteService;
import kd.taxc.bdtaxr.common.taxsource.save.ISaveService;

/**
 * 一种来源关系类型（bdtaxr_source_relation.relationtype）的申报表来源数据操作：保存与删除
 */
public interface ITaxSourceOperator {

    ISaveService createSaveService();

    IDeleteService createDeleteService();
}
