// Stand-in for the Kingdee platform's TX: transactions on the in-memory store (a rollback restores the store).
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
