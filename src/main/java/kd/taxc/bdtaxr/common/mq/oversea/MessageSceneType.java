/*
 * Names downstream business scenes; OverSeaMQSender sends some constant names as message topics.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

/**
 * 下游业务场景类型
 */
public enum MessageSceneType {
	DECLARE,DRAFT,PAY,FINANCIAL,INVOICE,OVERSEADRAFT,OVERSEAPAYFUND,ACCRUALDRAFT,PROVISTON,PROVISTONCOMPARE
}
