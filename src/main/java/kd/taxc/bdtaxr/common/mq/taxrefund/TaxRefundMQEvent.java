/*
 * Names the add, delete and update events; match compares case-insensitively and returns the
 * upper-case constant name, or null.
 */
package kd.taxc.bdtaxr.common.mq.taxrefund;

public enum TaxRefundMQEvent {
	/**
	 * 增加
	 */
	NEW,
	/**
	 * 删除
	 */
	DELETE,
	/**
	 * 修改
	 */
	UPDATE,;

	public static String match(String act) {
		for (TaxRefundMQEvent value : TaxRefundMQEvent.values()) {
			if (value.name().equalsIgnoreCase(act)) {
				return value.name();
			}
		}
		return null;
	}

}
