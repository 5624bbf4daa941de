/*
 * Publishes a declaration form data synchronization message: the SynchronizeParam is serialized to
 * a JSON string and sent to the fixed queue QUEUE through the inherited MQSender.send.
 */
package kd.taxc.bdtaxr.common.mq.datasynchronize;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.common.mq.MQSender;

/**
 * 申报表单数据同步消息发送
 **/

public class DataSynchronizeMQSender extends MQSender {
    /**
     * 申报表单数据同步消息中间件队列名称
     */
    public static final String QUEUE = "taxc.tam.data.synchronize";

    /**
     * 发送申报表单数据同步消息中间件消息
     * @param params SynchronizeParam
     */
    public static void sendMessage(SynchronizeParam params){
        send(QUEUE,SerializationUtils.toJsonString(params));
    }
}
