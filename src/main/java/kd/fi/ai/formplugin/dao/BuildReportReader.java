package kd.fi.ai.formplugin.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the voucher build reports: the report of one bill's voucher, and the head of the new report.
 */
public class BuildReportReader {
    private static final String BUILD_REPORT = "ai_buildreport";
    private static final String NEW_BUILD_REPORT_HEAD = "ai_newbuildreporthead";

    /** The report, or null when there is none with the id. */
    public static DynamicObject loadBuildReportById(Long id) {
        return load(BUILD_REPORT, id);
    }

    /** The head of the new report, or null when there is none with the id. */
    public static DynamicObject loadBuildNewReportById(Long id) {
        return load(NEW_BUILD_REPORT_HEAD, id);
    }

    private static DynamicObject load(String entity, Long id) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("id", "=", id)});
    }
}
