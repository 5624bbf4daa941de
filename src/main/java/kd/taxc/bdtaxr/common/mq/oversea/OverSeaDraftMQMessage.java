/*
 * Wraps a list of draft rows around the common message fields. OverSeaMQSender sets the topic, the
 * event and this list for each draft-purpose group, then serializes the message to JSON.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

import java.io.Serializable;
import java.util.List;

public class OverSeaDraftMQMessage extends MQCommonMessage implements Serializable{

	private static final long serialVersionUID = 4244502357930900136L;
	private List<OverSeaDraftMQMessageData> overSeaDraftMQMessageData;
	public List<OverSeaDraftMQMessageData> getOverSeaDraftMQMessageData() {
		return overSeaDraftMQMessageData;
	}
	public void setOverSeaDraftMQMessageData(List<OverSeaDraftMQMessageData> overSeaDraftMQMessageData) {
		this.overSeaDraftMQMessageData = overSeaDraftMQMessageData;
	}

}
