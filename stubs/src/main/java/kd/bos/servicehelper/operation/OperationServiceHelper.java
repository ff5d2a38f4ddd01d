// Stand-in for the host platform (kd.bos): runs an entity's operation on rows of the host's store.
// It knows "save" (rows given as data packages), "delete" and "deletevoucher" (deletes the vouchers that the ai_daptracker rows link to
// the source bills, with those tracker rows), and the generating and reversing operations that
// the scenario registers on the entity (see generateVoucher); any other operation fails with a message.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        String type = registeredType(entityNumber, operationKey);
        if ("generatevoucher".equals(type) || "reverseglandacctje".equals(type)) {
            return generateVoucher(entityNumber, pks, "reverseglandacctje".equals(type), option);
        }
        String plugin = registered(entityNumber, operationKey, "plugin");
        if (plugin != null) {
            return runPlugin(plugin, operationKey, entityNumber, pks, option);
        }
        OperationResult result = new OperationResult();
        switch (operationKey) {
            case "delete":
                for (Object pk : pks) {
                    if (Store.get().delete(entityNumber, pk)) {
                        result.getSuccessPkIds().add(pk);
                    } else {
                        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("数据不存在", pk));
                    }
                }
                break;
            case "enable":
            case "disable":
                for (Object pk : pks) {
                    DynamicObject row = Store.get().find(entityNumber, pk);
                    if (row == null) {
                        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("数据不存在", pk));
                        continue;
                    }
                    row.set("enable", "enable".equals(operationKey) ? "1" : "0");
                    Store.get().save(entityNumber, row);
                    result.getSuccessPkIds().add(pk);
                }
                break;
            case "deletevoucher":
                deleteVoucher(entityNumber, pks, result);
                break;
            case "save":
                for (Object row : pks) {
                    if (row instanceof DynamicObject) {
                        result.getSuccessPkIds().add(Store.get().save(entityNumber, (DynamicObject) row).getPkValue());
                    } else {
                        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("保存的不是数据包", row));
                    }
                }
                break;
            default:
                result.setSuccess(false);
                result.setMessage("operation " + operationKey + " of " + entityNumber + " is not known to the stand-in host");
                return result;
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static void deleteVoucher(String billType, Object[] pks, OperationResult result) {
        Set<Object> voucherIds = new LinkedHashSet<>();
        for (Object pk : pks) {
            List<DynamicObject> trackers = QFilter.select("ai_daptracker",
                new QFilter("billtype", "=", billType), new QFilter("sourcebillid", "=", pk));
            if (trackers.isEmpty()) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("单据没有生成凭证", pk));
                continue;
            }
            for (DynamicObject t : trackers) {
                voucherIds.add(t.get("voucherid"));
            }
            result.getSuccessPkIds().add(pk);
        }
        for (Object voucherId : voucherIds) {
            Store.get().delete("gl_voucher", voucherId);
            for (DynamicObject t : new ArrayList<>(QFilter.select("ai_daptracker", new QFilter("voucherid", "=", voucherId)))) {
                Store.get().delete("ai_daptracker", t.getPkValue());
            }
        }
    }

    /** A property of an operation registered on the entity (the scenario metadata's "operations"). */
    private static String registered(String entity, String key, String property) {
        for (java.util.Map<String, Object> op : kd.bos.entity.EntityMetadataCache.getDataEntityOperate(entity)) {
            if (key != null && key.equals(op.get("key"))) {
                return (String) op.get(property);
            }
        }
        return null;
    }

    /**
     * Runs the service plug-in that the app registered on the operation ("plugin" of the
     * operation in the metadata) on the stored rows: the rows it worked on succeed unless the
     * plug-in reports errors on them.
     */
    private static OperationResult runPlugin(String pluginClass, String operationKey, String entityNumber, Object[] pks,
                                             OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get().find(entityNumber, pk);
            if (row == null) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("数据不存在", pk));
            } else {
                rows.add(Store.copy(row));
            }
        }
        kd.bos.entity.plugin.AbstractOperationServicePlugIn plugin;
        try {
            plugin = (kd.bos.entity.plugin.AbstractOperationServicePlugIn) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create operation plug-in " + pluginClass, e);
        }
        plugin.setOption(option == null ? OperateOption.create() : option);
        plugin.setOperationResult(result);
        // Of the plug-in's events, this stub calls only endOperationTransaction, and runs no
        // validators; the host's operation service also runs the plug-in's other events, such as
        // its preparing and validator events and those before and after the transaction.
        plugin.endOperationTransaction(new kd.bos.entity.plugin.args.EndOperationTransactionArgs(operationKey,
            rows.toArray(new DynamicObject[0])));
        for (DynamicObject row : rows) {
            boolean failed = false;
            for (OperateErrorInfo e : result.getAllErrorInfo()) {
                failed |= String.valueOf(row.getPkValue()).equals(String.valueOf(e.getPkValue()));
            }
            if (!failed) {
                result.getSuccessPkIds().add(row.getPkValue());
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    /** The type of an operation registered on the entity (the scenario metadata's "operations"). */
    private static String registeredType(String entity, String key) {
        for (java.util.Map<String, Object> op : kd.bos.entity.EntityMetadataCache.getDataEntityOperate(entity)) {
            if (key != null && key.equals(op.get("key"))) {
                return (String) op.get("type");
            }
        }
        return null;
    }

    /**
     * The accounting integration's operations: "generatevoucher" makes a voucher (gl_voucher, with
     * the bill's number) and its ai_daptracker row for each bill that has none; "reverseglandacctje"
     * takes back the vouchers of the bills that have them. With the option "GenerateProcessKey",
     * the operation reports its end in that entry of the generating progress cache (progress,
     * message, error, result and the ids done), as the page that started it reads it.
     */
    private static OperationResult generateVoucher(String billType, Object[] pks, boolean reverse, OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> done = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.get().find(billType, pk);
            if (bill == null) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("数据不存在", pk));
                continue;
            }
            List<DynamicObject> trackers = QFilter.select("ai_daptracker",
                new QFilter("billtype", "=", billType), new QFilter("sourcebillid", "=", bill.getPkValue()));
            if (!reverse && !trackers.isEmpty()) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(bill.getString("billno") + "：单据已生成凭证", pk));
                continue;
            }
            if (reverse && trackers.isEmpty()) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(bill.getString("billno") + "：单据没有生成凭证", pk));
                continue;
            }
            if (reverse) {
                for (DynamicObject t : trackers) {
                    Store.get().delete("gl_voucher", t.get("voucherid"));
                    Store.get().delete("ai_daptracker", t.getPkValue());
                }
            } else {
                DynamicObject voucher = new DynamicObject(Store.get().typeOf("gl_voucher"));
                voucher.set("billno", bill.getString("billno"));
                Store.get().save("gl_voucher", voucher);
                DynamicObject tracker = new DynamicObject(Store.get().typeOf("ai_daptracker"));
                tracker.set("billtype", billType);
                tracker.set("sourcebillid", bill.getPkValue());
                tracker.set("voucherid", voucher.getPkValue());
                Store.get().save("ai_daptracker", tracker);
            }
            result.getSuccessPkIds().add(pk);
            result.getBillNos().put(pk, bill.getString("billno"));
            done.add(pk);
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        String progressKey = option == null ? null : option.getVariableValue("GenerateProcessKey");
        if (progressKey != null) {
            kd.bos.ext.fi.ai.dap.cache.DistributeCache cache = kd.bos.ext.fi.ai.dap.cache.CacheHelper
                .getDistributeCache(kd.bos.ext.fi.ai.dap.cache.CacheModule.GenerateVoucherTaskProcess);
            String old = cache.get(progressKey);
            java.util.Map<String, Object> entry = old == null ? new java.util.LinkedHashMap<>()
                : com.alibaba.fastjson.JSON.parseObject(old);
            entry.put("currProgress", 100);
            entry.put("currProgress_info", "处理完成：成功" + done.size() + "条，失败" + result.getAllErrorOrValidateInfo().size() + "条。");
            if (!result.isSuccess()) {
                StringBuilder errors = new StringBuilder();
                for (kd.bos.entity.operate.result.IOperateInfo e : result.getAllErrorOrValidateInfo()) {
                    errors.append(errors.length() == 0 ? "" : "；").append(e.getMessage());
                }
                entry.put("currProgress_error", errors.toString());
            }
            entry.put("operationResult", kd.bos.dataentity.serialization.DataEntitySerializer.serializerToString(result));
            entry.put("billIds", com.alibaba.fastjson.JSON.toJSONString(done));
            cache.put(progressKey, com.alibaba.fastjson.JSON.toJSONString(entry));
        }
        return result;
    }
}
