package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.entity.MultiLangEnumBridge;

/**
 * The status of one import of value sets or value mappings, as its import log keeps it.
 */
public enum ImportLogStatusEnum {
    PROCESSING("0", new MultiLangEnumBridge("导入中", "ImportLogStatusEnum_0", "fi-ai-common")),
    SUCCEED("1", new MultiLangEnumBridge("导入成功", "ImportLogStatusEnum_1", "fi-ai-common")),
    FAILED("2", new MultiLangEnumBridge("导入失败", "ImportLogStatusEnum_2", "fi-ai-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    ImportLogStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
