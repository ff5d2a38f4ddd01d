package kd.fi.v2.fah.optimizor;

import kd.fi.ai.util.SysParamConfig;

/**
 * Switches of the accounting hub, kept as system parameters.
 */
public class FahOptimizeControlPanel {
    /** Whether the voucher template rows were upgraded to multiple languages. */
    public static boolean getCacheVchTemplateMultiLang() {
        return Boolean.parseBoolean(SysParamConfig.get("ai.dap.vchtemplate.multilang", "false"));
    }
}
