/*
 * Runs the performance-test buttons, which time inserts, rebuild dispatch field settings and run
 * JSON tasks. The test checks both the run's output and what the buttons print to the console. The
 * header and line queries read zero rows afterwards.
 */
package kd.fi.v2.fah.formplugin.devtools;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PerformanceTestScreensTest {

    @Test
    void testButtonsMeasureInsertRebuildDispatchSettingsAndRunJsonTasks() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        String out;
        // System.out is swapped for a buffer so the per-task lines printed during the run can be
        // checked. The finally block restores it even if the run throws.
        System.setOut(new PrintStream(printed, true));
        try {
            out = run("performance-test");
        } finally {
            System.setOut(console);
        }
        assertTrue(step(out, 4).contains("model: message = JDBC insert time:0.0"), out);
        assertTrue(step(out, 5).contains("sql row: {headers=0}"), out);
        // only the config row of the scheme's own org; the scheme without in-params keeps its setting
        assertTrue(step(out, 7).contains("{fid=1001, ffieldsetting={\"zones\":[{\"enable\":true,\"fieldSettings\":[{\"dbfield\":\"fcustomer\",\"fieldname\":\"客户\""), out);
        assertTrue(step(out, 7).contains("{fid=1002, ffieldsetting=old}"), out);
        // The printed lines must run from task 1 to task 40.
        String console1 = printed.toString(StandardCharsets.UTF_8);
        assertTrue(console1.contains("taskNo:1 redis:") && console1.contains("taskNo:40 redis:"), console1);
        assertTrue(step(out, 10).contains("result: taskNo:7 redis: seailize time:") && step(out, 10).contains("DB query time："), out);
        assertTrue(step(out, 11).contains("sql row: {lines=0}"), out);
    }
}
