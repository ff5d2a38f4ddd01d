package kd.fi.ai.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Export and import of voucher templates as a zip file: one JSON entry per template, named by its
 * number, holding the template's fields (referenced rows by id).
 */
public class DapFileUtil {
    private static final String ENTITY = "ai_vchtemplate";
    private static final String[] NOT_COPIED = {"id", "createorg", "org", "useorg", "creator", "modifier", "createtime", "modifytime"};

    private static final ThreadLocal<String> LOCAL_PATH = new ThreadLocal<>();

    /** A new folder for the files of one export. */
    public static String genLocalPath() {
        try {
            String path = Files.createTempDirectory("vchtemplate").toString() + File.separator;
            LOCAL_PATH.set(path);
            return path;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder of the export that genLocalPath made last. */
    public static File genFileByLocalPath() {
        return new File(LOCAL_PATH.get());
    }

    /**
     * Writes the templates into a zip in the folder; "fileName" is the zip, "error" tells why
     * nothing was written, "warning" names the ids that were not found.
     */
    public static Map<String, String> exportTemplate(String localPath, long[] ids) {
        Map<String, String> result = new HashMap<>(4);
        List<Long> missing = new ArrayList<>();
        File zip = new File(localPath, ids[0] + ".zip");
        int written = 0;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (long id : ids) {
                DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
                if (template == null) {
                    missing.add(id);
                    continue;
                }
                out.putNextEntry(new ZipEntry(template.getString("number") + ".json"));
                out.write(toJson(template).toJSONString().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
                written++;
            }
        } catch (IOException e) {
            result.put("error", e.getMessage());
            return result;
        }
        if (written == 0) {
            result.put("error", "没有可导出的凭证模板。");
            return result;
        }
        if (!missing.isEmpty()) {
            result.put("warning", "凭证模板不存在：" + missing);
        }
        result.put("fileName", zip.getPath());
        return result;
    }

    private static JSONObject toJson(DynamicObject template) {
        JSONObject json = new JSONObject(true);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : template.getDataEntityType().getProperties()) {
            if (java.util.Arrays.asList(NOT_COPIED).contains(p.getName()) || template.get(p.getName()) == null) {
                continue;
            }
            Object v = template.get(p.getName());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                JSONArray ids = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    ids.add(row.get("fbasedataid_id") != null ? row.get("fbasedataid_id") : row.getPkValue());
                }
                v = ids;
            } else if (v instanceof ILocaleString) {
                v = v.toString();
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            json.put(p.getName(), v);
        }
        return json;
    }

    /** Deletes the export folder with its files. */
    public static void deleteFile(File file) {
        File[] files = file.listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        file.delete();
    }

    /**
     * Imports the templates of an uploaded zip into the org: a template whose number the org has
     * already is not imported. "SUCCESS" counts the imported templates; "ERROR" tells why none was.
     */
    public static Map<String, String> uploadRule(String fileUrl, Long orgId) {
        Map<String, String> result = new HashMap<>(2);
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
        if (in == null) {
            result.put("ERROR", "文件不存在：" + fileUrl);
            return result;
        }
        List<String> skipped = new ArrayList<>();
        int imported = 0;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                zip.transferTo(bytes);
                JSONObject json = JSONObject.parseObject(bytes.toString(StandardCharsets.UTF_8.name()));
                String number = json.getString("number");
                if (QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("number", "=", number), new QFilter("createorg", "=", orgId)})) {
                    skipped.add(number);
                    continue;
                }
                DynamicObject template = fromJson(json);
                template.set("createorg", BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org"));
                SaveServiceHelper.save(template.getDataEntityType(), new Object[]{template});
                imported++;
            }
        } catch (IOException e) {
            result.put("ERROR", e.getMessage());
            return result;
        }
        if (imported == 0) {
            result.put("ERROR", "编码已存在：" + skipped);
        } else {
            result.put("SUCCESS", String.valueOf(imported));
        }
        return result;
    }

    private static DynamicObject fromJson(JSONObject json) {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (String key : json.keySet()) {
            DynamicProperty p = template.getDataEntityType().getProperty(key);
            Object v = json.get(key);
            if (p != null && p.getRefEntity() != null && v instanceof JSONArray) {
                DynamicObjectCollection rows = template.getDynamicObjectCollection(key);
                for (Object id : (JSONArray) v) {
                    DynamicObject ref = BusinessDataServiceHelper.loadSingleFromCache(id, p.getRefEntity());
                    if (ref != null) {
                        DynamicObject item = rows.addNew();
                        item.set("fbasedataid", ref);
                        item.set("fbasedataid_id", ref.getPkValue());
                    }
                }
            } else if (p != null && p.getRefEntity() != null) {
                template.set(key, v == null ? null : BusinessDataServiceHelper.loadSingleFromCache(v, p.getRefEntity()));
            } else if (v instanceof Number && Long.class.equals(p == null ? null : p.getPropertyType())) {
                template.set(key, ((Number) v).longValue());
            } else if (v instanceof Number && Date.class.equals(p == null ? null : p.getPropertyType())) {
                template.set(key, new Date(((Number) v).longValue()));
            } else {
                template.set(key, v);
            }
        }
        return template;
    }
}
