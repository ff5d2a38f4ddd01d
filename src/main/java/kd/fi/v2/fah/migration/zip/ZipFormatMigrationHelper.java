/*
 * Packs items into a zip and reads them back. createMigrationFile asks the handler for each id's
 * text, writes one entry per item and then a manifest with the creator, the local time and the
 * count of items written. inputStreamToMigrationFile copies an upload into a temporary zip.
 * parseMigrationFile requires that manifest, parses and imports every other entry, collects one
 * log row per entry and sets the context's task status from the success and failure counts. The
 * context and the log handler are fixed at construction, and either may be null.
 */
package kd.fi.v2.fah.migration.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.zip.ZipFile;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.common.DataMigrationContext;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;
import kd.fi.v2.fah.migration.common.IZipMigrationHandler;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

/**
 * Moves items as a zip: a manifest (manifest.json: creator, time, item count) and one file per
 * item. Reading a zip brings in each item, logs each result and ends the run COMPLETED when all
 * came in, WAIN when some came in and others failed, FAILURE when none came in.
 */
public class ZipFormatMigrationHelper<T> {
    /**
     * The writer and the reader share this entry name; the reader rejects a zip without it and
     * skips it when importing items.
     */
    private static final String MANIFEST = "manifest.json";

    private final DataMigrationContext context;
    private final IDataMigrationLogHandler logHandler;

    public ZipFormatMigrationHelper(DataMigrationContext context) {
        this(context, null);
    }

    public ZipFormatMigrationHelper(DataMigrationContext context, IDataMigrationLogHandler logHandler) {
        this.context = context;
        this.logHandler = logHandler;
    }

    public DataMigrationContext getTaskContext() {
        return context;
    }

    /** Writes the items with these ids to the zip file. */
    public Object createMigrationFile(IZipMigrationHandler<T> handler, File file, String creatorInfo, Object[] ids)
            throws IOException {
        // Both streams close before the ZipFile below is built, so the zip's central directory has
        // been written when it is opened.
        try (OutputStream out = Files.newOutputStream(file.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            int count = 0;
            for (Object id : ids) {
                String text = handler.exportItem(id);
                // An id whose export yields null gets no entry and is not counted in the manifest.
                if (text == null) {
                    continue;
                }
                // The entry name comes from parsing the exported text back into an item; if two
                // items map to the same name, putNextEntry throws a ZipException and the whole
                // method fails.
                zip.putNextEntry(new ZipEntry(handler.fileName(handler.parseItem(text))));
                zip.write(text.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                count++;
            }
            JSONObject manifest = new JSONObject(true);
            manifest.put("creator", creatorInfo);
            // The time is formatted in the JVM's default time zone, and the reader checks neither
            // this value nor the count.
            manifest.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            manifest.put("count", count);
            zip.putNextEntry(new ZipEntry(MANIFEST));
            zip.write(manifest.toJSONString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new ZipFile(file);
    }

    /** Keeps the uploaded bytes as a zip file of its own. */
    public Object inputStreamToMigrationFile(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException(ResManager.loadKDString("文件不存在。", "ZipFormatMigrationHelper_0", "fi-ai-formplugin", new Object[0]));
        }
        File file = File.createTempFile("fah_migration", ".zip");
        // readAllBytes holds the whole upload in memory before it is written to the temporary
        // file.
        Files.write(file.toPath(), in.readAllBytes());
        return new ZipFile(file);
    }

    /** Reads each item of the zip and brings it in; the run's status and log tell how it went. */
    public void parseMigrationFile(ZipFile zipFile, IZipMigrationHandler<T> parser, IZipMigrationHandler<T> importer)
            throws IOException {
        // Each row is {log level, task status, message}, and all rows go to the log handler as one
        // batch after every entry has been read.
        List<Object[]> lines = new ArrayList<>();
        int done = 0;
        int failed = 0;
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipFile.getFile())) {
            // This check runs before any entry is imported, so a zip without a manifest imports
            // nothing and leaves the task status unset.
            if (zip.getEntry(MANIFEST) == null) {
                throw new IOException(ResManager.loadKDString("不是迁出的文件。", "ZipFormatMigrationHelper_1", "fi-ai-formplugin", new Object[0]));
            }
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                if (MANIFEST.equals(entry.getName())) {
                    continue;
                }
                String text;
                T item;
                String error;
                // Reading, parsing and importing share one catch; any exception counts the entry
                // as failed, logs the entry name with the exception message and moves on to the
                // next entry.
                try {
                    try (InputStream in = zip.getInputStream(entry)) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    item = parser.parseItem(text);
                    error = importer.importItem(item);
                } catch (Exception e) {
                    failed++;
                    lines.add(new Object[]{LogLevelEnum.Error, TaskStatusEnum.FAILURE, entry.getName() + ": " + e.getMessage()});
                    continue;
                }
                // A null from importItem means success; any other string is the reason the item
                // failed.
                if (error == null) {
                    done++;
                    lines.add(new Object[]{LogLevelEnum.Info, TaskStatusEnum.COMPLETED, importer.numberOf(item)});
                } else {
                    failed++;
                    lines.add(new Object[]{LogLevelEnum.Error, TaskStatusEnum.FAILURE, importer.numberOf(item) + ": " + error});
                }
            }
        }
        if (context != null) {
            // For example, 3 done and 1 failed gives WAIN, and 0 done and 2 failed gives FAILURE;
            // a zip holding only the manifest gives COMPLETED because failed stays 0.
            context.setTaskStatus(failed == 0 ? TaskStatusEnum.COMPLETED : done > 0 ? TaskStatusEnum.WAIN : TaskStatusEnum.FAILURE);
            // Without a log handler the rows are dropped; without a context neither the status nor
            // the log is written.
            if (logHandler != null) {
                logHandler.saveLog(context, lines);
            }
        }
    }
}
