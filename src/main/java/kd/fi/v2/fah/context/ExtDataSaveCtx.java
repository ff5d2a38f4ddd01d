/*
 * Holds the state of one save of external data. initCtx sets the model number, the org and the
 * model's cached configuration. Checks report messages through addError, and
 * addSuccessOrFailedExtDataSdo then files each data object as passed or failed by whether it has
 * messages. The sdo helper is built around this context, and the converter helper and parsed
 * entities are kept here so that every step of the save shares them. The getters hand out the live
 * lists and maps held in the fields.
 */
package kd.fi.v2.fah.context;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.utils.ExtDataSdoHelper;
import kd.fi.v2.fah.validator.MsgInfo;

/**
 * What one save of external data works with: the model, the org, the parsed data and the
 * messages of its checks, and which data passed them.
 */
public class ExtDataSaveCtx {
    private String currentModelNum;
    private Long orgId;
    private DataModelCfg modelCfg;
    private final ExtDataSdoHelper extDataSdoHelper = new ExtDataSdoHelper(this);
    private final ExtDataConverterHelper converterHelper = new ExtDataConverterHelper();
    private final Map<String, ExtendedDataEntity> extData = new LinkedHashMap<>();
    /**
     * Keyed by identity, so two data objects that compare equal still keep their own messages;
     * addSuccessOrFailedExtDataSdo must get the same instance that addError got.
     */
    private final Map<SimpleDynamicObject, List<MsgInfo>> errors = new IdentityHashMap<>();
    private final List<MsgInfo> allErrors = new ArrayList<>();
    private final List<MsgInfo> errorsNeedSave = new ArrayList<>();
    /**
     * Both maps group data objects by model number and keep the order in which each model was
     * first filed.
     */
    private final Map<String, List<SimpleDynamicObject>> successSdoMap = new LinkedHashMap<>();
    private final Map<String, List<SimpleDynamicObject>> failedSdoMap = new LinkedHashMap<>();

    public void initCtx(String modelNum, Long orgId) {
        this.currentModelNum = modelNum;
        this.orgId = orgId;
        // The configuration comes from the cache by model number, so call this before getModelCfg
        // is used.
        this.modelCfg = (DataModelCfg) FAHDataCacheMgr.instance.getDataModelCfgCacheService().loadFromCache(modelNum);
    }

    public String getCurrentModelNum() {
        return currentModelNum;
    }

    public Long getOrgId() {
        return orgId;
    }

    public DataModelCfg getModelCfg() {
        return modelCfg;
    }

    public ExtDataSdoHelper getExtDataSdoHelper() {
        return extDataSdoHelper;
    }

    public ExtDataConverterHelper getConverterHelper() {
        return converterHelper;
    }

    public void addExtData(String dataNumber, ExtendedDataEntity entity) {
        extData.put(dataNumber, entity);
    }

    public ExtendedDataEntity getExtData(String dataNumber) {
        return extData.get(dataNumber);
    }

    /** A check's message about the data. */
    public void addError(SimpleDynamicObject sdo, String msg) {
        // An id that is not a Number, such as a missing one, is stored as null in the message; the
        // number field is cast to String.
        Object id = sdo.get("id");
        MsgInfo info = new MsgInfo(sdo.getModelNumber(), (String) sdo.get("number"),
            id instanceof Number ? ((Number) id).longValue() : null, msg);
        errors.computeIfAbsent(sdo, k -> new ArrayList<>()).add(info);
        allErrors.add(info);
    }

    /**
     * Files the data as passed when its checks gave no message, else as failed; the messages of
     * failed data that is saved anyway (saveDefault) are kept to be saved with it.
     */
    public void addSuccessOrFailedExtDataSdo(SimpleDynamicObject sdo, boolean saveDefault) {
        List<MsgInfo> own = errors.get(sdo);
        // No entry and an empty list both count as passed; e.g. data never given to addError goes
        // into successSdoMap.
        if (own == null || own.isEmpty()) {
            successSdoMap.computeIfAbsent(sdo.getModelNumber(), k -> new ArrayList<>()).add(sdo);
            return;
        }
        failedSdoMap.computeIfAbsent(sdo.getModelNumber(), k -> new ArrayList<>()).add(sdo);
        // allErrors already holds these messages; errorsNeedSave keeps only those of failed data
        // that is saved anyway, so the two lists can differ.
        if (saveDefault) {
            errorsNeedSave.addAll(own);
        }
    }

    public List<MsgInfo> getAllErrorMsgInfo() {
        return allErrors;
    }

    public List<MsgInfo> getAllErrorMsgInfoNeedSave() {
        return errorsNeedSave;
    }

    public Map<String, List<SimpleDynamicObject>> getAllSuccessExtDataSdoMap() {
        return successSdoMap;
    }

    public Map<String, List<SimpleDynamicObject>> getAllFailedExtDataSdoMap() {
        return failedSdoMap;
    }
}
