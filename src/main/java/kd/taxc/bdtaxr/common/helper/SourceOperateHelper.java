/*
 * Sends save and delete requests for a declaration's source data to handlers chosen by relation
 * type, and records which source records belong to a declaration. The template-based methods load
 * the relations that apply to a template through SourceRelationHelper, grouped by their
 * relationtype value. Each group goes to the save or delete service of the operator that
 * TaxSourceOperatorFactory builds for that type. The ByNumber methods work on one relation looked
 * up by its number instead. saveMappingData and queryTaxSourceIds write and read rows linking a
 * sbbid to source record ids in the mapping entity; no state is kept between calls.
 */
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.SourceRelationConstant;
import kd.taxc.bdtaxr.common.taxsource.ITaxSourceOperator;
import kd.taxc.bdtaxr.common.taxsource.TaxSourceOperatorFactory;
import kd.taxc.bdtaxr.common.taxsource.delete.IDeleteService;
import kd.taxc.bdtaxr.common.taxsource.save.ISaveService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

import org.apache.commons.collections.CollectionUtils;

public class SourceOperateHelper {

	
	/**
	 * 保存
	 * @param templateType
	 * @param sbbid
	 */
	public static void saveSourceEntity(String templateType, String sbbid) {
		// Nothing happens when EmptyCheckUtils treats sbbid as empty. The string must also parse
		// as a long; otherwise Long.parseLong throws NumberFormatException inside the loop, and
		// the relation types not yet handled are skipped.
		if (EmptyCheckUtils.isNotEmpty(sbbid)) {
			Map<String, List<DynamicObject>> relationsMap = SourceRelationHelper.queryRelationsGroupByRelationType(templateType);
			for (Map.Entry<String, List<DynamicObject>> entry : relationsMap.entrySet()) {
				String relationType = entry.getKey();
				// One operator is built per distinct relation type, and its service gets every
				// relation of that type in a single call. For example, a template with two
				// master_slave relations and one relation of another type leads to two
				// saveSourceData calls.
				ITaxSourceOperator sourceOperator = TaxSourceOperatorFactory.createService(relationType);
				ISaveService saveService = sourceOperator.createSaveService();
				List<DynamicObject> dynamicObjects = entry.getValue();
				saveService.saveSourceData(Long.parseLong(sbbid), dynamicObjects);
			}
		}
	}

	/**
	 * 保存到临时表
	 * @param templateType
	 * @param sbbid
	 */
	public static void saveSourceTemporaryEntity(String templateType, String sbbid) {
		// Follows the same grouping as saveSourceEntity, but each service writes to its temporary
		// store through saveTemporarySourceData.
		if (EmptyCheckUtils.isNotEmpty(sbbid)) {
			Map<String, List<DynamicObject>> relationsMap = SourceRelationHelper.queryRelationsGroupByRelationType(templateType);
			for (Map.Entry<String, List<DynamicObject>> entry : relationsMap.entrySet()) {
				String relationType = entry.getKey();
				ITaxSourceOperator sourceOperator = TaxSourceOperatorFactory.createService(relationType);
				ISaveService saveService = sourceOperator.createSaveService();
				List<DynamicObject> dynamicObjects = entry.getValue();
				saveService.saveTemporarySourceData(Long.parseLong(sbbid), dynamicObjects);
			}
		}
	}

	/**
	 * 删除纳税申报当时来源数据
	 * @param templateType
	 * @param sbbid
	 */
	public static void deleteSourceEntity(String templateType, Long sbbid) {
		// Here sbbid is already a Long, so no parsing can fail. The delete runs only when
		// EmptyCheckUtils reports sbbid as not empty.
		if (EmptyCheckUtils.isNotEmpty(sbbid)) {
			Map<String, List<DynamicObject>> relationsMap = SourceRelationHelper.queryRelationsGroupByRelationType(templateType);
			for (Map.Entry<String, List<DynamicObject>> entry : relationsMap.entrySet()) {
				String relationType = entry.getKey();
				ITaxSourceOperator sourceOperator = TaxSourceOperatorFactory.createService(relationType);
				IDeleteService deleteService = sourceOperator.createDeleteService();
				List<DynamicObject> dynamicObjects = entry.getValue();
				deleteService.deleteSourceData(sbbid, dynamicObjects);
			}
		}
	}

	/**
	 * 删除纳税申报临时来源数据
	 * @param templateType
	 * @param sbbid
	 */
	public static void deleteSourceTpEntity(String templateType, Long sbbid) {
		// Delegates with a null excludeEntity, which is passed on to every delete service as it
		// is.
		deleteSourceTpEntity(templateType, sbbid, null);
	}

	public static void deleteSourceTpEntity(String templateType, Long sbbid, String excludeEntity) {
		if (EmptyCheckUtils.isNotEmpty(sbbid)) {
			Map<String, List<DynamicObject>> relationsMap = SourceRelationHelper.queryRelationsGroupByRelationType(templateType);
			for (Map.Entry<String, List<DynamicObject>> entry : relationsMap.entrySet()) {
				String relationType = entry.getKey();
				ITaxSourceOperator sourceOperator = TaxSourceOperatorFactory.createService(relationType);
				IDeleteService deleteService = sourceOperator.createDeleteService();
				List<DynamicObject> dynamicObjects = entry.getValue();
				// The same excludeEntity goes to the delete service of every relation type for
				// this template.
				deleteService.deleteTemporarySourceData(sbbid, dynamicObjects, excludeEntity);
			}
		}
	}

	public static void deleteSourceEntityByNumber(String relationNumber, Long sbbid) {
		// Looks up one relation by its number rather than by template. The null check below turns
		// an unknown number into a silent no-op.
		DynamicObject sourceRelation = BusinessDataServiceHelper.loadSingleFromCache(
				"bdtaxr_source_relation",new QFilter[]{new QFilter("number", "=", relationNumber)});
		if (sourceRelation != null) {
			String relationType = sourceRelation.getString("relationtype");
			ITaxSourceOperator sourceOperator = TaxSourceOperatorFactory.createService(relationType);
			IDeleteService deleteService = sourceOperator.createDeleteService();
			// The single relation is wrapped in a one-element list, so the list-based delete call
			// used by the template path is reused.
			deleteService.deleteSourceData(sbbid, Collections.singletonList(sourceRelation));
		}
	}

	public static void deleteSourceTpEntityByNumber(String relationNumber, Long sbbid) {
		DynamicObject sourceRelation = BusinessDataServiceHelper.loadSingleFromCache(
				"bdtaxr_source_relation",new QFilter[]{new QFilter("number", "=", relationNumber)});
		if (sourceRelation != null) {
			String relationType = sourceRelation.getString("relationtype");
			ITaxSourceOperator sourceOperator = TaxSourceOperatorFactory.createService(relationType);
			IDeleteService deleteService = sourceOperator.createDeleteService();
			// Unlike deleteSourceTpEntity, this calls the two-argument temporary delete, with no
			// exclude entity.
			deleteService.deleteTemporarySourceData(sbbid, Collections.singletonList(sourceRelation));
		}
	}

	/**
	 * 保存sbbid和taxsourceid映射关系
	 * @param taxsourcetype
	 * @param sbbid
	 * @param sourceList
	 */
	public static void saveMappingData(String taxsourcetype, Long sbbid, List<DynamicObject> sourceList) {
		// Passes a null taxtype, so the check in the overload leaves the taxtype field unset on
		// every mapping row.
		saveMappingData(taxsourcetype, null, sbbid, sourceList);
	}

	/**
	 * 保存sbbid和taxsourceid映射关系
	 * @param taxsourcetype
	 * @param taxtype
	 * @param sbbid
	 * @param sourceList
	 */
	public static void saveMappingData(String taxsourcetype, String taxtype, Long sbbid, List<DynamicObject> sourceList) {
		// A null or empty sourceList saves nothing.
		if (CollectionUtils.isNotEmpty(sourceList)) {
			// One mapping row is built per source object, and ids are not de-duplicated. Sources
			// with ids 11, 12 and 12 give three rows for the same sbbid, two of them with
			// taxsourceid 12.
			Object[] ids = sourceList.stream().map(s -> s.getLong("id")).toArray();
			List<DynamicObject> mappingList = new ArrayList<>(ids.length);
			for (Object id : ids) {
				DynamicObject mappingObj = new DynamicObject(EntityMetadataCache.getDataEntityType(SourceRelationConstant.BDTAXR_SOURCE_MAPPING));
				mappingObj.set("taxsourcetype", taxsourcetype);
				mappingObj.set("taxsourceid", id);
				mappingObj.set("sbbid", sbbid);
				// taxtype is written only when it is not empty, so a blank value leaves the field
				// at its default.
				if (EmptyCheckUtils.isNotEmpty(taxtype)) {
					mappingObj.set("taxtype", taxtype);
				}
				mappingList.add(mappingObj);
			}
			// All rows for this call are saved together in one SaveServiceHelper.save call.
			SaveServiceHelper.save(mappingList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 根据sbbid查询对应的来源单据id
	 * @param taxsourcetype
	 * @param sbbid
	 * @return
	 */
	public static List<Long> queryTaxSourceIds(String taxsourcetype, Long sbbid) {
		// Both filters must match: rows for this sbbid and this taxsourcetype. Only taxsourceid is
		// read from the results, and an empty list comes back when nothing matches.
		QFilter q1 = new QFilter("sbbid", "=", sbbid);
		QFilter q2 = new QFilter("taxsourcetype", "=", taxsourcetype);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(SourceRelationConstant.BDTAXR_SOURCE_MAPPING,
				"taxsourcetype,taxsourceid,sbbid", new QFilter[] { q1, q2 });
		return dynamicObjects.stream().map(d -> d.getLong("taxsourceid")).collect(Collectors.toList());
	}
}
