/*
 * Handles a click on a running scheduled task's notice by checking the task's state and, when it
 * is still running, opening a progress form. queryTask() supplies the state and getParentView()
 * supplies the page that started the task. An ended task gets a message and is flagged for
 * clearing. A closed starting page gets a message only. Otherwise showProgressForm opens a modal
 * sch_taskprogress form on the parent view, passes it the job and task ids, and records its page
 * id.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.cache.PageCache;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 任务进度查看
 */
public class CalcTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {

        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();

        // The ended check comes first, so a finished task is reported even when its starting page
        // is gone.
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            getMainView().showMessage(ResManager.loadKDString("任务已经结束", "CalcTaskClick_0", "taxc-bdtaxr-common"));
        } else if (parentView == null) {
            getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面", "CalcTaskClick_1", "taxc-bdtaxr-common"));
        } else {
            showProgressForm(parentView);
        }
    }

    private void showProgressForm(IFormView view) {
        // Returns without opening anything or recording a new page id when isExistProgressForm()
        // reports true.
        if (isExistProgressForm()) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A blank or null job caption leaves the form's own caption in place.
        if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {

            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        // The whole job form info travels to the progress form as one JSON string under
        // sch_clientjobinfo.
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());

        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());

        view.showForm(showParameter);

        // The form was shown on the parent view, not the main view, so the parent's queued actions
        // are sent through the main view.
        getMainView().sendFormAction(view);

        // Marks the new progress page as started in its page cache and stores its page id, both
        // keyed by the same showParameter page id.
        new PageCache(showParameter.getPageId()).put("isstart", "true");
        setProgressPageId(showParameter.getPageId());
    }
}
