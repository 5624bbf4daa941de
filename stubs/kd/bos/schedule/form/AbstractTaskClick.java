// Stand-in for the Kingdee platform's AbstractTaskClick: what a click on a background task runs; the host gives it
// the task, its job form info and the main view (JobForm.clickTask).
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    private String taskId;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;

    void init(String taskId, JobFormInfo jobFormInfo, IFormView mainView) {
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
    }

    public abstract void click(ClickEventArgs e);

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** The page that dispatched the job, or null once it is closed. */
    public IFormView getParentView() {
        IFormView parent = mainView.getView(jobFormInfo.getParentPageId());
        return parent instanceof FormView && ((FormView) parent).isClosed() ? null : parent;
    }

    public TaskInfo queryTask() {
        return JobForm.queryTask(taskId);
    }

    /** A progress form opened by an earlier click and not closed yet (a form not run here stays open). */
    public boolean isExistProgressForm() {
        String pageId = JobForm.progressPageId(taskId);
        if (pageId == null) {
            return false;
        }
        IFormView progress = mainView.getView(pageId);
        return !(progress instanceof FormView) || !((FormView) progress).isClosed();
    }

    public void setProgressPageId(String pageId) {
        JobForm.setProgressPageId(taskId, pageId);
    }
}
