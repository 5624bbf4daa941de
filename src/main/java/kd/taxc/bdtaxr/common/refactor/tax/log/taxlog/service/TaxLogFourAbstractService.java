/*
 * Base for the four-element tax logs. A subclass fills the protected keys in its constructor and
 * supplies getTitle. service takes the line's last matched bill config and returns one
 * title-prefixed description for each row of entryKey. For every row that has a result stored
 * under serviceName, it also appends a result line to the caller's log.
 */
package kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.TaxLogMaterialLineDto;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;

/**
 * 一个四要素的计税日志：其在单据生成业务配置中的配置行（步骤3），及每行的计算结果（步骤4）
 */
public abstract class TaxLogFourAbstractService {

    /** 配置分录 */
    protected String entryKey;
    /** 配置行上显示来源单据、字段、条件的属性 */
    protected String sourceKey;
    protected String fieldKey;
    /**
     * May be null, in which case describe leaves the condition out.
     */
    protected String conditionKey;
    /** 计算该要素的服务类名（计算结果按此归集） */
    protected String serviceName;
    /** 要素值所在实体 */
    protected String valueEntity;

    /**
     * Prefix for each line returned by service.
     */
    protected abstract String getTitle();

    public List<String> service(BillTaxVo billTaxVo, TaxLogMaterialLineDto materialLineDto, List<String> log) {
        List<String> configLog = new ArrayList<>();
        DynamicObject config = materialLineDto.getLastBillTaxConfig();
        // With no matched config, service returns an empty list and adds nothing to log.
        if (null == config) {
            return configLog;
        }
        // Null when no results are stored under this service name, and then no result lines are
        // written.
        Map<DynamicObject, Map<String, Object>> results = materialLineDto.getFourPList().get(serviceName);
        DynamicObjectCollection rows = config.getDynamicObjectCollection(entryKey);
        for (DynamicObject row : rows) {
            String desc = describe(row);
            configLog.add(getTitle() + ": " + desc);
            // A row stored with a null result means its condition failed, and a row that was never
            // stored gets no result line at all.
            if (null != results && results.containsKey(row)) {
                Map<String, Object> result = results.get(row);
                log.add(desc + " => " + (null == result
                        ? ResManager.loadKDString("不满足条件", "TaxLogFourAbstractService_0", "taxc-bdtaxr-common")
                        : valueText(result)));
            }
        }
        return configLog;
    }

    /**
     * Joins the non-empty texts with single spaces. A source "Sales order", a field "Customer" and
     * a null condition key give "Sales order Customer".
     */
    private String describe(DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[]{sourceKey, fieldKey, conditionKey}) {
            String text = null == key ? null : row.getString(key);
            if (null != text && !text.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : " ").append(text);
            }
        }
        return sb.toString();
    }

    private String valueText(Map<String, Object> result) {
        Object valueId = result.get("valueid");
        // Runs one query for each logged row to turn the value id into its number and name.
        DynamicObject value = QueryServiceHelper.queryOne(valueEntity, "number,name", new QFilter[]{new QFilter("id", "=", valueId)});
        // If no value is found, the raw id is shown, for example "12345".
        return null == value ? String.valueOf(valueId) : value.getString("number") + " " + value.getString("name");
    }
}
