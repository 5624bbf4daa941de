/*
 * Builds a business-type background job that runs under the caller's language and user, carries
 * the given parameters, and hands it to the scheduler so a fixed task class executes it
 * asynchronously.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;

/**
 * @Description 提交直连申报后台任务
 */
public class JobUtils {
	
	/**
	 * @param params 后台执行任务的参数
	 */
	public static void submitJob(Map<String, Object> params) {
		JobInfo job = new JobInfo();
        job.setRunByLang(Lang.get());
        job.setJobType(JobType.BIZ);
        job.setName(ResManager.loadKDString("直连申报", "JobUtils_0", "taxc-bdtaxr-common"));
        // Id combines the prefix with the current epoch milliseconds.
        job.setId("DS" + System.currentTimeMillis());
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        job.setTaskClassname("kd.taxc.tctb.formplugin.task.DirectDeclareTask");
        job.setParams(params);
        JobClient.dispatch(job);
	}
}
