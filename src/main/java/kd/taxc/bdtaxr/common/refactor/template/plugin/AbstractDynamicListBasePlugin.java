package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 动态行取数插件（bdtaxr_template_dynrow.pluginpath 配置的类）：check 通过后 query 返回动态行的各行数据。
 * 带 {@code @GlobalDynamicRowPluginFlag} 的插件再提供 {@code public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo)}，
 * 一次取回所有动态行。
 */
public abstract class AbstractDynamicListBasePlugin {

    /**
     * 是否取数，默认取数
     */
    public boolean check(BussinessParamsVo paramsVo) {
        return true;
    }

    /**
     * 动态行各行数据：key为 实体#行号#字段
     */
    public abstract List<Map<String, Object>> query(BussinessParamsVo paramsVo);
}
