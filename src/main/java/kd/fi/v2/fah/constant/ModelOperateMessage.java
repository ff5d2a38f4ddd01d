package kd.fi.v2.fah.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * The operations of the data model list that only models of the new app support, with the tip a
 * model of the old app gets; null for an operation both kinds support.
 */
public class ModelOperateMessage {

    public static String getMessage(String operateKey) {
        if (operateKey == null) {
            return null;
        }
        switch (operateKey) {
            case "publish":
                return ResManager.loadKDString("旧模型不支持发布。", "ModelOperateMessage_0", "fi-ai-formplugin", new Object[0]);
            case "enabledonothing":
            case "disenable":
                return ResManager.loadKDString("旧模型不支持启用、禁用。", "ModelOperateMessage_1", "fi-ai-formplugin", new Object[0]);
            case "jsonexample":
                return ResManager.loadKDString("旧模型不支持生成Json示例。", "ModelOperateMessage_2", "fi-ai-formplugin", new Object[0]);
            case "viewtablename":
                return ResManager.loadKDString("旧模型不支持查看表名。", "ModelOperateMessage_3", "fi-ai-formplugin", new Object[0]);
            case "versionrecord":
                return ResManager.loadKDString("旧模型没有版本记录。", "ModelOperateMessage_4", "fi-ai-formplugin", new Object[0]);
            case "export":
                return ResManager.loadKDString("旧模型不支持迁出。", "ModelOperateMessage_5", "fi-ai-formplugin", new Object[0]);
            default:
                return null;
        }
    }
}
