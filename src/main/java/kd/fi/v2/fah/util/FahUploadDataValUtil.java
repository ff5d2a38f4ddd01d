/*
 * Reads every sheet of the workbook before saving anything. readSheet checks one sheet, then adds
 * either messages to the shared error list or the sheet's value rows to the shared map keyed by
 * type id. uploadDataVal saves that map only when the list stayed empty. text turns any cell, even
 * one of a missing row, into trimmed text.
 */
package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.ImportLogStatusEnum;
import kd.fi.v2.fah.dao.FahImportLogDao;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.utils.FahMappingUtils;

/**
 * Imports value sets or mapping types from a workbook laid out as FahFlexExportUtil writes it:
 * each sheet's values replace those of the type its first row names. The import keeps a log under
 * its batch id; a workbook with any fault writes nothing, and the log says what is wrong and
 * uploadDataVal returns it (null when imported).
 */
public class FahUploadDataValUtil {

    /**
     * The log is inserted before any check, so even a missing workbook leaves a FAILED entry under
     * batchId. The map keeps sheet order, and two sheets naming the same type leave only the later
     * sheet's rows, since put replaces.
     */
    public static String uploadDataVal(String billFormId, Workbook workbook, Long batchId) {
        FahImportLogDao.insertImportLog(batchId, billFormId);
        List<String> errors = new ArrayList<>();
        Map<Long, List<Map<String, String>>> imported = new LinkedHashMap<>();
        if (workbook == null) {
            errors.add(ResManager.loadKDString("文件格式错误，必须为xls或xlsx文件。", "FahUploadDataValUtil_0", "fi-ai-formplugin"));
        } else {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                readSheet(billFormId, workbook.getSheetAt(i), imported, errors);
            }
        }
        // The log names the type of the first sheet that was read, or none when no sheet got that
        // far.
        Long firstTypeId = imported.isEmpty() ? null : imported.keySet().iterator().next();
        if (!errors.isEmpty()) {
            // A failed import logs 0 rows and the same joined messages that are returned.
            FahImportLogDao.updateImportLog(batchId, ImportLogStatusEnum.FAILED, firstTypeId, 0, String.join("\n", errors));
            return String.join("\n", errors);
        }
        MappingValueDao dao = new MappingValueDaoImpl();
        int count = 0;
        for (Map.Entry<Long, List<Map<String, String>>> e : imported.entrySet()) {
            dao.saveValues(e.getKey(), e.getValue());
            // The count is the total of value rows over all types: sheets of 2 and 3 rows log 5.
            count += e.getValue().size();
        }
        FahImportLogDao.updateImportLog(batchId, ImportLogStatusEnum.SUCCEED, firstTypeId, count, null);
        return null;
    }

    /**
     * A sheet stops at its first structural fault (no number, unknown number, no field row).
     * Unknown field names are all reported while reading goes on, since the shared error list
     * already blocks the save.
     */
    private static void readSheet(String billFormId, Sheet sheet, Map<Long, List<Map<String, String>>> imported, List<String> errors) {
        String number = text(sheet.getRow(FahFlexExportUtil.TYPE_ROW), 0);
        if (number.isEmpty()) {
            errors.add(String.format(ResManager.loadKDString("工作表“%s”的第1行缺少编码。", "FahUploadDataValUtil_1", "fi-ai-formplugin"), sheet.getSheetName()));
            return;
        }
        DynamicObject type = QueryServiceHelper.queryOne(billFormId, "id", new QFilter[]{new QFilter("number", "=", number)});
        if (type == null) {
            errors.add(String.format(ResManager.loadKDString("编码“%s”不存在。", "FahUploadDataValUtil_2", "fi-ai-formplugin"), number));
            return;
        }
        Long typeId = type.getLong("id");
        Set<String> strucFields = FahMappingUtils.getStrucFields(billFormId, typeId).stream()
            .map(FlexFieldCfg::getNumber).collect(Collectors.toSet());
        Row fieldRow = sheet.getRow(FahFlexExportUtil.FIELD_ROW);
        if (fieldRow == null) {
            errors.add(String.format(ResManager.loadKDString("工作表“%s”缺少第3行的字段编码。", "FahUploadDataValUtil_4", "fi-ai-formplugin"), sheet.getSheetName()));
            return;
        }
        // Blank headers stay in the list as empty placeholders, so column c of a value row maps to
        // columns.get(c): fields "a", "", "b" over values "x", "y", "" give {a=x}. A field row
        // with no cells reports a last cell of -1, which leaves no columns.
        List<String> columns = new ArrayList<>();
        for (int c = 0; c < fieldRow.getLastCellNum(); c++) {
            String field = text(fieldRow, c);
            if (!field.isEmpty() && !strucFields.contains(field)) {
                errors.add(String.format(ResManager.loadKDString("“%1$s”第3行的字段“%2$s”不是其结构的字段。", "FahUploadDataValUtil_3", "fi-ai-formplugin"), number, field));
            }
            columns.add(field);
        }
        List<Map<String, String>> rows = new ArrayList<>();
        // A row absent from the sheet reads as all blank and is skipped below.
        for (int r = FahFlexExportUtil.FIRST_VALUE_ROW; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            Map<String, String> values = new LinkedHashMap<>();
            for (int c = 0; c < columns.size(); c++) {
                String value = text(row, c);
                if (!columns.get(c).isEmpty() && !value.isEmpty()) {
                    values.put(columns.get(c), value);
                }
            }
            // a blank row is passed over
            if (!values.isEmpty()) {
                rows.add(values);
            }
        }
        // The type is recorded even when the sheet has no value rows.
        imported.put(typeId, rows);
    }

    private static String text(Row row, int column) {
        Cell cell = row == null ? null : row.getCell(column);
        // DataFormatter gives the text the cell shows, so a numeric 12 comes back as "12" and not
        // "12.0". A missing row or cell gives empty text.
        return cell == null ? "" : new DataFormatter().formatCellValue(cell).trim();
    }
}
