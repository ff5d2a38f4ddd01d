// Stand-in for the host platform (kd.bos): the message queues. A consumer is registered for a
// region's queue, as the host does from an app's queue configuration.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, List<MessageConsumer>> consumers = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }

    public void registerConsumer(String region, String queue, MessageConsumer consumer) {
        consumers.computeIfAbsent(region + "/" + queue, k -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    List<MessageConsumer> consumers(String region, String queue) {
        List<MessageConsumer> list = consumers.get(region + "/" + queue);
        return list == null ? new ArrayList<>() : list;
    }
}
