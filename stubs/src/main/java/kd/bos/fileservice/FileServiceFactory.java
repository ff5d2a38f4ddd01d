// Stand-in for the host platform (kd.bos): hands out the file service. Uploaded files are kept in
// memory per run of the host runner; a file the scenario seeds is a stored row of the entity
// "bos_attachment" (url, sheets: a workbook's sheets as JSON text, {sheet: [[cells]]}), written as
// a workbook when first read. A URL of the temporary file cache (a file the app offered for
// download) is read from there.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class FileServiceFactory {
    public static final String SEED = "bos_attachment";
    private static final Map<Store, Map<String, byte[]>> RUNS = new WeakHashMap<>();

    private static Map<String, byte[]> files() {
        synchronized (RUNS) {
            return RUNS.computeIfAbsent(Store.get(), s -> new LinkedHashMap<>());
        }
    }

    /** The user's browser uploads a file: it is kept under the URL. */
    public static void keep(String url, byte[] bytes) {
        Map<String, byte[]> files = files();
        synchronized (files) {
            files.put(url, bytes);
        }
    }

    /** A workbook (xls for a ".xls" name, else xlsx) with the sheets' rows of text cells. */
    public static byte[] writeWorkbook(String name, JSONObject sheets) {
        try (Workbook wb = name.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            for (String sheetName : sheets.keySet()) {
                Sheet sheet = wb.createSheet(sheetName);
                JSONArray rows = sheets.getJSONArray(sheetName);
                for (int r = 0; r < rows.size(); r++) {
                    Row row = sheet.createRow(r);
                    List<Object> cells = rows.getJSONArray(r);
                    for (int c = 0; c < cells.size(); c++) {
                        if (cells.get(c) != null) {
                            row.createCell(c).setCellValue(cells.get(c).toString());
                        }
                    }
                }
            }
            wb.write(bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FileService getAttachmentFileService() {
        return url -> {
            byte[] bytes;
            Map<String, byte[]> files = files();
            synchronized (files) {
                bytes = files.get(url);
            }
            if (bytes == null && url != null) {
                for (DynamicObject seed : QFilter.select(SEED, new QFilter("url", "=", url))) {
                    bytes = writeWorkbook(url, JSON.parseObject(seed.getString("sheets"), Feature.OrderedField));
                    keep(url, bytes);
                }
            }
            if (bytes != null) {
                return new ByteArrayInputStream(bytes);
            }
            return url != null && url.startsWith("tempfile/") ? CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url) : null;
        };
    }
}
