/*
 * Decides, for one tax bill, which specific-product tax settings apply, and returns one result map
 * for each matching setting row. The result list and the per-row log are cached under a key of
 * entity number plus bill id, so later calls for the same bill replay them instead of querying
 * again. service walks the setting rows in the entry. For each row, isEUSpecificProduct checks
 * whether every distinct value read from the row's source field is listed as an enabled EU product
 * for the bill's country and date. service compares that 0/1 with the row's euproduct setting and
 * applies the row's optional filter before cal builds the result. getFieldValues reads the values
 * from the current bill's tax entry rows or by following a property path through a source bill,
 * its entries and referenced base data.
 */
package kd.taxc.bdtaxr.common.refactor.tax.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.tax.service.TaxConfigService;
import kd.taxc.bdtaxr.common.refactor.tax.utils.FetchValueUtils;
import kd.taxc.bdtaxr.common.refactor.tax.utils.FilterUtils;
import kd.taxc.bdtaxr.common.refactor.tax.utils.ObjectQueryUtils;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FiledsPropertyVo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 *@Description 出售区域出售特产型
 */
public class SpecificServiceImpl extends TaxConfigAbstractService implements TaxConfigService {

    private static Log logger = LogFactory.getLog(SpecificServiceImpl.class);

    /**
     * Name of the integer field on each setting row that holds the expected EU-product flag,
     * compared with the 0 or 1 from isEUSpecificProduct.
     */
    private final String euproduct = "euproduct";//EU产品0-特殊产品
    /**
     * Base-data field on each setting row whose id becomes the valueid of the result map.
     */
    private final String specificproduct = "specificproduct";//特殊产品
    /**
     * Key under which the result list is stored inside each specificTaxMap value.
     */
    private final String SPECIFIC_KEY = "specificKey";//避免重复计算

    /**
     * Points the inherited keys at this setting's own fields: the entry holding the rows, the
     * source entity, the field path to read, and the filter JSON with its description.
     */
    public SpecificServiceImpl() {
        this.entryKey = "specific_entity";//分录字段
        this.sourceKey = "specificsourcekey";//来源单据
        this.fieldKey = "specificfieldkey";//字段名
        this.conditionjson = "specificconditionjson";//过滤json
        this.condition = "specificcondition";//过滤条件描述
    }

    /**
     * Static, so shared by all instances and threads; maps entity number plus bill id to a map
     * holding the result list under SPECIFIC_KEY, so a second call for the same bill returns the
     * stored list.
     */
    private static final Map<String, Map<String, Object>> specificTaxMap = Collections.synchronizedMap(new HashMap<>());//避免重复计算

    /**
     * Uses the same key as specificTaxMap; holds the per-row fourP log keyed by this class's
     * simple name, which is replayed into the bill's logger on cached calls.
     */
    private static final Map<String, Map<String, Map<DynamicObject, Map<String, Object>>>> specificfourPLogMap = Collections.synchronizedMap(new HashMap<>());//四联单日志避免重复添加

    /**
     * Returns the shared map itself rather than a copy, so callers can read or change its entries.
     */
    public static Map<String, Map<String, Object>> getSpecificTaxMap() {
        return specificTaxMap;
    }

    public static Map<String, Map<String, Map<DynamicObject, Map<String, Object>>>> getSpecificfourPLogMap() {
        return specificfourPLogMap;
    }

    @Override
    public List<Map<String, Object>> service(BillTaxVo billTaxVo, DynamicObject dynamicObject, DynamicObject taxBillEntry) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        DynamicObjectCollection pageDos = dynamicObject.getDynamicObjectCollection(entryKey);
        Map<String, Map<DynamicObject, Map<String, Object>>> fourPMap = new HashMap<>();//日志存储每一个税率计算后的列
        Map<DynamicObject, Map<String, Object>> rowFourMap = new HashMap<>();
        // The entity number is joined directly to the bill id with no separator; for example,
        // entity a with id 100 gives a100.
        String specificTaxMapKey = billTaxVo.getEntityNumber() + billTaxVo.getDos().getString("id");//避免重复计算
        Map<String, Object> specificTaxMapKeyMap = specificTaxMap.get(specificTaxMapKey);

        // A hit means the bill was already processed: the stored log is sent to the logger again
        // and the stored list is returned, skipping every query below.
        if (null != specificTaxMapKeyMap) {

            //重复设值四联单日志
            billTaxVo.getTaxLogMaterialLineDto().collectFourPList(specificfourPLogMap.get(specificTaxMapKey));
            billTaxVo.getLogger().addFourPMap(specificfourPLogMap.get(specificTaxMapKey));

            //直接返回
            return (List<Map<String, Object>>) specificTaxMapKeyMap.get(SPECIFIC_KEY);
        }

        // Each setting row is evaluated on its own, and every row gets an entry in rowFourMap
        // holding its result map, or null when the EU flag or the filter excluded it.
        pageDos.stream().forEach((d) -> {
            // The EU product table is queried again for each row because each row may name a
            // different source entity and field path.
            int isEUproduct = isEUSpecificProduct(billTaxVo, d);
            logger.info("tax-isEUproduct begin isEUproduct{" + isEUproduct + "};settingEUproduct{" + d.getInt(euproduct) + "}");
            //与配置相同
            if (isEUproduct == d.getInt(euproduct)) {
                //筛选条件
                boolean isCal = true;
                //过滤条件不为空
                if (StringUtils.isNotEmpty(conditionjson)) {
                    // The filter is applied only when both the configured key and the stored JSON
                    // are non-empty and parse to a QFilter; otherwise the row counts as matching.
                    String filter = d.getString(conditionjson);
                    if (StringUtils.isNotEmpty(filter)) {
                        String entityNumber = d.getString(sourceKey);
                        QFilter conditionJson = FilterUtils.buildFilter(filter, false);
                        if (null != conditionJson) {

                            //当前单据
                            if (billTaxVo.getEntityNumber().equalsIgnoreCase(entityNumber)) {
                                // When the source entity equals the bill's own entity (ignoring
                                // case), the filter is tested against the current bill; any other
                                // entity is tested against that source bill's data.
                                isCal = currentBillCondition(billTaxVo, conditionJson, filter);
                            } else {
                                isCal = otherBillCondition(billTaxVo, entityNumber, conditionJson);
                            }
                        }
                    }
                }
                if (isCal) {
                    Map<String, Object> map = cal(billTaxVo, d);
                    // A null result from cal is not added to the list, but it is still logged for
                    // the row.
                    if (null != map) {
                        list.add(map);
                        // The cache entry is rewritten after each hit with the same list object,
                        // which keeps growing as later rows match.
                        Map<String, Object> objectMap1 = new HashMap<>();
                        objectMap1.put(SPECIFIC_KEY, list);
                        specificTaxMap.put(specificTaxMapKey, objectMap1);//已经计算过，避免重复计算
                    }
                    //四联单日志
                    rowFourMap.put(d, map);
                } else {
                    //四联单日志
                    rowFourMap.put(d, null);
                }
            } else {
                //四联单日志
                rowFourMap.put(d, null);
            }
        });

        //避免重复计算
        if (null == specificTaxMap.get(specificTaxMapKey)) {
            // Stores an entry even when no row matched, so a bill with no applicable setting is
            // also answered from the cache next time, with an empty list.
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put(SPECIFIC_KEY, list);
            specificTaxMap.put(specificTaxMapKey, objectMap);
        }

        //避免重复计算日志
        if (null == specificfourPLogMap.get(specificTaxMapKey)) {
            // The log is stored and reported only when no log is stored yet, so a bill processed
            // twice does not add its fourP log twice.
            fourPMap.put(this.getClass().getSimpleName(), rowFourMap);
            specificfourPLogMap.put(specificTaxMapKey, fourPMap);

            //四联单日志
            billTaxVo.getTaxLogMaterialLineDto().collectFourPList(fourPMap);
            billTaxVo.getLogger().addFourPMap(fourPMap);
        }

        // Returns the same list object that is now cached, so later callers for this bill receive
        // it too.
        return list;
    }

    @Override
    public Map<String, Object> cal(BillTaxVo billTaxVo, DynamicObject d) {
        // The result map has entrytype 0 and a valueid set to the id of the row's specificproduct
        // base data; that field must be filled, because its id is read directly.
        Map<String, Object> map = new HashMap<>(2);
        map.put("entrytype", 0L);
        map.put("valueid", d.getDynamicObject(specificproduct).getLong("id"));

        return map;
    }

    /**
     * 获取欧盟产品 1-是 0-否
     *
     * @param billTaxVo
     * @param d
     * @return
     */
    private int isEUSpecificProduct(BillTaxVo billTaxVo, DynamicObject d) {
        // Defaults to 0, so an empty value list gives 0 without any query.
        int isEUProduct = 0;
        List<Object> list = getFieldValues(billTaxVo, d);
        logger.info("tax-SpecificServiceImpl:" + list.toString());
        if (!list.isEmpty()) {
            DynamicObjectCollection rows = null;


            //根据国家、日期和比较值来获取
            QFilter ENABLE = new QFilter("enable", "=", "1");
            QFilter country = new QFilter("country", "=", Long.valueOf(billTaxVo.getCountry()));
            QFilter startDate = new QFilter("startdate", "<=", billTaxVo.getDate());
            QFilter endDate = new QFilter("enddate", "is null", null).or("enddate", ">=", DateUtils
                    .getDayLast(billTaxVo.getDate()));

            // Duplicates are dropped before comparing, and null values become empty strings, so
            // they take part in both the in filter and the count.
            List<Object> disLists = list.stream().distinct().collect(Collectors.toList());
            List<String> disList = disLists.stream().map((o) -> {
                if(null != o){
                    return o.toString();
                }else {
                    return "";
                }
            }).collect(Collectors.toList());

            QFilter values = new QFilter("bastax_euproductbase.comparevalue", "in", disList.toArray());
            rows = QueryServiceHelper.query("bastax_euproduct", "id", new QFilter[]{ENABLE, country, startDate, endDate, values});
            logger.info("tax-SpecificServiceImpl>rows:" + (null == rows ? 0 : rows.size()));

            // The test is a count match: values [10, 10, null] reduce to ["10", ""], size 2, so
            // the result is 1 only if the query returns exactly 2 rows.
            if (null != rows && rows.size() == disList.size()) {
                isEUProduct = 1;
            }
        }

        return isEUProduct;
    }

    /**
     * 支持分录多个值
     * @param billTaxVo
     * @param d
     * @return
     */
    private List<Object> getFieldValues(BillTaxVo billTaxVo, DynamicObject d) {

        List<Object> list = new ArrayList<>();
        String entityNumber = d.getString(sourceKey);
        String fieldKeys = d.getString(fieldKey);
        // For a current-bill source, one value is read per tax entry row of the bill, using
        // FetchValueUtils with the configured field keys.
        if (billTaxVo.getEntityNumber().equalsIgnoreCase(entityNumber)) {
            DynamicObject currentRow = billTaxVo.getTaxBillEntry();
            DynamicObjectCollection taxBillEntrys = billTaxVo.getDos().getDynamicObjectCollection(billTaxVo.getTaxBillEntryKey());
            taxBillEntrys.stream().forEach((taxBillEntry) -> {
                // fetchValue reads from billTaxVo's current tax entry, so each row is set in turn;
                // the original row is restored afterwards because callers keep using billTaxVo
                // with it.
                billTaxVo.setTaxBillEntry(taxBillEntry);
                list.add(FetchValueUtils.fetchValue(billTaxVo, billTaxVo.getEntityNumber(), fieldKeys).getValue());
            });
            //恢复原样
            billTaxVo.setTaxBillEntry(currentRow);
            logger.info("tax-SpecificServiceImpl-getFieldValues(currentbill):" + (null != list ? list.toString() : 0L));
        } else {
            //子单据
            String[] filedsArr = new String[3];
            // For another source, the field keys are resolved into a property path on the source
            // entity and only the first path is used; each element gives a field name and its
            // property type.
            List<LinkedList<FiledsPropertyVo>> filedsPropertyVos = MetadataUtil.queryProperty(entityNumber, fieldKeys, filedsArr, false);
            LinkedList<FiledsPropertyVo> filedsPropertyVo = filedsPropertyVos.get(0);
            // Values are read only when the bill's source data holds rows for that entity, and
            // then only through the first row's id; otherwise the list stays empty and
            // isEUSpecificProduct returns 0.
            DynamicObjectCollection source = (DynamicObjectCollection) billTaxVo.getSourceData().get(entityNumber);
            if (null != source && source.size() > 0) {
                //主表，根据id查询
                DynamicObject main = null;
                main = ObjectQueryUtils.queryDynamicObject(entityNumber, filedsPropertyVo.get(0).getFiled(), source.get(0).get("id"));

                // A one-step path reads the field straight from the main record, converted by
                // getFieldValue.
                if (filedsPropertyVo.size() == 1) {
                    Object value = getFieldValue(filedsPropertyVo.get(0).getDynamicProperty().getPropertyType(), main, filedsPropertyVo.get(0).getFiled());
                    list.add(value);
                    logger.info("tax-SpecificServiceImpl-getFieldValues(filedsPropertyVo.size()=1):" + (null != list ? list.toString() : 0L));

                } else if (filedsPropertyVo.size() > 1) {
                    int i = 0;

                    //取值
                    if (filedsPropertyVo.get(i).getDynamicProperty() instanceof BasedataProp) {
                        //值类型
                        DynamicObject dynamicObject = main.getDynamicObject(filedsPropertyVo.get(i).getFiled());
                        // When the first step is base data, the referenced record is loaded from
                        // its own base entity by id and the second step's field is read from it;
                        // an empty reference adds nothing.
                        entityNumber = ((BasedataProp) filedsPropertyVo.get(i).getDynamicProperty()).getBaseEntityId();
                        if (null != dynamicObject) {
                            DynamicObject object = ObjectQueryUtils.queryDynamicObject(entityNumber, filedsPropertyVo.get(1).getFiled(), dynamicObject.getLong("id"));
                            list.add(object.get(filedsPropertyVo.get(1).getFiled()));

                            logger.info("tax-SpecificServiceImpl-getFieldValues(filedsPropertyVo.size()>1) BasedataProp:" + (null != list ? list.toString() : 0L));
                        }
                    } else if (filedsPropertyVo.get(i).getDynamicProperty() instanceof EntryProp) {
                        List<Long> ids = new ArrayList<>();
                        ids.add(source.get(0).getLong("id"));
                        // When the first step is an entry, the source record is reloaded with only
                        // entry.subfield loaded, and the work continues on that entry's rows.
                        DynamicObject[] maintemp = ObjectQueryUtils.queryDynamicObject(entityNumber,filedsPropertyVo.get(0).getFiled()+"."+filedsPropertyVo.get(1).getFiled(), ids);
                        if (null != maintemp && maintemp.length > 0) {
                            //EntryProp>xxx
                            DynamicObjectCollection collection = maintemp[0].getDynamicObjectCollection(filedsPropertyVo.get(0).getFiled());
                            i++;
                            // When the second step is base data, the ids that each entry row
                            // references are collected and empty references are skipped.
                            if (filedsPropertyVo.get(i).getDynamicProperty() instanceof BasedataProp) {
                                //值类型
                                entityNumber = ((BasedataProp) filedsPropertyVo.get(i).getDynamicProperty()).getBaseEntityId();
                                int j = i;
                                List<Long> fid = collection.stream().map((o) -> o.getDynamicObject(filedsPropertyVo.get(j).getFiled())).filter((o) -> null != o).map((o) -> o.getLong("id")).collect(Collectors.toList());
                                // A single null is added when any entry row is empty, however many
                                // are; in the EU check it becomes an empty string.
                                if (fid.size() < collection.size()) {
                                    list.add(null);//分录行未填值，与当前单据取值一致
                                }
                                i++;
                                // Loads the referenced records with the third step's field.
                                DynamicObject[] jobject = ObjectQueryUtils.queryDynamicObject(entityNumber, filedsPropertyVo.get(i).getFiled(), fid);
                                // When the third step is also base data, the ids it references are
                                // taken, again adding one null if any is empty. Those ids are
                                // returned if the path ends here or the next field is id;
                                // otherwise the referenced records are loaded and the fourth field
                                // is returned.
                                if (filedsPropertyVo.get(i).getDynamicProperty() instanceof BasedataProp) {
                                    int ff = i;
                                    entityNumber = ((BasedataProp) filedsPropertyVo.get(i).getDynamicProperty()).getBaseEntityId();
                                    List<Long> ffid = Arrays.stream(jobject).map(o -> o.getDynamicObject(filedsPropertyVo.get(ff).getFiled())).filter(o -> null != o).map(o -> o.getLong("id")).collect(Collectors.toList());
                                    if (ffid.size() < jobject.length) {
                                        list.add(null);
                                    }
                                    i++;
                                    int fff = i;
                                    if (i >= filedsPropertyVo.size() || null == filedsPropertyVo.get(i) || StringUtils.equalsIgnoreCase(filedsPropertyVo.get(fff).getFiled(), "id")) {
                                        list.addAll(ffid);
                                    } else {
                                        DynamicObject[] fffobject = ObjectQueryUtils.queryDynamicObject(entityNumber, filedsPropertyVo.get(fff).getFiled(), ffid);
                                        list.addAll(Arrays.stream(fffobject).map(o -> o.get(filedsPropertyVo.get(fff).getFiled())).collect(Collectors.toList()));
                                    }
                                } else {
                                    // When the third step is a plain field, its value is taken
                                    // from each loaded record.
                                    int k = i;
                                    list.addAll(Arrays.stream(jobject).map(o -> o.get(filedsPropertyVo.get(k).getFiled())).collect(Collectors.toList()));
                                }

                                logger.info("tax-SpecificServiceImpl-getFieldValues(filedsPropertyVo.size()>1) EntryProp>BasedataProp:" + (null != list ? list.toString() : 0L));
                            } else {
                                //EntryProp>xxx
                                list.addAll(collection.stream().map((o) -> o.get(filedsPropertyVo.get(1).getFiled())).collect(Collectors.toList()));

                                logger.info("tax-SpecificServiceImpl-getFieldValues(filedsPropertyVo.size()>1) EntryProp>:" + (null != list ? list.toString() : 0L));
                            }
                        }
                    }
                    logger.info("tax-SpecificServiceImpl-getvalueid(filedsPropertyVo.size() > 1):" + (null != list ? list.toString() : 0L));
                }
            }
        }

        return list;
    }

    /**
     * 根据数据类型来获取值
     *
     * @param cls  数据类型
     * @param dos  数据
     * @param key  字段名称
     * @return
     */
    private Object getFieldValue(Class<?> cls, DynamicObject dos, String key) {
        // Every branch assigns a value, so the initial object is never returned. The type is
        // matched by simple class name, ignoring case; a null record gives the branch's default,
        // for example 0L for a Long field and null for a Date field.
        Object object = new Object();
        if (cls.getSimpleName().equalsIgnoreCase("BigDecimal") || cls.getSimpleName().equalsIgnoreCase("Double")) {
            object = null == dos ? BigDecimal.valueOf(0d) : dos.getBigDecimal(key);
        } else if (cls.getSimpleName().equalsIgnoreCase("Long")) {
            object = null == dos ? 0l : dos.getLong(key);
        } else if (cls.getSimpleName().equalsIgnoreCase("String") || cls.getSimpleName().equalsIgnoreCase("ILocaleString")) {
            object = null == dos ? "" : dos.getString(key);
        } else if (cls.getSimpleName().equalsIgnoreCase("Date")) {
            object = null == dos ? null : dos.getDate(key);
        } else if (cls.getSimpleName().equalsIgnoreCase("int") || cls.getSimpleName().equalsIgnoreCase("Integer")) {
            object = null == dos ? 0 : dos.getInt(key);
        } else if (cls.getSimpleName().equalsIgnoreCase("Boolean") || cls.getSimpleName().equalsIgnoreCase("boolean")) {
            // Boolean values are returned as the strings 1 or 0, while a null record gives 0.
            object = null == dos ? 0 : dos.getBoolean(key) ? "1" : "0";
        } else {
            // Any other type is read as a string.
            object = null == dos ? "" : dos.getString(key);
        }
        return object;
    }

}
