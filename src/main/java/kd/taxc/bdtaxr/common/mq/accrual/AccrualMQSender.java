/*
 * Builds an accrual message from a declare record, serializes it to JSON and sends it as a string
 * to the accrual list queue. The record-based entry fills the message and then hands it to the
 * message-based entry, which does the logging and sending. Neither entry throws to its caller.
 */
package kd.taxc.bdtaxr.common.mq.accrual;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.mq.MQSender;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQSender;

public class AccrualMQSender extends MQSender {
    private static final Log logger = LogFactory.getLog(DraftMQSender.class);


    /**
     * Any error while reading fields or querying is swallowed here with no log, and no message is
     * sent.
     */
    public static void sendMQ(DynamicObject dataEntity) {
        try {
            AccrualMQMessage message = new AccrualMQMessage();
            message.setOrgid(dataEntity.getLong("org.id"));
            message.setTaxsystem(dataEntity.getLong("taxsystem.id"));
            message.setTaxareagroup(dataEntity.getLong("taxareagroup.id"));
            message.setTaxtype(dataEntity.getLong("taxtype.id"));
            message.setAccountsettype(dataEntity.getString("accountsettype"));

            // Both period dates come from the record itself, and the template type from a separate
            // query.
            message.setSkssqq(dataEntity.getDate("skssqq"));
            message.setSkssqz(dataEntity.getDate("skssqz"));

            setTemplateType(dataEntity, message);

            sendMQ(message);
        } catch (Exception ignore) {
        }
    }

    private static void setTemplateType(DynamicObject dataEntity, AccrualMQMessage message) {
        // The lookup is by the record's own id, and only the templatetype column is read.
        DynamicObject object = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "templatetype", new QFilter[]{new QFilter("id", "=", dataEntity.getLong("id"))});
        if (object != null) {
            message.setTemplatetype(object.getString("templatetype"));
        }
    }

    /**
     * Takes a finished message and sends it as a JSON string rather than as a wrapped message
     * object; the payload is logged at info level before sending.
     */
    public static void sendMQ(AccrualMQMessage message) {
        try {
            String request = SerializationUtils.toJsonString(message);
            logger.info("AccrualMQSender send parameter：" + request);
            send("taxc.common.accrual.accrualList", request);
        } catch (Exception e) {
            // A send or serialization failure is logged with its stack trace and not rethrown.
            logger.error("AccrualMQSender send error!", e);
        }
    }

}
