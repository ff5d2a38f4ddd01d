// Stand-in for the host platform (kd.bos): the message queues. A consumer is registered for a
// region's queue, as the host does from an app's queue configuration: when the queues are first
// used, every "mq/queues.xml" on the class path is read
// (<mqconfig><region name=".."><queue name=".." consumer="class"/></region></mqconfig>).
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    static final String CONFIG = "mq/queues.xml";

    private final Map<String, List<MessageConsumer>> consumers = new ConcurrentHashMap<>();
    private boolean configured;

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
        configure();
        List<MessageConsumer> list = consumers.get(region + "/" + queue);
        return list == null ? new ArrayList<>() : list;
    }

    /** Registers the consumers that the apps' queue configuration files name, once. */
    private synchronized void configure() {
        if (configured) {
            return;
        }
        configured = true;
        try {
            Enumeration<URL> files = MQFactory.class.getClassLoader().getResources(CONFIG);
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                try (InputStream in = file.openStream()) {
                    NodeList regions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getDocumentElement().getElementsByTagName("region");
                    for (int i = 0; i < regions.getLength(); i++) {
                        Element region = (Element) regions.item(i);
                        NodeList queues = region.getElementsByTagName("queue");
                        for (int j = 0; j < queues.getLength(); j++) {
                            Element queue = (Element) queues.item(j);
                            Object consumer = Class.forName(queue.getAttribute("consumer")).getDeclaredConstructor().newInstance();
                            registerConsumer(region.getAttribute("name"), queue.getAttribute("name"), (MessageConsumer) consumer);
                        }
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException | javax.xml.parsers.ParserConfigurationException
                 | org.xml.sax.SAXException e) {
            throw new IllegalStateException("cannot read the queue configuration " + CONFIG, e);
        }
    }
}
