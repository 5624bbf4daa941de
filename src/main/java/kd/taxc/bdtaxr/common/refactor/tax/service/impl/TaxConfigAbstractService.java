/*
 * Evaluates each row of a configured entry collection against an optional filter and passes the
 * rows that pass to the subclass's cal. The filter text is read from the row itself and parsed
 * into a QFilter. When the row's source entity is the bill being taxed, the filter runs against an
 * in-memory DataSet built from the bill's values. Otherwise it runs as a database query on the
 * source entity, narrowed to ids taken from the bill's source data. Every row's outcome, null for
 * skipped rows, is logged in a map keyed by the concrete class name.
 */
package kd.taxc.bdtaxr.common.refactor.tax.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.tax.service.TaxConfigService;
import kd.taxc.bdtaxr.common.refactor.tax.utils.FetchValueUtils;
import kd.taxc.bdtaxr.common.refactor.tax.utils.FilterGetValueUtils;
import kd.taxc.bdtaxr.common.refactor.tax.utils.FilterUtils;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FieldsAndDataTypeVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FiledsPropertyVo;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public abstract class TaxConfigAbstractService implements TaxConfigService {

    protected String entryKey;//分录字段
    protected String sourceKey;//来源单据
    protected String fieldKey;//字段名
    /**
     * Name of the row column that holds the filter text, not the filter itself; when empty, no row
     * is filtered.
     */
    protected String conditionjson;//过滤json
    protected String condition;//过滤条件描述

    private static Log logger = LogFactory.getLog(TaxConfigAbstractService.class);

    @Override
    public List<Map<String, Object>> service(BillTaxVo billTaxVo, DynamicObject dynamicObject, DynamicObject taxBillEntry) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        DynamicObjectCollection pageDos = dynamicObject.getDynamicObjectCollection(entryKey);
        // Holds a single entry keyed by the concrete class's simple name, mapping each row to its
        // cal result.
        Map<String, Map<DynamicObject, Map<String, Object>>> fourPMap = new HashMap<>();//日志存储每一个税率计算后的列
        Map<DynamicObject, Map<String, Object>> rowFourMap = new HashMap<>();

        pageDos.stream().forEach((d) -> {

            //筛选条件
            boolean isCal = true;
            //过滤条件不为空
            if(StringUtils.isNotEmpty(conditionjson)){
                // A row whose filter text is blank, or whose text buildFilter turns into null, is
                // always calculated.
                String filter = d.getString(conditionjson);
                if(StringUtils.isNotEmpty(filter)){

                    // Comparing the row's source entity with the bill's entity, ignoring case,
                    // decides whether the filter is checked in memory or by a query.
                    String entityNumber = d.getString(sourceKey);
                    QFilter conditionJson = FilterUtils.buildFilter(filter, false);
                    if(null != conditionJson){

                        //当前单据
                        if(billTaxVo.getEntityNumber().equalsIgnoreCase(entityNumber)){
                            isCal =  currentBillCondition(billTaxVo, conditionJson, filter);
                        }else{
                            isCal =  otherBillCondition(billTaxVo, entityNumber, conditionJson);
                        }
                    }
                }
            }

            if(isCal){
                // cal may return null; the row is then left out of the returned list but is still
                // logged with a null value.
                Map<String, Object> map = cal(billTaxVo, d);
                if (null != map) {
                    list.add(map);
                }

                //四联单日志
                rowFourMap.put(d, map);
            } else {
                //四联单日志
                rowFourMap.put(d, null);
            }

        });

        fourPMap.put(this.getClass().getSimpleName(), rowFourMap);

        //四联单日志
        billTaxVo.getLogger().addFourPMap(fourPMap);
        // The same map goes to both log collectors.
        billTaxVo.getTaxLogMaterialLineDto().collectFourPList(fourPMap);

        return list;
    }

    /**
     * 当前单据计算比较
     * */
    protected boolean currentBillCondition(BillTaxVo billTaxVo, QFilter conditionJson, String filter) {
        String conditionStr = conditionJson.toString();
        // The property names used in the filter decide which bill values are fetched into the
        // DataSet; the filter is then applied with its parameters, and any surviving row means the
        // condition holds.
        String[] qFilterKey = FilterUtils.getQFilterKey(conditionJson.recombine());
        List<FieldsAndDataTypeVo> fieldsAndDataTypeVolist = FilterGetValueUtils.fetchValue(billTaxVo, qFilterKey, "");
        DataSet datSet = TaxRuleAlgoService.service(fieldsAndDataTypeVolist);
        DataSet dataSetTemp = datSet.filter(conditionStr,FilterUtils.getFilterParams(filter));

        if (!dataSetTemp.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * 其他单据计算比较
     * */
    protected boolean otherBillCondition(BillTaxVo billTaxVo, String entityNumber, QFilter conditionJson) {
        // With no source data for the entity, the id filter becomes id = 0 and the condition is
        // still queried with it.
        DynamicObjectCollection source = (DynamicObjectCollection) billTaxVo.getSourceData().get(entityNumber);
        QFilter ids = null;
        if(null != source){

            //拆分获取值比较
            QFilter[] qFilter = conditionJson.recombine();
            String[] filedsArr = null;
            DynamicObject main = null;
            DynamicObject sub = null;
            String property = null;
            DynamicObject[] array = null;
            List<LinkedList<FiledsPropertyVo>> filedsPropertyVos = null;
            LinkedList<FiledsPropertyVo> filedsPropertyVo = null;
            // For each sub-filter, the property is resolved to a field path and its values are
            // fetched; the first array element goes to main and the second to sub. Later arrays
            // overwrite earlier ones, and the loop stops at the first property that yields an
            // entry row.
            for (QFilter q: qFilter) {
                property = q.getProperty();
                filedsArr = new String[3];
                filedsPropertyVos = MetadataUtil.queryProperty(entityNumber, property, filedsArr, false);
                filedsPropertyVo = filedsPropertyVos.get(0);

                array = FetchValueUtils.calEntryValue(billTaxVo, entityNumber, filedsPropertyVo);
                if(array != null ){
                    for (int i = 0; i < array.length; i++) {

                        if(0 == i){
                            main = array[i];
                        }else if(1 == i){
                            sub = array[i];
                        }
                    }

                    //找到一个有存在分录就匹配为主
                    if(null != sub){
                        break;
                    }
                }
            }
            // Without a main record the id defaults to 0. When sub is set, filedsPropertyVo still
            // comes from the iteration that broke the loop, so its first field names the entry
            // whose id is matched.
            ids = new QFilter("id", "=", null != main ? main.getLong("id"): 0L);
            if(null != sub){
                //分录过滤
                ids.and(new QFilter(filedsPropertyVo.get(0).getFiled()+".id", "=", sub.getLong("id")));
            }
        }else{
            ids = new QFilter("id", "=", 0);
        }
        logger.info("tax-ids:{" + ids+ "};conditionJson:{"+conditionJson.toString() + "}");
        // The condition and the id filter must both match; any returned row means the condition
        // holds.
        DynamicObjectCollection doc = QueryServiceHelper.query(entityNumber,"id",new QFilter[]{conditionJson, ids});
        if(doc.size() > 0){
            return true;
        }

        return false;
    }

    /**
     * Per-row calculation supplied by subclasses; returning null drops the row from the result of
     * service.
     */
    public abstract Map<String, Object> cal(BillTaxVo billTaxVo, DynamicObject d);

    /**
     * 单值计算，不支持分录多值
     * @param billTaxVo
     * @param d
     * @return
     */
    public FieldsAndDataTypeVo getValue(BillTaxVo billTaxVo, DynamicObject d) {

        // sourceKey and fieldKey name columns on the row; their values give the entity and field
        // to fetch from the bill.
        String entityNumber = d.getString(sourceKey);
        String fieldKeys = d.getString(fieldKey);
        FieldsAndDataTypeVo list = FetchValueUtils.fetchValue(billTaxVo, entityNumber, fieldKeys);

        // Logs 0 when no value was found.
        logger.info("tax-getvalueid:" + (null != list ? list.getValue() : 0L));

        return list;
    }

}
