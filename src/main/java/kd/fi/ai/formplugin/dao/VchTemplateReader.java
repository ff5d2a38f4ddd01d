package kd.fi.ai.formplugin.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the stored voucher templates.
 */
public class VchTemplateReader {
    private static final String VCH_TEMPLATE = "ai_vchtemplate";

    /** The enabled templates, with their source bill and books. */
    public static DynamicObject[] LoadVchTemplates() {
        return BusinessDataServiceHelper.load(VCH_TEMPLATE, "id,fsourcebill,facctbookid",
            new QFilter[]{new QFilter("enable", "!=", "0")}, "id");
    }
}
