/*
 * Runs as a workflow callback on a tcvat_nsrxx record named by the execution's business key. It
 * loads that record, sends an audit DECLARE message with its period start and end, creates a tax
 * refund, and fires an audit change event for the declare main. It then updates any linked prepay
 * declare bill.
 */
package kd.taxc.bdtaxr.common.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;

public class NxxWorkFlowPlugin implements IWorkflowPlugin {

	@Override
	public void notify(AgentExecution execution) {
		String pkId = execution.getBusinessKey();
		DynamicObject nxxObj = BusinessDataServiceHelper.loadSingle(pkId, "tcvat_nsrxx");
		DeclareMQSender.sendMQ(nxxObj, nxxObj.getDate("skssqq"), nxxObj.getDate("skssqz"), DeclareMQType.DECLARE.name(),"audit");
		DeclareUtils.createTaxRefund(new DynamicObject[] {nxxObj},"audit");

		DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(new DynamicObject[]{nxxObj}, DeclareOperationEnum.AUDIT);
		this.synPrepayDeclareBillStatus(nxxObj);
	}

	private void synPrepayDeclareBillStatus(DynamicObject nxxObj) {
		// Only records of type "zzsyjskb" touch a prepay bill; other types return at once.
		if ("zzsyjskb".equals(nxxObj.getString("type"))) {
			// Loads only the billstatus field of the bill whose sbbid equals this record's id;
			// when no bill matches, nothing is saved.
			DynamicObject prepayDeclareObject = BusinessDataServiceHelper.loadSingle("tcvat_prepay_declare_bill", "billstatus",
					new QFilter[]{new QFilter("sbbid", "=", nxxObj.getString("id"))});
			if(null != prepayDeclareObject){
				prepayDeclareObject.set("billstatus", "C");
				SaveServiceHelper.save(new DynamicObject[]{prepayDeclareObject});
			}
		}
	}
}
