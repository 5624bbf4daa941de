/*
 * Runs one-key generation of a tax draft for one org and period. Each engine first deletes its old
 * data, then the draft status record is recreated, numbered and saved, and each engine runs. The
 * draft purpose in the model's custom map, defaulting to nssb, chooses the draft type through
 * TemplateEnum. It also decides which entity gets the number and which message is sent. Subclasses
 * supply the engine list and the status for the new record; validate and handleException do
 * nothing here.
 */
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQSender;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public abstract  class  AbstractEngineHandler implements  EngineHandler {

	@Override
	public void execute( EngineModel engineModel) {
		// Every Throwable from the steps below, KDBizException and Errors included, is rethrown
		// wrapped in a RuntimeException, so a caller must read the cause to get the business
		// message.
		try {
			//删除
			getEngineList().forEach(e->e.deleteData(engineModel));
			//生成草稿和不用生成草稿的走不同策略
			String draftpurpose = (String)engineModel.getCustom().getOrDefault("draftpurpose","nssb");
			String declareType = engineModel.getDeclareType();
			// If getEnumByDeclareType returns null for this declare type and purpose, calling
			// getDraftType throws NullPointerException, which is wrapped like any other failure.
			String draftType = TemplateEnum.getEnumByDeclareType(declareType,draftpurpose).getDraftType();
			//创建草稿 生成中
			StatusUtils.delete(draftType,  engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(),draftpurpose);
			// The matching status record for this type, org, period and purpose is deleted just
			// before, so queryOne in updateDraftCodeNumber should find this new record; getStatus
			// supplies its state and the org id is passed twice.
			DynamicObject statusBill = StatusUtils.createStatus(draftType,  engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(), getStatus(),draftpurpose,engineModel.getOrgId());
			// The page cache is optional; when present, the new record's id is stored under the
			// key draftId.
			if (engineModel.getPageCache() != null){
				engineModel.getPageCache().put("draftId",statusBill.getString("id"));
			}
			// Numbering is done before the engines run, so the draft record already carries its
			// billno and type while they work.
			updateDraftCodeNumber(engineModel,draftType);
			//进入引擎
			getEngineList().forEach(e->e.runEngine(engineModel));
			return;
		}catch (Throwable t){
			throw new RuntimeException(t);
		}
	}

	/**
	 * Gives the draft record its bill number and type, saves it and sends a message; when queryOne
	 * finds no record, nothing is saved or sent.
	 */
	protected void updateDraftCodeNumber(EngineModel model,String draftType) {
		String draftpurpose = (String)model.getCustom().getOrDefault("draftpurpose","nssb");
		//查询草稿
		DynamicObject statusBill = StatusUtils.queryOne(draftType,  model.getOrgId(), model.getStartDate(), model.getEndDate(),draftpurpose);
		if (statusBill != null) {
			//更新草稿编号
			if("sjjt".equals(draftpurpose)){
				// For sjjt the record is loaded as tpo_declare_main_tsd, and a fresh unsaved
				// tctb_draft_main object only feeds number generation. StatusUtils.getDraftNumber
				// then formats that number with the prefix. The saved record is reloaded before
				// AccrualMQSender so the message is built from the stored row.
				DynamicObject object = BusinessDataServiceHelper.loadSingle(statusBill.get("id"),"tpo_declare_main_tsd");
				DynamicObject numberObject = BusinessDataServiceHelper.newDynamicObject("tctb_draft_main");
				String number = DeclareServiceHelper.generateSBBNo("tctb_draft_main", numberObject, model.getOrgId());
				String draftNumberPrefix = getDraftNumberPrefix(model,draftType);
				number = StatusUtils.getDraftNumber(draftpurpose, number, draftNumberPrefix, draftType);
				// The text between the first and second hyphen of the prefix becomes the type,
				// e.g. prefix A-B gives B; a prefix with no hyphen throws
				// ArrayIndexOutOfBoundsException.
				String dgType = draftNumberPrefix.split("-")[1];
				object.set("type", dgType);
				object.set("billno", number);
				SaveServiceHelper.save(new DynamicObject[]{object});
				AccrualMQSender.sendMQ(BusinessDataServiceHelper.loadSingle(object.getPkValue(), "tpo_declare_main_tsd"));
			}else{
				// For any other purpose the record is loaded as tctb_draft_main, and that same
				// object is the basis for number generation.
				DynamicObject object = BusinessDataServiceHelper.loadSingle(statusBill.get("id"),"tctb_draft_main");
				String number = DeclareServiceHelper.generateSBBNo("tctb_draft_main", object, model.getOrgId());
				String draftNumberPrefix = getDraftNumberPrefix(model,draftType);
				// Every X in the generated number is replaced by the whole prefix, e.g. ABX1 with
				// prefix P-Q gives ABP-Q1; replaceAll reads X as a regex and the prefix as a
				// replacement string, where $ and \ are special.
				number = number.replaceAll("X", draftNumberPrefix);
				String dgType = draftNumberPrefix.split("-")[1];
				object.set("type", dgType);
				object.set("billno", number);
				SaveServiceHelper.save(new DynamicObject[]{object});
				// The draft's own start and end dates go into the message, sent as a DRAFT type
				// SAVE event.
				DraftMQSender.sendMQ(object, object.getDate("startdate"), object.getDate("enddate"),
						DeclareMQType.DRAFT.name(), DeclareMQEvent.SAVE.name());
			}
		}
	}

	/**
	 * No checks by default; a subclass overrides this to reject a model with KDBizException.
	 */
	@Override
	public void validate(EngineModel engineModel) throws KDBizException{
		return;
	}

	/**
	 * Does nothing by default, so nothing is shown on the view unless a subclass overrides it.
	 */
	@Override
	public void handleException( KDBizException exception, IFormView view, IFormPlugin plugin) {
		return;
	}


	/**
	 * Public and overridable so a subclass can pick a prefix from the model; the default depends
	 * only on the draft type.
	 */
	public String getDraftNumberPrefix(EngineModel model,String draftType){
		return DraftConstant.getDraftNumberPrefix(draftType);
	}


	/**
	 * Status value written on the new draft record in execute.
	 */
	protected abstract String getStatus();
}
