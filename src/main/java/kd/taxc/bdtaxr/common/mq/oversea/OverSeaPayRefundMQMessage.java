/*
 * Carries pay/refund rows together with the common message fields. OverSeaMQSender puts every
 * record of one call into a single message with the OVERSEAPAYFUND topic before serializing it.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

import java.io.Serializable;
import java.util.List;

public class OverSeaPayRefundMQMessage extends MQCommonMessage implements Serializable {
	private static final long serialVersionUID = -6450778875387631485L;
	
	private List<OverSeaPayRefundMQMessageData> overSeaPayRefundMQMessageData;

	public List<OverSeaPayRefundMQMessageData> getOverSeaPayRefundMQMessageData() {
		return overSeaPayRefundMQMessageData;
	}

	public void setOverSeaPayRefundMQMessageData(List<OverSeaPayRefundMQMessageData> overSeaPayRefundMQMessageData) {
		this.overSeaPayRefundMQMessageData = overSeaPayRefundMQMessageData;
	}
}
