// Stand-in for the Kingdee platform's AssistantDataServiceHelper: the assistant data (bos_assistantdata_detail)
// of a type an org may use: created by or shared with the org, or shared by all (ctrlstrategy 5).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {

    public static QFilter getAssistantDataFilter(Long asstTypeId, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId)).or(new QFilter("ctrlstrategy", "=", "5"));
    }
}
