/*
 * Builds FormulaCalVo requests from a FormulaRequestModel and hands them to the remote bdtaxr
 * business services through DispatchServiceHelper, returning cell-value maps or dynamic-row lists.
 * cal serves recalculation after edits by merging request params with changed cells, while initCal
 * serves template initialisation by first folding dynamic-row data into the param map. Dynamic-row
 * answers arrive as JSON strings and are parsed into DynamicRowModel lists with fastjson. No
 * instance state is kept; only the static logger is shared.
 */
package kd.taxc.bdtaxr.common.declare.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.FormulaRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 公式计算服务
 */
public class TemplateFormulaSerivce {

    private static Log logger = LogFactory.getLog(TemplateFormulaSerivce.class);

    /**
     * 计算公式
     *
     * @param formulaRequestModel
     * @param metaDataMap
     * @return
     */
    public Map<String, String> cal(FormulaRequestModel formulaRequestModel, Map<String, String> metaDataMap) {
        long time = System.currentTimeMillis();
        logger.info("页面刷新开始取数据时间:" + (System.currentTimeMillis() - time));

        FormulaCalVo formulaCalVo = new FormulaCalVo();
        formulaCalVo.setParamMap(formulaRequestModel.getParamMap());
        formulaCalVo.setBusinessParam(formulaRequestModel.getRuleParamMap());
        formulaCalVo.setCellKey(formulaRequestModel.getCellKey());
        formulaCalVo.setCellValue(formulaRequestModel.getCellValue());
        formulaCalVo.setTemplateId(formulaRequestModel.getTemplateId());
        formulaCalVo.setMetadataMap(metaDataMap);

        List<DynamicRowModel> list = formulaRequestModel.getDynRowList();
        Map<String, String> initDbMap = new HashMap<>();
        if (formulaRequestModel.getParamMap() != null) {
            // Each param value is turned into text with String.valueOf, so {a=1} becomes {"a":"1"}
            // and a null value becomes the text "null" rather than a missing key.
            formulaRequestModel.getParamMap().entrySet().stream().forEach(v -> initDbMap.put(v.getKey(), String.valueOf(v.getValue())));
        }

        // Changed cells are added after the params, so an edited cell replaces a param with the
        // same key; getChangeMap must not be null or putAll throws NullPointerException.
        initDbMap.putAll(formulaRequestModel.getChangeMap());
        formulaCalVo.setDataMap(initDbMap);
        formulaCalVo.setDynRowList(list);

        // The remote result is cast unchecked to Map<String, String>, and the time logged next
        // covers the whole method from the start timestamp.
        Map<String, String> apiResult = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "FormulaService", "cal", new Object[]{formulaCalVo});
        logger.info("计算时间:" + (System.currentTimeMillis() - time));
        return apiResult;
    }

    /**
     * 模板初始化获取值
     *
     * @param formulaRequestModel
     * @param metaDataMap
     * @return
     */
    public Map<String, String> initCal(FormulaRequestModel formulaRequestModel, Map<String, String> metaDataMap, Map<String, EntityField> metaTypeMap) {
        FormulaCalVo formulaModel = new FormulaCalVo();
        formulaModel.setTemplateId(formulaRequestModel.getTemplateId());
        formulaModel.setParamMap(formulaRequestModel.getParamMap());
        formulaModel.setBusinessParam(formulaRequestModel.getRuleParamMap());
        List<DynamicRowModel> list = formulaRequestModel.getDynRowList();
        // Dynamic-row data is fetched only when rows exist and is put into the param map just set
        // on formulaModel, so that map must be non-null and mutable, and a dynamic-row key
        // overwrites a param with the same key.
        if (CollectionUtils.isNotEmpty(list)) {
            Map<String, Object> dynMap = getDynRowData(list);
            formulaModel.getParamMap().putAll(dynMap);
        }
        formulaModel.setDynRowList(list);
        formulaModel.setMetadataMap(metaDataMap);
        formulaModel.setMetaTypeMap(metaTypeMap);
        // Unlike cal, the data map is passed on as the request holds it instead of being built
        // from params and changes.
        formulaModel.setDataMap(formulaRequestModel.getDataMap());

        long t1 = System.currentTimeMillis();
        logger.info("开始调用公式服务计算----");
        Map<String, String> apiResult = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "FormulaService", "initCal", new Object[]{formulaModel});
        long t2 = System.currentTimeMillis();
        logger.info("调用公式服务计算耗时：{}", t2 - t1);
        return apiResult;
    }

    /**
     * The remote service returns the template's dynamic rows for the given params as a JSON array
     * string, parsed here into DynamicRowModel objects.
     */
    public List<DynamicRowModel> getDynamicRowList(Long templateId, Map<String, Object> paramMap) {
        String apiResult = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DynamicRowMSService", "getDynamicRowList", new Object[]{templateId, paramMap});
        return JSONArray.parseArray(apiResult, DynamicRowModel.class);
    }

    public List<DynamicRowModel> getDBDynamicRowList(Long templateId, Map<String, DynamicObjectCollection> data) {
        // The arguments go as data then templateId, the reverse of getDynamicRowList, matching
        // what getInitedDynData receives.
        String apiResult = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DynamicRowMSService", "getInitedDynData", new Object[]{data, templateId});
        return JSONArray.parseArray(apiResult, DynamicRowModel.class);
    }

    public Map<String, Object> getDynRowData(List<DynamicRowModel> list){
        // The rows are sent as one JSON string, and the returned map is what initCal adds to the
        // params.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DynamicRowMSService", "getDynRowData", new Object[]{JSONObject.toJSONString(list)});
    }

    /**
     * Flattens every row map of every dynamic row into one map, skipping rows whose list is null;
     * for a duplicate key the later row wins, so rows [{x=1},{x=2}] give {x=2}.
     */
    private Map<String, String> getInitData(List<DynamicRowModel> list) {
        Map<String, String> data = new HashMap<>();
        for (DynamicRowModel dynObj : list) {
            List<Map<String, String>> rowList = dynObj.getRowList();
            if (rowList != null) {
                for (Map<String, String> map : rowList) {
                    data.putAll(map);
                }
            }
        }

        return data;
    }
}
