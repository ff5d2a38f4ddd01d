package kd.fi.ai.dap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The voucher generation settings of source bills, read once from ai_dapconfig and kept until a
 * change clears them.
 */
public class DapCache {
    private static final String EVENT_CLASS = "ai_eventclass";
    private static final Map<String, DapConfig> CONFIGS = new ConcurrentHashMap<>();

    private static String key(String entity, long eventClassId) {
        return EVENT_CLASS.equals(entity) ? entity + "#" + eventClassId : entity;
    }

    /** The settings of the bill, a fresh (not taking part) setting when it has none. */
    public static DapConfig getDapConfigCache(String entity) {
        return getDapConfigCache(entity, 0L);
    }

    /** The settings of the bill, or of the event class for "ai_eventclass". */
    public static DapConfig getDapConfigCache(String entity, Long eventClassId) {
        long eventClass = eventClassId == null ? 0L : eventClassId;
        return CONFIGS.computeIfAbsent(key(entity, eventClass), k -> {
            QFilter filter = EVENT_CLASS.equals(entity) ? new QFilter("eventclass", "=", eventClass)
                : new QFilter("billentity", "=", entity);
            DynamicObject row = BusinessDataServiceHelper.loadSingle("ai_dapconfig",
                "id,billentity,eventclass,isdap,bizorgfields,vchdatefields", new QFilter[]{filter});
            DapConfig cg = row == null ? new DapConfig() : DapConfig.of(row);
            return cg;
        });
    }

    public static void clearDapConfigCacheByEntity(String entity, long eventClassId) {
        CONFIGS.remove(key(entity, eventClassId));
    }

    public static void clearDapConfigCache() {
        CONFIGS.clear();
    }

    /** The books of the apps' business book entities, by app number (rows of ai_appbookconfig). */
    public static final Map<String, kd.fi.ai.AppBookConfig> appConfig = new ConcurrentHashMap<String, kd.fi.ai.AppBookConfig>() {
        private static final long serialVersionUID = 1L;

        @Override
        public kd.fi.ai.AppBookConfig get(Object appNumber) {
            kd.fi.ai.AppBookConfig config = super.get(appNumber);
            if (config == null && appNumber != null) {
                DynamicObject row = BusinessDataServiceHelper.loadSingle("ai_appbookconfig", "id,bookentity,booktypefield",
                    new QFilter[]{new QFilter("appnumber", "=", appNumber)});
                if (row != null) {
                    config = new kd.fi.ai.AppBookConfig();
                    config.appNumber = appNumber.toString();
                    config.bookEntity = row.getString("bookentity");
                    config.bookEntityTypeField = row.getString("booktypefield");
                    put(appNumber.toString(), config);
                }
            }
            return config;
        }
    };

    /** The bill's settings when it takes part in voucher generation, else null. */
    public static DapConfig getDapConfig(String entity, long bizOrgId) {
        DapConfig cg = getDapConfigCache(entity);
        return cg.isDap() ? cg : null;
    }

    /** The bill's business book field of its settings ("billbookfield"), or null. */
    public static String getBillBookField(String entity) {
        DynamicObject row = configRow(entity);
        return row == null ? null : row.getString("billbookfield");
    }

    /** The bill's book type field of its settings ("billbooktypefield"), or null. */
    public static String getBillBookTypeField(String entity) {
        DynamicObject row = configRow(entity);
        return row == null ? null : row.getString("billbooktypefield");
    }

    /** The number of the app the bill belongs to. */
    public static String getBillEntityAppNumber(String entity) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_entityobject");
        DynamicObject app = bill == null ? null : bill.getDynamicObject("bizappid");
        return app == null ? null : app.getString("number");
    }

    private static DynamicObject configRow(String entity) {
        return BusinessDataServiceHelper.loadSingle("ai_dapconfig", "id,billbookfield,billbooktypefield",
            new QFilter[]{new QFilter("billentity", "=", entity)});
    }

    private static final Map<Long, kd.fi.ai.VCHTemplate> TEMPLATES = new ConcurrentHashMap<>();

    /** The template read from its stored JSON (fxml), kept until cleared. */
    public static kd.fi.ai.VCHTemplate getTemplate(long templateId, String fxml) {
        return TEMPLATES.computeIfAbsent(templateId, id -> kd.fi.ai.VCHTemplate.deserializeFromString(fxml, null));
    }

    public static void clearTemplateCache(Long templateId) {
        if (templateId != null) {
            TEMPLATES.remove(templateId);
        }
    }

    /** Adds to the bill's settings the org field and the voucher date field the template reads. */
    public static void loadingBizField(kd.fi.ai.VCHTemplate template, DapConfig cfg) {
        if (template == null || cfg == null) {
            return;
        }
        String orgField = template.getAcctOrgSet();
        if (orgField != null && !orgField.trim().isEmpty() && !cfg.getBizOrgFields().contains(orgField)) {
            cfg.getBizOrgFields().add(orgField);
        }
        String dateField = template.getVchDateSet();
        if (dateField != null && !dateField.trim().isEmpty() && !cfg.getVoucherDateFields().contains(dateField)) {
            cfg.getVoucherDateFields().add(dateField);
        }
    }

    /** Keeps the settings as the cached settings of the bill (of the event class for "ai_eventclass"). */
    public static void updateDapConfigCache(String entity, long eventClassId, DapConfig cfg) {
        if (entity != null && cfg != null) {
            CONFIGS.put(key(entity, eventClassId), cfg);
        }
    }
}
