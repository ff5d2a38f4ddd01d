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

    /**
     * Whether a base data field of an external data model may have a default value chosen from
     * its data; on unless switched off.
     */
    public static boolean isBasePropDefaultValue_Enabled() {
        return Boolean.parseBoolean(SysParamConfig.get("fah.extdata.baseprop.defvalue.enabled", "true"));
    }
}
