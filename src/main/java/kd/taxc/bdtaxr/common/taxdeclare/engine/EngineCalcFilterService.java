/*
 * Builds the query filters that tax-engine calculations use to pick source rows. Organisation
 * filters start from the calculation organisations and expand each one through a relation map. The
 * map key is built from the organisation and an organisation function read from metadata. When
 * nothing is found, the filter falls back to the given organisations. Mapping filters go through
 * getMappingResult, which reduces the raw data-source mapping to, per tax organisation, the
 * business ids whose tax categories include the tax id. getMappingQfilter then flattens those ids
 * into one "in" filter. isLongPk, with checkField, first checks that the key field is declared in
 * the data source, then decides whether the ids become long values.
 */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class EngineCalcFilterService {

    /**
     * 根据纳税主体和组织关系获取过滤条件
     * @param orgRelationMap 纳税主体下的组织关系
     * @param cOrg 计算组织
     * @param entityId 单据id
     * @param entitykey 实体的key
     * @param orgFieldName 组织字段的名称
     * @return QFilter对象
     */
    public static QFilter getOrgQfilterByRelation(Map<String, List<Long>> orgRelationMap, Long cOrg,String entityId,String entitykey, String orgFieldName) {
        // singletonList is immutable, which is fine because the list variant only reads the
        // organisations.
        List<Long> cOrgs = Collections.singletonList(cOrg);
        return getOrgQfilterByList(orgRelationMap, cOrgs, entityId,entitykey,orgFieldName);
    }
    /**
     * 根据纳税主体和组织关系获取过滤条件
     * @param orgRelationMap 纳税主体下的组织关系
     * @param cOrgs 计算组织列表
     * @param entityId 单据id
     * @param entitykey 实体的key
     * @param orgFieldName 组织字段的名称
     * @return QFilter对象
     */
    public static QFilter getOrgQfilterByList(Map<String, List<Long>> orgRelationMap, List<Long> cOrgs,String entityId,String entitykey, String orgFieldName) {
         // The relation lookup must get the bare field name, so it runs before the prefixing below
         // changes orgFieldName.
         List<Long> orgListByRelation = getOrgListByRelation(orgRelationMap, cOrgs,entityId,entitykey, orgFieldName);
        // When entityId differs from entitykey, the field belongs to a sub-entity and needs the
        // entity key as a prefix. For example, entitykey "entry" and field "org" give "entry.org",
        // while "entry.org" stays as it is rather than becoming "entry.entry.org".
        if(!Objects.equals(entityId,entitykey)){
            orgFieldName=orgFieldName.startsWith(entitykey+".")?orgFieldName:entitykey+"."+orgFieldName;
        }
        // getOrgListByRelation returns cOrgs when no relation matches, so this branch is reached
        // only when that result is itself empty, e.g. an empty cOrgs.
        if (EmptyCheckUtils.isEmpty(orgListByRelation)) {
            return new QFilter(orgFieldName, "in", cOrgs);
        } else if (orgListByRelation.size() == 1) {
            // A single organisation gets an equality test instead of a one-element "in".
            return new QFilter(orgFieldName, "=", orgListByRelation.get(0));
        } else {
            return new QFilter(orgFieldName, "in", orgListByRelation);
        }
    }


    /**
     * Collects the related organisations of every calculation organisation into a set, so
     * duplicates disappear and the input order is lost. For example, cOrgs [1, 2], with 1 mapped
     * to [10, 11] and 2 mapped to [11], gives 10 and 11. When orgFun or the map is null, or no
     * organisation has relations, the method returns the cOrgs list itself.
     */
    public static List<Long> getOrgListByRelation(Map<String, List<Long>> orgRelationMap, List<Long> cOrgs, String entityId,String entitykey, String orgFieldName) {
        String orgFun = MetadataUtil.getOrgFun(entityId,entitykey, orgFieldName);
        if (orgFun != null && orgRelationMap!=null) {
            // The set is sized at twice the number of input organisations.
            Set<Long> fitOrgs = new HashSet<>(cOrgs.size() * 2);
            for (Long cOrg : cOrgs) {
                List<Long> orgRelation = orgRelationMap.get(TaxOrgTakeRelationServiceHelper.getRelationMapKey(cOrg, orgFun));
                if (EmptyCheckUtils.isNotEmpty(orgRelation)) {
                    fitOrgs.addAll(orgRelation);
                }
            }
            if (!EmptyCheckUtils.isEmpty(fitOrgs)) {
                return fitOrgs.stream().collect(Collectors.toList());
            }
        }
        return cOrgs;
    }

    /**
     * 获取本身组的数据源映射科目过滤条件
     * @param taxId 税种id
     * @param dataSourceId 数据源id
     * @param taxorgs 税务组织
     * @param start 开始
     * @param end 结束
     * @return QFilter对象，无映射数据时为null
     */
    public static QFilter getMappingQfilter(Long taxId,Long dataSourceId, List<Long> taxorgs, Date start, Date end) {
        // The values in mappingList have already been filtered by tax id and converted by
        // getMappingResult. Ids from all tax organisations are concatenated without removing
        // duplicates.
        Map<String, Object> dataSourceMapping = getMappingResult(taxId, dataSourceId, taxorgs, start, end);
        if (dataSourceMapping != null) {
            // A missing "isMapping" key counts as no mapping.
            Boolean isMapping = (Boolean) dataSourceMapping.getOrDefault("isMapping", Boolean.FALSE);
            if (isMapping) {
                String fieldkey = (String) dataSourceMapping.get("fieldkey");
                Map<Long, List<Object>> mappingList = (Map<Long, List<Object>>) dataSourceMapping.get("mappingList");
                if (EmptyCheckUtils.isNotEmpty(mappingList)) {
                    List<Object> objectList = new ArrayList<>(8);
                    mappingList.values().forEach(a -> objectList.addAll(a));
                    if (!objectList.isEmpty()) {
                        return new QFilter(fieldkey, "in", objectList);
                    }

                }
            }
        }
        // Null means no mapping filter: the result was null, mapping was off, or no business ids
        // matched.
        return null;
    }


    /**
     * 根据数据源映射关系获取过滤条件
     * @param dataSourceMapping 数据源映射关系返回参数
     * @return QFilter对象，无映射数据时为null
     */
    public static QFilter getMappingQfilter(Map<String, Object> dataSourceMapping) {
        if (dataSourceMapping != null) {
            Boolean isMapping = (Boolean) dataSourceMapping.getOrDefault("isMapping", Boolean.FALSE);
            if (isMapping) {
                String fieldkey = (String) dataSourceMapping.get("fieldkey");
                Map<Long, List<Object>> mappingList = (Map<Long, List<Object>>) dataSourceMapping.get("mappingList");
                if (EmptyCheckUtils.isNotEmpty(mappingList)) {
                    List<Object> objectList = new ArrayList<>(8);
                    mappingList.values().forEach(a -> objectList.addAll(a));
                    if (!objectList.isEmpty()) {
                        return new QFilter(fieldkey, "in", objectList);
                    }
                }

            }
        }
        return null;
    }

    /**
     * Loads the raw mapping for the tax organisations and period. It then replaces "mappingList"
     * in that same map, turning tax organisation to mapping rows into tax organisation to business
     * ids for taxId. It also stores "business" from the first row it reads.
     */
    public static Map<String, Object> getMappingResult(Long taxId,Long dataSourceId, List<Long> taxorgs, Date start, Date end) {
        Map<String, Object> dataSourceMapping = TaxOrgTakeRelationServiceHelper.getDataSourceMappingListByTaxorg(dataSourceId, taxorgs, start, end);
        if(dataSourceMapping != null){
            Map<Long, List<Object>> orgMapping=new HashMap<>();
            Boolean isMapping = (Boolean) dataSourceMapping.getOrDefault("isMapping", Boolean.FALSE);
            if(isMapping && dataSourceMapping.containsKey("mappingList")){
                Map<Long, List<Map<String, Object>>> mappingList = (Map<Long, List<Map<String, Object>>>)dataSourceMapping.get("mappingList");
                if(EmptyCheckUtils.isNotEmpty(mappingList)) {
                    // The data source definition is read from the cache only to learn the key
                    // field's id type.
                    DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(dataSourceId, "tctb_custom_datasource");
                    String key_field = (String) dataSourceMapping.get("fieldkey");
                    // Throws KDBizException when the key field is not declared in the data source.
                    boolean longPk = isLongPk(object,key_field);
                    String business=null;
                    for (Map.Entry<Long, List<Map<String, Object>>> entry : mappingList.entrySet()) {
                        Long taxOrgid = entry.getKey();
                        List<Map<String, Object>> taxToBaseDatalist = entry.getValue();
                        // "business" is taken once, from the first row of the first entry
                        // iterated, and reused for all others.
                        if(EmptyCheckUtils.isEmpty(business)){
                            business = (String) taxToBaseDatalist.get(0).get("business");
                        }
                        String taxids = String.valueOf(taxId.longValue());
                        List<Object> collect = taxToBaseDatalist.stream().filter(a -> {
                            String taxcategory = (String) a.get("taxcategory");
                            // Matches whole comma-separated tokens: a taxcategory of "12,345"
                            // matches tax id 345 but not 34.
                            String[] split = taxcategory.split(",");
                            return Arrays.asList(split).contains(taxids); // 判断 taxcategory 包含目标税种

                        }).map(a->a.get("businessid")).map(a -> {
                            // For long keys each business id string is parsed, e.g. "1001" becomes
                            // 1001L, so the filter values fit a long column.
                            if (longPk) {
                                return Long.parseLong((String)a);
                            } else {
                                return a;
                            }
                        }).collect(Collectors.toList());
                        orgMapping.put(taxOrgid, collect);
                    }
                    dataSourceMapping.put("business",business);
                }
            }
            // Runs even when mapping is off, so a non-null result always carries the converted
            // map, possibly empty.
            dataSourceMapping.put("mappingList",orgMapping);
        }
        return dataSourceMapping;
    }

    /**
     * Throws KDBizException unless an entryentity row has a fieldname equal to key_field and an
     * acceptable fieldsubname. For a dotted key, that subname may be any entity of the data
     * source's main entity type. For a plain key, it must equal the entity name itself.
     */
    public static void checkField(DynamicObject datasource,String key_field) {
        String entityname = datasource.getString("entityname");
        if(StringUtil.isEmpty(entityname)){
            throw new KDBizException("The number of datasource is empty!");
        }
        if (key_field.contains(".")){
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityname);
            // If no metadata is found for the entity name, the dotted-key check is skipped and
            // nothing is thrown.
            if(mainEntityType!=null){
                Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
                Optional<DynamicObject> first = datasource.getDynamicObjectCollection("entryentity").stream().filter(a -> key_field.equals(a.getString("fieldname")) && allEntities.containsKey(a.getString("fieldsubname"))).findFirst();
                if(!first.isPresent()){
                    throw new KDBizException(String.format("'%s' field in the '%s' does not exist!",key_field,entityname));
                }
            }
        }else{
            Optional<DynamicObject> first = datasource.getDynamicObjectCollection("entryentity").stream().filter(a -> key_field.equals(a.getString("fieldname")) && entityname.equals(a.getString("fieldsubname"))).findFirst();
            if(!first.isPresent()){
                throw new KDBizException(String.format("'%s' field in the '%s' does not exist!",key_field,entityname));
            }
        }
    }

    /**
     * Returns true only for a basedata property whose referenced id property is a LongProp; every
     * other property type gives false.
     */
    public static boolean isLongPk(DynamicObject datasource,String key_field){
        checkField(datasource,key_field);
        String entityname = datasource.getString("entityname");
        IDataEntityProperty prop = MetadataUtil.findProp(entityname, key_field);
        if (prop instanceof BasedataProp) {
            IDataEntityProperty refIdProp = ((BasedataProp)prop).getRefIdProp();
            return  refIdProp instanceof LongProp;
        }
        return false;
    }

}
