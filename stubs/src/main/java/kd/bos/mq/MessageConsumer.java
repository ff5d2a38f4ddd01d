// Stand-in for the host platform (kd.bos): takes the messages of a queue.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId);
}
