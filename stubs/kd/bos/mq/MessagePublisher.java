// Stand-in for the Kingdee platform's MessagePublisher: publishes to one queue of the in-memory broker.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
