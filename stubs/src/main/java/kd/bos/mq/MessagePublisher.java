// Stand-in for the host platform (kd.bos): sends messages to one queue; the stand-in queue
// delivers each at once, in process, to the queue's consumers, and records it. A consumer's failure
// is recorded and does not reach the publisher, as with a real queue.
package kd.bos.mq;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.standin.Recorder;

public class MessagePublisher implements AutoCloseable {
    private static final AtomicLong IDS = new AtomicLong();

    private final String region;
    private final String queue;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        String id = String.valueOf(IDS.incrementAndGet());
        Recorder.add("mq: " + region + "/" + queue + " <- " + message);
        for (MessageConsumer consumer : MQFactory.get().consumers(region, queue)) {
            try {
                consumer.onMessage(message, id);
            } catch (RuntimeException e) {
                Recorder.add("mq: " + region + "/" + queue + " consumer " + consumer.getClass().getName() + " failed: " + e);
            }
        }
    }

    @Override
    public void close() {
    }
}
