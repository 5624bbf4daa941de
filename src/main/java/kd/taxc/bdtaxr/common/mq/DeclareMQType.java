/*
 * Plain enum constants that label message categories, carrying no data.
 */
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQType {

    DECLARE,
    DRAFT,
    PAY,
    FINANCIAL,
    INVOICE,
    TAX_REFUND,
    DeclareMQType {}

}
