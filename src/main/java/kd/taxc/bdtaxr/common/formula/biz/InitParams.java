package kd.taxc.bdtaxr.common.formula.biz;

import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * 页面公式计算的业务参数：按报表类型构造，结果由 FormulaService 放入页面缓存
 */
public abstract class InitParams {

    /**
     * 公式计算前的业务参数
     *
     * @param cache     页面缓存
     * @param type      报表类型
     * @param orgId     组织id
     * @param startData 所属期起
     * @param endData   所属期止
     */
    public abstract Map<String, String> setBizParam(IPageCache cache, String type, String orgId, String startData, String endData);

    /**
     * 取消时删除本参数构造器放入页面缓存的值
     */
    public abstract void deleteSelfCache(IPageCache cache);
}
