/*
 * Publishes messages to named queues in the taxc region. A raw string goes straight to a new
 * publisher. A list of extended messages first gets its rows written to the local message table,
 * where each message is also given its id. Each message is then turned into JSON and published one
 * at a time. Publish failures are logged and not rethrown, and each publisher is closed in a
 * finally block.
 */
package kd.taxc.bdtaxr.common.mq;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.taxc.bdtaxr.common.mq.messagebuilder.ExtendedMQMessage;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

public class MQSender {
    private static final Log logger = LogFactory.getLog(MQSender.class);
    /**
     * A publisher is created per call, so sending many strings opens and closes one publisher for
     * each.
     */
    public static void send(String queue, String message) {
        MessagePublisher pub = MQFactory.get().createSimplePublisher(MQConstant.REGION,queue);
        try{
            logger.info("enter MQSender send to:{}",queue);
            logger.info(message);
            pub.publish(message);
        }catch (Exception e){
            logger.error(e.getMessage());
        }finally {
            pub.close();
        }
    }

    public static void send(List<ExtendedMQMessage> extendedMQMessages) {
        // This must run before the loop, because it sets each messageId that the JSON sent later
        // carries. If the insert fails, the error is only logged and the messages are still sent.
        insertLocalMessage(extendedMQMessages);
        for(ExtendedMQMessage extendedMQMessage:extendedMQMessages){
            send(extendedMQMessage);
        }
    }

    private static void send(ExtendedMQMessage extendedMQMessage){
        MessagePublisher pub = MQFactory.get().createSimplePublisher(MQConstant.REGION,extendedMQMessage.getQueue());
        try{
            // Serialization is inside the try, so a message that cannot become JSON is logged and
            // skipped, and the loop moves on.
            String messageJSON = JsonUtil.toJson(extendedMQMessage.getMessage());
            logger.info("enter MQSender send to:{}",extendedMQMessage.getQueue());
            logger.info(messageJSON);
            pub.publish(messageJSON);
        }catch (Exception e){
            logger.error(e.getMessage(),e);
        }finally {
            pub.close();
        }
    }

    // 为每条消息分配ID并写入本地消息表，记录一天后过期
    private static void insertLocalMessage(List<ExtendedMQMessage> extendedMQMessages) {
        try {
            List<Object[]> paramsList = new ArrayList<>(10);
            // One id is drawn per message, so ids[i] belongs to the message at index i.
            long[] ids = DB.genLongIds("t_bdtaxr_localmessage", extendedMQMessages.size());
            int size = extendedMQMessages.size();
            for (int i = 0; i < size; i++) {
                Long messageId = ids[i];
                extendedMQMessages.get(i).getMessage().setMessageId(messageId);
                Date createTime = new Date();
                Date expireTime = DateUtils.addDay(createTime, 1);
                Object[] params = new Object[]{
                        messageId,
                        "MQMessage",
                        createTime,
                        expireTime,
                };
                paramsList.add(params);
            }
            // An empty input list leaves no rows, so the batch insert is skipped.
            if (paramsList.size() > 0) {
                String insertSql = "INSERT INTO T_BDTAXR_LOCALMESSAGE (FID,FTYPE,FCREATETIME,FEXPIRETIME) values (?,?,?,?) ";
                DB.executeBatch(DBRoute.of(MQConstant.REGION), insertSql, paramsList);
            }
        } catch (Exception e) {
            logger.error("insertLocalMessage error:" + e.getMessage(), e);
        }
    }
}
