package kd.taxc.bdtaxr.common.mq.taxrefund;

/**
 * @description 消息类型
 */
public enum TaxRefundMQType {

    /**
     * 存量退税实际申报金额信息
     */
    TAX_REFUND,;

}
