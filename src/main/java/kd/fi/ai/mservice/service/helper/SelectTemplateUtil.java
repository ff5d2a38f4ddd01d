package kd.fi.ai.mservice.service.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VCHTemplate;

/**
 * Picks the voucher templates that the bills of a source bill type may be built with.
 */
public class SelectTemplateUtil {
    private static final String VCH_TEMPLATE = "ai_vchtemplate";

    /**
     * The stored templates that pass the filters, each read from its fxml with its id and creating
     * org, in id order; none when there are no bills to build.
     */
    @SuppressWarnings("unchecked")
    public static List<VCHTemplate> getTemplateToList(String billEntityNumber, Set<Object> billIds, List<QFilter> filters) {
        List<VCHTemplate> templates = new ArrayList<>();
        if (billIds == null || billIds.isEmpty()) {
            return templates;
        }
        for (DynamicObject row : BusinessDataServiceHelper.load(VCH_TEMPLATE, "id,fxml,fxmllang,createorg",
            filters.toArray(new QFilter[0]), "id")) {
            String fxml = row.getString("fxml");
            if (StringUtils.isBlank(fxml)) {
                continue;
            }
            VCHTemplate template = VCHTemplate.deserializeFromString(fxml, (ILocaleValue<String>) row.get("fxmllang"));
            template.setId(row.getLong("id"));
            DynamicObject createOrg = row.getDynamicObject("createorg");
            template.setCreateOrgId(createOrg == null ? null : createOrg.getLong("id"));
            templates.add(template);
        }
        return templates;
    }
}
