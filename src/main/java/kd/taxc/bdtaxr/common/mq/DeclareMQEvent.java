/*
 * Lists the declaration events sent over the message queue and maps free-form action text to an
 * event name.
 */
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQEvent {
    AUDIT,UNAUDIT,SUBMIT,UNSUBMIT,SAVE,IMPORT,DELETE,PAY,CANCELPAY,APPLY,CANCELAPPLY, FASTPAY, UNPAYREFUND, PAYREFUND, INVALID,RECTIFY, DIRECTDECLARE, DIRECTPAY, DIRECTUNDO;
    /**
     * Matching ignores case: "audit" returns "AUDIT", and null or unknown text returns null.
     */
    public static String match(String act) {
        for (DeclareMQEvent value : DeclareMQEvent.values()) {
            if (value.name().equalsIgnoreCase(act)){
                return value.name();
            }

        }
        return null;
    }
}
