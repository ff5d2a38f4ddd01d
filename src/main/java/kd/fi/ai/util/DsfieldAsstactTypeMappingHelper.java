/*
 * Pairs records of a data-source field's base data with records of an accounting dimension type's
 * value source that share the same code, for bulk mapping. Each side is queried as a DataSet of id
 * plus the entity's number property, limited by the caller's filters and a base-data filter for
 * orgId. The two sides are then inner-joined on fieldName. Only a fieldName of "number" yields a
 * mapping property; any other value ends in a KDBizException.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.formplugin.DSField;

/**
 * <p>
 * ds字段和核算维度类型业务批量映射辅助类
 * </p>
 *
 */
public class DsfieldAsstactTypeMappingHelper {

    private String fieldName;
    private DSField ds;
    private List<QFilter> dsFilters;
    private DynamicObject asstactType;
    private List<QFilter> aTFilters;
    private Long orgId;

    public DsfieldAsstactTypeMappingHelper(String fieldName, DSField ds, List<QFilter> dsFilters, DynamicObject asstactType, List<QFilter> aTFilters, Long orgId) {
        this.fieldName = fieldName;
        this.ds = ds;
        // Null filter lists become empty lists, while non-null lists are kept by reference. The
        // query methods append to them, so each call to mappingFinish adds its org and group
        // filters to the caller's lists again.
        this.dsFilters = dsFilters == null ? new ArrayList<>() : dsFilters;
        this.asstactType = asstactType;
        this.aTFilters = aTFilters == null ? new ArrayList<>() : aTFilters;
        this.orgId = orgId;
    }

    /**
     * 开始映射，返回映射结果
     */
    public DataSet mappingFinish() {

        // The dimension side is opened first. If the data-source query throws, that side is closed
        // before the exception is rethrown. The joined DataSet is returned open, for the caller to
        // close.
        DataSet asstactTypeDs = getATDataSet();
        DataSet dsDs;
        try {
            dsDs = getDsDataSet();
        } catch (RuntimeException e) {
            asstactTypeDs.close();
            throw e;
        }
        // Inner join: a data-source record with no dimension record of the same code is left out,
        // and only the two id columns are kept.
        DataSet result = dsDs.join(asstactTypeDs, JoinType.INNER).on(fieldName, fieldName).select(new String[]{"asstact", "ds"}).finish();
        return result;
    }


    /**
     * 根据核算维度类型获取其值来源资料的DataSet
     *
     * @return 资料id（asstact）及编码字段
     */
    private DataSet getATDataSet() {

        DynamicObject valueSource = asstactType.getDynamicObject("valuesource");
        String formId = valueSource.getString("number");

        // A value type of "3" is rejected before any query runs.
        if ("3".equals(asstactType.getString("valuetype"))) {
            throw new KDBizException(ResManager.loadKDString("此核算维度类型不支持自动映射。", "DsfieldAsstactTypeMappingHelper_2", "fi-ai-formplugin"));
        }

        // Multi-parent assistant data is read from the detail entity, limited to the group given
        // by the dimension type's assistanttype_id.
        if ("bos_assistantdatagroup".equals(formId)) { //多父级辅助资料
            formId = "bos_assistantdata_detail";
            Object typeId = asstactType.get("assistanttype_id");
            aTFilters.add(new QFilter("group", "=", typeId)); // 过滤某个多父级的
        }

        BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(formId);
        String mappingProp = "";
        if ("number".equals(fieldName)) {
            mappingProp = type.getNumberProperty();
        }
        // Reached with an empty property for any fieldName other than "number", or when the entity
        // has no number property.
        if (mappingProp == null || mappingProp.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：“%s”缺少编码字段，无法自动映射。", "DsfieldAsstactTypeMappingHelper_3", "fi-ai-formplugin"), formId));
        }
        // Appends the base-data filter for formId and orgId to the caller's list.
        aTFilters.add(BaseDataServiceHelper.getBaseDataFilter(formId, orgId));

        return QueryServiceHelper.queryDataSet(DsfieldAsstactTypeMappingHelper.class.getName() + ".getATDataSet", formId, "id asstact," + mappingProp, aTFilters.toArray(new QFilter[0]), null);
    }

    /**
     * 获取ds字段对应资料的DataSet
     *
     * @return 资料id（ds）及编码字段
     */
    private DataSet getDsDataSet() {

        String formId = ds.getEntityId();
        // Unlike the dimension side, switching to the detail entity here adds no group filter.
        formId = "bos_assistantdatagroup".equals(formId) ? "bos_assistantdata_detail" : formId;

        BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(formId);

        String mappingProp = "";
        if ("number".equals(fieldName)) {
            mappingProp = type.getNumberProperty();
        }

        if (mappingProp == null || mappingProp.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：“%s”缺少编码字段，无法自动映射。", "DsfieldAsstactTypeMappingHelper_3", "fi-ai-formplugin"), formId));
        }

        // The data-source entity must also have a database table alias, or no mapping is
        // attempted.
        if (StringUtils.isBlank(type.getAlias())) {
            throw new KDBizException(String.format(ResManager.loadKDString("表单：“%s”缺少数据库表，无法自动映射。", "DsfieldAsstactTypeMappingHelper_4", "fi-ai-formplugin"), formId));
        }
        dsFilters.add(BaseDataServiceHelper.getBaseDataFilter(formId, orgId));

        return QueryServiceHelper.queryDataSet(DsfieldAsstactTypeMappingHelper.class.getName() + ".getATDataSet", formId, "id ds," + mappingProp, dsFilters.toArray(new QFilter[0]), null);
    }

}
