// Stand-in for the Kingdee platform's MessagePublisher: publishes messages to one queue of a region.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
