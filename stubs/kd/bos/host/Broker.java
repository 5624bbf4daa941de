// Part of the stand-in host (not a Kingdee class): the in-memory message broker behind MQFactory,
// queue to the messages published on it, in order; each publish is also recorded for the host log.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Broker {

    private static final Map<String, List<Object>> QUEUES = new LinkedHashMap<>();

    private Broker() {
    }

    public static synchronized void publish(String region, String queue, Object message) {
        QUEUES.computeIfAbsent(queue, k -> new ArrayList<>()).add(message);
        HostLog.record("mq " + region + "/" + queue + ": " + message);
    }

    /** The messages published on a queue so far. */
    public static synchronized List<Object> messages(String queue) {
        return new ArrayList<>(QUEUES.getOrDefault(queue, new ArrayList<>()));
    }

    public static synchronized Map<String, List<Object>> queues() {
        return new LinkedHashMap<>(QUEUES);
    }

    public static synchronized void clear() {
        QUEUES.clear();
    }
}
