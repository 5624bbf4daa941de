// Stand-in for the Kingdee platform's BaseDataServiceHelper: the base data an org may use, from the rows' create
// org, use org and control strategy ("5": shared by all).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId)).or(new QFilter("ctrlstrategy", "=", "5"));
    }
}
