package kd.fi.ai.dap;

import kd.fi.ai.VCHTemplate;

/**
 * Prepares a stored template for the current language. The template keeps its texts (description,
 * expression translations) as texts per language, so each reader takes the current language's
 * text from them; nothing needs to be rewritten.
 */
public class DapCacheMultiLangProcessUtil {
    public static VCHTemplate processTemplateLang(VCHTemplate template) {
        return template;
    }
}
