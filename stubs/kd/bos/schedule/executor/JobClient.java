// Stand-in for the Kingdee platform's JobClient: dispatching a job records it in the store (sch_job: id, name,
// jobtype, taskclassname, runbyuserid, runbylang, params as JSON, status) and in the host log; nothing runs it here.
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.HostLog;
import kd.bos.host.Store;
import kd.bos.schedule.api.JobInfo;

public class JobClient {

    public static String dispatch(JobInfo job) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("sch_job"));
        row.set("id", job.getId());
        row.set("name", job.getName());
        row.set("jobtype", job.getJobType() == null ? null : job.getJobType().name());
        row.set("taskclassname", job.getTaskClassname());
        row.set("runbyuserid", job.getRunByUserId());
        row.set("runbylang", job.getRunByLang() == null ? null : job.getRunByLang().name());
        row.set("params", JSON.toJSONString(job.getParams()));
        row.set("status", "SCHEDULED");
        Store.save("sch_job", row);
        HostLog.record("job dispatched " + job.getId() + " " + job.getTaskClassname() + " " + row.getString("params"));
        return job.getId();
    }
}
