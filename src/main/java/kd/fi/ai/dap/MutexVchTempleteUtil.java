package kd.fi.ai.dap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Edit locks on voucher templates, so that one template is edited by one user at a time.
 */
public class MutexVchTempleteUtil {
    private static final String OPERATION = "modify";
    /** The platform's entity of the data locks held. */
    private static final String LOCK_ENTITY = "bos_datamutex";

    /** Locks each template; returns the ids it locked, leaving out those someone else is editing. */
    public static Set<Long> requireMutex(String type, Set<Long> ids, int timeoutSeconds) {
        Set<Long> locked = new HashSet<>();
        try (DataMutex mutex = DataMutex.create()) {
            for (Long id : ids) {
                if (mutex.require(type, String.valueOf(id), OPERATION)) {
                    locked.add(id);
                }
            }
        }
        return locked;
    }

    /** Who holds the edit lock of the template: "id" and "name" of the user, empty when not known. */
    public static HashMap<String, String> getPseron(String type, Long id) {
        HashMap<String, String> person = new HashMap<>(2);
        DynamicObject lock = QueryServiceHelper.queryOne(LOCK_ENTITY, "user",
            new QFilter[]{new QFilter("entitykey", "=", type), new QFilter("dataid", "=", String.valueOf(id))});
        if (lock != null && lock.get("user") != null) {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter[]{new QFilter("id", "=", lock.get("user"))});
            if (user != null) {
                person.put("id", user.getString("id"));
                person.put("name", user.getString("name"));
            }
        }
        return person;
    }

    public static void batchRelease(String type, Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try (DataMutex mutex = DataMutex.create()) {
            for (Long id : ids) {
                mutex.release(type, String.valueOf(id), OPERATION);
            }
        }
    }
}
