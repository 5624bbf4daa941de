/*
 * Publishes overseas draft records and tax pay/refund records as JSON queue messages. Draft entry
 * points group records by draft purpose and build one message per group. The group key sets the
 * topic, and each row gets fields copied from its record plus a currency looked up through its
 * taxation system. The event then sends the message to the statistics queue, the element update
 * queue, both or neither. Pay/refund records go as one message to the statistics queue for any
 * event. Except when records are loaded by id, failures are caught and logged, not thrown.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.bd.taxationsys.TaxAtionsysDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.MQSender;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 海外底稿及退抵税的MQ消息发送
 */
public class OverSeaMQSender extends MQSender {
	private static final Log logger = LogFactory.getLog(OverSeaMQSender.class);
	private static final List<String> STATISTICS_CONVERT_QUEUES = Collections.singletonList("taxc.common.declare.statistics");
	private static final List<String> ELEMENT_AUTOUPDATE_QUEUES = Collections.singletonList("taxc.common.declare.eleUpdate");
	/**
	 * These events are matched by name, ignoring case. AUDIT and IMPORT are also in
	 * NEED_AUTO_EVENTS, so those events send the same message to both queues.
	 */
	private static final DeclareMQEvent[] NEED_WRITEBACK_EVENTS = {
			DeclareMQEvent.AUDIT,
			DeclareMQEvent.UNAUDIT,
			DeclareMQEvent.IMPORT,
			DeclareMQEvent.UNPAYREFUND,
			DeclareMQEvent.PAYREFUND
	};
	/**
	 * Events sent to the element update queue; DELETE reaches only this queue.
	 */
	private static final DeclareMQEvent[] NEED_AUTO_EVENTS = {
			DeclareMQEvent.AUDIT,
			DeclareMQEvent.DELETE,
			DeclareMQEvent.IMPORT
	};

	/**
	 * For example, UNAUDIT goes only to statistics, DELETE only to element update and AUDIT to
	 * both. An event named in neither array is dropped without any log.
	 */
	private static void sendDraft(OverSeaDraftMQMessage message,String event) {
		if(Arrays.stream(NEED_WRITEBACK_EVENTS).anyMatch(v -> StringUtil.equalsIgnoreCase(event,v.name()))) {
			for (String declareQueue : STATISTICS_CONVERT_QUEUES) {
				send(declareQueue,JsonUtil.toJson(message));
			}
		}
		if(Arrays.stream(NEED_AUTO_EVENTS).anyMatch(v -> StringUtil.equalsIgnoreCase(event,v.name()))) {
			for (String declareQueue : ELEMENT_AUTOUPDATE_QUEUES) {
				send(declareQueue,JsonUtil.toJson(message));
			}
		}
	}

	/**
	 * Uses the statistics queue name directly and ignores the event, so every pay/refund call is
	 * published there.
	 */
	private static void sendPayRefund(OverSeaPayRefundMQMessage message){
		//退抵税消息发送到统计队列
		send("taxc.common.declare.statistics",JsonUtil.toJson(message));
	}

	/**
	 * Sends one message per draftpurpose value; purposes other than sjjt and nssb leave the topic
	 * unset here. A null draftpurpose makes groupingBy throw, so nothing from the call is sent. An
	 * exception in a later group leaves earlier groups already sent.
	 */
	public static void sendMQ(List<DynamicObject> dataEntities,String event) {
		try {
			Map<String, List<DynamicObject>> collect = dataEntities.stream().collect(Collectors.groupingBy(item->item.getString("draftpurpose")));
			collect.forEach((key,value)->{
				OverSeaDraftMQMessage message = new OverSeaDraftMQMessage();
				if("sjjt".equals(key)) {
					message.setTopic(MessageSceneType.ACCRUALDRAFT.name());
				}
				if("nssb".equals(key)) {
					message.setTopic(MessageSceneType.OVERSEADRAFT.name());
				}
				message.setEvent(event);
				message.setOverSeaDraftMQMessageData(buildDraftMessageData(value, key));
				sendDraft(message,event);
			});
		} catch (Exception e) {
			logger.error("OverSeaMQSender send draft error:{}",e.getMessage());
		}
	}

	/**
	 * Like the two-argument form, but sbjtThan also gets a topic, and a non-blank entityName
	 * replaces each row's own entity type name.
	 */
	public static void sendMQ(List<DynamicObject> dataEntities, String event, String entityName) {
		sendMQAndEntityName(dataEntities,event,entityName);
	}

	/**
	 * Every record goes into one message whatever its draftpurpose, and only the exception message
	 * is logged.
	 */
	public static void sendMQForPayRefund(List<DynamicObject> dataEntities,String event){
		try {
			OverSeaPayRefundMQMessage message = new OverSeaPayRefundMQMessage();
			message.setEvent(event);
			message.setTopic(MessageSceneType.OVERSEAPAYFUND.name());
			message.setOverSeaPayRefundMQMessageData(buildPayRefundMQMessageData(dataEntities));
			sendPayRefund(message);
		} catch (Exception e) {
			logger.error("OverSeaMQSender send payrefund error:{}",e.getMessage());
		}
	}
	
	/**
	 * Loads the records from the main table of the declaration table that moduleId selects. This
	 * runs outside any try block, so load failures reach the caller.
	 */
	public static void sendMQ(List<Long> ids,Long moduleId,String event, String entityName) {
		DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(MultiTableEnum.getDeclareTable(moduleId).getMainTable()));
		if(EmptyCheckUtils.isNotEmpty(load)) {
			sendMQAndEntityName(Arrays.asList(load),event,entityName);
		}
	}
	
	/**
	 * The topic follows the group key: sjjt gives ACCRUALDRAFT, nssb gives OVERSEADRAFT, sbjtThan
	 * gives PROVISTONCOMPARE, and any other key leaves it unset.
	 */
	private static void sendMQAndEntityName(List<DynamicObject> dataEntities,String event,String entityName) {
		try {
			Map<String, List<DynamicObject>> collect = dataEntities.stream().collect(Collectors.groupingBy(item->item.getString("draftpurpose")));
			collect.forEach((key,value)->{
				OverSeaDraftMQMessage message = new OverSeaDraftMQMessage();
				if("sjjt".equals(key)) {
					message.setTopic(MessageSceneType.ACCRUALDRAFT.name());
				}
				if("nssb".equals(key)) {
					message.setTopic(MessageSceneType.OVERSEADRAFT.name());
				}
				if("sbjtThan".equals(key)) {
					message.setTopic(MessageSceneType.PROVISTONCOMPARE.name());
				}
				message.setEvent(event);
				message.setOverSeaDraftMQMessageData(buildDraftMessageData(value, key,entityName));
				sendDraft(message,event);
			});
		} catch (Exception e) {
			logger.error("OverSeaMQSender send draft error:{}",e.getMessage());
		}
	}
	
	/**
	 * A null entity name makes each row take its own record's entity type name.
	 */
	private static List<OverSeaDraftMQMessageData> buildDraftMessageData(List<DynamicObject> dynamicObjects,String draftpurpose) {
		return buildDraftMessageData(dynamicObjects, draftpurpose,null);
	}
	
	/**
	 * Finds currencies with one query. Record ids map to taxation system ids, with the first kept
	 * for a duplicate id, and system ids map to currency ids. For example, drafts 1 and 2 on
	 * system 10, whose currency is 5, both get currency 5. A non-success result code leaves every
	 * currency null.
	 */
	private static List<OverSeaDraftMQMessageData> buildDraftMessageData(List<DynamicObject> dynamicObjects,String draftpurpose, String entityName) {
 		List<OverSeaDraftMQMessageData> list = new ArrayList<>(dynamicObjects.size());
		Map<Long,Long> collect = dynamicObjects.stream().collect(Collectors.toMap(k->k.getLong("id"),v->v.getLong("taxsystem.id"),(k1,k2)->k1));
		TaxResult<List<DynamicObject>> taxResult = TaxAtionsysDataServiceHelper.queryTaxAtionsysByIds(new ArrayList<>(collect.values()));
		Map<Long,Long> collectMap = new HashMap<>();
		if(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode().equals(taxResult.getCode())) {
			List<DynamicObject> data = taxResult.getData();
			collectMap = data.stream().collect(Collectors.toMap(k->k.getLong("id"),v->v.getLong("currency.id"),(k1,k2)->k1));
		}
		for(DynamicObject dataEntity:dynamicObjects) {
			OverSeaDraftMQMessageData message = getOverSeaDraftMQMessageData(draftpurpose, dataEntity);
			message.setCurrency(collectMap.get(collect.get(message.getId())));
			if(StringUtil.isBlank(entityName)) {
				message.setEntityName(dataEntity.getDataEntityType().getName());
			}else {
				message.setEntityName(entityName);
			}
			list.add(message);
		}
		return list;
	}

	/**
	 * The table type is looked up from the template type number, and the business source comes
	 * from the purpose.
	 */
	private static OverSeaDraftMQMessageData getOverSeaDraftMQMessageData(String draftpurpose, DynamicObject dataEntity) {
		OverSeaDraftMQMessageData message = new OverSeaDraftMQMessageData();
		message.setOrg(dataEntity.getLong("org.id"));
		message.setTaxationsys(dataEntity.getLong("taxsystem.id"));
		message.setTaxareagroup(dataEntity.getLong("taxareagroup.id"));
		message.setTaxType(dataEntity.getLong("taxtype.id"));
		message.setType(dataEntity.getString("templatetype.id"));
		message.setSkssqq(dataEntity.getDate("skssqq"));
		message.setSkssqz(dataEntity.getDate("skssqz"));
		message.setId(dataEntity.getLong("id"));
		message.setBillNo(dataEntity.getString("billno"));
		message.setBillStatus(dataEntity.getString("billstatus"));
		message.setDataType(dataEntity.getString("datatype"));
		message.setTableType(TableTypeMapTemplateTypeEnum.getEnumByTemplateType(dataEntity.getString("templatetype.number")).getTableType());
		message.setDraftpurpose(draftpurpose);
		message.setBusinessSource(buildBusinessSource(draftpurpose));
		return message;
	}
	
	/**
	 * Reads taxationsys and taxcategory instead of the draft field names. Every row gets bill
	 * status C and business source 5, and currency is left unset.
	 */
	private static List<OverSeaPayRefundMQMessageData> buildPayRefundMQMessageData(List<DynamicObject> dynamicObjects){
		List<OverSeaPayRefundMQMessageData> list = new ArrayList<>(dynamicObjects.size());
		dynamicObjects.forEach(dataEntity->{
			OverSeaPayRefundMQMessageData message = new OverSeaPayRefundMQMessageData();
			message.setOrg(dataEntity.getLong("org.id"));
			message.setTaxationsys(dataEntity.getLong("taxationsys.id"));
			message.setTaxareagroup(dataEntity.getLong("taxareagroup.id"));
			message.setTaxType(dataEntity.getLong("taxcategory.id"));
			message.setSkssqq(dataEntity.getDate("skssqq"));
			message.setSkssqz(dataEntity.getDate("skssqz"));
			message.setId(handleRefundid(dataEntity));
			message.setBillNo(handleRefundBillno(dataEntity));
			message.setBillStatus("C");//已审核
			message.setBusinessSource("5");
			message.setAmount(dataEntity.getBigDecimal("amount"));
			message.setDataType(transformDataSource(dataEntity.getString("datasouce")));
			message.setPayfedundStatus(dataEntity.getString("payrefstatus"));
			message.setEntityName(dataEntity.getDataEntityType().getName());
			list.add(message);
		});
		return list;
	}

	/**
	 * Prefers the linked draft id when it is present and non-zero; for example, a draftid of 0
	 * falls back to the record's own id.
	 */
	private static Long handleRefundid(DynamicObject dataEntity){
		if(EmptyCheckUtils.isNotEmpty(dataEntity.getLong("draftid.id")) && 0L!=dataEntity.getLong("draftid.id")){
			return dataEntity.getLong("draftid.id");
		}
		return dataEntity.getLong("id");
	}

	/**
	 * Falls back to the record's own bill number only when the linked draft bill number is empty.
	 */
	private static String handleRefundBillno(DynamicObject dataEntity){
		if(EmptyCheckUtils.isNotEmpty(dataEntity.getString("draftid.billno"))){
			return dataEntity.getString("draftid.billno");
		}
		return dataEntity.getString("billno");
	}

	/**
	 * Any value other than 1 or 2, including null or empty, becomes an empty string.
	 */
	private static String transformDataSource(String datasource){
		if(EmptyCheckUtils.isNotEmpty(datasource)){
			if("1".equals(datasource)){
				// 手工录入
				return "999";
			}
			if("2".equals(datasource)){
				//历史补录
				return "1000";
			}
		}
		return "";
	}
	
	/**
	 * Any other purpose, such as sbjtThan, yields an empty string.
	 */
	private static String buildBusinessSource(String draftpurpose) {
		//计提
		if("sjjt".equals(draftpurpose)) {
			return "2";
		}
		//正常应纳税
		if("nssb".equals(draftpurpose)) {
			return "4";
		}
		return "";
	}
	
	/**
	 * A list view reports its bill form id instead of the view's entity id. A null view or an
	 * empty id gives an empty string.
	 */
	public static String getEntityName(IFormView view){
		String entityid = "";
		if(EmptyCheckUtils.isNotEmpty(view)){
			entityid = view.getEntityId();
			if(view instanceof ListView){
				entityid = ((ListView) view).getBillFormId();
			}
			if(EmptyCheckUtils.isEmpty(entityid)){
				entityid = "";
			}
		}
		return entityid;
	}
	
	
}
