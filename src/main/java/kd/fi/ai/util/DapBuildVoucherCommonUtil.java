package kd.fi.ai.util;

import kd.bos.entity.EntityMetadataCache;

/**
 * Common helpers of voucher building on source bills.
 */
public class DapBuildVoucherCommonUtil {
    /** The bill number field of the source bill entity. */
    public static String getBillNoFormBill(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getBillNo();
    }

    /** The list cut into consecutive batches of at most size items. */
    public static <T> java.util.List<java.util.List<T>> splitbatch(java.util.List<T> items, int size) {
        java.util.List<java.util.List<T>> batches = new java.util.ArrayList<>();
        for (int i = 0; i < items.size(); i += size) {
            batches.add(new java.util.ArrayList<>(items.subList(i, Math.min(i + size, items.size()))));
        }
        return batches;
    }

    /** The set cut into sets of at most size items, in its order. */
    public static <T> java.util.List<java.util.Set<T>> splitSet(java.util.Set<T> items, int size) {
        java.util.List<java.util.Set<T>> parts = new java.util.ArrayList<>();
        java.util.Set<T> part = new java.util.LinkedHashSet<>();
        for (T item : items) {
            part.add(item);
            if (part.size() == size) {
                parts.add(part);
                part = new java.util.LinkedHashSet<>();
            }
        }
        if (!part.isEmpty()) {
            parts.add(part);
        }
        return parts;
    }

    /** Whether the business unit builds business vouchers first (the app parameter "enablebizvoucher"). */
    public static boolean getEnableBizVoucherSystemParam(long bizOrgId) {
        Object value = kd.bos.servicehelper.parameter.SystemParamServiceHelper.getAppParameter("ai", null, bizOrgId, "enablebizvoucher");
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
