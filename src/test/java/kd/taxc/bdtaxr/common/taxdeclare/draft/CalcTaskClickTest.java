/*
 * Checks CalcTaskClick as the click handler of a dispatched background job. While the job runs,
 * the first click opens one progress form and a repeat click adds none. Once the starting page is
 * closed, or the task has ended, a click shows a message instead.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public class CalcTaskClickTest {

    /** A click on the background task reopens its progress once, tells when the page or the task is gone. */
    @Test
    public void progressShownWhileRunning() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_draft");
        FormView draft = FormView.open(p, new FormDataModel("tcvat_draft"), Collections.emptyList(), null);
        JobInfo job = new JobInfo();
        job.setAppId("tcvat");
        JobFormInfo info = new JobFormInfo(job);
        info.setCaption("规则取数进度");
        info.setClickClassName(CalcTaskClick.class.getName());
        // Dispatching shows a form at index 0 that carries the task id, which is read from it
        // next.
        JobForm.dispatch(info, draft);
        String taskId = (String) draft.getShownForms().get(0).getCustomParam("sch_taskid");
        IFormView main = draft.getMainView();

        // A running task is not cleared. The click appends a progress form with the job's caption
        // and app id at index 1.
        assertFalse(JobForm.clickTask(taskId, main).isClearTask());
        FormShowParameter progress = draft.getShownForms().get(1);
        assertEquals("sch_taskprogress", progress.getFormId());
        assertEquals("规则取数进度", progress.getCaption());
        assertEquals("tcvat", progress.getCustomParam("ServiceAppId"));
        assertEquals(taskId, progress.getCustomParam("sch_taskid"));
        // A second click while the progress form is open leaves two shown forms.
        JobForm.clickTask(taskId, main);
        assertEquals(2, draft.getShownForms().size());

        // After the draft page closes, the click only tells that the starting page is gone.
        draft.close();
        JobForm.clickTask(taskId, main);
        assertEquals("message: 启动任务的页面已经关闭，不能再打开进度界面", draft.getMessages().get(draft.getMessages().size() - 1));
        // After the task ends as COMPLETED, the click clears the task and reports that it has
        // ended.
        JobForm.endTask(taskId, "COMPLETED");
        assertTrue(JobForm.clickTask(taskId, main).isClearTask());
        assertEquals("message: 任务已经结束", draft.getMessages().get(draft.getMessages().size() - 1));
    }
}
