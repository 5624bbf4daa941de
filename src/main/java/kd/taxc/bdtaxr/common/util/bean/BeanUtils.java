/*
 * Converts rows of platform DynamicObject data into export DTOs by reflection. dynamicToDto loads
 * the DTO class by name and rewrites the header text of its ExcelProperty annotations. For each
 * row it then creates an instance, fills its declared fields and those of its direct superclass as
 * strings through setValue and dataFormat, and adds a fastjson round-trip copy to the result. A
 * field's name, an optional suffix and its annotations decide which row property is read and how
 * it is formatted. Two further helpers set BeanIgnoreField fields to null on a list of DTOs and
 * call a named method reflectively.
 */
package kd.taxc.bdtaxr.common.util.bean;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.annotation.BeanFieldExpandName;
import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.BeanFieldType;
import kd.taxc.bdtaxr.common.annotation.BeanIgnoreField;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.enums.DraftExportFileDataEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * DynamicObject数据转成Bean
 */
@SuppressWarnings("unchecked")
public class BeanUtils {
   private static Log logger = LogFactory.getLog(BeanUtils.class);
    /**
     * 动态实体转Dto
     * @param pluginName Dto类名
     * @param list 结果列表，为空时新建
     * @param col 动态实体集合
     * @param expandFieldStr 字段名后缀
     * @param dot 用于取显示名称的动态对象类型，可为空
     */
    public static List<? extends BaseRowModel> dynamicToDto(String pluginName, List<? extends BaseRowModel> list, DynamicObjectCollection col,
                                                            String expandFieldStr,DynamicObjectType dot) {
        // When a list is passed in, new rows are appended to it and that same list is returned;
        // otherwise a new ArrayList is used.
        List<BaseRowModel> result = list != null ? (List<BaseRowModel>) list : new ArrayList<>();
        try {
            Class<?> aClass = Class.forName(pluginName);
            Class<?> superClass = aClass.getSuperclass();
            if (aClass == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("不存在插件%s", "BeanUtils_0", "taxc-bdtaxr-common", new Object[0]), pluginName));
            }


            Field[] fields = aClass.getDeclaredFields();
            // Headers are rewritten once per call, before any row is read. Only the class's own
            // declared fields and those of its direct superclass are handled, not deeper
            // ancestors.
            setAnnotationFieldValue(fields,dot);
            Field[] superFields = superClass.getDeclaredFields();
            if (superClass != null){
                setAnnotationFieldValue(superFields, dot);
            }

            for (DynamicObject obj : col) {
                // The DTO class needs an accessible no-argument constructor. Any failure here or
                // in later steps is rethrown wrapped in a RuntimeException.
                Object dto = aClass.newInstance();
                setValue(fields, dto, obj, expandFieldStr);
                setValue(superFields, dto, obj, expandFieldStr);
                // The filled object is serialized to JSON and parsed back into aClass, so the list
                // receives the instance fastjson builds, not the one filled by reflection.
                result.add((BaseRowModel) JSONObject.parseObject(JSONObject.toJSONString(dto),aClass));
            }

            return result;
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    public static List<? extends BaseRowModel> dynamicToDto(String pluginName, List<? extends BaseRowModel> list,
                                                            DynamicObjectCollection col, String expandFieldStr) {
        // Same conversion with no DynamicObjectType, so headers can only take
        // DraftExportFileDataEnum names.
        return dynamicToDto(pluginName, list, col, expandFieldStr, null);
    }

    /**
     * 将ExcelProperty注解的值替换为显示名称
     */
    private static void setAnnotationFieldValue(Field[] fields,DynamicObjectType dot) {
        try {
            for (Field field : fields) {
                ExcelProperty excelProperty = field.getAnnotation(ExcelProperty.class);
                if (excelProperty != null) {
                    ReflectionUtils.makeAccessible(field);

                    // Reads the annotation's backing map through the proxy handler's private
                    // memberValues field and edits its value array in place, so the replaced
                    // header text is what this annotation instance returns afterwards.
                    InvocationHandler invocationHandler = Proxy.getInvocationHandler(excelProperty);
                    Field menberValues = invocationHandler.getClass().getDeclaredField("memberValues");
                    ReflectionUtils.makeAccessible(menberValues);
                    Map<String, Object> values = (Map<String, Object>) menberValues.get(invocationHandler);
                    String[] value = (String[]) values.get("value");
                    // Each header entry is first looked up as a property name of dot; a non-blank
                    // localized display name of that property replaces the entry.
                    for (int i = 0; i < value.length; i++) {
                        boolean noDisplayName = true;
                        //设置mockeditor中displayname优先
                        if(dot != null){
                            DynamicProperty property = dot.getProperty(value[i]);
                            if(property!=null){
                                String newValue = property.getDisplayName().getLocaleValue();
                                if(StringUtils.isNotBlank(newValue)){
                                    value[i] = newValue;
                                    noDisplayName = false;
                                }
                            }
                        }
                        //无显示名称时取枚举中定义的名字
                        if(noDisplayName){
                            String newValue =  DraftExportFileDataEnum.getNameByValue(value[i]);
                            if(StringUtil.isNotBlank(newValue)){
                                value[i] =  DraftExportFileDataEnum.getNameByValue(value[i]);
                            }
                        }
                    }
                    values.put("value", value);
                }
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * 设置值
     * 动态实体转Dto
     */
    private static void setValue(Field[] fields, Object dto, DynamicObject obj, String expandFieldStr) {
        try {
            for (Field f : fields) {
                ReflectionUtils.makeAccessible(f);
                String feildName = f.getName();
                // The row property read is the field name plus expandFieldStr, e.g. field amount
                // with suffix _1 reads amount_1.
                if (StringUtils.isNotBlank(expandFieldStr)) {
                    feildName = feildName + expandFieldStr;
                }
                if (f.getAnnotation(BeanIgnoreField.class) == null) {
                    String value = "";
                    boolean baseDataIgnore = false;
                    // A BeanFieldExpandName value is appended after that suffix: amount_1 plus
                    // _name gives amount_1_name. It also turns off the basedata display conversion
                    // below.
                    if (f.getAnnotation(BeanFieldExpandName.class) != null && StringUtils.isNotBlank(f.getAnnotation(BeanFieldExpandName.class).value())) {
                        feildName = feildName + f.getAnnotation(BeanFieldExpandName.class).value();
                        baseDataIgnore = true;
                    }
                    // Any failure while reading or converting is only logged, and value stays "",
                    // so the field is set to an empty string.
                    try {
                        Object valueObj = obj.get(feildName);
                        String formatter = "";
                        if (f.getAnnotation(BeanFieldFormatter.class) != null) {
                            formatter = f.getAnnotation(BeanFieldFormatter.class).value();
                        }
                        String fieldType = "";
                        if (f.getAnnotation(BeanFieldType.class) != null) {
                            fieldType = f.getAnnotation(BeanFieldType.class).value();
                        }
                        DynamicProperty property = obj.getDynamicObjectType().getProperty(feildName);

                        dto.getClass().getSuperclass().getName();

                        String newValue = "";
                        // A combo value is cast to String and mapped through getItemByName. A
                        // basedata value, unless the field has an expand name, is turned into its
                        // display value.
                        if(property  instanceof ComboProp){
                            newValue =  ((ComboProp) property).getItemByName((String) valueObj);//处理下拉表单传入Dto却变成了数字
                        }
                        if(!baseDataIgnore && property  instanceof BasedataProp){
                            newValue =  ((BasedataProp) property).getDisplayValue(valueObj);//处理基础资料
                        }
                        // A converted value replaces the raw one only if it is non-blank;
                        // otherwise the raw value goes on to formatting.
                        if(StringUtils.isNotBlank(newValue)){
                            valueObj = newValue;
                        }
                        value = dataFormat(valueObj, formatter, fieldType);
                    } catch (Exception e) {
                        logger.error("元数据不存在此字段：" + e);
                    }

                    // Synthetic fields are left alone. Every other non-ignored field receives a
                    // String, so such fields must be declared as String or a supertype, or set
                    // throws and the whole conversion fails.
                    if (!f.isSynthetic()) {
                        f.set(dto, value);
                    }
                }
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * 动态实体转Dto
     * 格式化数据
     */
    private static String dataFormat(Object data, String formatter, String fieldType) {
        // Checks run in order. Null gives "", and a Date or BigDecimal with a formatter is
        // formatted directly. Otherwise a fieldType of date (any case) parses the value's string
        // with the formatter and formats it again, and decimal formats through BigDecimalUtil.
        if (data == null) return "";

        if (data instanceof Date && StringUtil.isNotBlank(formatter)) {
            return DateUtils.format((Date) data, formatter);
        } else if (data instanceof BigDecimal && StringUtil.isNotBlank(formatter)) {
            return BigDecimalUtil.format(data, formatter);
        } else if (StringUtil.isNotBlank(fieldType) && fieldType.equalsIgnoreCase("date") && StringUtil.isNotBlank(formatter)) {
            return DateUtils.format(DateUtils.stringToDate(String.valueOf(data), formatter), formatter);
        } else if (StringUtil.isNotBlank(fieldType) && fieldType.equalsIgnoreCase("decimal") && StringUtil.isNotBlank(formatter)) {
            return BigDecimalUtil.format(data, formatter);
        }

        // Without a formatter every value, Dates included, falls back to toString.
        return data.toString();
    }

    /**
     * 设置忽略字段
     */
    public static List<? extends BaseRowModel> setIgnoreFileds(String pluginName, List<? extends BaseRowModel> list) {
        try {
            Class<?> aClass = Class.forName(pluginName);
            if (aClass == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("不存在插件%s", "BeanUtils_0", "taxc-bdtaxr-common", new Object[0]), pluginName));
            }
            // Only the named class's own declared fields are scanned, so superclass fields marked
            // BeanIgnoreField are not set to null.
            Field[] fields = aClass.getDeclaredFields();
            for (Field f : fields) {
                if (f.getAnnotation(BeanIgnoreField.class) != null) {
                    ReflectionUtils.makeAccessible(f);
                    String fieldName = f.getName();
                    // The setter name upper-cases the first letter, e.g. remark becomes setRemark.
                    // It must take exactly the field's type.
                    String methodName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                    // The setter is looked up on the first element's class, so the list must be
                    // non-empty and hold objects of that class; an empty list throws, wrapped in a
                    // RuntimeException.
                    Method m = list.get(0).getClass().getMethod(methodName, f.getType());
                    for (Object o : list) {
                        if (null != m) {
                            // Each element's field is set to null through its setter, and the same
                            // list passed in is returned.
                            m.invoke(o, (Object) null);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
        return list;
    }



    /**
     * 根据set方法name属性赋值（bean的属性一定有对应的set方法）
     * @param pluginName 插件类名
     * @param methodName 属性对应方法名
     */
    public static <T extends BaseRowModel> T setValueBySetMethodName(String pluginName, String methodName, Object obj, Object setValue, Class<?>... parameterTypes) {
        try {
            Class<?> aClass = Class.forName(pluginName);
            if (aClass == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("不存在插件%s", "BeanUtils_0", "taxc-bdtaxr-common", new Object[0]), pluginName));
            }
            // getMethod finds only public methods, inherited ones included, that match methodName
            // and parameterTypes exactly. setValue is passed as the single argument, so the method
            // should take one parameter.
            Method m = aClass.getMethod(methodName, parameterTypes);
            if (null != m) {
                m.invoke(obj, setValue);
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
        // The same obj is returned, cast unchecked to the caller's T.
        return (T)obj;
    }
}
