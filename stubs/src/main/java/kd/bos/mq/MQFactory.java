// Stand-in for the Kingdee platform's MQFactory: the message queue is not here; what is published is kept by
// region and queue (getPublished) for the host to read.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, List<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        List<Object> messages = queues.computeIfAbsent(region + "/" + queue, k -> new CopyOnWriteArrayList<>());
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                messages.add(message);
            }

            @Override
            public void close() {
            }
        };
    }

    /** The messages published to the queue of the region, oldest first. */
    public List<Object> getPublished(String region, String queue) {
        return new ArrayList<>(queues.getOrDefault(region + "/" + queue, new ArrayList<>()));
    }

    public void reset() {
        queues.clear();
    }
}
