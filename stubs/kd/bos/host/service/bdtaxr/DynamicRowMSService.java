// Replacement of the bdtaxr app's DynamicRowMSService: a template's dynamic rows and their data through this
// project's DynamicRowService, answered as JSON as the remote service does.
package kd.bos.host.service.bdtaxr;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DynamicRowMSService {

    public String getDynamicRowList(Long templateId, Map<String, Object> param) {
        return JSON.toJSONString(DynamicRowService.getDynamicRowList(templateId, param));
    }

    public String getInitedDynData(Map<String, DynamicObjectCollection> data, Long templateId) {
        return JSON.toJSONString(DynamicRowService.getInitedDynData(data, templateId));
    }

    public Map<String, Object> getDynRowData(String dynRowList) {
        return DynamicRowService.getDynRowData(JSON.parseArray(dynRowList, DynamicRowModel.class));
    }
}
