package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftStepsUtils;

/**
 * 申报步骤状态图处理：与底稿的步骤图同样的布局
 */
public class DeclareStepsUtils {

    /**
     * 更新步骤状态图
     *
     * @param steps     步骤总数
     * @param focusPage 焦点步骤
     * @param status    当前状态
     * @param view      步骤图所在视图
     */
    public static void resetSteps(int steps, String focusPage, String status, IFormView view) {
        DraftStepsUtils.resetSteps(steps, focusPage, status, view);
    }
}
