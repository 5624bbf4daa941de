/*
 * Repaints a numbered progress chart on a form by updating the metadata of the controls stepN,
 * statusN and processN for N from 1 to steps. Every step numbered at or below status is shown as
 * reached: theme colour and a solid line. Later steps stay grey with a dashed line, and the focus
 * step is bold. resetParentSteps applies the same repaint to the parent view and then pushes it to
 * the client.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 *  草稿状态分布图处理类
 *  
 *
 */
public class DraftStepsUtils {
	
	/**
	 * 更新苹果布局状态图，同时刷新父页面
	 * @param steps 步骤总数 ：可以理解为状态总数
	 * @param focusPage 焦点步骤
	 * @param status 当前状态
	 * @param view 当前视图
	 */
	public static void resetParentSteps(int steps, String focusPage,String status,IFormView view) {
		// With no parent view nothing is changed or sent.
		IFormView childView = view.getParentView();
		if(null == childView) {
			return;
		}
		resetSteps(steps,focusPage,status,childView);
		
		 // The updates were made on the parent view, so its actions have to be sent through the
		 // current view to reach the client.
		 view.sendFormAction(childView);

	}
	
	/**
	 * 更新苹果布局状态图
	 * @param steps 步骤总数 ：可以理解为状态总数
	 * @param focusPage 焦点步骤
	 * @param status 当前状态
	 * @param view 当前视图
	 */
	public static void resetSteps(int steps, String focusPage,String status,IFormView view) {
		
		// Numbering starts at 1; steps of 0 or less updates no control.
		for (int i = 1; i <= steps; i++) {
			// 步骤前后颜色处理
			setStepStyle(status,focusPage,view,i);
			
			//按钮颜色处理
			setStatueStyle(status,view,i);
			
			//过程线处理
			setProcess(status,view,i);
			
		}
		
	}

	private static void setStepStyle(String status, String focusPage, IFormView view, int i) {
		Map<String, Object> colorMap = new HashMap<String, Object>();
		String stepColor = "#CCCCCC";
		String stepFontWeight = "normal";
		// status and focusPage must be decimal integer strings, or Integer.parseInt throws
		// NumberFormatException. E.g. steps=3, status="2", focusPage="3" gives step1 and step2
		// theme colour and step3 grey but bold.
		if (Integer.parseInt(status) >= i) {
			stepColor = "themeColor";
		}
		
		if (Integer.parseInt(focusPage) == i) {
			stepFontWeight = "bold";
		}
		
		colorMap.put("fc", stepColor);
		colorMap.put("fw", stepFontWeight);
		view.updateControlMetadata("step" + i, colorMap);
	}

	private static void  setStatueStyle(String status, IFormView view, int i) {
		String statusColor = "#CCCCCC";
		if (Integer.parseInt(status) >= i) {
			statusColor = "themeColor";
		}
		Map<String, Object> colorMap = new HashMap<String, Object>();
		colorMap.put("fc", statusColor);
        view.updateControlMetadata("status" + i, colorMap);
	}

	private static void setProcess(String status, IFormView view, int i) {
		Map<String, Object> propertiesMap = new HashMap<String, Object>();
		Map<String, Object> style = new HashMap<String, Object>();
		String linestyle = "1px_dashed_#CCCCCC";
		if (Integer.parseInt(status) >= i) {
			// Only the border style changes with status; both solid and dashed lines stay grey.
			linestyle = "1px_solid_#CCCCCC";
		}
		Map<String, Object> border = new HashMap<String, Object>();
		border.put("t", linestyle);
		style.put("b", border);
		propertiesMap.put("s", style);
		// The style is nested as s → b → t, so only the top border of processN is set.
		view.updateControlMetadata("process" + i, propertiesMap);
	}
	
}
