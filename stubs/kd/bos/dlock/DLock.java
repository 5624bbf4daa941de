// Stand-in for the Kingdee platform's DLock (distributed lock): one in-process lock table, key to holder.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HELD = new HashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the lock when it is free (or already this object's); false when another holder has it. */
    public boolean tryLock() {
        synchronized (HELD) {
            DLock holder = HELD.get(key);
            if (holder != null && holder != this) {
                return false;
            }
            HELD.put(key, this);
            return true;
        }
    }

    /** Waits until the lock is free, then takes it. */
    public void lock() {
        synchronized (HELD) {
            while (!tryLock()) {
                try {
                    HELD.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (HELD.get(key) == this) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
