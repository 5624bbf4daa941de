// Stand-in for the Kingdee platform's JobForm: dispatches a form's job (JobClient) as a task (sch_task row: id,
// jobid, status, progress, the progress forms' page ids) and shows its progress form (sch_taskprogress); the host's task panel
// runs the job's click class on a click, and the progress form returns the task info to the form when it ends.
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.HostLog;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.event.ClickEventArgs;

public class JobForm {

    private static final Map<String, JobFormInfo> JOB_FORMS = new HashMap<>();

    public static void dispatch(JobFormInfo info, IFormView view) {
        String jobId = JobClient.dispatch(info.getJobInfo());
        info.setParentPageId(view.getPageId());
        DynamicObject task = new DynamicObject(new DynamicObjectType("sch_task"));
        task.set("id", String.valueOf(Store.nextId()));
        task.set("jobid", jobId);
        task.set("status", "RUNNING");
        task.set("progress", 0);
        Store.save("sch_task", task);
        String taskId = task.getString("id");
        synchronized (JOB_FORMS) {
            JOB_FORMS.put(taskId, info);
        }
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("sch_taskprogress");
        progress.getOpenStyle().setShowType(ShowType.Modal);
        progress.setCaption(info.getCaption());
        progress.getCustomParams().put("sch_taskid", taskId);
        progress.setCloseCallBack(info.getCloseCallBack());
        view.showForm(progress);
        if (view.getView(progress.getPageId()) == null) {
            FormView.open(progress, new FormDataModel("sch_taskprogress"), Collections.emptyList(), null);
        }
        Store.byId("sch_task", taskId).set("dispatchpageid", progress.getPageId());
    }

    /** The host's task panel: the user clicks a background task; its click class runs. */
    public static ClickEventArgs clickTask(String taskId, IFormView mainView) {
        JobFormInfo info;
        synchronized (JOB_FORMS) {
            info = JOB_FORMS.get(taskId);
        }
        AbstractTaskClick click;
        try {
            click = (AbstractTaskClick) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("task click not found: " + info.getClickClassName(), e);
        }
        click.init(taskId, info, mainView);
        ClickEventArgs e = new ClickEventArgs();
        click.click(e);
        if (e.isClearTask()) {
            HostLog.record("task cleared " + taskId);
        }
        return e;
    }

    /** The scheduler ends a task: its open progress forms return the task info and close. */
    public static void endTask(String taskId, String status) {
        DynamicObject task = Store.byId("sch_task", taskId);
        task.set("status", status);
        task.set("progress", 100);
        Map<String, Object> data = new HashMap<>();
        data.put("taskinfo", SerializationUtils.toJsonString(queryTask(taskId)));
        HostLog.record("task ended " + taskId + " " + status);
        for (String key : new String[]{"dispatchpageid", "progresspageid"}) {
            FormView view = (FormView) FormView.find(task.getString(key));
            if (view != null && !view.isClosed()) {
                view.returnDataToParent(data);
                view.close();
            }
        }
    }

    static TaskInfo queryTask(String taskId) {
        DynamicObject row = Store.byId("sch_task", taskId);
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setJobId(row.getString("jobid"));
        info.setStatus(row.getString("status"));
        info.setProgress(row.getInt("progress"));
        return info;
    }

    static String progressPageId(String taskId) {
        return Store.byId("sch_task", taskId).getString("progresspageid");
    }

    static void setProgressPageId(String taskId, String pageId) {
        Store.byId("sch_task", taskId).set("progresspageid", pageId);
    }
}
