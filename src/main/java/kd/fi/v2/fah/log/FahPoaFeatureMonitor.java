package kd.fi.v2.fah.log;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Writes a feature's use (how much data, how long) to the log for the monitoring of the app.
 */
public class FahPoaFeatureMonitor {
    private static final Log LOG = LogFactory.getLog(FahPoaFeatureMonitor.class);

    public static void output(Object context, String featureCode, int dataCount, long cost, String entity,
                              Map<String, String> vars) {
        LOG.info("poa feature " + featureCode + " on " + entity + ": count=" + dataCount + ", cost=" + cost + "ms, " + vars);
    }
}
