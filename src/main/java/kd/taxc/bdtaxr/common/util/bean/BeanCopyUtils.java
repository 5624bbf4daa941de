/*
 * Copies field values between two platform DynamicObject entities. Each method walks the property
 * list of the source's type and sets each value by name on the target. The methods treat entry
 * (child-row) collections differently: one clears the target rows and rebuilds them, one skips
 * entries altogether, and one appends copied rows recursively while leaving out named fields such
 * as ids. A last helper returns a CloneUtils clone of a single object.
 */
package kd.taxc.bdtaxr.common.util.bean;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class BeanCopyUtils
{
    /**
     * dynamicObject的属性赋值，包括分录
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target)
    {
        // Properties come from the source's type, so the target receives values under the source's
        // property names.
        DynamicObjectType dynamicObjectType = source.getDynamicObjectType();
        //根据动态对象类型获取对象属性集合
        DataEntityPropertyCollection dataEntityProperties = dynamicObjectType.getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties)
        {
            String propertyName = dataEntityProperty.getName();
            //是否分录属性
            if (dataEntityProperty instanceof EntryProp)
            {
                //获取分录属性
                DataEntityPropertyCollection subproperties = ((EntryProp) dataEntityProperty).getDynamicCollectionItemPropertyType().getProperties();

                //获取源分录、目标分录
                DynamicObjectCollection sourceEntryentity = source.getDynamicObjectCollection(propertyName);
                DynamicObjectCollection targetEntryentity = target.getDynamicObjectCollection(propertyName);
                //清空目标分录数据
                targetEntryentity.clear();

                // The target rows are cleared first, so the target entry ends up row-for-row with
                // the source: three source rows and five old target rows leave three target rows.
                for (DynamicObject sourceEntry : sourceEntryentity)
                {
                    //添加分录的一行数据
                    DynamicObject targetEntry = targetEntryentity.addNew();
                    //给分录每一行属性进行赋值
                    for (IDataEntityProperty subproperty : subproperties)
                    {
                        // Each sub-property of the entry row type is copied by name from the
                        // source row to the newly added target row.
                        targetEntry.set(subproperty.getName(), sourceEntry.get(subproperty.getName()));
                    }
                }

                //对于非分录
            }
            else
            {
                // Every non-entry property is assigned the source's value directly.
                target.set(propertyName, source.get(propertyName));
            }

        }
    }

    /**
     * Copies only plain fields. Entry properties are skipped, and so is any source property the
     * target does not contain, so a target of another type takes only the shared names.
     */
    public static void copyDynamicObjectWithoutEntity(DynamicObject source, DynamicObject target)
    {
        DynamicObjectType dynamicObjectType = source.getDynamicObjectType();
        //根据动态对象类型获取对象属性集合
        DataEntityPropertyCollection dataEntityProperties = dynamicObjectType.getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties)
        {
            String propertyName = dataEntityProperty.getName();
            //是否分录属性(去除掉分录字段、目标字段缺失的数据)
            if (dataEntityProperty instanceof EntryProp || !target.containsProperty(propertyName)) {
                continue;
            }
            target.set(propertyName,source.get(propertyName));
        }
    }

    /**
     * DynamicObject 类型赋值，包括分录，但是不包含分录id以及单据id
     */
    public static void copyDynamicObjectWithoutEntityid(DynamicObject source, DynamicObject target)
    {
        //不需要复制pkid、id
        List<String> excludeFields = Arrays.asList("pkid","id");
        // Delegates with "pkid" and "id" excluded. The match is case-insensitive, so "ID" or
        // "PkId" are skipped too.
        copyDynamicObjectWithoutEntityid(source, target,excludeFields);
    }

    /**
     * DynamicObject 类型赋值，跳过 excludeFields 中的字段（忽略大小写）
     */
    public static void copyDynamicObjectWithoutEntityid(DynamicObject source, DynamicObject target,List<String> excludeFields)
    {
        DynamicObjectType dynamicObjectType = source.getDynamicObjectType();
        //根据动态对象类型获取对象属性集合
        DataEntityPropertyCollection dataEntityProperties = dynamicObjectType.getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties)
        {
            // Exclusion is checked first, so an excluded name is skipped whether it is a plain
            // field, an entry or a multi-select basedata collection.
            if (isExcludeField(excludeFields, dataEntityProperty.getName())) {
                continue;
            }
            //多选基础资料、分录
            if(dataEntityProperty instanceof MulBasedataProp || dataEntityProperty instanceof EntryProp){
                DynamicObjectCollection sourceSubList = source.getDynamicObjectCollection(dataEntityProperty.getName());
                // An empty source collection leaves the target collection untouched.
                if(EmptyCheckUtils.isEmpty(sourceSubList)) {
                    continue;
                }
                DynamicObjectCollection targetSubList = target.getDynamicObjectCollection(dataEntityProperty.getName());
                // Target rows are appended without clearing, so two calls on the same target give
                // twice the rows.
                for(DynamicObject sourceSubDynamicObject : sourceSubList) {
                    DynamicObject targetSubDynamicObject = targetSubList.addNew();
                    // Nested rows go through the two-argument overload, so they exclude "pkid" and
                    // "id" rather than the caller's excludeFields.
                    copyDynamicObjectWithoutEntityid(sourceSubDynamicObject, targetSubDynamicObject);
                }
            } else{
                //给目标对象赋值
                target.set(dataEntityProperty.getName(),source.get(dataEntityProperty.getName()));
            }
        }
    }

    /**
     * Linear case-insensitive scan; an empty excludeFields list excludes nothing.
     */
    private static boolean isExcludeField(List<String> excludeFields,String name) {
        for (String excludeField : excludeFields) {
	        if (name.equalsIgnoreCase(excludeField)) {
    		    return true;
	        }
        }
        return false;
    }

    public static DynamicObject copyDataExcludePKId(DynamicObject object) {
        if (object == null) {
            return null;
        }
        // A null input returns null; otherwise a CloneUtils built with the flags (false, true)
        // makes the clone, which is cast back to DynamicObject.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        return (DynamicObject) cloneUtils.clone(object);
    }

}
