package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分步申报的步骤状态服务：各申报应用按组织、所属期保存当前完成到第几步（"1"起）
 */
public interface IStatusService {

    /**
     * 当前步骤状态
     */
    String getStatus(String orgId, String startdate, String enddate);

    /**
     * 删除步骤状态（重新计算、删除申报表时）
     */
    void delete(String orgId, String startdate, String enddate);

    /**
     * 步骤状态单据
     */
    DynamicObject queryOne(String orgId, String startdate, String enddate);
}
