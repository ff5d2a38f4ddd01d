package kd.fi.v2.fah.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.utils.FahMappingUtils;

/**
 * Writes a value set or mapping type to a workbook that the import reads back, and offers it for
 * download. The sheet is named by the type's number; its first row holds the type's number and
 * name, the second the structure fields' names, the third their numbers, and the rows below the
 * values (an export) or nothing (a template).
 */
public class FahFlexExportUtil {
    public static final int TYPE_ROW = 0;
    public static final int CAPTION_ROW = 1;
    public static final int FIELD_ROW = 2;
    public static final int FIRST_VALUE_ROW = 3;

    /** The download URL of the workbook of the type (a row of billFormId); with its values when isExport. */
    public static String export(Long id, String billFormId, boolean isExport) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(id, billFormId);
        if (type == null) {
            throw new KDBizException(ResManager.loadKDString("数据已被删除，请刷新列表。", "FahFlexExportUtil_0", "fi-ai-formplugin"));
        }
        List<FlexFieldCfg> fields = FahMappingUtils.getStrucFields(billFormId, id);
        String number = type.getString("number");
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(number);
            Row typeRow = sheet.createRow(TYPE_ROW);
            typeRow.createCell(0).setCellValue(number);
            typeRow.createCell(1).setCellValue(type.getString("name"));
            Row captions = sheet.createRow(CAPTION_ROW);
            Row numbers = sheet.createRow(FIELD_ROW);
            for (int i = 0; i < fields.size(); i++) {
                captions.createCell(i).setCellValue(fields.get(i).getName());
                numbers.createCell(i).setCellValue(fields.get(i).getNumber());
            }
            if (isExport) {
                int r = FIRST_VALUE_ROW;
                for (Map<String, String> values : new MappingValueDaoImpl().queryValues(id)) {
                    Row row = sheet.createRow(r++);
                    for (int i = 0; i < fields.size(); i++) {
                        String value = values.get(fields.get(i).getNumber());
                        if (value != null) {
                            row.createCell(i).setCellValue(value);
                        }
                    }
                }
            }
            workbook.write(out);
            String fileName = number + (isExport ? "" : "_template") + ".xlsx";
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
