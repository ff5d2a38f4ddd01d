package kd.fi.ai.formplugin.importhandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.utils.FahEntityMetaHelper;

/**
 * Import of dimension mapping types. An imported row carries its mapping in the factor import
 * entry, as the list's export writes it: per mapping row the dimension value (asstvalue) and, per
 * factor i, the factor (factornumber{i}: a base data entity, or "[2]" and an assistant data group
 * number) and the factor's value number (factorvalue{i}). The handler checks that every row names
 * the same factors, and after the import turns the rows into the factor entry (fieldmapentry) and
 * the mapping entry (entryentity) of the form.
 */
public class AsstDimMapTypeImportHandler {
    private static final String FACTOR_IMPORT = "factorimport";
    private static final String ASST_PREFIX = "[2]";
    private static final int MAX_FACTORS = 10;

    /** Cancels a row whose mapping rows do not all name the same factors, or name more than ten. */
    public void beforeImporChecktData(BeforeImportDataEventArgs e) {
        Object rows = e.getSourceData().get(FACTOR_IMPORT);
        if (!(rows instanceof List) || ((List<?>) rows).isEmpty()) {
            return;
        }
        List<String> first = null;
        for (Object row : (List<?>) rows) {
            List<String> factors = factorNumbers((Map<?, ?>) row);
            if (factors.size() > MAX_FACTORS) {
                e.setCancelMessage(ResManager.loadKDString("目前支持最多10个影响因素。", "AsstDimMapTypeImportHandler_0", "fi-ai-formplugin"));
                e.setCancel(true);
                return;
            }
            if (first == null) {
                first = factors;
            } else if (!first.equals(factors)) {
                e.setCancelMessage(ResManager.loadKDString("各映射行的影响因素须一致，请检查。", "AsstDimMapTypeImportHandler_1", "fi-ai-formplugin"));
                e.setCancel(true);
                return;
            }
        }
    }

    /** Rebuilds the factors and the mapping rows of the model from its factor import rows. */
    public void setSourceDataToModel(IDataModel model, IFormView view) {
        DynamicObjectCollection imported = model.getEntryEntity(FACTOR_IMPORT);
        if (imported == null || imported.isEmpty()) {
            return;
        }
        List<Object[]> factors = new ArrayList<>();
        StringBuilder numbers = new StringBuilder();
        StringBuilder names = new StringBuilder();
        StringBuilder baseData = new StringBuilder();
        StringBuilder asstData = new StringBuilder();
        int base = 0;
        int asst = 0;
        for (String number : factorNumbers(imported.get(0))) {
            String dataType;
            String entityId;
            String name;
            String key;
            if (number.startsWith(ASST_PREFIX)) {
                DynamicObject group = QueryServiceHelper.queryOne("bos_assistantdatagroup", "id,name",
                    new QFilter[]{new QFilter("number", "=", number.substring(ASST_PREFIX.length()))});
                if (group == null) {
                    view.showTipNotification(String.format(ResManager.loadKDString("辅助资料“%s”不存在。",
                        "AsstDimMapTypeImportHandler_2", "fi-ai-formplugin"), number.substring(ASST_PREFIX.length())));
                    return;
                }
                dataType = "1";
                entityId = String.valueOf(group.getLong("id"));
                name = group.getString("name");
                key = "asstfactor" + asst++;
                asstData.append(asstData.length() == 0 ? "" : ",").append(entityId);
            } else {
                dataType = "0";
                entityId = number;
                name = FahEntityMetaHelper.getEntityName(number);
                key = "basefactor" + base++;
                baseData.append(baseData.length() == 0 ? "" : ",").append(entityId);
            }
            factors.add(new Object[]{dataType, entityId, name, key});
            numbers.append(numbers.length() == 0 ? "" : ",").append(entityId);
            names.append(names.length() == 0 ? "" : ",").append(name);
        }
        model.setValue("factorvalue", numbers.toString());
        model.setValue("factorname", names.toString());
        model.setValue("factorvalue_basedata", baseData.toString());
        model.setValue("factorvalue_asstdata", asstData.toString());
        model.deleteEntryData("fieldmapentry");
        for (Object[] f : factors) {
            int row = model.createNewEntryRow("fieldmapentry");
            model.setValue("datatype", f[0], row);
            model.setValue("entityid", f[1], row);
            model.setValue("fieldname", new LocaleString((String) f[2]), row);
            model.setValue("fieldkey", f[3], row);
        }
        DynamicObject asstacttype = (DynamicObject) model.getValue("asstacttype");
        String valueType = asstacttype == null ? null : asstacttype.getString("valuetype");
        List<DynamicObject> rows = new ArrayList<>(imported);
        model.deleteEntryData("entryentity");
        for (DynamicObject source : rows) {
            int row = model.createNewEntryRow("entryentity");
            for (int i = 0; i < factors.size(); i++) {
                model.setItemValueByNumber((String) factors.get(i)[3], source.getString("factorvalue" + i), row);
            }
            String value = source.getString("asstvalue");
            if ("1".equals(valueType)) {
                model.setItemValueByNumber("asstfield", value, row);
            } else if ("2".equals(valueType)) {
                model.setItemValueByNumber("asstfield_asst", value, row);
            } else if ("3".equals(valueType)) {
                model.setValue("asstfield_text", value, row);
            }
        }
        model.deleteEntryData(FACTOR_IMPORT);
    }

    /** The factors a factor import row names, in their order. */
    private static List<String> factorNumbers(Object row) {
        List<String> out = new ArrayList<>();
        for (int i = 0; ; i++) {
            Object number = row instanceof DynamicObject
                ? (((DynamicObject) row).containsProperty("factornumber" + i) ? ((DynamicObject) row).get("factornumber" + i) : null)
                : ((Map<?, ?>) row).get("factornumber" + i);
            if (number == null || number.toString().isEmpty()) {
                return out;
            }
            out.add(number.toString());
        }
    }
}
