/*
 * Builds a tax refund message from an entity and publishes it as JSON on the
 * taxc.common.declare.statistics queue. Both sendMQ overloads lower-case the event, call
 * transformMessage once per entity, then call sendDraftMQ; the list form takes each entity's own
 * skssqq and skssqz as its period. transformMessage adds the org, the formatted period, the refund
 * amounts and, when one is found, the type of the matching value-added tax declaration. Exceptions
 * are logged, not rethrown.
 */
package kd.taxc.bdtaxr.common.mq.taxrefund;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.mq.MQSender;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

public class TaxRefundMQSender extends MQSender {
	private static final Log logger = LogFactory.getLog(TaxRefundMQSender.class);

	/**
	 * The topic argument only goes into the message body; the queue name here is fixed.
	 */
	private static void sendDraftMQ(TaxRefundMessage message) {
		MQSender.send("taxc.common.declare.statistics", JsonUtil.toJson(message));
	}

	public static void sendMQ(DynamicObject entity, Date startdate, Date enddate, String topic, String event) {
		try {
			// Matching ignores case anyway, so "Update" still ends up as UPDATE in the message; a
			// null event throws here and is logged.
			event = event.toLowerCase();
			TaxRefundMessage message = transformMessage(entity, startdate, enddate, topic, event);
			sendDraftMQ(message);
		} catch (Exception e) {
			logger.error("DraftMQSender send error!", e);
		}
	}

	/**
	 * 按每条记录自身的 skssqq/skssqz 所属期逐条发送消息
	 */
	public static void sendMQ(List<DynamicObject> list, String topic, String event) {
		// One try wraps the whole loop, so an exception on one entity stops the remaining ones
		// from being sent.
		try {
			event = event.toLowerCase();
			for (DynamicObject entity : list) {
				Date startdate = entity.getDate("skssqq");
				Date enddate = entity.getDate("skssqz");
				TaxRefundMessage message = transformMessage(entity, startdate, enddate, topic, event);
				sendDraftMQ(message);
			}
		} catch (Exception e) {
			logger.error("DraftMQSender send error!", e);
		}
	}

	private static TaxRefundMessage transformMessage(DynamicObject entity, Date startdate, Date enddate, String topic, String event) {
		TaxRefundMessage message = new TaxRefundMessage();
		message.setTopic(topic);
		message.setEvent(TaxRefundMQEvent.match(event));
		message.setTax("001");
		Long org = doAdaptOrg(entity);
		message.setOrg(org);
		message.setSkssqq(DateUtils.format(startdate));
		message.setSkssqz(DateUtils.format(enddate));
		// If no declaration matches, type stays unset and the message is still sent.
		DynamicObject declareDyo = getDeclareDyo(org, startdate, enddate);
		if (null != declareDyo) {
			message.setType(declareDyo.getString("type"));
		}
		message.setBqsqthclldtse(entity.getBigDecimal("bqsqthclldtse"));
		message.setBqsqthzlldtse(entity.getBigDecimal("bqsqthzlldtse"));
		return message;
	}

	/**
	 * Finds one declaration for the org whose start date equals skssqq exactly and whose end date
	 * is no later than DateUtils.getDayLast(skssqz), limited to the value-added tax template
	 * types.
	 */
	public static DynamicObject getDeclareDyo(Long orgId, Date skssqq, Date skssqz) {
	  List<String> typeList = Arrays.stream(TaxTypeEnum.TCVAT.getTemplates()).collect(Collectors.toList());
	  QFilter orgidFilter = new QFilter("org", "=", orgId);
      QFilter stypeFilter = new QFilter("type", "in", typeList);
      QFilter startDataFilter = new QFilter("skssqq", "=", skssqq);
      QFilter endDataFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz));
      return QueryServiceHelper.queryOne("tcvat_zzs_declare_list", "id,type", new QFilter[]{orgidFilter, startDataFilter, endDataFilter, stypeFilter});
	}

	/**
	 * org 字段可能是 DynamicObject、String 或 Long, 统一转换为 Long 类型的 orgId,
	 * 其他情况返回 null
	 * 
	 * @param entity
	 * @return orgId
	 */
	private static Long doAdaptOrg(DynamicObject entity) {
		// A String that is not a number throws NumberFormatException, which the calling sendMQ
		// logs.
		Object org = entity.get("org");
		if (org instanceof DynamicObject) {
			return ((DynamicObject) org).getLong("id");
		} else if (org instanceof String) {
			return Long.valueOf((String) org);
		} else if (org instanceof Long) {
			return (Long) org;
		}
		return null;
	}

}
