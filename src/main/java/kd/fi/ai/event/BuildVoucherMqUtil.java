package kd.fi.ai.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * Hands external data on to voucher generation through the message queue.
 */
public class BuildVoucherMqUtil {
    private static final String REGION = "fi";
    private static final String QUEUE = "fi.ai.buildvoucher";
    private static final String EVENT_ENTITY = "ai_event";

    /** Asks voucher generation to make the vouchers of these events. */
    public static void buildVoucherByMq(List<Object> eventIds) {
        if (eventIds == null || eventIds.isEmpty()) {
            return;
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("billtype", EVENT_ENTITY);
        message.put("ids", new ArrayList<>(eventIds));
        try (MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, QUEUE)) {
            publisher.publish(JSON.toJSONString(message));
        }
    }
}
