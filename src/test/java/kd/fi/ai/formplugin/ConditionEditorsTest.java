package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.standin.HostRunner;

class ConditionEditorsTest {
    /** The runner's start (its main) on a thread of its own, as the README's command runs it. */
    private static String start(String scenario) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Thread t = new Thread(() -> {
                try {
                    HostRunner.main(new String[]{"scenarios/" + scenario + ".json"});
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            t.start();
            t.join();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void conditionEditorsOpenFromTheStartAndTheirFilterGridsShowTheModelsFields() throws Exception {
        String event = start("event-condition");
        assertFalse(event.contains("error:"), event);
        // the filter grid asks for its entity and gets the event class's type, with its captions
        assertTrue(event.contains("filter grid ffiltergrid: 1 rows: 单据编号 包含 'SO'"), event);
        String model = start("extdata-condition");
        assertFalse(model.contains("error:"), model);
        assertTrue(model.contains("filter grid ffiltergrid: 1 rows: 客户 不为空"), model);
    }
}
