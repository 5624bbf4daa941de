/*
 * Reads form and entity metadata by entity id and turns it into field descriptors (`EntityInfo`
 * and `EntityField`), comma-separated select lists, combo value maps and single property lookups.
 * It also colours grid cells and resolves dotted field paths into chains of properties. Most
 * methods begin by fetching the `MainEntityType`. When that comes back null, the string builders
 * return " * " and the object builders return null. Field lists are built by walking properties
 * and skipping any whose alias (database column) is empty. Fields of child entities are prefixed
 * with the entity name and a dot, one or two levels deep.
 */
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.BillList;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FiledsPropertyVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static helpers; no method depends on another having been called first, and
 * nothing is cached here beyond what the platform metadata cache holds.
 */
public class MetadataUtil{

	/**
	 * 据实体ID获取实体信息，包含字段
	 * @param entityid
	 * @return
	 */
	public static EntityInfo getEntityById(String entityid){
		// Returns null when the id is unknown. Only the main entity's own properties are walked,
		// so entry and sub-entry fields are not included.
		MainEntityType  mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
		if(mainEntityType!=null) {
			EntityInfo entity=new EntityInfo();
			entity.setEntityId(entityid);
			if(mainEntityType.getDisplayName()!=null) {
				entity.setEntityName(mainEntityType.getDisplayName().getLocaleValue());
			}
			entity.setTableName(mainEntityType.getAlias());
			//获取 PropertyCollection 对象
	        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
			// 首先把字段做成map
	        Map<String, IDataEntityProperty> map2 = mainPros.stream()
	                .collect(Collectors.toMap(a -> a.getName(), v -> v, (m, n) -> m));
	        // 使用Iterator迭代器遍历PropertyCollection集合中的每个属性
	        StringBuilder sb=new StringBuilder();
	        // Each property with a column becomes one `EntityField`, in collection order. `map2`
	        // (name to property, keeping the first one on a duplicate name) exists only so the
	        // refId check below can find a sibling property.
	        for (IDataEntityProperty property : mainPros) {
	        	EntityField entityField = new EntityField();
	    		entityField.setEntityId(entityid);
	    		entityField.setEntityName(entity.getEntityName());
	        	// An empty alias means the property has no column of its own. It is dropped before
	        	// any further work, and the `EntityField` built for it is discarded.
	        	if(StringUtil.isEmpty(property.getAlias())){
	        		continue;
	        	}
	        	entityField.setFieldId(property.getName());
	    		if(property.getDisplayName()!=null) {
	    			entityField.setFieldName(property.getDisplayName().getLocaleValue());
	    		}
	    		//如果是主键字段
	    		if(property instanceof PKFieldProp &&!property.getName().equals("id") ) {
	    			// A refId primary-key property other than "id" is dropped when its companion
	    			// has no column. For example, "org_id" gives index 3 and parentid "org"; if
	    			// "org" exists with an empty alias, "org_id" is skipped. If "org" is not
	    			// found, or the name has no "_id" after position 0, the field is kept.
	    			if(((PKFieldProp) property).isRefId()) {
	    				String name=property.getName();
	    				int index=name.lastIndexOf("_id");
	    				//如果字段有后辍_id，且为refid主键，且字段名去除后辍_id的字段没有数据库字段，则不要这个字段
	    				if(index>0) {
	    					String parentid=name.substring(0,index);
	    					IDataEntityProperty parentPro = map2.get(parentid);
	    					if(parentPro!=null && StringUtil.isEmpty(parentPro.getAlias()) ){
	    						continue;
	    					}
	    				}
	    			}		
	    		}
	    		
	    		// Only `FieldProp` carries the must-input flag; other properties keep the
	    		// `EntityField` default.
	    		if(property instanceof FieldProp) {
	    			FieldProp field=(FieldProp) property;
	    			entityField.setMustInput(field.isMustInput());
	    		}
	    		
	    		entityField.setColumnName(property.getAlias());
	    		
	    		// The type label is the property class name with "Prop" removed, e.g.
	    		// "DecimalProp" becomes "Decimal" and "MulBasedataProp" becomes "MulBasedata".
	    		entityField.setFieldType(property.getClass().getSimpleName().replaceAll("Prop", ""));
	    		
	    		// An `IntegerProp` that also passes the `DecimalProp` test gets a whole-number
	    		// pattern. Every other decimal gets a pattern built from its scale.
	    		if(property instanceof DecimalProp) {
	    			 DecimalProp decProp=(DecimalProp) property;
	    			 entityField.setPrecision(decProp.getPrecision());
	    			 entityField.setScale(decProp.getScale());
	    			 if (property instanceof IntegerProp) {
	    				 //整数不显示小数位
	    				 entityField.setFormatStr("#####0");	 
	    			 }
	    			 else {
	    				 //指定实体的小数统一为2位
	    				 if("gtcp_rus_vat_draft".equals(entityid) || "tcvat_ybnsr_zb".equals(entityid)){
	    					// For these two entity ids the metadata scale is overridden to 2 and
	    					// the type label is forced to "Decimal", so the pattern below is
	    					// always "#####0.00" for them.
	    					entityField.setScale(2);
	    					entityField.setFieldType("Decimal");
	    				 }
	    				 // Pattern by scale: 0 gives "#####0", and 1 or 2 give "#####0.00" (a
	    				 // scale of 1 still shows two places). A scale of 4 adds 4-2 zeros, giving
	    				 // "#####0.0000".
	    				 String format = "#####0.00"; 
	    				 if(entityField.getScale()>2){
	    					 int i = entityField.getScale() - 2;
	    					 StringBuilder stringBuilder = new StringBuilder();
	    					 stringBuilder.append(format);
	    					 for(int j = 0;j<i;j++){
	    						 stringBuilder.append("0");
	    					 }
	    					 format = stringBuilder.toString();
	    				 }else if(entityField.getScale() == 0){
	    					 format = "#####0";
	    				 }
	    				 entityField.setFormatStr(format);//按小数位数生成显示格式
	    			 }
	    		 }
		    	else if(property instanceof BasedataProp) {
		    		 // This is an else-if chain, so each property is described by the first
		    		 // matching type only. Basedata fields record the referenced entity and the
		    		 // display property.
		    		 BasedataProp decProp=(BasedataProp) property;
					 entityField.setBaseEntityId(decProp.getBaseEntityId());
					 entityField.setDisplayProp(decProp.getDisplayProp());
		    	 }
		    	 
		    	 else if(property instanceof ComboProp) {
		    		 // Combo fields keep the full value/name item list so callers can translate
		    		 // stored values.
		    		 entityField.setComboItems(((ComboProp) property).getComboItems());
		    	 }else if(property instanceof TextProp) {
		    		 // Text fields record their maximum length as the metadata reports it.
		    		 entityField.setMaxLength(((TextProp) property).getMaxLenth());
		    	 }
		    	 else if(property instanceof DateTimeProp) {
		    			 // Date fields keep the metadata date format in `format`, not in
		    			 // `formatStr`.
		    			 entityField.setFormat(((DateTimeProp) property).getDateFormat());
		    		 }
		    	 else if(property instanceof BooleanProp) {
		    		 // Boolean fields carry their metadata default value.
		    		 entityField.setDefaultValue(((BooleanProp) property).getDefaultValue());
		    	 }
		    	 
		    	 // The field is added before its name is appended, so `allFields` lists exactly
		    	 // the added fields in the same order.
		    	 entity.addField(entityField);
		    	 
		    	 if(sb.length()>0) {
		 			sb.append(',');
		 		}
		    	sb.append(property.getName());
		    	 
	        }
	        // `allFields` is a comma-joined list of property names with no leading comma, e.g.
	        // "id,billno,amount".
	        entity.setAllFields(sb.toString());
			return entity;
		}else {
			return null;
		}
		
	}
	
	/**
	 * Same column filter as `getEntityById`, but it only returns the comma-joined top-level names.
	 * It returns " * " when the entity is unknown.
	 */
	@Deprecated
	public static String getAllFieldString(String entityid){
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
		if(mainEntityType!=null) {
	        //获取 PropertyCollection 对象
	        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
	        // 使用Iterator迭代器遍历PropertyCollection集合中的每个属性
	        StringBuilder sb=new StringBuilder();
	        for (IDataEntityProperty property : mainPros) {
	        	 if(StringUtils.isEmpty(property.getAlias())){
	        		 continue;
	        	 }
	        	 if(sb.length()>0) {
	 				sb.append(',');
	 			}
	 			sb.append(property.getName());
	        }
	        return sb.toString();
		}else {
			return " * ";
		}
	}
	
	/**
	 * 获取除了字表和分录外的所有字段
	 * @param entityid
	 * @return
	 */
	public static String getAllFieldToQuery(String entityid){
		// `getAllFields` covers fields of every entity in the form. The filter below keeps only
		// those whose parent is the main entity itself.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
		if(mainEntityType!=null){
			Map<String, IDataEntityProperty> allFieldsMap = mainEntityType.getAllFields();//所有字段
			Collection<IDataEntityProperty> allFields = allFieldsMap.values();//所有字段内容
			StringBuilder sb=new StringBuilder();
			String collect = allFields.stream().filter(property -> {
				if(StringUtils.isEmpty(property.getAlias())){
					return false;
				}
				// A field whose parent name differs from the entity id belongs to an entry or
				// sub-entry and is excluded.
				if(!entityid.equals(property.getParent().getName())){//排除字表和分录
					return false;
				}
				return true;
			}).map(property -> {//过滤property属性
				if (property instanceof LargeTextProp ){//多行文本字段，拼接特性，不落地属性
					// A large-text field yields two select names, the "_tag" column first and then
					// the field itself. For "remark" this gives "remark_tag,remark".
					return property.getName()+"_tag" +","+property.getName();//Largetextprop 多行文本需要查询 字段+_tag查出纯文本 不然为html
				}
				return property.getName();
			}).filter((name) -> {//过滤指定实体中不需要的字段
				// For these two entity ids the names "fetchitemtype" and "fetchitem" are removed
				// from the list, compared case-insensitively.
				if ("tpo_declare_main_tsc".equalsIgnoreCase(entityid) || "tpo_declare_main_tsd".equalsIgnoreCase(entityid)){
					return (!"fetchitemtype".equalsIgnoreCase(name) && !"fetchitem".equalsIgnoreCase(name));
				}
				return true;
			}).collect(Collectors.joining(","));
			// "id" is put first only when no field is keyed "id". A result then looks like
			// "id,billno,remark_tag,remark", or just "id" when nothing else passes.
			if (!allFieldsMap.containsKey("id")){
				sb.append("id");
			}
			if (StringUtils.isNotEmpty(collect)){
				if (sb.length() > 0){
					sb.append(",");
				}
				sb.append(collect);
			}
			return sb.toString();
		}else {
			return " * ";
		}
	}

	
	/**
	 * 除去子表后所有字段
	 * @param entityid
	 * @return
	 */
	public static String getAllFieldStringNoCollection(String entityid){
		// Fetches the type through `MetadataServiceHelper` instead of the cache. The result has
		// the same layout as `getAllFieldToQuery`, without the two entity-specific exclusions.
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityid);
		if(mainEntityType!=null){
			Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
			StringBuilder sb=new StringBuilder();
			//查询所有字段 须把id加上
			if (!allFields.containsKey("id")){
				sb.append("id");
			}
			for (IDataEntityProperty property : allFields.values()) {
				if (StringUtils.isEmpty(property.getAlias())) {
					continue;
				}
				// Keeps only fields whose parent is the main entity; entry and sub-entry fields
				// are skipped.
				if (!entityid.equals(property.getParent().getName())) {
					continue;
				}
				// Collection properties are skipped even when they sit directly on the main
				// entity.
				if (property instanceof DynamicCollectionProperty) {
					continue;
				}
				// The separator is written before every name once the builder is non-empty, so the
				// list never starts or ends with a comma.
				if (sb.length() > 0) {
					sb.append(',');
				}
				// Large text is emitted as "name_tag,name", matching the query form used above.
				if(property instanceof LargeTextProp){
					sb.append(property.getName()).append("_tag");
					sb.append(',');
					sb.append(property.getName());
				}else{
					sb.append(property.getName());
				}

			}
			return sb.toString();
		}else {
			return " * ";
		}
	}
	
	/**
	 * 获取下拉菜单值
	 * @param entityId
	 * @param fieldId
	 * @return
	 */
	public static List<ValueMapItem> getComboItems(String entityId,String fieldId){
		 // Looks only at the main entity's own properties. It returns null when the entity is
		 // unknown, the field is missing or the field is not a combo.
		 MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
		 if (mainEntityType != null) {
			 DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
			 IDataEntityProperty property = mainPros.get(fieldId);
			 if (property instanceof ComboProp) {
				 return ((ComboProp) property).getComboItems();
			 }
		 }
		 return null;
	}

	/**
	 * 获取下拉菜单Map (不适用于字表和分录字段)
	 * @param entityId
	 * @param fieldId
	 * @return
	 */
	public static Map<String,String> getComboItemsMap(String entityId,String fieldId) {
		// Always returns a map, empty when nothing matches, mapping each stored value to its
		// localized name.
		Map<String, String> itemMap = new HashMap<String, String>();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
		 if (mainEntityType != null) {
			 IDataEntityProperty property = null;
			 // A dotted key such as "entryentity.status" looks up the entity named by the first
			 // part and the property named by the second part. Any further parts are ignored.
			 if(fieldId.contains(".")) {
				 Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
				 String[] splits = fieldId.split("\\.");
				 property = allEntities.get(splits[0]).getProperty(splits[1]);
			 }else {
				 DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
				 property = mainPros.get(fieldId);
			 }
			 if (property instanceof ComboProp) {
				 List<ValueMapItem> items = ((ComboProp) property).getComboItems();
				 // If two items share a value, the one that comes later wins.
				 for (ValueMapItem item : items) {
					 itemMap.put(item.getValue(), item.getName().getLocaleValue());
				 }
				
			 }
		 }
		return itemMap;
	}

	/**
	 * 获取下拉菜单Map,包括字表和分录字段。
	 * @param entityId
	 * @param fieldId
	 * @return
	 */
	public static Map<String, String> getSubComboItemsMap(String entityId, String fieldId){
		// Searches every entity of the form (main, entries and sub-entries) for a property with
		// this name. All matching combos are merged into one map, and later entities overwrite
		// earlier entries with the same value key.
		Map<String, String> itemMap = new HashMap<String, String>();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
		if (mainEntityType != null){
			Map<String, EntityType> allEntities = mainEntityType.getAllEntities();//当前单据下所有实体，包括子表，分录对象
			for (Map.Entry<String, EntityType> entityentry : allEntities.entrySet()) {
				EntityType value = entityentry.getValue();
				DataEntityPropertyCollection mainPros = value.getProperties();
				IDataEntityProperty property = mainPros.get(fieldId);
				if (property == null){
					continue;
				}
				if (property instanceof ComboProp){
					List<ValueMapItem> items = ((ComboProp) property).getComboItems();
					for (ValueMapItem item : items){
						itemMap.put(item.getValue(), item.getName().getLocaleValue());
					}
				}
			}
		}
		return itemMap;
	}

	/**
	 * 获取组织受控参数
	 * @param entityId
	 * @param entityKey
	 * @param fieldName
	 * @return
	 */
	public static String getOrgFun(String entityId,String entityKey,String fieldName){
		// Returns the org function of the `OrgProp` found by `getOrgProp`, or null when there is
		// none.
		OrgProp orgProp = getOrgProp(entityId,entityKey,fieldName);
		return orgProp!=null?orgProp.getOrgFunc():null;
	}
	/**
	 * 获取组织受控参数 ORGFUNC_
	 * @param entityId
	 * @param entityKey
	 * @param fieldName
	 * @return
	 */
	public static OrgProp getOrgProp(String entityId,String entityKey,String fieldName){
		// `entityKey` names any entity in the form, either the main entity or an entry. The result
		// is null when that entity is missing or the field there is not an `OrgProp`.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
		Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
		EntityType entityType = allEntities.get(entityKey);
		if(entityType!=null){
			DynamicProperty property = entityType.getProperty(fieldName);
			if (property instanceof OrgProp) {
				return (OrgProp) property;
			}
		}
		return null;
	}
	/**
	 * 获取指定实体下的字段属性
	 * @param entityId
	 * @param entityKey
	 * @param fieldName
	 * @return
	 */
	public static DynamicProperty getProp(String entityId,String entityKey,String fieldName){
		// Like `getOrgProp` but returns the property whatever its type, or null when `entityKey`
		// names no entity.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
		Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
		EntityType entityType = allEntities.get(entityKey);
		if(entityType!=null){
			DynamicProperty property = entityType.getProperty(fieldName);
			return property;
		}
		return null;
	}

	
	/**
	 * 据ID获取实体所有字段，包含分录字段
	 * @param entityid
	 * @return
	 */
	@Deprecated
	public static EntityInfo getEntityAllById(String entityid){
		// Walks every entity of the form and names fields by depth. "billno" stays as is on the
		// main entity, "entryentity.qty" is used for an entry of the main entity, and
		// "entryentity.subentryentity.qty" for a sub-entry.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
		if(mainEntityType!=null) {
			EntityInfo entity=new EntityInfo();
			entity.setEntityId(entityid);
			if(mainEntityType.getDisplayName()!=null) {
				entity.setEntityName(mainEntityType.getDisplayName().getLocaleValue());
			}
			entity.setTableName(mainEntityType.getAlias());
			ArrayList<String> names = new ArrayList<String>(32);
	        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
			for (Map.Entry<String, EntityType> entityentry : allEntities.entrySet()) {
				EntityType value = entityentry.getValue();
				DataEntityPropertyCollection mainPros = value.getProperties();
				for (IDataEntityProperty property : mainPros) {
					String parentName = property.getParent().getName();
					if (StringUtils.isEmpty(property.getAlias())) {
						continue;
					}
					String name = property.getName();

					// The prefix is decided by the parent of the entity being walked. One prefix
					// is used when that parent is the main entity, and two otherwise.
					if (!entityid.equals(parentName)) {
						if (entityid.equals(value.getParent().getName())) {
							name = parentName + "." + name;
						} else {
							name = value.getParent().getName() + "." + parentName + "." + name;
						}
					}
					EntityField entityField = new EntityField();
					entityField.setEntityId(entityid);
					entityField.setEntityName(entity.getEntityName());
					entityField.setFieldId(name);
					if (property.getDisplayName() != null) {
						entityField.setFieldName(property.getDisplayName().getLocaleValue());
					}

					if (property instanceof FieldProp) {
						FieldProp field = (FieldProp) property;
						entityField.setMustInput(field.isMustInput());
					}

					entityField.setColumnName(property.getAlias());

					entityField.setFieldType(property.getClass().getSimpleName().replaceAll("Prop", ""));

					// Because the `MulBasedataProp` check comes before the `BasedataProp` check, a
					// property matching both gets the `MulBasedataProp` branch.
					if (property instanceof DecimalProp) {
						DecimalProp decProp = (DecimalProp) property;
						entityField.setPrecision(decProp.getPrecision());
						entityField.setScale(decProp.getScale());
					} else if (property instanceof MulBasedataProp) {
						MulBasedataProp decProp = (MulBasedataProp) property;
						// The refId type is the class name of the referenced id property without
						// "Prop", e.g. "Long" for a `LongProp` key.
						String refIdType = decProp.getRefIdProp().getClass().getSimpleName().replaceAll("Prop", "");
						entityField.setRefIdType(refIdType);
						entityField.setBaseEntityId(decProp.getBaseEntityId());
						entityField.setDisplayProp(decProp.getDisplayProp());
					} else if (property instanceof BasedataProp) {
						BasedataProp decProp = (BasedataProp) property;
						String refIdType = decProp.getRefIdProp().getClass().getSimpleName().replaceAll("Prop", "");
						entityField.setRefIdType(refIdType);
						entityField.setBaseEntityId(decProp.getBaseEntityId());
						entityField.setDisplayProp(decProp.getDisplayProp());
					} else if (property instanceof ComboProp) {
						entityField.setComboItems(((ComboProp) property).getComboItems());
					} else if (property instanceof TextProp) {
						entityField.setMaxLength(((TextProp) property).getMaxLenth());
					} else if (property instanceof DateTimeProp) {
						entityField.setFormat(((DateTimeProp) property).getDateFormat());
					}

					entity.addField(entityField);
					// `names` parallels the added fields, so the joined `allFields` uses the same
					// dotted ids as `fieldId`.
					names.add(name);
				}
			}
			entity.setAllFields(names.stream().collect (Collectors.joining(",")));
		return entity;
		}else {
			return null;
		}
		
	}
	
	@Deprecated
	public static EntityInfo getEntityAllById2(String entityid){
		// Differs from `getEntityAllById` in three ways. It reads `getFields()` plus each entity's
		// primary key. It prefixes only the immediate parent name, so a sub-entry field comes out
		// as "subentryentity.qty". It also records defaults, bounds and display formats.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
		if(mainEntityType!=null) {
			EntityInfo entity=new EntityInfo();
			entity.setEntityId(entityid);
			if(mainEntityType.getDisplayName()!=null) {
				entity.setEntityName(mainEntityType.getDisplayName().getLocaleValue());
			}
			entity.setTableName(mainEntityType.getAlias());
			
	        StringBuilder sb=new StringBuilder();
	        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
	        for (Map.Entry<String,EntityType> entityentry:allEntities.entrySet()) {
	        	EntityType value = entityentry.getValue();
	        	ArrayList<IDataEntityProperty> mainPros = new ArrayList<>();
	        	mainPros.addAll(value.getFields().values());
	        	mainPros.add(value.getPrimaryKey());
	        	for (IDataEntityProperty property : mainPros) {
	        		String parentName = property.getParent().getName();
	            	if(StringUtils.isEmpty(property.getAlias())){
	            		continue;
	            	}
	            	String name = property.getName();
	            	if(!entityid.equals(parentName)) {
	            		name = parentName + "." + name;
	            	}
	            	EntityField entityField = new EntityField();
	        		entityField.setEntityId(entityid);
	        		entityField.setEntityName(entity.getEntityName());
	        		entityField.setFieldId(name);
	        		if(property.getDisplayName()!=null) {
	        			entityField.setFieldName(property.getDisplayName().getLocaleValue());
	        		}
		    	
		    	 if(property instanceof FieldProp) {
		    		FieldProp field=(FieldProp) property;
					entityField.setMustInput(field.isMustInput());
					// Every `FieldProp` carries its metadata default value here, not just Boolean
					// ones.
					entityField.setDefaultValue(field.getDefaultValue());
		    	}
	    		entityField.setColumnName(property.getAlias());		    	
	    		entityField.setFieldType(property.getClass().getSimpleName().replaceAll("Prop", ""));
	    		if(property instanceof DecimalProp) {
	    			 DecimalProp decProp=(DecimalProp) property;
					 entityField.setPrecision(decProp.getPrecision());
					 entityField.setScale(decProp.getScale());
					 // Decimal min and max bounds are copied for later range checks.
					 entityField.setMin(decProp.getMin());
					 entityField.setMax(decProp.getMax());
		    	 }
		    	 else if(property instanceof BasedataProp) {
		    		 BasedataProp decProp=(BasedataProp) property;
					 entityField.setBaseEntityId(decProp.getBaseEntityId());
					 entityField.setDisplayProp(decProp.getDisplayProp());
		    	 }
		    	 else if(property instanceof ComboProp) {
		    		 entityField.setComboItems(((ComboProp) property).getComboItems());
		    		 // Combo fields get a fixed length range of 0 to 50 instead of one taken from
		    		 // metadata.
		    		 entityField.setMaxLength(50);
		    		 entityField.setMinLength(0);
		    	 }
		    	 else if(property instanceof TextProp) {
		    		 entityField.setMaxLength(((TextProp) property).getMaxLenth());
		    		 entityField.setMinLength(((TextProp) property).getMinLenth());
		    	 }
		    	 else if(property instanceof DateTimeProp) {
		    			 entityField.setFormat(((DateTimeProp) property).getDateFormat());
		    			 // Date fields get both the storage format and the display format string.
		    			 entityField.setFormatStr(((DateTimeProp) property).getDisplayFormatString());
		    		 }
		    	 
		    	 entity.addField(entityField);
		    	 
		    	 if(sb.length()>0) {
		 			sb.append(',');
		 		}
		    	sb.append(name);
	        }
	        }
	        entity.setAllFields(sb.toString());
			return entity;
		}else {
			return null;
		}
		
	}

	/**
	 * 据实体获取实体所有字段，包含分录字段，字段值显示多分录以.做关联
	 * @param entityid
	 * @return
	 */
	public static String getAllSubFieldString(String entityid){
		// Builds one select list covering the main entity, entries and sub-entries. Primary keys,
		// and "seq" for child entities, are added to the field map first so they are included.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
		if(mainEntityType!=null) {
	        StringBuilder sb=new StringBuilder();
			Map<String, IDataEntityProperty> allFieldsMap = mainEntityType.getAllFields();//所有字段
			Map<String, EntityType> allEntities = mainEntityType.getAllEntities();//当前单据下所有实体，包括子表，分录对象
			// The main entity's key is stored under its plain name. A child entity's key and "seq"
			// are stored under "entity.id" and "entity.seq" so they do not collide with the main
			// "id".
			allEntities.forEach((a, b) -> {
				ISimpleProperty primaryKey = b.getPrimaryKey();
				if (Objects.equals(b.getName(), entityid)) {//判断当前实体是否为主子表实体
					allFieldsMap.put(primaryKey.getName(), primaryKey);
				} else {
					allFieldsMap.put(b.getName()+"."+primaryKey.getName(), primaryKey);//非主子表实体 id字段拼上子表实体或分类实体
					DynamicProperty seq = b.getProperty("seq");
					allFieldsMap.put(b.getName()+"."+seq.getName(), seq);//非主子表实体 seq字段拼上子表实体或分类实体
				}
			});
			Collection<IDataEntityProperty> allFields = allFieldsMap.values();//所有字段内容
	        for (IDataEntityProperty property : allFields) {
	        	 IDataEntityType parent = property.getParent();
				 String parentName = parent.getName();
	        	 if(StringUtils.isEmpty(property.getAlias())){
	        		 continue;
	        	 }
	        	 String name = property.getName();
	        	 if(sb.length()>0) {
		 			sb.append(',');
		 		}
	        	 // Main fields are written bare. A field whose parent's parent exists and is not
	        	 // the main entity gets two prefixes, e.g. "entryentity.subentryentity.qty". All
	        	 // others get one, e.g. "entryentity.qty".
	        	 if(entityid.equals(parentName)) {
	        			sb.append(name);
	        	 }else {
							if (parent.getParent() != null && !entityid.equals(parent.getParent().getName())){
								sb.append(parent.getParent().getName());
								sb.append(".");
								sb.append(parentName);
								sb.append(".");
								sb.append(name);
							}else {
								sb.append(parentName);
								sb.append(".");
								sb.append(name);
							}
						}
	        }
	        return sb.toString();
		}else {
			return " * ";
		}
	}
	
	/**
	 * 根据实体和字段ID获取增加字段的中文名称。
	 * @param entityId
	 * @param fieldId
	 * @return
	 */
	public static String getFiledLocalStr(String entityId,String fieldId){
		// Looks up a top-level property and returns its localized display name, or null when the
		// entity or the property is missing.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
		if(mainEntityType!=null) {
			DynamicProperty property = mainEntityType.getProperty(fieldId);
			if(property!=null) {
				return property.getDisplayName().getLocaleValue();
			}
		}
		return null;
	}
	
	/**
	 * 根据实体、字段名称获取实体字段信息
	 * @param entityname
	 * @param key_field
	 * @return
	 */
	public static IDataEntityProperty findProp(String entityname,String key_field) {
		// A bare key is read from the main entity's fields. "entry.field" reads from the entity
		// named first. "entry.sub.field" reads from the middle entity. Any other number of parts
		// returns null.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityname);
		if(mainEntityType!=null) {
			Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
			if(!key_field.contains(".")) {
				EntityType entityType = allEntities.get(entityname);
				 Map<String, IDataEntityProperty> fields = entityType.getFields();
				return fields.get(key_field);
			}else {
				String[] split = key_field.split("\\.");
				if(split.length==2) {
					EntityType entityType = allEntities.get(split[0]);
					Map<String, IDataEntityProperty> fields = entityType.getFields();
					return fields.get(split[1]);
				}else if(split.length==3) {
					EntityType entityType = allEntities.get(split[1]);
					Map<String, IDataEntityProperty> fields = entityType.getFields();
					return fields.get(split[2]);
				}
				
			}
		}
		 return null;
	}
	/**
	 * 设置单元格底色
	 * @param control
	 * @param rowIndex
	 * @param fieldKey
	 * @param backColor
	 */
	public static void setCellColor(Control control,int rowIndex,String fieldKey,String backColor){
		// Builds one style for a single cell, where row 0 is the first row. It passes that style
		// to whichever of the three grid types the control is; any other control is left
		// untouched.
		CellStyle cellStyle = new CellStyle();
	    cellStyle.setRow(rowIndex); //行号，0表示第一行，1表示第二行……
	    cellStyle.setFieldKey(fieldKey); //表单中分录的唯一标识
	    cellStyle.setBackColor(backColor); //单元格背景色配置
	    if(control instanceof EntryGrid ){
	    	((EntryGrid) control).setCellStyle(Collections.singletonList(cellStyle));
	    }
	    if(control instanceof BillList ){
	    	((BillList) control).setCellStyle(Collections.singletonList(cellStyle));  
	    }
	    if(control instanceof TreeEntryGrid ){
	    	((TreeEntryGrid) control).setCellStyle(Collections.singletonList(cellStyle)); 
	    }	    
	}
	
	/**
	 * 判断页面元素是否存在
	 * @param entityName
	 * @return
	 */
	public static Boolean metaIsExist(String entityName) {
		// Any exception during lookup is reported as "does not exist", just like a null type.
		try {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
			return entityType != null;
		}catch(Exception ex) {
			return Boolean.FALSE;
		}
	}



	/**
	 * 属性解析，末级为基础资料时追加id（及number、name）属性
	 * @param entityNumber 实体编号
	 * @param field 属性key 包含类型级 如 entryentity.mtableid.id
	 * @param fieldArr 按返回列表的顺序填入属性key
	 * @return {1:[{"entryentity",EntryProp},{"mtableid",基础资料},{"id",LongProp}],2[{"entryentity",EntryProp},{"mtableid",基础资料},{"number",TextProp}],3[{"entryentity",EntryProp},{"mtableid",基础资料},{"name",TextProp}],}
	 */
	public static List<LinkedList<FiledsPropertyVo>> queryProperty(
			String entityNumber ,final String field,final String[] fieldArr,boolean isAddNumberAndName){

		// Resolves the path once, then builds one chain ending in "id" at slot 0 and, when
		// requested, chains ending in "number" and "name" at slots 1 and 2. `fieldArr` needs at
		// least one slot, or three when names are added, and each slot is set to `field`.
		LinkedList<LinkedList<FiledsPropertyVo>> retlist = new LinkedList<LinkedList<FiledsPropertyVo>>();
		LinkedList<FiledsPropertyVo> list = queryProperty( entityNumber,field);
		retlist.add(addFiledsPropertyVo( 0,field,fieldArr,list,"id",new LongProp()));
		if(isAddNumberAndName) {
			retlist.add(addFiledsPropertyVo( 1,field,fieldArr,list,"number",new TextProp()));
			retlist.add(addFiledsPropertyVo( 2,field,fieldArr,list,"name",new TextProp()));
		}
		return retlist;
	}

	/**
	 * Requires a non-empty chain. When the last element is basedata, it copies the chain and
	 * appends `key` with that element's base entity id. Otherwise it returns the same list
	 * instance, so all slots then share one list.
	 */
	private static LinkedList<FiledsPropertyVo> addFiledsPropertyVo(int i, final String field, String[] fieldKey, LinkedList<FiledsPropertyVo> list, String key, DynamicProperty dp) {
		FiledsPropertyVo last = list.get(list.size()-1);
		if(last.getDynamicProperty() instanceof BasedataProp) {
			LinkedList<FiledsPropertyVo> temp = new LinkedList<FiledsPropertyVo>();
			list.stream().forEach(v->{
				temp.add(v);
			});
			fieldKey[i] = field;
			temp.add(new FiledsPropertyVo(key,dp,last.getBaseEntityId()));
			return temp;
		}
		fieldKey[i] = field;
		return list;
	}


	/**
	 * Walks "a.b.c" one segment at a time using three pieces of state: the current entity number,
	 * whether we are inside an entry, and that entry's item properties. For
	 * "entryentity.mtableid.id", the entry switches lookups to its item type, the basedata field
	 * switches the entity to its base entity and leaves the entry, and "id" is read from that base
	 * entity.
	 */
	public static LinkedList<FiledsPropertyVo> queryProperty(String entityNumber,final String fieldKey){
		LinkedList<FiledsPropertyVo> list = new LinkedList<FiledsPropertyVo>();
		String[] filed = fieldKey.split("\\.");
		boolean entry = false;
		DynamicPropertyCollection d = null;
		for(int i = 0;i<filed.length;i++) {
			String f = filed[i];
			if(!entry) {
				// The main type is fetched again for each segment outside an entry, because a
				// basedata segment may have changed `entityNumber`.
				MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
				DynamicProperty dynamicProperty = null;
				dynamicProperty = mainEntityType.getProperty(f);
				if(dynamicProperty instanceof BasedataProp) {
					entityNumber= ((BasedataProp) dynamicProperty).getBaseEntityId();
					// For a basedata segment, `entityNumber` is switched first, so this element
					// carries the referenced entity's number.
					list.add(new FiledsPropertyVo(f,dynamicProperty,entityNumber));
				}else if (dynamicProperty instanceof EntryProp) {
					list.add(new FiledsPropertyVo(f,dynamicProperty,entityNumber));
					DynamicObjectType type = ((EntryProp)dynamicProperty).getDynamicCollectionItemPropertyType();
					d = (DynamicPropertyCollection) type.getProperties();
					entry = true;
				}else {
					list.add(new FiledsPropertyVo(f,dynamicProperty,entityNumber));
				}
			}else {
				if(null!= d ) {
					DynamicProperty dep = (DynamicProperty) d.get(f);
					// Inside an entry, the element is recorded with the entity that owns the
					// entry. Only a basedata segment moves on to its base entity and leaves the
					// entry. Any other segment keeps later lookups inside the same entry.
					list.add(new FiledsPropertyVo(f,dep,entityNumber));
					if(dep instanceof BasedataProp) {
						entityNumber=((BasedataProp) dep).getBaseEntityId();
						entry = false;
					}
				}
			}
		}
		return list;
	}

	/**
	 * Appends only when the chain's last element is basedata, so the chain must not be empty.
	 */
	public static void addFiledsPropertyVo(String key,DynamicProperty dp,String entityNumber, List<FiledsPropertyVo> list) {
		if(list.get(list.size()-1).getDynamicProperty() instanceof BasedataProp) {
			list.add(new FiledsPropertyVo(key,dp,entityNumber));
		}

	}


	/**
	 * Only the first comma-separated key of `selectKey` is checked, and it must exist on the main
	 * entity. Entity names are compared case-insensitively. The result is true when
	 * `selectKeyEntity` is `subEntity` and that is an entry or sub-entry, or when it is a
	 * sub-entry whose parent is `subEntity`; in every other case it is false.
	 */
	public static boolean isSubEntityField(String mainEntity, String subEntity, String selectKeyEntity, String selectKey) {
		String[] key = selectKey.split(",");
		String selectField = key[0];
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(mainEntity);
		if (null != mainEntityType.findProperty(selectField)){
			if (StringUtils.equalsIgnoreCase(selectKeyEntity, mainEntity)){
				return false;
			} else {
				if (StringUtils.equalsIgnoreCase(selectKeyEntity, subEntity)){
					if (mainEntityType.findProperty(selectKeyEntity) instanceof EntryProp){
						return true;
					}else {
						if (mainEntityType.findProperty(selectKeyEntity) instanceof SubEntryProp){
							return true;
						}else {
							return false;
						}
					}
				} else {
					if (mainEntityType.findProperty(selectKeyEntity) instanceof SubEntryProp){
						//若为次级分录字段
						if (StringUtils.equalsIgnoreCase(mainEntityType.findProperty(selectKeyEntity).getParent().getName(), subEntity)){
							return true;
						}else {
							return false;
						}
					}else {
						return false;
					}
				}
			}
		}else {
			return false;
		}
	}

}
