// Stand-in for the Kingdee platform's MQFactory: publishers over the in-memory broker (kd.bos.host.Broker).
package kd.bos.mq;

import kd.bos.host.Broker;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher closed: " + queue);
                }
                Broker.publish(region, queue, message);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
