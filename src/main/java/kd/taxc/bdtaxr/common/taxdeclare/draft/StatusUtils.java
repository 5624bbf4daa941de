/*
 * Keeps one draft status record per template type, organization, period start and end date, and
 * draft purpose in the draft entity. Most public methods first hand SJJT-purpose calls to
 * TsdStatusUtils whole; getDraftNumber, queryDeclareReport and deleteDraftByTemplateType do not.
 * Other calls build the same five-filter key in buildQFilters, so creating, reading, updating and
 * deleting all reach the same row. createStatus inserts only when no row matches and sends a save
 * MQ message after a successful save. delete sends a delete MQ message before removing rows.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQSender;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.TsdStatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 草稿期初接口
 * 
 *
 */
public class StatusUtils {

	private static Log logger = LogFactory.getLog(StatusUtils.class);

	public final static String ENTITY = DraftConstant.DRAFT_ENTITY;
	public final static String SAVE_OPERATION_KEY = "savedraftstatus";    // 草稿保存操作
	/**
	 * Draft status codes; getStatus returns STATUS_VAL1 when no draft matches the key.
	 */
	public final static String STATUS_VAL0 = "0";
	public final static String STATUS_VAL1 = "1";
	public final static String STATUS_VAL2 = "2";
	public final static String STATUS_VAL3 = "3";
	public final static String STATUS_VAL4 = "4";
	public final static String STATUS_VAL5 = "5";
	public final static String STATUS_VAL6 = "6";
	public final static String STATUS_VAL7 = "7";

	/**
	 * Returns the newly saved draft, or null when a draft with the same key already exists or the
	 * save operation fails.
	 */
	public static DynamicObject createStatus(String templatetype, String orgid, String startdate, String enddate,
											 String status, String draftpurpose, String accountorg){
		if(DraftConstant.DRAFT_PURPOSE_SJJT.equals(draftpurpose)){
			return TsdStatusUtils.createStatus(templatetype, orgid, startdate, enddate, status, draftpurpose, accountorg);
		}
		
		List<QFilter> list = buildQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
		// Only existence matters here, so just the id is selected.
		DynamicObject temp = QueryServiceHelper.queryOne(ENTITY, "id", list.toArray(new QFilter[0]));
		// 数据库操作
		if (temp == null) {
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ENTITY);
			DynamicObject dynamicObject = new DynamicObject(dataEntityType);
			Date start = DateUtils.stringToDate(startdate);
			Date end = DateUtils.stringToDate(enddate);
			dynamicObject.set("startdate", start);
			dynamicObject.set("enddate", end);
			// The deadline is derived from the period bounds by DeclareUtils and stored as a
			// string.
			String dueDate = DeclareUtils.convertDate2DeadLine(start, end);
			dynamicObject.set("deadline", dueDate);
			// Long.valueOf throws NumberFormatException on a blank org, although buildQFilters
			// above queried with org 0 in that case.
			dynamicObject.set("org", Long.valueOf(orgid));
			dynamicObject.set("status", status);// 草稿状态
			dynamicObject.set("billstatus", "A");//单据状态
			dynamicObject.set("templatetype", templatetype);//草稿模板（草稿类型）
			dynamicObject.set("datasource", "hand");//草稿数据来源方式
			dynamicObject.set("ismodified", "0");//是否手动调整过
			dynamicObject.set("drafttype", getDrafttype(templatetype));//草稿类型
			// The check uses the raw argument, so an empty purpose, though stored as NSSB below,
			// gets no sbbno or isdeclare.
			if (DraftConstant.DRAFT_PURPOSE_NSSB.equals(draftpurpose)) {
				String declareBillno = getDeclareBillno(orgid, startdate, enddate, templatetype);
				dynamicObject.set("sbbno", declareBillno);//申报接口的申报表billno
				// isdeclare is "1" only when a declaration bill number was found, "0" for null or
				// empty.
				dynamicObject.set("isdeclare", StringUtil.isEmpty(declareBillno) ? "0" : "1");//是否申报
			}
			dynamicObject.set("draftpurpose", StringUtils.isEmpty(draftpurpose) ? DraftConstant.DRAFT_PURPOSE_NSSB : draftpurpose);//草稿作用
			// An empty accountorg or the literal text "null" becomes 0; any other non-numeric text
			// makes parseLong throw.
			dynamicObject.set("accountorg", StringUtils.isEmpty(accountorg) || "null".equals(accountorg) ? 0 : Long.parseLong(accountorg));//核算组织
			dynamicObject.set("creator", RequestContext.get().getUserId());//操作人
			// Runs the entity's "save" operation and reads success from its OperationResult,
			// rather than writing the row directly.
			OperationResult save = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{dynamicObject}, OperateOption.create());
			if (save.isSuccess()) {
				//新增的草稿数据保存成功后发送MQ消息
				DraftMQSender.sendMQ(dynamicObject, start, end, DeclareMQType.DRAFT.name(), DeclareMQEvent.SAVE.name());
			}
			return save.isSuccess() ? dynamicObject : null;
		}
		return null;
	}

	/**
	 * Returns the bill number of a tcvat_nsrxx declaration with the same org and exact period
	 * whose type is one of the template's declaration types. Returns null if the template has no
	 * mapping or no row matches.
	 */
	private static String getDeclareBillno(String orgid, String startdate, String enddate, String templatetype) {
		String[] declareTemplate = getDeclareTemplate(templatetype);
		if (declareTemplate == null)
			return null;
		DynamicObject declare = QueryServiceHelper.queryOne("tcvat_nsrxx", "billno", new QFilter[]{
				new QFilter("org", "=", Long.parseLong(orgid)),
				new QFilter("skssqq", "=", DateUtils.stringToDate(startdate)),
				new QFilter("skssqz", "=", DateUtils.stringToDate(enddate)),
				new QFilter("type", "in", declareTemplate)});
		if (declare == null) return null;
		return declare.getString("billno");
	}

	/**
	 * Maps a draft template to the declaration types it may link to; for example, draft_qysdsnb
	 * allows three types. Any unlisted template returns null, and the lookup is then skipped.
	 */
	private static String[] getDeclareTemplate(String templatetype) {
		if ("draft_qysdsjb".equals(templatetype)) {
			return new String[]{"qysdsjb", "qysds_hdzs_jb"};
		} else if ("draft_qysdsnb".equals(templatetype)) {
			return new String[]{"qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb"};
		} else if ("draft_zzsybnsr".equals(templatetype)) {
			return new String[]{"zzsybnsr"};
		} else if ("draft_zzsxgmnsr".equals(templatetype)) {
			return new String[]{"zzsxgmnsr"};
		} else if ("draft_zzsybnsr_ybhz".equals(templatetype)) {
			return new String[]{"zzsybnsr_ybhz"};
		} else return null;
	}

	/**
	 * Any template other than draft_qysdsjb and draft_qysdsnb, null included, falls through to
	 * DRAFT_TYPE_ZZS.
	 */
	private static String getDrafttype(String templatetype) {
		if ("draft_qysdsjb".equals(templatetype)) {
			return DraftConstant.DRAFT_TYPE_QYSDSJB;
		} else if ("draft_qysdsnb".equals(templatetype)) {
			return DraftConstant.DRAFT_TYPE_QYSDSNB;
		} else {
			return DraftConstant.DRAFT_TYPE_ZZS;
		}
	}

	/**
	 * Does nothing when no draft matches. Unlike create and delete, it sends no MQ message.
	 */
	public static void updateStatus(String templatetype, String orgid, String startdate, String enddate,
			String status,String draftpurpose) {
		if(DraftConstant.DRAFT_PURPOSE_SJJT.equals(draftpurpose)){
			TsdStatusUtils.updateStatus(templatetype, orgid, startdate, enddate, status, draftpurpose);
			return;
		}
		List<QFilter> list = buildQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
		DynamicObject temp = QueryServiceHelper.queryOne(ENTITY, "id", list.toArray(new QFilter[0]));
		if (temp != null) {
			String id = temp.getString("id");
			// The queried row carries only the id, so the full record is loaded before it is
			// changed and saved.
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id, ENTITY);
			object.set("status", status);
			// The accrual plan id is set on the same object so that it is written in the same save
			// as the new status.
			DeclareServiceHelper.setAccrualPlanId(orgid, startdate, enddate, draftpurpose, object);
			SaveServiceHelper.save(new DynamicObject[] {object});
		}
	}

	public static String getStatus(String templatetype, String orgid, String startdate, String enddate, String draftpurpose) {
		if(DraftConstant.DRAFT_PURPOSE_SJJT.equals(draftpurpose)){
			return TsdStatusUtils.getStatus(templatetype, orgid, startdate, enddate, draftpurpose);
		}
		List<QFilter> list = buildQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
		// queryOne returns the first match; the key is expected to identify at most one draft.
		DynamicObject object = QueryServiceHelper.queryOne(ENTITY, "id,status", list.toArray(new QFilter[0]));
		String status = STATUS_VAL1;
		if (object != null) {
			status = object.getString("status");
		}
		return status;
	}

	/**
	 * Returns null when no draft matches the key.
	 */
	public static DynamicObject queryOne(String templatetype, String orgid, String startdate, String enddate, String draftpurpose) {
		if(DraftConstant.DRAFT_PURPOSE_SJJT.equals(draftpurpose)){
			return TsdStatusUtils.queryOne(templatetype, orgid, startdate, enddate, draftpurpose);
		}
		List<QFilter> list = buildQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
		return QueryServiceHelper.queryOne(ENTITY,"id,billno,status,type,billstatus,jtnumber,accrualplan", list.toArray(new QFilter[0]));
	}
	
	/**
	 * 替换草稿编码特殊字符
	 * @param draftpurpose 草稿作用
	 * @param readNumber 含占位符X的草稿编码
	 * @param draftNumberPrefix 草稿编码前缀
	 * @param draftType 草稿类型
	 * @return 替换后的草稿编码
	 */
	public static String getDraftNumber(String draftpurpose, String readNumber, String draftNumberPrefix, String draftType){
		
		// replaceAll swaps every "X" and treats the replacement as a regex replacement string, so
		// a "$" or "\" in the prefix is interpreted. For example, "X001" with a non-SJJT purpose
		// and prefix "ABC" gives "ABC001". An SJJT purpose gives VATACCURE when draftType is in
		// TCVAT_SJJT_TYPES, otherwise EITACCURE.
		String draftNumver = readNumber.replaceAll("X", DraftConstant.DRAFT_PURPOSE_SJJT.equals(draftpurpose) ? (TemplateTypeConstant.TCVAT_SJJT_TYPES.contains(draftType)?"VATACCURE":"EITACCURE") : draftNumberPrefix);
		return draftNumver;
	}

	/**
	 * The declaration type comes from stripping every "draft_" from the template, so
	 * draft_zzsybnsr looks up type zzsybnsr. Draft purpose plays no part here.
	 */
	public static DynamicObject queryDeclareReport(String templatetype, String orgid, String startdate, String enddate) {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "=", Long.valueOf(orgid)));
		list.add(new QFilter("type", "=", templatetype.replace("draft_", "")));
		list.add(new QFilter("skssqq", "=", DateUtils.stringToDate(startdate)));
		list.add(new QFilter("skssqz", "=", DateUtils.stringToDate(enddate)));
		return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus", list.toArray(new QFilter[0]));
	}
	
	public static void delete(String templatetype, String orgid, String startdate, String enddate, String draftpurpose) {
		if(DraftConstant.DRAFT_PURPOSE_SJJT.equals(draftpurpose)){
			TsdStatusUtils.delete(templatetype, orgid, startdate, enddate,draftpurpose);
			return;
		}
		List<QFilter> list = buildQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
		// Collects up to 10000 matching keys only to load the records for the MQ message. The
		// delete below still goes by the filters.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ENTITY, list.toArray(new QFilter[0]), "", 10000);
		// Returns early when nothing matches, so no message is sent and no delete is issued.
		if (EmptyCheckUtils.isNotEmpty(ids)) {
			DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(new Object[ids.size()]), MetadataServiceHelper.getDataEntityType(ENTITY));
			// The records are loaded and announced before the delete, because they cannot be
			// loaded afterwards. The event name is lower-cased here but not in createStatus.
			DraftMQSender.sendMQ(Arrays.asList(load), DeclareMQType.DRAFT.name(), DeclareMQEvent.DELETE.name().toLowerCase());
		} else return;
		DeleteServiceHelper.delete(ENTITY, list.toArray(new QFilter[0]));
	}
	
	/**
	 * 根据模板类型反删除底稿
	 * @param templateEnum 模板类型
	 * @param orgid 组织id
	 * @param startdate 开始日期
	 * @param enddate 结束日期
	 * @param draftpurpose 草稿作用
	 */
	public static void deleteDraftByTemplateType(TemplateEnum templateEnum, String orgid, String startdate, String enddate, String draftpurpose) {
		try {
			// The same declare type picks the handler and fills both type arguments of the engine
			// model.
			EngineHandler handler = EngineHandlerFactory.createHandler(templateEnum.getDeclareType());
			EngineModel engineModel = handler.getEngineModel(templateEnum.getDeclareType(), templateEnum.getDeclareType(), orgid, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), startdate, enddate);
			engineModel.addCustom("draftpurpose", draftpurpose);
			// Takes the first seven characters of startdate. A shorter string throws
			// StringIndexOutOfBoundsException, which the catch below logs.
			engineModel.addCustom("taxperiod", startdate.substring(0, 7));
			// A month difference of zero, meaning start and end fall in the same month, selects
			// "aysb"; any other difference selects "ajsb".
			int diffMonth = DateUtils.getMonthDiff(DateUtils.stringToDate(enddate), DateUtils.stringToDate(startdate));
			engineModel.addCustom("deadLine", diffMonth == 0 ? "aysb" : "ajsb");
			engineModel.addCustom("skssqq", startdate);
			engineModel.addCustom("skssqz", enddate);
			engineModel.addCustom("taxPayerType", templateEnum.getDeclareType());
			List<IEngine> engineList = handler.getEngineList();
			// Every engine of the handler receives the same model and removes its own data.
			engineList.forEach(e -> e.deleteData(engineModel));
		} catch (RuntimeException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * An empty purpose defaults to NSSB, and a blank orgid becomes 0. Non-numeric orgid text makes
	 * parseLong throw. Dates must match exactly, not as ranges.
	 */
	private static List<QFilter> buildQFilters(String templatetype, String orgid, String startdate, String enddate, String draftpurpose) {
		String draftpurposePros = StringUtils.isEmpty(draftpurpose) ? DraftConstant.DRAFT_PURPOSE_NSSB : draftpurpose;
		List<QFilter> list = new ArrayList<QFilter>();
		list.add(new QFilter("templatetype", "=", templatetype));
		list.add(new QFilter("startdate", "=", DateUtils.stringToDate(startdate)));
		list.add(new QFilter("enddate", "=", DateUtils.stringToDate(enddate)));
		list.add(new QFilter("org", "=", Long.parseLong(StringUtil.isNotBlank(orgid) ? orgid : "0")));
		list.add(new QFilter("draftpurpose", "=", draftpurposePros));//默认给申报草稿
		return list;
	}

}
