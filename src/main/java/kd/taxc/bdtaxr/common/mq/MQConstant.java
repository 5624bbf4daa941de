/*
 * Names the region and the queues that tax messages are published to, and groups the
 * element-update and statistics queues as the declare queues.
 */
package kd.taxc.bdtaxr.common.mq;

import java.util.Arrays;
import java.util.List;

/**
 * 消息队列常量
 *
 */
public interface MQConstant {

    String REGION = "taxc";
    String ELEUPDATE_QUEUE = "taxc.common.declare.eleUpdate";
    String STATISTICS_QUEUE = "taxc.common.declare.statistics";
    String TAXABLELIST_DECLARE_QUEUE = "taxc.common.declare.taxableList";
    String TAXABLELIST_DRAFT_QUEUE = "taxc.common.draft.taxableList";
    String ACCRUALLIST_QUEUE = "taxc.common.accrual.accrualList";
    /**
     * Arrays.asList gives a fixed-size list, so adding to or removing from this shared constant
     * throws.
     */
    List<String> DECLARE_QUEUES = Arrays.asList(ELEUPDATE_QUEUE, STATISTICS_QUEUE);
}
